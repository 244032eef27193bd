package com.baidu.imageloader.display;

import android.widget.ImageView;

/**
 * How the view fits an image: inside its bounds, or cropped to fill them.
 */
public enum ViewScaleType {
    FIT_INSIDE, CROP;

    public static ViewScaleType fromImageView(ImageView imageView) {
        ImageView.ScaleType type = imageView.getScaleType();
        return type == ImageView.ScaleType.CENTER_CROP || type == ImageView.ScaleType.CENTER ? CROP : FIT_INSIDE;
    }
}
