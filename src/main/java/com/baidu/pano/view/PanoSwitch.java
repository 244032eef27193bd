/*
 * A FrameLayout that relays its construction, inflation, size changes, checked state, listener and
 * detach to a SwitchDelegate it owns, so the switch behaviour lives in the delegate while this
 * class only passes lifecycle calls through. The delegate is released when the view leaves the
 * window.
 */
package com.baidu.pano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

/**
 * 切换按钮
 */
public class PanoSwitch extends FrameLayout {
    /**
     * Field initializers run right after the superclass constructor returns, so the delegate
     * already exists when each constructor body calls init.
     */
    private SwitchDelegate switchDelegate = new SwitchDelegate();

    public PanoSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (switchDelegate != null)
            switchDelegate.init(context, this, attrs);
    }

    public PanoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (switchDelegate != null)
            switchDelegate.init(context, this, attrs);
    }

    public PanoSwitch(Context context) {
        super(context);
        // A view built from code has no XML attributes, so init receives null for them.
        if (switchDelegate != null)
            switchDelegate.init(context, this, null);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (switchDelegate != null)
            switchDelegate.onFinishInflate(this);
    }

    public void setChecked(boolean checked, boolean needAnim){
        if (switchDelegate != null)
            switchDelegate.setChecked(checked, needAnim);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener ls) {
        if (switchDelegate != null)
            switchDelegate.setOnCheckedChangeListener(ls);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (switchDelegate != null)
            switchDelegate.onSizeChanged(this, w, h, oldw, oldh);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (switchDelegate != null)
            switchDelegate.release();
    }
}
