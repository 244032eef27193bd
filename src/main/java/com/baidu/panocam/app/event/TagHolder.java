/*
 * Holds nothing but a private TAG constant set to its simple name.
 */
package com.baidu.panocam.app.event;

public class TagHolder {
  private static final String TAG = TagHolder.class.getSimpleName();
}
