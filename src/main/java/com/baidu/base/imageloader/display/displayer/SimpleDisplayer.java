/*
 * Sets the bitmap on the view unchanged and returns that same bitmap; DefaultDisplayer inherits
 * exactly this behaviour.
 */
package com.baidu.base.imageloader.display.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows the bitmap as it is.
 */
public class SimpleDisplayer implements ImageDisplayer {
    @Override
    public Bitmap display(Bitmap bitmap, ImageView imageView) {
        imageView.setImageBitmap(bitmap);
        return bitmap;
    }
}
