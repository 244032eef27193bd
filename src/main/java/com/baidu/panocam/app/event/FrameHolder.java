/*
 * Carries one LocationInfo in field frame, null until assigned.
 */
package com.baidu.panocam.app.event;

import com.baidu.panocam.middleframe.location.LocationHelper.LocationInfo;

public class FrameHolder {
  public LocationInfo frame;
}
