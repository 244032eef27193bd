/*
 * Carries one String url; TAG holds the simple class name.
 */
package com.baidu.panocam.app.event;

public class UrlHolder {
  private static final String TAG = UrlHolder.class.getSimpleName();
  public String url;
}
