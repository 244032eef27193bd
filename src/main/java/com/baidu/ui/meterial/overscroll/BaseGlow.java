package com.baidu.ui.meterial.overscroll;

import android.graphics.Color;

/**
 * BaseGlow基类.
 */
public class BaseGlow {

    /**
     * 默认发光颜色.
     */
    public static final int DEFAULT_COLOR = Color.argb(86, 255, 255, 255);

}
