package com.baidu.base.imageloader.display.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts a loaded bitmap into its view.
 */
public interface ImageDisplayer {
    Bitmap display(Bitmap bitmap, ImageView imageView);
}
