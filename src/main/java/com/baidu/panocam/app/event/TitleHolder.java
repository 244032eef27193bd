/*
 * Carries one String title, null until a caller assigns it.
 */
package com.baidu.panocam.app.event;

public class TitleHolder {
  public String title;
}
