/*
 * Runs one edge glow's timeline as a None, Appear, Disappear state machine whose phases each span
 * 300 ms, deriving progress from the time elapsed since startTime. show() arms it, release() turns
 * an appearing glow into a fading one, and update() is called once per drawn frame, reading the
 * scroll tracker's touch flag and consuming the touch tracker's pending pull.
 */
package com.baidu.ui.meterial.overscroll;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * 发光动画控制器.
 */
public final class EdgeAnimator extends BaseGlow {

    /**
     * 插值器.
     */
    private static Interpolator interpolator;

    /**
     * 开始时间戳.
     */
    public long startTime = -1;

    /**
     * 当前动画比例.
     */
    public float progress = 0.0F;

    /**
     * 当前状态.
     */
    public EdgePhase state = EdgePhase.None;

    /**
     * 释放状态标志.
     */
    public boolean releasing = false;

    static {
        interpolator = new DecelerateInterpolator();
    }

    /**
     * 根据当前进度调整动画.
     *
     * @param startProgress 开始进度
     * @param timestamp     时间戳
     */
    private void adjustStartTime(float startProgress, long timestamp) {
        // Rewinds startTime so that the time formula of the current phase gives startProgress
        // back; for 0.4 in Disappear, startTime becomes t - 180 - 300, and 1 - (480 - 300) / 300
        // yields 0.4.
        if (state == EdgePhase.Appear) {
            startTime = timestamp - (long)(startProgress * 300.0F);
        } else if (state == EdgePhase.Disappear) {
            startTime = timestamp - (long)((1.0F - startProgress) * 300.0F) - 300L;
        }
    }

    /**
     * 更新方法.
     *
     * @param scrollTracker 滚动跟踪器
     * @param touchTracker  触摸跟踪器
     * @param timestamp     时间戳
     * @return 动画比例
     */
    public final float update(ScrollTracker scrollTracker, TouchTracker touchTracker, final long timestamp) {
        float absoluteProgress;
        if (isIdle()) {
            // 动画结束
            absoluteProgress = -1.0F;
        } else {
            final float oldProg = progress;

            if (startTime == -1) {
                // 开始时间未记录，记录初始时间戳
                startTime = timestamp;
            }
            boolean touchTracking = scrollTracker.isTouching();
            // release() set this flag; re-anchoring the clock here makes the fade start from the
            // glow's current level instead of jumping to where the clock would put it.
            if (releasing && state == EdgePhase.Disappear) {
                // 释放状态，不响应新的触摸事件
                releasing = false;
                adjustStartTime(progress, timestamp);
            } else {
                releasing = false;
                // While a finger drags, pending pull is consumed whatever the state, but only in
                // Appear is it added to progress, with the clock moved to match, e.g. 0.3 plus 0.2
                // becomes 0.5 in this frame.
                if (touchTracking) {
                    // 有触摸跟踪，检测移动和方向
                    float pullDistance = touchTracker.consumePull();
                    if (state == EdgePhase.Appear) {
                        progress += pullDistance;
                        adjustStartTime(progress, timestamp);
                    }
                }
            }

            if (state == EdgePhase.Appear) {
                // 正在显示过程中
                progress = 1.0F * (timestamp - startTime) / 300.0F;
                // Past 1.0, a held touch pins the clock 300 ms back to keep the glow full; without
                // a touch the state flips to Disappear and the block below continues the same
                // timeline at once, e.g. 330 ms elapsed yields 0.9.
                if (progress < 0.0F) {
                    // 过程小于0，状态回退
                    state = EdgePhase.None;
                    progress = 0.0F;
                } else if (progress > 1.0F) {
                    // 显示完成，检测是否需要循环出现动画
                    if (touchTracking) {
                        // 有触摸跟踪，继续出现动画
                        startTime = timestamp - 300L;
                    } else {
                        // 没有触摸跟踪，开始消失动画
                        state = EdgePhase.Disappear;
                    }
                    progress = 1.0F;
                }
            }

            // An elapsed time under 300 ms gives a value above 1, which ends the animation just as
            // reaching zero does.
            if (state == EdgePhase.Disappear) {
                // 正在消失过程中
                progress = 1.0F - (timestamp - startTime - 300L) * 1.0F / 300.0F;
                if (progress < 0.0F) {
                    // 消失完毕，状态回退
                    state = EdgePhase.None;
                    progress = 0.0F;
                } else if (progress > 1.0F) {
                    // 超出范围，状态回退
                    state = EdgePhase.None;
                    progress = 0.0F;
                }
            }
            // Appearing eases through the decelerate curve and fading is linear; the frame in
            // which the state drops to None returns 0, and only later frames return -1.
            if (state == EdgePhase.Appear) {
                // 当前正在出现中，使用插值器计算动画比例
                absoluteProgress = interpolator.getInterpolation(progress);
            } else {
                // 其余状态，使用线性动画比例
                absoluteProgress = progress;
            }
        }
        return absoluteProgress;
    }

    /**
     * 显示方法.
     */
    public final void show() {
        startTime = -1;
        progress = 0.0F;
        state = EdgePhase.Appear;
    }

    /**
     * 动画是否结束.
     *
     * @return true-动画结束, false-动画未结束
     */
    public final boolean isIdle() {
        return state == EdgePhase.None;
    }

    /**
     * 判断当前是否正在出现.
     *
     * @return true-出现中, false-未出现或出现完毕
     */
    public final boolean isAppearing() {
        return state == EdgePhase.Appear;
    }

    /**
     * 释放动画.
     */
    public final void release() {
        if (state == EdgePhase.Appear) {
            // 出现中才转为消失动画
            state = EdgePhase.Disappear;
            releasing = true;
        }
    }

}
