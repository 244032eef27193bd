/*
 * Lets a finger slide over a vertical list of children and, on each move event, fires the click
 * listener of the child under the pointer. The background is tinted while the touch lasts. Each
 * child's tag is expected to hold its View.OnClickListener or null; any other tag type makes the
 * cast fail.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MarkContainer extends LinearLayout {

    private int containerHeight = 0;

    public MarkContainer(Context context) {super(context);}
    public MarkContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MarkContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatched = super.dispatchTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            int y = (int)ev.getY();
            int childCount = getChildCount();
            if (childCount > 0) {
                // Splits the height into equal bands whatever the children's real sizes. Height
                // 300 with 3 children gives bands of 100, so y 250 selects index 2. The listener
                // fires again on every move, even inside the same band.
                int eachHeight = containerHeight / childCount;
                int idx = y / eachHeight;
                if (idx > -1 && idx < childCount) {
                    View child = getChildAt(idx);
                    View.OnClickListener listener = (View.OnClickListener)child.getTag();
                    if (listener != null) {
                        listener.onClick(child);
                    }
                }
            }
            this.setBackgroundColor(Color.argb(20, 0, 0, 0));
        } else if (action == MotionEvent.ACTION_DOWN) {
            this.setBackgroundColor(Color.argb(20, 0, 0, 0));
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Up and cancel clear the tint set on down and move.
            this.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }
        return dispatched;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        containerHeight = h;
    }
}
