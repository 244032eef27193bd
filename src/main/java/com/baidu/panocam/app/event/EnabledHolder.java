/*
 * Carries one boolean enabled flag, false until set.
 */
package com.baidu.panocam.app.event;

public class EnabledHolder {
  public boolean enabled;
}
