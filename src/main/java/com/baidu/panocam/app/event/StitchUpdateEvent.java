package com.baidu.panocam.app.event;

/**
 * Progress of one stitch task. type 1 reports a processed shot; otherwise progress 0 opens the
 * album row of a new stitch and later values, up to 100, come from the stitcher.
 */
public class StitchUpdateEvent {
  public int type;
  public int progress;
  public long taskId;
  /** Shots of the same task still waiting in the queue. */
  public int remainCount;
  public String stitchName;
  public double latitude;
  public double longitude;
  public String poiLocation;
  public String poiName;
  public String deviceBrand;
  public String deviceModel;
  /** Covered area in degrees: yaw span, top pitch, pitch span, and the roll offset. */
  public float horizontalAngle;
  public float startPitch;
  public float pitchSpan;
  public float rollOffset;
}
