/*
 * Builds a Switch inside a host FrameLayout and passes checked state, the listener and size
 * changes on to it. init must run first, because every other method uses the Switch it creates.
 * The thumb sizes read from the attributes are used only by onSizeChanged.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.baidu.panocam.R;

/**
 * Does the work of PanoSwitch: a Switch child sized from switch_btn_attrs; a tap flips it and
 * tells the listener.
 */
public class SwitchDelegate {
    private Switch toggle;
    /**
     * Pixel sizes from the attribute set. They stay 0 when attrs is null or the attribute is
     * missing, and onSizeChanged acts only when both are positive.
     */
    private int thumbWidth;
    private int thumbHeight;

    public void init(Context context, FrameLayout host, AttributeSet attrs) {
        toggle = new Switch(context);
        // Without attrs the Switch keeps its default minimum sizes.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.switch_btn_attrs);
            thumbWidth = a.getDimensionPixelSize(R.styleable.switch_btn_attrs_thumb_width, 0);
            thumbHeight = a.getDimensionPixelSize(R.styleable.switch_btn_attrs_thumb_height, 0);
            toggle.setMinWidth(a.getDimensionPixelSize(R.styleable.switch_btn_attrs_bg_head_width, 0));
            toggle.setMinHeight(a.getDimensionPixelSize(R.styleable.switch_btn_attrs_bg_head_height, 0));
            // The TypedArray must be recycled once read; its values are already copied into the
            // fields and the Switch.
            a.recycle();
        }
        // Wrap-content and centred, so the host's own size never stretches the Switch.
        host.addView(toggle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void onFinishInflate(FrameLayout host) {
        // Moves the Switch to the top of the host's child order, above children added after init.
        toggle.bringToFront();
    }

    public void setChecked(boolean checked, boolean animate) {
        toggle.setChecked(checked);
        if (!animate) {
            // Skips the thumb animation that setChecked starts, so the new position shows at once.
            toggle.jumpDrawablesToCurrentState();
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        toggle.setOnCheckedChangeListener(listener);
    }

    public void onSizeChanged(View host, int w, int h, int oldw, int oldh) {
        if (thumbWidth > 0 && thumbHeight > 0) {
            // The track is two thumbs wide, capped at the host's new width: thumbWidth 30 with w
            // 50 gives 50, and with w 80 gives 60.
            toggle.setSwitchMinWidth(Math.min(w, thumbWidth * 2));
        }
    }

    public void release() {
        // Drops the listener so later check changes call nothing.
        toggle.setOnCheckedChangeListener(null);
    }
}
