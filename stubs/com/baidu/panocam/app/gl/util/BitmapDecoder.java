// Stand-in for the GL renderer's bitmap decoder: decodes a file at a fixed sample size.
package com.baidu.panocam.app.gl.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    /** Decodes the file, keeping one pixel in {@code sample} each way; null when it can't be decoded. */
    public static Bitmap decodeSampled(String path, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
