/*
 * Carries one String path; the TAG constant holds the class name.
 */
package com.baidu.panocam.app.event;

public class PathHolder {
  private static final String TAG = PathHolder.class.getSimpleName();

  public String path;
}
