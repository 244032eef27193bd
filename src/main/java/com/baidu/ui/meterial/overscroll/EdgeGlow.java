package com.baidu.ui.meterial.overscroll;

/**
 * 上下边缘发光效果管理.
 */
public final class EdgeGlow extends BaseGlow {

    /**
     * 顶部发光动画管理.
     */
    private EdgeAnimator topEdge;

    /**
     * 底部发光动画管理.
     */
    private EdgeAnimator bottomEdge;

    /**
     * Default ctor.
     */
    public EdgeGlow() {
        // Each edge has its own animator, so top and bottom run independently and can both be
        // visible at once.
        topEdge = new EdgeAnimator();
        bottomEdge = new EdgeAnimator();
    }

    /**
     * 顶部更新方法.
     *
     * @param tracker   滚动跟踪器
     * @param touch     触摸跟踪器
     * @param timestamp 时间戳
     * @return 当前发光动画比例，-1表示不发光
     */
    public final float updateTop(ScrollTracker tracker, TouchTracker touch, long timestamp) {
        // Returns -1 while idle, otherwise a value in [0, 1]. Each call advances the animation and
        // may consume the pending pull.
        return topEdge.update(tracker, touch, timestamp);
    }

    /**
     * 显示顶部发光.
     */
    public final void showTop() {
        // Restarts from zero even when already showing, so callers check isTopIdle first.
        topEdge.show();
    }

    /**
     * 判断顶部发光动画是否结束.
     *
     * @return true-动画结束, false-动画进行中
     */
    public final boolean isTopIdle() {
        return topEdge.isIdle();
    }

    /**
     * 判断顶部发光是否正在出现.
     *
     * @return true-动画出现中, false-未在出现
     */
    public final boolean isTopAppearing() {
        return topEdge.isAppearing();
    }

    /**
     * 释放顶部发光.
     */
    public final void releaseTop() {
        // Only an appearing edge switches to disappearing; other states are left as they are.
        topEdge.release();
    }

    /**
     * 底部更新方法.
     *
     * @param tracker   滚动跟踪器
     * @param touch     触摸跟踪器
     * @param timestamp 时间戳
     * @return 当前发光动画比例，-1表示不发光
     */
    public final float updateBottom(ScrollTracker tracker, TouchTracker touch, long timestamp) {
        return bottomEdge.update(tracker, touch, timestamp);
    }

    /**
     * 显示底部发光.
     */
    public final void showBottom() {
        bottomEdge.show();
    }

    /**
     * 判断底部发光动画是否结束.
     *
     * @return true-动画结束, false-动画进行中
     */
    public final boolean isBottomIdle() {
        return bottomEdge.isIdle();
    }

    /**
     * 判断底部发光是否正在出现.
     *
     * @return true-动画出现中, false-未在出现
     */
    public final boolean isBottomAppearing() {
        return bottomEdge.isAppearing();
    }

    /**
     * 释放底部发光.
     */
    public final void releaseBottom() {
        bottomEdge.release();
    }

}
