// Stand-in for the GL renderer's scene controller: keeps the view angles of the scene and saves them on request.
package com.baidu.panocam.middleframe.scene;

public class SceneController {
    private static final SceneController INSTANCE = new SceneController();

    private float yaw;
    private float pitch;
    private float[] savedState;

    public static SceneController getInstance() {
        return INSTANCE;
    }

    public synchronized void rotate(float dYaw, float dPitch) {
        yaw += dYaw;
        pitch = Math.max(-90f, Math.min(90f, pitch + dPitch));
    }

    /** Keeps the current view angles (yaw, pitch). */
    public synchronized void saveState() {
        savedState = new float[] {yaw, pitch};
    }
}
