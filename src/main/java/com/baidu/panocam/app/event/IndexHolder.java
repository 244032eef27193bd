/*
 * Carries one int index, which starts at zero.
 */
package com.baidu.panocam.app.event;

public class IndexHolder {
  public int index;
}
