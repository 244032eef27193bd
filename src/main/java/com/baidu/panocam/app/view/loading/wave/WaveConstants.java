/*
 * Holds the shared timing ranges in ms and the translucent white fill colour for the wave classes.
 */
package com.baidu.panocam.app.view.loading.wave;

import android.graphics.Color;

public class WaveConstants {
    public static final long[] basePeriodRange = new long[]{300, 500};
    public static final long[] baseDurationRange = new long[]{500, 800};
    public static final int waveColor = Color.argb(70, 255, 255, 255);
}
