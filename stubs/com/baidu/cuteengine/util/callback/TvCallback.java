// Stand-in for the list engine's text callback: draws an item's title bitmap.
package com.baidu.cuteengine.util.callback;

import android.graphics.Bitmap;

public interface TvCallback {
    Bitmap buildBmp(String title, int w, int h);
}
