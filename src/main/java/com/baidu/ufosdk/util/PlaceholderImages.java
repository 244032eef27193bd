package com.baidu.ufosdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The "add a picture" slot at the end of the picture row.
 */
public class PlaceholderImages {
    public static Drawable defaultImage(Context context) {
        GradientDrawable slot = new GradientDrawable();
        slot.setColor(0xFFE0E0E0);
        slot.setStroke(2, 0xFF9E9E9E);
        slot.setSize(96, 96);
        return slot;
    }
}
