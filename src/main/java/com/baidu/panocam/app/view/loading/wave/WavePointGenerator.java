/*
 * Holds the curve points of the front wave (four segments) and the back wave (one segment),
 * mutated in place. layoutPoints sets their X positions when the size changes, and updatePoints
 * sets their Y positions on each frame from time-based phases. Each wave has its own random
 * period, so the wave heights swell at different rates; the returned lists are these live objects.
 */
package com.baidu.panocam.app.view.loading.wave;

import java.util.ArrayList;

public class WavePointGenerator extends WaveConstants {
    private long frontStartTime = -1;
    /**
     * Math.random()*200 gives 300..499, so the front period is 900..1497 ms and the back period is
     * 1500..2495 ms.
     */
    private long frontPeriod = randomFrontPeriod();
    private float backPeriod = randomBackPeriod();

    private long backStartTime = -1;

    private ArrayList<WavePoint> frontPoints = new ArrayList<WavePoint>();
    private ArrayList<WavePoint> backPoints = new ArrayList<WavePoint>();

    private static final int FrontPointCount = 4;
    private static final int BackPointCount = 1;

    public WavePointGenerator() {
        // front wave has 4 points
        for (int i = 0; i < FrontPointCount; ++i) {
            frontPoints.add(new WavePoint());
        }

        // back wave has 1 point
        for (int i = 0; i < BackPointCount; ++i) {
            backPoints.add(new WavePoint());
        }

        restartFront();
        restartBack();
    }

    public ArrayList<WavePoint> getFrontPoints() {
        return frontPoints;
    }

    public ArrayList<WavePoint> getBackPoints() {
        return backPoints;
    }

    /**
     * Spaces the segments evenly, with each control point midway between its end points. Example:
     * waveWidth 800 gives front controls at 100, 300, 500, 700 and ends at 200, 400, 600, 800.
     * Integer division truncates.
     */
    public void layoutPoints(int waveWidth, int viewWidth) {
        for (int i = 0; i < FrontPointCount; ++i) {
            WavePoint point = frontPoints.get(i);
            point.controlX = waveWidth / FrontPointCount / 2 * (i * 2 + 1);
            point.endX = waveWidth / FrontPointCount * (i + 1);
        }

        for (int i = 0; i < BackPointCount; ++i) {
            WavePoint point = backPoints.get(i);
            point.controlX = viewWidth / BackPointCount / 2 * (i * 2 + 1);
            point.endX = viewWidth / BackPointCount * (i + 1);
        }
    }

    public void updatePoints(int basicY, int range) {
        // update front wave
        float phase = getFrontPhase() * 2;
        if (phase > 1) {
            phase = phase - (phase - 1) * 2;
        }

        phase = 0.6f + 0.39999998f * phase;

        for (int i = 0; i < FrontPointCount; ++i) {
            WavePoint point = frontPoints.get(i);
            point.endY = basicY;

            int offset = (int) (range * phase);
            // Alternating control points above and below the level give crest, trough, crest,
            // trough.
            if (i % 2 == 0) {
                point.controlY = basicY - offset;
            } else {
                point.controlY = basicY + offset;
            }
        }

        // update back wave
        phase = getBackPhase() * 2;
        if (phase <= 1) {
            phase = phase * 2 - 1;
        } else {
            phase = 1 - (phase - 1) * 2;
        }

        for (int i = 0; i < BackPointCount; ++i) {
            WavePoint point = backPoints.get(i);
            point.endY = basicY;

            int offset = (int)(range * phase);
            if (i % 2 == 0) {
                point.controlY = basicY - offset;
            } else {
                point.controlY = basicY + offset;
            }
        }
    }

    /**
     * Measures the phase from the first call after a restart. Clamping past 1, or below 0, picks a
     * new period, so the next call starts again from 0.
     */
    private float getFrontPhase() {
        long currTime = System.currentTimeMillis();
        if (frontStartTime == -1) {
            frontStartTime = currTime;
        }

        float phase = (currTime - frontStartTime) * 1f / frontPeriod;
        if (phase < 0) {
            phase = 0;
            restartFront();
        } else if (phase > 1) {
            phase = 1;
            restartFront();
        }

        return phase;
    }

    /**
     * Follows the same timing pattern as getFrontPhase, using the back wave's own start time and
     * period.
     */
    private float getBackPhase() {
        long currTime = System.currentTimeMillis();
        if (backStartTime == -1) {
            backStartTime = currTime;
        }

        float phase = (currTime - backStartTime) * 1f / backPeriod;
        if (phase < 0) {
            phase = 0;
            restartBack();
        } else if (phase > 1) {
            phase = 1;
            restartBack();
        }

        return phase;
    }

    private long randomFrontPeriod() {
        return 3 * (basePeriodRange[0] + (long)(Math.random() * (basePeriodRange[1] - basePeriodRange[0])));
    }

    private long randomBackPeriod() {
        return 5 * (basePeriodRange[0] + (long)(Math.random() * (basePeriodRange[1] - basePeriodRange[0])));
    }

    /**
     * Clears the start time so the next phase call starts from 0, and picks a new random period.
     */
    private void restartFront() {
        frontStartTime = -1;
        frontPeriod = randomFrontPeriod();
    }

    private void restartBack() {
        backStartTime = -1;
        backPeriod = randomBackPeriod();
    }
}
