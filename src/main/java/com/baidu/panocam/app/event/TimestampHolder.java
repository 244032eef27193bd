/*
 * Carries one long timestamp, zero until a caller sets it.
 */
package com.baidu.panocam.app.event;

public class TimestampHolder {
  public long timestamp;
}
