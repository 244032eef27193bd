/*
 * Carries one long rowId, zero until a caller assigns it.
 */
package com.baidu.panocam.app.event;

public class RowIdHolder {
  public long rowId;
}
