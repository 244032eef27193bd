/*
 * Carries pitch, yaw and roll floats, all starting at zero, plus a time.
 */
package com.baidu.panocam.app.event;

public class OrientationHolder {
  public float pitch = 0;
  public float yaw = 0;
  public float roll = 0;
  /**
   * 事件收到的时间
   */
  public long time;
}
