/*
 * Carries a single int count, zero until assigned.
 */
package com.baidu.panocam.app.event;

public class CountHolder {
  public int count;
}
