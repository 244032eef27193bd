/*
 * Carries one String name, null until a caller assigns it.
 */
package com.baidu.panocam.app.event;

public class NameHolder {
  public String name;
}
