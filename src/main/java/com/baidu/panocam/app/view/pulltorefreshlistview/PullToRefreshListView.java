/*
 * Fills the pull-to-refresh base with a ListView and places the two loading rows inside the list
 * instead of around it. Pull readiness is judged by comparing the list's first and last visible
 * children with its padding.
 */
package com.baidu.panocam.app.view.pulltorefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that refreshes by pulling. Its loading rows are the list's one header and one footer,
 * so list positions are one more than adapter indexes.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    @Override
    protected void addLoadingLayouts(View header, View footer) {
        // The list row is the wrapping frame, so showing or hiding the inner row never changes the
        // list's header set. isSelectable false keeps taps on the row from reaching the item-click
        // listener.
        getRefreshableView().addHeaderView(wrap(header), null, false);
        getRefreshableView().addFooterView(wrap(footer), null, false);
    }

    private View wrap(View layout) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        View first = lv.getChildAt(0);
        // Position 0 is the header row, so this checks that the header is visible with its top not
        // above the padding. A list with no child counts as ready.
        return lv.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= lv.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        View last = lv.getChildAt(lv.getChildCount() - 1);
        // getCount includes the header and footer, so this checks that the footer is visible with
        // its bottom inside the padding.
        return lv.getLastVisiblePosition() >= lv.getCount() - 1
                && (last == null || last.getBottom() <= lv.getHeight() - lv.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** Shows the view inside this widget while the list's adapter is empty. */
    public void setEmptyView(View emptyView) {
        // A view can have only one parent, so an already attached empty view is detached first.
        if (emptyView.getParent() instanceof ViewGroup) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
        getRefreshableViewWrapper().addView(emptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // ListView then switches between itself and the empty view as the adapter becomes empty or
        // filled.
        getRefreshableView().setEmptyView(emptyView);
    }
}
