/*
 * Draws a stage and feeds it touches by handing nearly every call to one StageController: loading,
 * padding, layout, visibility, run percent, release, touch and drawing. onDraw first lets the
 * controller paint. When borderPaint is set, it then overlays outlines of the view and stage
 * rectangles, dashed 9:16 guides and the controller's cross point. Finally it marks every entry in
 * points and rects with the shared markPaint. The marks and borderPaint are public fields that
 * outside code fills in; nothing in this class clears them.
 */
package com.quadavel.engine.base.stage2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quadavel.engine.base.stage2.callback.StageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 作为舞台框架中的显示组件。
 */
public class StageView extends View {
    // ==========================================================
    // Private Variables
    // ==========================================================
    public static Paint markPaint = new Paint();
    private StageController controller = new StageController();

    // ==========================================================
    // Constructors
    // ==========================================================
    public StageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public StageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // ==========================================================
    // Getter & Setter
    // ==========================================================
    public void setDrawingEnabled(boolean b) {
        if (this.controller != null) {
            this.controller.setDrawingEnabled(b);
        }
    }

    public void setInteractive(boolean b) {
        if (this.controller != null) {
            this.controller.setInteractive(b);
        }
    }

    /**
     * 设置舞台运行的百分比。
     *
     * @param p
     */
    public void setRunPercent(float p) {
        if (this.controller != null) {
            this.controller.setRunPercent(p);
        }
    }

    public StageState getState() {
        StageState st = null;
        if (this.controller != null) {
            st = this.controller.getState();
        }
        return st;
    }

    /**
     * Points are drawn as 10-pixel-radius circles at (ary[0], ary[1]). Each array needs at least
     * two entries, and null entries are skipped.
     */
    public List<int[]> points = new ArrayList<int[]>();
    public List<Rect> rects = new ArrayList<Rect>();

    // ==========================================================
    // Life Period
    // ==========================================================
    private void init() {
        if (this.controller != null) {
            // The controller is initialized before any debug view is attached, and the attachment
            // happens only while StageDebug.enabled is set.
            this.controller.init();

            if (StageDebug.enabled) {
                this.controller.attachDebugView(this);
            }
        }

        // markPaint is static, so this call and the alpha changes in onDraw affect every StageView
        // at once; each new view resets it to semi-transparent cyan.
        markPaint.setARGB(150, 0, 255, 255);
    }

    /**
     * 回调一些属性操作
     *
     * @param visibility
     */
    @Override
    public void setVisibility(int visibility) {
        // The controller learns of the new visibility only after the view has applied it.
        super.setVisibility(visibility);
        if (this.controller != null) {
            this.controller.onVisibilityChanged(visibility);
        }
    }

    /**
     * 加载一个关卡
     *
     * @param stageId 加载一个关卡
     */
    public boolean loadStage(String stageId, StageListener cb) {
        boolean b = false;
        if (this.controller != null) {
            // This view is passed along so the controller can bind the loaded stage to it. The
            // result is the controller's own, or false when there is no controller.
            b = this.controller.loadStage(this, stageId, cb);
        }
        return b;
    }

    /**
     * 强制重置了View的padding，使其统一处理，方便布局
     *
     * @param left   左
     * @param top    上
     * @param right  右
     * @param bottom 下
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The padding is mirrored into the controller so that its layout uses the same insets as
        // the view.
        super.setPadding(left, top, right, bottom);

        if (this.controller != null) {
            this.controller.setPadding(left, top, right, bottom);
        }
    }

    /**
     * 用于给舞台的布局进行定位
     *
     * @param changed
     * @param left
     * @param top
     * @param r
     * @param b
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int r, int b) {
        // Layout is left wholly to the controller; View's own onLayout does nothing for a plain
        // view.
        if (this.controller != null) {
            this.controller.onLayout(changed, left, top, r, b);
        }
    }

    /**
     * 释放舞台占用的资源
     */
    public void release() {
        if (this.controller != null) {
            this.controller.release();
        }
    }

    // ==========================================================
    // Touch Event
    // ==========================================================

    /**
     * 处理消息
     *
     * @param me MotionEvent
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touch reaches View's default handling only when the controller consumes it, and the
        // result is then whatever that default handling returns. A rejected ACTION_DOWN returns
        // false, so the rest of that gesture is not delivered here.
        boolean b = false;

        if (this.controller != null) {
            b = this.controller.onTouchEvent(me);

            if (b) {
                b = super.onTouchEvent(me);
            }
        }

        // return
        return b;
    }

    // ==========================================================
    // Draw
    // ==========================================================
    public Paint borderPaint = null;

    /**
     * Dash pattern of 5 pixels on and 5 off, started one pixel into the pattern; it is used for
     * the 9:16 guide lines.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);

    @Override
    protected void onDraw(Canvas can) {
        super.onDraw(can);

        if (this.controller != null) {
            this.controller.draw(can);

            StageState stg = this.controller.getState();

            // The overlay is drawn only when outside code has set borderPaint; it starts with a
            // 1-pixel outline of the view rectangle taken from the controller's state.
            if (borderPaint != null) {
                borderPaint.setStrokeWidth(1);
                can.drawLine(stg.viewX, stg.viewY, stg.viewX + stg.viewWidth, stg.viewY, borderPaint);
                can.drawLine(stg.viewX + stg.viewWidth, stg.viewY, stg.viewX + stg.viewWidth, stg.viewY + stg.viewHeight, borderPaint);
                can.drawLine(stg.viewX + stg.viewWidth, stg.viewY + stg.viewHeight, stg.viewX, stg.viewY + stg.viewHeight, borderPaint);
                can.drawLine(stg.viewX, stg.viewY + stg.viewHeight, stg.viewX, stg.viewY, borderPaint);

                // Width over height of the view area; above 9/16 the area is wider than a 9:16
                // portrait frame. Example: 1080 by 1600 gives 0.675 and 1600 * 9 / 16 = 900. So d
                // = (1080 - 900) / 2 = 90, and dashed lines go at viewX + 90 and viewX + 990,
                // bounding a centred 9:16 column.
                float rate = stg.viewWidth * 1.0f / stg.viewHeight;

                if (rate > 9.0f / 16.0f) {
                    int d = (int) ((stg.viewWidth - (stg.viewHeight * 9.0f / 16.0f)) / 2.0f);
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setPathEffect(dashEffect);
                    can.drawLine(stg.viewX + d, stg.viewY, stg.viewX + d, stg.viewY + stg.viewHeight, borderPaint);
                    can.drawLine(stg.viewX + stg.viewWidth - d, stg.viewY, stg.viewX + stg.viewWidth - d, stg.viewY + stg.viewHeight,
                            borderPaint
                    );
                    // Style and path effect are put back so the stage outline and cross lines
                    // drawn after this come out solid.
                    borderPaint.setStyle(Paint.Style.FILL);
                    borderPaint.setPathEffect(null);
                }

                // The stage rectangle gets a 3-pixel outline to set it apart from the 1-pixel view
                // outline.
                borderPaint.setStrokeWidth(3);
                can.drawLine(stg.stageX, stg.stageY, stg.stageX + stg.stageWidth, stg.stageY, borderPaint);
                can.drawLine(stg.stageX + stg.stageWidth, stg.stageY, stg.stageX + stg.stageWidth, stg.stageY + stg.stageHeight, borderPaint);
                can.drawLine(stg.stageX + stg.stageWidth, stg.stageY + stg.stageHeight, stg.stageX, stg.stageY + stg.stageHeight, borderPaint);
                can.drawLine(stg.stageX, stg.stageY + stg.stageHeight, stg.stageX, stg.stageY, borderPaint);

                Point p = this.controller.getCrossPoint();
                if (p != null) {
                    // The cross point is drawn as lines spanning the controller's full width and
                    // height.
                    can.drawLine(p.x, 0, p.x, controller.height, borderPaint);
                    can.drawLine(0, p.y, controller.width, p.y, borderPaint);
                }
            }

            if (points.size() > 0 && markPaint != null) {
                markPaint.setAlpha(255);
                for (int i = 0; i < points.size(); i++) {
                    int[] ary = points.get(i);

                    if (ary != null) {
                        can.drawCircle(ary[0], ary[1], 10.0f, markPaint);
                    }
                }
            }

            if (rects.size() > 0 && markPaint != null) {
                markPaint.setAlpha(100);

                for (int i = 0; i < rects.size(); i++) {
                    Rect rc = rects.get(i);

                    if (rc != null) {
                        can.drawRect(rc, markPaint);
                    }
                }
            }
        }
    }
}
