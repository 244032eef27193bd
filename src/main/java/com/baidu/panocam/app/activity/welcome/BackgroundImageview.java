/*
 * Draws a full-view cross-fade between a list of drawables driven from outside. A caller sets a
 * position index and a fraction from 0 to 1 and invalidates, and onDraw blends the drawable at
 * that position with the next one. setDrawables must be called before any fade shows, since onDraw
 * draws nothing while the list is null.
 */
package com.baidu.panocam.app.activity.welcome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class BackgroundImageview extends View {
    private static final String TAG = BackgroundImageview.class.getSimpleName();
    private List<Drawable> drawables;
    private int position;
    private float degree;//左右的动画值
    private int lastPosition = 0;
    boolean finished = false;
    private Drawable nextDrawable;

    public BackgroundImageview(Context context) {
        super(context);
    }

    public BackgroundImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundImageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawables(List<Drawable> list) {
        this.drawables = list;
        // Requires at least two drawables, because index 1 is read here.
        this.nextDrawable = list.get(1);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public void setFinished() {
        this.finished = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawables == null)
            return;
        // When settled on index 2 with no fraction, the state is rewritten as index 1 at 0.99, so
        // index 2 shows at alpha 252 under index 1 at alpha 3.
        if (position == 2 && degree == 0) {
            position = 1;
            degree = 1 - 0.01f;
        }
        int degreeNextDrawable = (int) (255 * degree);
        int degreeCurrentDrawable = 255 - degreeNextDrawable;
        // The next index clamps to the last entry, so at the end both layers are the same
        // drawable.
        int num = (position + 1 >= drawables.size()) ? (drawables.size() - 1) : position + 1;
        Drawable currentDrawable = drawables.get(position);
        currentDrawable.setBounds(0, 0, getWidth(), getHeight());
        currentDrawable.setAlpha(degreeCurrentDrawable);
        nextDrawable = drawables.get(num);
        nextDrawable.setBounds(0, 0, getWidth(), getHeight());
        nextDrawable.setAlpha(degreeNextDrawable);
        // The next drawable is drawn first and the current one over it; with degree 0.4 the alphas
        // are 102 below and 153 on top.
        nextDrawable.draw(canvas);
        currentDrawable.draw(canvas);
        super.onDraw(canvas);
    }

}
