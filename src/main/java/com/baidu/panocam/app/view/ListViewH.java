/*
 * Keeps a single horizontal LinearLayout inside the scroll view and fills it from the adapter,
 * reusing the child at each index as the convert view. A data-set observer rebuilds on every
 * change. Each rebuild and each scroll change passes first-visible, visible and total counts to
 * the listener, and an idle state follows 100 ms after the last scroll change.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal list: one row of the adapter's views, rebuilt when the data changes. Scrolling is
 * reported through an AbsListView.OnScrollListener (with a null list view).
 */
public class ListViewH extends HorizontalScrollView {

    private final LinearLayout row;
    private ListAdapter adapter;
    private AbsListView.OnScrollListener scrollListener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    private final Runnable scrollEnded = new Runnable() {
        @Override
        public void run() {
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    };

    public ListViewH(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // The adapter must not be null; the observer keeps the row in step with the adapter's
        // later change notifications.
        adapter.registerDataSetObserver(observer);
        rebuild();
    }

    public void setScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    private void rebuild() {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < row.getChildCount() ? row.getChildAt(i) : null;
            View view = adapter.getView(i, old, row);
            // A different view from the adapter replaces the old one at the same index, keeping
            // the children in adapter order.
            if (view != old) {
                if (old != null) {
                    row.removeViewAt(i);
                }
                row.addView(view, i);
            }
        }
        // Extra children are dropped from the end: with 5 children and a count of 3, index 3 is
        // removed twice.
        while (row.getChildCount() > count) {
            row.removeViewAt(count);
        }
        reportScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
        reportScroll();
        removeCallbacks(scrollEnded);
        // Each scroll change cancels and reposts the idle report, so it fires only once movement
        // has paused for 100 ms.
        postDelayed(scrollEnded, 100);
    }

    private void reportScroll() {
        if (scrollListener == null) {
            return;
        }
        int total = row.getChildCount();
        int first = 0;
        int visible = 0;
        // first counts children wholly left of the scroll offset, and visible counts those
        // starting before the right edge. With children 100 px wide, scrollX 150 and width 300,
        // child 0 ends at 100, so first is 1, and children 1 to 4 start before 450, so visible is
        // 4.
        for (int i = 0; i < total; i++) {
            View child = row.getChildAt(i);
            if (child.getWidth() == 0) {
                // not laid out yet: counts from the start
                break;
            } else if (child.getRight() <= getScrollX()) {
                first = i + 1;
            } else if (child.getLeft() < getScrollX() + getWidth()) {
                visible++;
            }
        }
        scrollListener.onScroll(null, first, visible, total);
    }
}
