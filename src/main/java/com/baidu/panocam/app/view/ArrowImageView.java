/*
 * Draws three white horizontal bars over the image and can bend the top and bottom bars into a
 * right-pointing arrowhead. onSizeChanged lays out fixed anchor points from the view size. onDraw
 * blends between pairs of anchors by fraction, reusing lineStart and lineEnd for both bent bars.
 * With fraction 0 the bars span the full width. With fraction 1 the top bar runs from the top
 * middle down to the right edge at half height, the bottom bar mirrors it, and the middle bar
 * never moves.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ArrowImageView extends ImageView {

    private PointF topLeftStart = new PointF();
    private PointF topMiddle = new PointF();
    private PointF topRight = new PointF();
    private PointF midRightTop = new PointF();
    private PointF midLeft = new PointF();
    private PointF midRight = new PointF();
    private PointF bottomLeft = new PointF();
    private PointF bottomMiddle = new PointF();
    private PointF bottomRight = new PointF();
    private PointF midRightBottom = new PointF();


    private PointF lineStart = new PointF();
    private PointF lineEnd = new PointF();

    /**
     * Blend weight shared by both bent bars: 0 keeps each end at its first anchor and 1 moves it
     * to its second anchor.
     */
    private float fraction = 0;
    private Paint paint = new Paint();

    public ArrowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ArrowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void interpolateLineStart(PointF ptFrom, PointF ptTo) {
        interpolatePoint(lineStart, ptFrom, ptTo);
    }

    private void interpolateLineEnd(PointF ptFrom, PointF ptTo) {
        interpolatePoint(lineEnd, ptFrom, ptTo);
    }


    /**
     * Writes a linear blend into pt; for example, fraction 0.5 between (0, 5) and (50, 5) gives
     * (25, 5). Nothing is written if any of the three points is null.
     */
    private void interpolatePoint(PointF pt, PointF ptFrom, PointF ptTo) {
        if (null != pt && null != ptFrom && null != ptTo) {
            pt.x = ptFrom.x + fraction * (ptTo.x - ptFrom.x);
            pt.y = ptFrom.y + fraction * (ptTo.y - ptFrom.y);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is one ninth of the height, and the outer bars sit half a stroke in from the
        // top and bottom edges so they are not clipped. For h = 90 the stroke is 10, the top bar
        // is at y 5, the middle bar at 45 and the bottom bar at 85. Some points use integer w / 2
        // and h / 2, so odd sizes round down.
        paint.setStrokeWidth((float) h / 9f);

        topLeftStart.set(0, (float) h / 9f / 2);
        topMiddle.set(w / 2, ((float) h) / 9f / 2);
        topRight.set((float) w, ((float) h) / 9f / 2);
        midRightTop.set((float) w, (float) h / 2);
        midLeft.set((float) 0, h / 2);
        midRight.set((float) w, h / 2);
        bottomLeft.set(0, (float) h - ((float) h) / 9f / 2);
        bottomMiddle.set(w / 2, (float) h - ((float) h) / 9f / 2);
        bottomRight.set((float) w, (float) h - ((float) h) / 9f / 2);
        midRightBottom.set((float) w, h / 2);
    }

    private void initPaint() {
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // lineStart and lineEnd are overwritten between the two bent bars, so each pair of
        // interpolate calls must come just before its own drawLine.
        interpolateLineStart(topLeftStart, topMiddle);
        interpolateLineEnd(topRight, midRightTop);
        canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, paint);
        canvas.drawLine(midLeft.x, midLeft.y, midRight.x, midRight.y, paint);
        interpolateLineStart(bottomLeft, bottomMiddle);
        interpolateLineEnd(bottomRight, midRightBottom);
        canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, paint);
    }
}
