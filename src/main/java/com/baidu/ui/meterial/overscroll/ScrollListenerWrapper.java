/*
 * Stands on the list in place of the caller's scroll listener: it forwards each callback to the
 * listener stored in the ScrollTracker, then records scroll state in the tracker's touching and
 * flinging flags. EdgeAnimator reads those flags to keep feeding pull to a glow during a drag and
 * to hold it at full.
 */
package com.baidu.ui.meterial.overscroll;

import android.widget.AbsListView;

/**
 * 嵌套包装的滚动监听器.
 */
final class ScrollListenerWrapper implements AbsListView.OnScrollListener {

    /**
     * 滚动跟踪器指针.
     */
    final ScrollTracker tracker;

    /**
     * Default ctor.
     *
     * @param track ScrollTracker指针
     */
    ScrollListenerWrapper(ScrollTracker track) {
        tracker = track;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (tracker.listener != null) {
            // 传递调用回原始监听器
            tracker.listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (tracker.listener != null) {
            // 传递调用回原始监听器
            tracker.listener.onScrollStateChanged(view, scrollState);

        }
        // A fling, or an idle state, that follows a drag ends the touch, so the glow the drag
        // raised is let go: the top one when the touch tracker is active and the bottom one
        // otherwise, in each case only if it is still appearing.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            // 正在甩动，在此清除touch
            tracker.flinging = true;
            if (tracker.touching) {
                // 还处于甩动前的触摸时期，该事件不由触摸产生的，清除触摸引发的发光
                if (tracker.touchTracker.isActive()) {
                    if (tracker.edgeGlow.isTopAppearing()) {
                        tracker.edgeGlow.releaseTop();
                    }
                } else {
                    if (tracker.edgeGlow.isBottomAppearing()) {
                        tracker.edgeGlow.releaseBottom();
                    }
                }
            }
            tracker.touching = false;
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // 正在触摸过程中
            tracker.flinging = false;
            // Set on drag, so that EdgeAnimator.update keeps adding pull to an appearing glow and
            // holds it once it is full.
            tracker.touching = true;
        } else {
            // 不在甩动也不在触摸过程中，强制置触摸和甩动状态为false
            tracker.flinging = false;
            if (tracker.touching) {
                // 如果之前在触摸中，释放发光
                if (tracker.touchTracker.isActive()) {
                    if (tracker.edgeGlow.isTopAppearing()) {
                        tracker.edgeGlow.releaseTop();
                    }
                } else {
                    if (tracker.edgeGlow.isBottomAppearing()) {
                        tracker.edgeGlow.releaseBottom();
                    }
                }
            }
            tracker.touching = false;
        }
    }

}
