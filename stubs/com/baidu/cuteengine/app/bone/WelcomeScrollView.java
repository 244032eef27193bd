// Stand-in for the cuteengine animation engine: a plain horizontal scroller that reports its scroll position as a fraction of its scroll range.
package com.baidu.cuteengine.app.bone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.baidu.cuteengine.util.callback.WelcomeOnScrollCallback;

public class WelcomeScrollView extends HorizontalScrollView {
    private WelcomeOnScrollCallback callback;

    public WelcomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(WelcomeOnScrollCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = getChildCount() == 0 ? 0 : getChildAt(0).getWidth() - getWidth();
        if (callback != null && range > 0) {
            callback.onChanged(Math.min(1f, Math.max(0f, l / (float) range)));
        }
    }
}
