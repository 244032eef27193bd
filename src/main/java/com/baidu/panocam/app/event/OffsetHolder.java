/*
 * Carries one int offset, explicitly initialised to zero.
 */
package com.baidu.panocam.app.event;

public class OffsetHolder {
  public int offset = 0;
}
