/*
 * Carries a count, a size and a text string together.
 */
package com.baidu.panocam.app.event;

public class TextInfo {
  public int count;
  public int size;
  public String text;
}
