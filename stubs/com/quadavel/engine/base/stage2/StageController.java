// Stand-in for the quadavel stage engine's controller: keeps the stage's geometry and run percent and draws no scene.
package com.quadavel.engine.base.stage2;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.quadavel.engine.base.stage2.callback.StageListener;

/**
 * Holds geometry in a StageState: onLayout sets the view size, and also the stage size while that
 * is not positive; setPadding insets the stage; setRunPercent clamps to 0..1, repaints the host
 * and reports finishing at 1.
 */
public class StageController {
    public int width;
    public int height;
    private final StageState state = new StageState();
    private boolean interactive;
    private float percent;
    private StageListener listener;
    private View host;

    public void init() {
    }

    public void attachDebugView(View v) {
    }

    public void setDrawingEnabled(boolean b) {
    }

    public void setInteractive(boolean b) {
        interactive = b;
    }

    public void setRunPercent(float p) {
        percent = Math.max(0f, Math.min(1f, p));
        if (host != null) {
            host.invalidate();
        }
        if (percent >= 1f && listener != null) {
            listener.onStageFinished(state);
        }
    }

    public StageState getState() {
        return state;
    }

    public void onVisibilityChanged(int visibility) {
    }

    public boolean loadStage(View view, String stageId, StageListener cb) {
        host = view;
        listener = cb;
        if (cb != null) {
            cb.onStageLoaded(state);
        }
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        state.stageX = left;
        state.stageY = top;
        state.stageWidth = state.viewWidth - left - right;
        state.stageHeight = state.viewHeight - top - bottom;
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
        state.viewWidth = width;
        state.viewHeight = height;
        if (state.stageWidth <= 0 || state.stageHeight <= 0) {
            state.stageWidth = width;
            state.stageHeight = height;
        }
    }

    public void release() {
        host = null;
        listener = null;
    }

    public boolean onTouchEvent(MotionEvent me) {
        return interactive;
    }

    public void draw(Canvas canvas) {
    }

    public Point getCrossPoint() {
        return null;
    }
}
