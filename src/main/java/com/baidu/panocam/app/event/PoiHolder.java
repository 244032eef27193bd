/*
 * Carries one PoiInfo poi; TAG holds the simple class name.
 */
package com.baidu.panocam.app.event;

import com.baidu.panocam.app.activity.poi.model.PoiInfo;

public class  PoiHolder {
  private static final String TAG = PoiHolder.class.getSimpleName();

  public PoiInfo poi;
}
