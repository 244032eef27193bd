// Stand-in for the cuteengine skeletal-animation view: it plays no animation; it shows a plain background with a bar as long as the current percent of the welcome scroll.
package com.baidu.cuteengine.app.bone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BoneView extends View {
    private final Paint paint = new Paint();
    private float percent;
    private boolean running;

    public BoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(40, 120, 220));
        paint.setColor(Color.WHITE);
    }

    public void start(String name, String configAsset, String picAssetDir) {
        running = true;
        invalidate();
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public void stop() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (running) {
            canvas.drawRect(0, getHeight() - 12, getWidth() * percent, getHeight(), paint);
        }
    }
}
