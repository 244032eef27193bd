/*
 * Converts dp and sp to whole pixels with the screen's density and font scale. Adding 0.5 before
 * the cast rounds non-negative results to the nearest pixel: for example, 3 dp at density 1.5
 * gives 4.5 + 0.5 = 5.
 */
package com.baidu.common.util;

import android.content.Context;

/**
 * dp/sp to pixel conversion.
 */
public final class DensityUtil {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
