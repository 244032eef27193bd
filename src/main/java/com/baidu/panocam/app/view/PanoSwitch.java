/*
 * Wraps a FrameLayout around a SwitchDelegate and forwards each view lifecycle step to it: setup
 * in the constructors, onFinishInflate, size changes, and release when the view is detached from
 * the window. The checked state and its listener are forwarded the same way.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

public class PanoSwitch extends FrameLayout {
    /**
     * Field initializers run after the FrameLayout constructor returns, so the delegate already
     * exists when the constructor bodies and later callbacks below use it.
     */
    private SwitchDelegate delegate = new SwitchDelegate();

    public PanoSwitch(Context context) {
        super(context);
        if (delegate != null) {
            delegate.init(context, this, null);
        }
    }

    public PanoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (delegate != null) {
            delegate.init(context, this, attrs);
        }
    }

    public PanoSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (delegate != null) {
            delegate.init(context, this, attrs);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (delegate != null) {
            delegate.onFinishInflate(this);
        }
    }

    public void setChecked(boolean checked, boolean animate) {
        if (delegate != null) {
            delegate.setChecked(checked, animate);
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (delegate != null) {
            delegate.setOnCheckedChangeListener(listener);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (delegate != null) {
            delegate.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The delegate's resources are released on every detach, after the superclass has finished
        // its own detach handling.
        super.onDetachedFromWindow();
        if (delegate != null) {
            delegate.release();
        }

    }
}
