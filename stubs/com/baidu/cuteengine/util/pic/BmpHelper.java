// Stand-in for the engine's bitmap text helper: cuts a text to what fits on one line.
package com.baidu.cuteengine.util.pic;

import android.graphics.Paint;

public class BmpHelper {
    public static String getMaxCharacterOfSingleLine(String text, float textSize, int maxWidth) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        int count = paint.breakText(text, true, Math.max(0, maxWidth), null);
        return text.substring(0, count);
    }
}
