/*
 * Draws two filled, translucent wave shapes up to a water level set by progress. The front shape
 * is twice the view width and slides left by up to one width over a random period; the back shape
 * stays still. Curve heights come from WavePointGenerator on every draw, and draw ends by
 * invalidating the view, which keeps the animation running. setSize must run first; before that,
 * draw returns at once.
 */
package com.baidu.panocam.app.view.loading.wave;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

public class WaveDrawer extends WaveConstants {
    private Path wavePath = new Path();
    private Paint wavePaint = new Paint();

    private int viewWidth = 0;

    private int waveWidth = 0;
    private int viewHeight = 0;
    private int offsetX = 0;
    private int bottomMargin = 0;
    private float progress = 0;
    private int waterLevelY = 0;

    private WavePointGenerator pointGenerator = new WavePointGenerator();
    /**
     * The random period is the time in ms for one full slide of the front wave.
     */
    private float period = randomPeriod();
    private long startTime = -1;

    public WaveDrawer() {
        // init wave painter
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(waveColor);
    }

    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 1) {
            progress = 1;
        }

        this.progress = progress;
        updateWaterLevel();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * The bottom 6% of the height is a margin, and the level rises over 94% of the height.
     * Example: height 500 gives margin 30, and progress 0.5 gives 500 - 30 - 235 = 235.
     */
    private void updateWaterLevel() {
        waterLevelY = viewHeight - bottomMargin - (int)(progress * viewHeight * 0.94f);
    }

    public void setSize(int width, int height) {
        // The front path is two widths wide and is translated left by up to one width.
        offsetX = (int) -(width * 1f);
        viewWidth = width;
        waveWidth = (int) (width * 2f);
        viewHeight = height;
        bottomMargin = (int)(viewHeight * 0.06f);

        pointGenerator.layoutPoints(waveWidth, viewWidth);
        updateWaterLevel();
    }

    /**
     * Returns the fraction of the current period that has passed. Past 1, or below 0 if the clock
     * went back, it clamps and picks a new period, so the next call restarts from 0.
     */
    private float getElapsedFraction() {
        long curritme = System.currentTimeMillis();
        if (startTime == -1) {
            startTime = curritme;
        }

        float fraction = (curritme - startTime) * 1f / period;
        if (fraction < 0) {
            fraction = 0;
            resetPeriod();
        } else if (fraction > 1) {
            fraction = 1;
            resetPeriod();
        }

        return fraction;
    }

    private long randomPeriod() {
        // Math.random()*300 gives 0..299, so the period is 3*(500..799) = 1500..2397 ms.
        return 3 * (baseDurationRange[0] + (long)(Math.random() * (baseDurationRange[1] - baseDurationRange[0])));
    }

    public void draw(View view, Canvas canvas) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float elapsed = getElapsedFraction();

        // update front and back wave points
        pointGenerator.updatePoints(waterLevelY, bottomMargin);

        ArrayList<WavePoint> frontPoints = pointGenerator.getFrontPoints();
        ArrayList<WavePoint> backPoints = pointGenerator.getBackPoints();

        // draw front wave
        wavePath.reset();
        // The outline runs from the bottom-right, along the bottom, up to the water level, then
        // along the curve segments.
        wavePath.moveTo(waveWidth, viewHeight);
        wavePath.lineTo(0, viewHeight);
        wavePath.lineTo(0, waterLevelY);
        for (int i = 0; i < frontPoints.size(); ++i) {
            WavePoint point = frontPoints.get(i);
            wavePath.quadTo(point.controlX, point.controlY, point.endX, point.endY);
        }

        wavePath.close();

        canvas.save();
        // A one-width shift spans two of the four front segments, one full crest-and-trough cycle,
        // so the restart at fraction 0 lines up.
        canvas.translate(offsetX * elapsed, 0);
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();

        // draw back wave
        wavePath.reset();
        // The back wave is one curve segment across the view width and is not translated.
        wavePath.moveTo(viewWidth, viewHeight);
        wavePath.lineTo(0, viewHeight);
        wavePath.lineTo(0, waterLevelY);
        for (int i = 0; i < backPoints.size(); ++i) {
            WavePoint point = backPoints.get(i);
            wavePath.quadTo(point.controlX, point.controlY, point.endX, point.endY);
        }

        wavePath.close();

        canvas.drawPath(wavePath, wavePaint);

        // Requests the next frame, which keeps the animation running.
        view.invalidate();
    }

    private void resetPeriod() {
        startTime = -1;
        period = randomPeriod();
    }
}
