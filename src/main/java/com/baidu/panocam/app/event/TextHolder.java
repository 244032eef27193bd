/*
 * Carries one String text, null until a caller assigns it.
 */
package com.baidu.panocam.app.event;

public class TextHolder {
  public String text;
}
