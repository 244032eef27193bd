/*
 * Builds cache keys that join an image URI with its target size.
 */
package com.baidu.util;

import com.baidu.imageloader.display.ImageSize;

public final class CacheKeyUtil {

    public static String buildKey(String imageUri, ImageSize targetSize) {
        // "img.png" with 200×100 gives "img.png_200x100", and a null size gives "img.png_0x0".
        return String.format("%1$s_%2$dx%3$d",
                imageUri,
                targetSize == null ? 0 : targetSize.getWidth(),
                targetSize == null ? 0 : targetSize.getHeight());
    }
}
