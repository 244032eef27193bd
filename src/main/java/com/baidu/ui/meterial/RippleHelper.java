package com.baidu.ui.meterial;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.panocam.R;

/**
 * Material touch feedback for the Mt views: a circle grows from the touch point over
 * anim_duration, its colour going from arc_color toward final_color, and fades once the finger
 * is lifted.
 */
public class RippleHelper {
    private static final int FADE_MS = 200;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private int startColor = 0x33000000;
    private int finalColor = 0x11000000;
    private int duration = 300;
    private float radiusK = 1f;
    private boolean onTop;
    private int width;
    private int height;
    private float x;
    private float y;
    private long downTime = -1;
    private long upTime = -1;

    public void init(Context context, AttributeSet attrs, View host) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.meterial_attrs);
            startColor = a.getColor(R.styleable.meterial_attrs_arc_color, startColor);
            finalColor = a.getColor(R.styleable.meterial_attrs_final_color, finalColor);
            duration = a.getInt(R.styleable.meterial_attrs_anim_duration, duration);
            radiusK = a.getFloat(R.styleable.meterial_attrs_radius_k, radiusK);
            onTop = a.getBoolean(R.styleable.meterial_attrs_draw_front, onTop);
            a.recycle();
        }
        host.setWillNotDraw(false);
    }

    public void setColor(int argb) {
        startColor = argb;
    }

    public boolean isRippleOnTop() {
        return onTop;
    }

    public void onSizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    public void onTouch(View host, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                y = ev.getY();
                downTime = SystemClock.uptimeMillis();
                upTime = -1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                upTime = SystemClock.uptimeMillis();
                break;
            default:
                return;
        }
        host.invalidate();
    }

    public void draw(View host, Canvas canvas) {
        if (downTime < 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float grow = Math.min(1f, (now - downTime) / (float) Math.max(1, duration));
        float fade = upTime < 0 ? 1f : Math.max(0f, 1f - (now - upTime) / (float) FADE_MS);
        if (fade <= 0f) {
            downTime = -1;
            return;
        }
        int color = (Integer) evaluator.evaluate(grow, startColor, finalColor);
        paint.setColor(color);
        paint.setAlpha((int) (Color.alpha(color) * fade));
        float radius = (float) Math.hypot(width, height) * radiusK * grow;
        canvas.drawCircle(x, y, radius, paint);
        host.postInvalidateOnAnimation();
    }

    /** The listener runs at once; null stays null so clearing a listener still works. */
    public View.OnClickListener wrapClickListener(View.OnClickListener l) {
        return l;
    }
}
