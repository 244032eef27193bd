package com.baidu.panocam.app.view.pano3d.shoot;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.baidu.panocam.app.event.NullHolder;
import com.baidu.panocam.app.view.pano3d.base.PanoViewController;
import com.baidu.panocam.middleframe.capture.PanoCapture;

import de.greenrobot.event.EventBus;

/**
 * Links the capture to the shooting scene: the camera texture, the frame and dot colours of each
 * shooting state, and the camera start once both the texture and the screen are ready.
 */
public class ShootHelper {
    private final PanoViewController engine;
    private int textureId;
    private boolean textureReady;
    private boolean resumed;
    /** Colour of the current state, restored when a roll error clears. */
    private int[] stateColor = {255, 255, 255};
    private boolean rollError;

    public ShootHelper(PanoViewController engine) {
        this.engine = engine;
    }

    public PanoViewController getEngine() {
        return engine;
    }

    /**
     * Runs once the engine's GL context is current: creates the external texture the camera
     * preview goes to.
     */
    public void initTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        synchronized (this) {
            textureId = ids[0];
            textureReady = true;
            if (resumed) {
                startCamera();
            }
        }
    }

    public int getTextureId() {
        return textureId;
    }

    public synchronized void onResume() {
        resumed = true;
        if (textureReady) {
            startCamera();
        }
    }

    public synchronized void onPause() {
        resumed = false;
    }

    /** Opens the camera for the task set on resume, starts its preview and the auto shutter. */
    private void startCamera() {
        PanoCapture capture = PanoCapture.getInstance();
        if (capture.isCameraOpen()) {
            return;
        }
        capture.openCamera();
        if (capture.isCameraOpen()) {
            capture.startPreview();
            capture.setAutoShoot(true);
            EventBus.getDefault().post(new NullHolder());
        }
    }

    public void setNormalState() {
        setState(255, 255, 255);
    }

    public void setPrepareState() {
        setState(0, 255, 0);
    }

    public void setShootingState() {
        setState(0, 160, 255);
    }

    private void setState(int r, int g, int b) {
        stateColor = new int[]{r, g, b};
        engine.setCirlDotColor(r, g, b, 255);
        if (!rollError) {
            engine.setPreviewFrameColor(r, g, b, 255);
        }
    }

    /** A tilted phone turns the frame red until it is level again. */
    public void setRollError(boolean error) {
        rollError = error;
        if (error) {
            engine.setPreviewFrameColor(255, 0, 0, 255);
        } else {
            engine.setPreviewFrameColor(stateColor[0], stateColor[1], stateColor[2], 255);
        }
    }

    /** Shows or hides the live camera frame in the scene. */
    public void setVisible(boolean visible) {
        engine.setRenderObjHidden(!visible);
    }

    /** Hides the aiming marks while the countdown sector covers them. */
    public void setHidden(boolean hidden) {
        engine.setDashLineHidden(hidden);
    }
}
