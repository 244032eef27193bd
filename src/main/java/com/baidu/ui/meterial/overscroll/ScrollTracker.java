package com.baidu.ui.meterial.overscroll;

import android.widget.AbsListView;

/**
 * 滚动跟踪器.
 */
public final class ScrollTracker {

    /**
     * 当前是否正在甩动.
     */
    boolean flinging;

    /**
     * 是否正在触摸跟踪.
     */
    boolean touching;

    /**
     * 上下发光管理器.
     */
    EdgeGlow edgeGlow;

    /**
     * 触摸跟踪器.
     */
    TouchTracker touchTracker;

    /**
     * 实际使用的监听器.
     */
    AbsListView.OnScrollListener listener;

    /**
     * Default ctor.
     *
     * @param newEdgeGlow     发光管理器
     * @param newTouchTracker 触摸跟踪器
     */
    public ScrollTracker(EdgeGlow newEdgeGlow, TouchTracker newTouchTracker) {
        touching = flinging = false;
        edgeGlow = null;
        touchTracker = null;
        listener = null;

        edgeGlow = newEdgeGlow;
        touchTracker = newTouchTracker;
    }

    /**
     * 用自身监听器替换原有监听器.
     *
     * @param newListener 新监听器
     * @return 嵌套的新监听器
     */
    public final AbsListView.OnScrollListener wrapListener(AbsListView.OnScrollListener newListener) {
        // Only one target listener is kept and every wrapper shares it, so the latest call wins;
        // null just stops forwarding.
        this.listener = newListener;
        // 返回一个自身的滚动监听器，然后把原有监听器作为自身的listener，内部调用
        return new ScrollListenerWrapper(this);
    }

    /**
     * 判断在滚动中是否正在触摸中.
     *
     * @return true-触摸跟踪, false-没有触摸跟踪
     */
    public final boolean isTouching() {
        // True between a touch-scroll state and the next fling or idle state reported through the
        // wrapper.
        return touching;
    }

}
