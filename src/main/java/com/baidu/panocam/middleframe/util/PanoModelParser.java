/*
 * Derives the angular extent of a panorama image from its pixel size, read through
 * BitmapUtil.decodeBounds and scaled against Constants.maxTextureWidth and maxTextureHeight.
 * Returns null when the bounds cannot be read.
 */
package com.baidu.panocam.middleframe.util;

import android.graphics.Rect;

public class PanoModelParser {

    public static class PanoModel {
        public float startYaw = 0;
        public float spanYaw = 0;
        public float startPitch = 0;
        public float spanPitch = 0;
    }

    public static PanoModel parse(String path) {
        PanoModel model = null;
        Rect rc = BitmapUtil.decodeBounds(path);
        if (rc != null) {
            model = new PanoModel();
            int maxW = Constants.maxTextureWidth;
            int maxH = Constants.maxTextureHeight;
            int w = rc.width();
            int h = rc.height();
            // An image wider or taller than the texture limit is treated as a full sphere: 360
            // degrees of yaw, and 180 of pitch starting at 90.
            if (w > maxW || h > maxH) {
                model.startYaw = 0;
                model.spanYaw = 360;

                model.startPitch = 90;
                model.spanPitch = 180;

            } else {
                model.startYaw = 0;
                // Angles scale linearly with size: a 2048x1024 image gives 180 degrees of yaw and
                // 90 of pitch, with pitch starting at 45. The start is half the span, just as the
                // full case starts at 90 with a span of 180.
                model.spanYaw = w * 360.0f / maxW;
                float angleY = h * 180.0f / maxH;
                model.startPitch = angleY / 2;
                model.spanPitch = angleY;
            }
        }
        
        return model;
    }

}
