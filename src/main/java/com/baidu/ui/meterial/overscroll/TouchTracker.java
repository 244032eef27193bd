/*
 * Turns raw touch events into a direction and a normalised pull amount for the edge glows.
 * handleTouch keeps the last x for the renderer and the last y for measuring moves; activate()
 * fixes the direction, and consumePull() hands the stored pull to EdgeAnimator, which reads it
 * once per frame.
 */
package com.baidu.ui.meterial.overscroll;

import android.view.MotionEvent;

/**
 * 触摸跟踪.
 */
public final class TouchTracker extends BaseGlow {

    /**
     * 最后触摸坐标.
     */
    private int lastX;
    private int lastY;

    /**
     * 是否朝向底部发光.
     */
    private boolean towardEnd;

    /**
     * 是否激活.
     */
    private boolean active;

    /**
     * 拉动距离.
     */
    private float pullDistance;

    /**
     * Default ctor.
     */
    public TouchTracker() {
        lastX = -1;
        lastY = -1;
        towardEnd = false;
        active = false;
        pullDistance = 0.0F;
    }

    /**
     * 获取x坐标.
     *
     * @return 最后触摸点x坐标
     */
    public final int getLastX() {
        return lastX;
    }

    /**
     * 处理触摸事件.
     *
     * @param event    触摸事件
     * @param height   当前高度
     * @param overscroll 当前发光管理器
     * @return 是否更新
     */
    public final boolean handleTouch(MotionEvent event, int height, ListOverscroll overscroll) {
        // With no event or a height of 0 nothing is recorded, but the return value still reports
        // whether either edge is animating.
        if (event == null || height == 0) {
            // 事件为空或者高度还没确定，不处理事件
        } else {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // 按下事件，记录起始点
                lastX = (int)event.getX();
                lastY = (int)event.getY();
                pullDistance = 0.0F;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // 结束事件，重置最后坐标，触发发光释放效果
                lastY = -1;
                pullDistance = 0.0F;
                // Clearing lastY makes the next move take its own position as the start point; the
                // edge that is released follows the direction last fixed by activate().
                if (active) {
                    overscroll.getEdgeGlow().releaseTop();
                } else {
                    overscroll.getEdgeGlow().releaseBottom();
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // 移动事件
                // 获取当前触摸点
                lastX = (int)event.getX();
                int currentY = (int)event.getY();
                if (lastY == -1) {
                    // 设置初始点
                    lastY = currentY;
                }
                // A positive delta means the finger moved up. lastY only advances once a move
                // reaches 5 pixels, so small steps add up, e.g. moves of 3 and then 3 pixels
                // trigger at 6.
                int delta = lastY - currentY;
                final int deltaAbs = Math.abs(delta);
                if (deltaAbs >= 5) {
                    // 移动距离大于等于5个像素才响应
                    final float distance = deltaAbs * 1.0F / height * 5.0F;
                    // The move is scaled by the height, so 20 pixels on a 1000-pixel view adds
                    // 0.1.
                    if (distance != 0) {
                        // Moving down adds pull while inactive, and moving up adds it while
                        // active; the other two cases clear the pull and release the top glow if
                        // active, or the bottom one if not. towardEnd keeps the latest direction
                        // for activate().
                        if (delta < 0) {
                            // 负数，向下拉动
                            if (!active) {
                                // 非激活状态，累加拉动距离
                                pullDistance += distance;
                            } else {
                                // 激活状态，重置状态标志
                                pullDistance = 0;
                                overscroll.getEdgeGlow().releaseTop();
                            }
                            towardEnd = false;
                        } else if (delta > 0) {
                            if (active) {
                                pullDistance += distance;
                            } else {
                                // 非激活状态，重置状态标志
                                pullDistance = 0;
                                overscroll.getEdgeGlow().releaseBottom();
                            }
                            towardEnd = true;
                        }
                        // 拉动距离限制在[-1, 1]之间
                        if (pullDistance < -1.0F) {
                            pullDistance = -1.0F;
                        } else if (pullDistance > 1.0F) {
                            pullDistance = 1.0F;
                        }
                    }
                    // 更新最后触摸点y坐标
                    lastY = currentY;
                }
            }
        }

        final boolean topUpdate = !overscroll.getEdgeGlow().isTopIdle();
        final boolean bottomUpdate = !overscroll.getEdgeGlow().isBottomIdle();
        return topUpdate || bottomUpdate;
    }

    /**
     * 返回当前是否激活状态.
     *
     * @return true-激活, false-非激活
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * 激活.
     */
    public final void activate() {
        // The direction of the last qualifying move decides which edge onRelease shows.
        active = towardEnd;
    }

    /**
     * 获取拉动距离.
     *
     * @return 拉动距离
     */
    public final float consumePull() {
        // Read and clear, so that each pulled amount is applied to the glow once.
        final float result = pullDistance;
        pullDistance = 0.0F;
        return result;
    }

}
