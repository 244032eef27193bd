/*
 * Paints the two edge glows as filled quadratic-curve shapes whose height and opacity scale with
 * each edge's animation value. draw() must run on every frame, because it is what advances both
 * animators, using one wall-clock timestamp for both; the curve bends toward the last touch x.
 */
package com.baidu.ui.meterial.overscroll;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * 发光渲染器.
 */
public final class GlowRenderer extends BaseGlow {

    /**
     * 渲染路径.
     */
    private Path path;

    /**
     * 渲染画笔.
     */
    private Paint paint;

    /**
     * 渲染颜色.
     */
    private int color;

    /**
     * 当前透明度.
     */
    private int alpha;

    /**
     * Default ctor.
     */
    public GlowRenderer() {
        path = new Path();
        paint = new Paint();
        color = DEFAULT_COLOR;
        alpha = 0;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        setColor(color);
    }

    /**
     * 设置渲染颜色.
     *
     * @param newColor 绘制颜色
     */
    public final void setColor(int newColor) {
        // Keeps the colour's own alpha, because draw calls paint.setAlpha each frame, which
        // overwrites the paint's alpha, and it needs the unscaled base value.
        color = newColor;
        paint.setColor(color);
        alpha = Color.alpha(color);
    }

    /**
     * 绘制方法.
     *
     * @param canvas    画布
     * @param overscroll 过度滚动管理器
     */
    public final void draw(Canvas canvas, ListOverscroll overscroll) {
        // 检测尺寸
        final GlowSize glowSize = overscroll.getGlowSize();
        final int wid = glowSize.getWidth();
        final int hei = glowSize.getHeight();
        if (wid <= 0 || hei <= 0) {
            return;
        }

        // 获取跟踪器信息
        final TouchTracker touch = overscroll.getTouchTracker();
        final ScrollTracker scroller = overscroll.getScrollTracker();
        final EdgeGlow glow = overscroll.getEdgeGlow();
        final long now = System.currentTimeMillis();

        // 上下边缘的发光动画
        final float top = glow.updateTop(scroller, touch, now);
        final float bottom = glow.updateBottom(scroller, touch, now);

        // A value of -1 from an animator means that edge is idle, and nothing is drawn for it.
        if (top != -1 || bottom != -1) {
            // 需要发光
            final int height = glowSize.getGlowHeight();
            final int lastX = touch.getLastX();

            // 根据触摸位置求发光长度和位置，所有范围会是在一个区间中
            final float xFail = 1.0F * lastX / wid;
            // The insets lean toward the touch: with width 1000, lastX 250 and glowInset 60, xFail
            // is 0.25, the right end rises 26, the left end rises 48 and the control point sits at
            // x 375.
            final int topSide = (int)(glowSize.getGlowInset() * (0.25F + xFail * 0.75F));
            final int side = (int)(glowSize.getGlowInset() * (0.25F + (1.0F - xFail) * 0.75F));
            final int quarter = wid / 4;
            final int controlX = quarter + lastX / 2;

            // The value from updateTop is drawn against the lower edge at y = hei, and the value
            // from updateBottom against y = 0.
            if (top != -1) {
                paint.setAlpha((int)(alpha * top));
                path.reset();
                path.moveTo(wid, hei);
                path.lineTo(0, hei);
                path.lineTo(0, hei - (side) * top);
                path.quadTo(controlX, hei - height * top, wid, hei - top * topSide);
                path.close();
                canvas.drawPath(path, paint);
            }

            if (bottom != -1) {
                paint.setAlpha((int)(alpha * bottom));
                path.reset();
                path.moveTo(wid, 0);
                path.lineTo(0, 0);
                path.lineTo(0, side * bottom);
                path.quadTo(controlX, height * bottom, wid, bottom * topSide);
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

}
