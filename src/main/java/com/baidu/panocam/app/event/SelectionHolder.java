/*
 * Carries selectedIndex, which starts at -1 rather than zero.
 */
package com.baidu.panocam.app.event;

public class SelectionHolder {
  private static final String TAG = SelectionHolder.class.getSimpleName();

  public int selectedIndex = -1;
}
