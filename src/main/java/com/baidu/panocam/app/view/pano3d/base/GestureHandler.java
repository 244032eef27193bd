/*
 * Routes a view's touch events to a PanoViewController. attach builds a GestureDetector that
 * reports back to this object, and dispatchTouch then feeds each event to the detector and to the
 * controller's pinch tracker; a second finger going down reaches only the tracker. The detector
 * callbacks map scroll to rotation, fling to inertial rotation and double-tap to a FOV preset
 * cycle, and they send show or hide notices to the optional tap listener. The enabled flag gates
 * dispatch and the controller calls.
 */
package com.baidu.panocam.app.view.pano3d.base;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 负责单指拖动、两指缩放、轻扫以及单击和双击事件，并转交给 PanoViewController 处理。
 */
public class GestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    private PanoViewController renderer = null;
    private DisplayViewPublisher tapListener = null;
    private boolean enabled = true;
    private GestureDetector detector = null;

    public GestureHandler() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * If either argument is null, nothing is stored and detector and renderer keep their previous
     * values.
     */
    public void attach(Context ct, View view, PanoViewController renderer) {
        if (ct == null || view == null)
            return;

        this.renderer = renderer;
        this.detector = new GestureDetector(ct, this);
        this.detector.setOnDoubleTapListener(this);
        view.setLongClickable(true);
    }

    public void setTapListener(DisplayViewPublisher l) {
        this.tapListener = l;
    }

    public boolean dispatchTouch(MotionEvent e) {
        if (!enabled)
            return false;

        boolean handledByDetector = false;
        boolean handledByRenderer = false;
        // A second finger goes only to handlePinch, which switches the controller to pinch mode
        // and records the starting span and FOV.
        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            handledByRenderer = this.renderer.handlePinch(e);
        } else if (null != detector) {
            handledByDetector = this.detector.onTouchEvent(e);
            // Every other action also reaches handlePinch, whose DOWN/UP tracking sets the mode
            // that rotateByScroll checks.
            handledByRenderer = this.renderer.handlePinch(e);
        }

        return handledByDetector || handledByRenderer;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return enabled && this.renderer.onTouchDown(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return enabled && this.renderer.rotateByScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The hide notice is posted even when disabled; startFling returns false, so this reports
        // the fling as unhandled.
        boolean result = enabled && this.renderer.startFling(e1, e2, velocityX, velocityY);
        if (tapListener != null) {
            tapListener.postDisplayHidden();
        }
        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (tapListener != null) {
            // Shown regardless of enabled, and returning true claims every confirmed tap.
            tapListener.postDisplayShown();
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return enabled && this.renderer.cycleFovPreset(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
