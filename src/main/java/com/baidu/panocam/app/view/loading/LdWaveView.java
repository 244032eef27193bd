/*
 * Shows a loading wave whose water level follows a progress value held by WaveDrawer. Each onDraw
 * delegates to the drawer, which invalidates the view again, so the wave animates continuously.
 * animateToProgress drives a 10-second decelerating ValueAnimator and posts progressUpdater, which
 * copies the animated value into the drawer every millisecond.
 */
package com.baidu.panocam.app.view.loading;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.baidu.panocam.app.view.loading.wave.WaveDrawer;

/**
 * View that draws an animated wave whose level follows a progress value.
 */
public class LdWaveView extends View {
    private WaveDrawer waveDrawer = new WaveDrawer();

    public LdWaveView(Context context) {
        super(context);
    }

    public LdWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LdWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * WaveDrawer.draw invalidates this view, so frames keep coming for as long as the view is
     * drawn.
     */
    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        waveDrawer.draw(this, canvas);
    }

    /**
     * The drawer needs the size to place its curve points and water level; before this it draws
     * nothing.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        waveDrawer.setSize(w, h);
    }

    public void setWaveProgress(float progress) {
        waveDrawer.setProgress(progress);
    }

    /**
     * The animator is read by progressUpdater on the UI thread; targetProgress caps the values it
     * applies.
     */
    ValueAnimator animator = null;
    float targetProgress = 0;

    public synchronized void animateToProgress(float toProgress) {
        targetProgress = toProgress;
        // A target of zero, a full wave, or a target below the current level resets the progress
        // to 0 without animating. For example, from 0.3 a call with 0.8 animates 0.3 to 0.8, while
        // a call with 0.2 resets to 0.
        if (toProgress == 0 || getWaveProgress() == 1 || toProgress < getWaveProgress()) {
            setWaveProgress(0);
            return;
        }

        if (toProgress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        } else if (toProgress > 1) {
            toProgress = 1;
        }

        if (toProgress <= 1) {
            // Cancels the previous animation and its pending updater so that only one drives the
            // progress.
            if (animator != null) {
                removeCallbacks(progressUpdater);
                animator.cancel();
                animator = null;
            }

            animator = ValueAnimator.ofFloat(getWaveProgress(), toProgress);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(10000).start();
            post(progressUpdater);
        }
    }

    public float getWaveProgress() {
        return waveDrawer.getProgress();
    }

    /**
     * Stops and drops the animator once the progress reaches 1. Otherwise it applies only animated
     * values below targetProgress and reposts itself while an animator exists.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (getWaveProgress() >= 1) {
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                return;
            }

            if (animator != null) {
                float value = (Float) animator.getAnimatedValue();
                if (value < targetProgress) {
                    setWaveProgress(value);
                }
                postDelayed(progressUpdater, 1);
            }
        }
    };

}
