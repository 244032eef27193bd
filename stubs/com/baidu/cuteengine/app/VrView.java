// Stand-in for the engine's VR (cardboard) tile renderer: a plain view that shows the tile source it was given as its content description.
package com.baidu.cuteengine.app;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class VrView extends View {

    public VrView(Context context) {
        this(context, null);
    }

    public VrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(20, 20, 30));
    }

    /** level and size describe the tile pyramid; tileUrl is a format with the tile row, column and level. */
    public void setVrView(int level, String sign, String tileUrl, String tileDir, int size) {
        setContentDescription(tileUrl);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
