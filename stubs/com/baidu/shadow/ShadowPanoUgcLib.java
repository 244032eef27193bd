// Stand-in for the native 3D render engine behind PanoUgcLib: draws nothing, keeps the camera pose and field of view.
package com.baidu.shadow;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.baidu.panocam.app.view.pano3d.base.EngineCallback;
import com.baidu.panocam.middleframe.jni.PanoUgcLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps only the camera pose and field of view, in static fields shared by every caller. The
 * rotation setters derive yaw and pitch in degrees, clamping the sine to the range -1 to 1 before
 * asin, and getCurrentCameraPose and getCameraFOV read those values back. initRenderGLES posts a
 * ready callback with a null context to the main looper. Every other call has an empty body.
 */
@Implements(PanoUgcLib.class)
public class ShadowPanoUgcLib {
    private static float fov = 60, yaw, pitch;

    /**
     * Like the native engine, reports itself ready once its caller's set-up has run; there is no
     * GL context to hand over.
     */
    @Implementation
    protected static void initRenderGLES(int width, int height) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EngineCallback.initEngineEnd(true, null);
            }
        });
    }

    @Implementation
    protected static void initPreview(float moveScaleRatio, float mRotationFactor, float minDragPixel) {
    }

    @Implementation
    protected static void termRenderGLES() {
    }

    @Implementation
    protected static void loadShootingScene() {
    }

    @Implementation
    protected static void loadRenderScene() {
    }

    @Implementation
    protected static void onResume() {
    }

    @Implementation
    protected static void onPause() {
    }

    @Implementation
    protected static void setBackgroundUrl(String url) {
    }

    @Implementation
    protected static void renderFrame() {
    }

    @Implementation
    protected static void onSurfaceChanged(Object surface, int format, int width, int height) {
    }

    @Implementation
    protected static void removeLastPhoto() {
    }

    @Implementation
    protected static void hidePreviewRenderObj(boolean isHide) {
    }

    @Implementation
    protected static void hidePreviewAndDashLine(boolean isHide) {
    }

    @Implementation
    protected static void setDashSquarePositon(float set_x, float set_y) {
    }

    @Implementation
    protected static void setRenderSceneTexture(Bitmap bitmap, float x, float y, float scaleX, float scaleY) {
    }

    @Implementation
    protected static void setRenderSceneTextureByUrl(String url, float x, float y, float scaleX, float scaleY) {
    }

    @Implementation
    protected static void setCameraFOV(float fovDegree) {
        fov = fovDegree;
    }

    @Implementation
    protected static void setCirlDotColor(int red, int green, int blue, int alpha) {
    }

    @Implementation
    protected static void setCirlDotRadious(float dotRadious) {
    }

    @Implementation
    protected static void setCameraImage(int xBegin, int width) {
    }

    @Implementation
    protected static void setCameraRotationByQuaternion(float x, float y, float z, float w) {
        yaw = (float) Math.toDegrees(Math.atan2(2 * (w * y + x * z), 1 - 2 * (y * y + x * x)));
        pitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, 2 * (w * x - y * z)))));
    }

    @Implementation
    protected static void setTileFolder(String folder) {
    }

    @Implementation
    protected static void setTilePid(String pid) {
    }

    @Implementation
    protected static void setLocalTileScene(String tileFolder, float forward, float right, float up, float fovDegreeV) {
    }

    @Implementation
    protected static void setCameraRotationByOffset(float fi, float theta) {
        yaw += fi;
        pitch = Math.max(-90, Math.min(90, pitch + theta));
    }

    @Implementation
    protected static void setCameraRotation(float yaw, float pitch, float roll) {
        ShadowPanoUgcLib.yaw = yaw;
        ShadowPanoUgcLib.pitch = pitch;
    }

    @Implementation
    protected static void setCameraRotationByMatrix(float[] matrix) {
        pitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, matrix[9]))));
        yaw = (float) Math.toDegrees(Math.atan2(-matrix[8], matrix[10]));
    }

    /** Heading and pitch in degrees, then the field of view. */
    @Implementation
    protected static float[] getCurrentCameraPose(boolean _isGlk) {
        return new float[]{yaw, pitch, fov};
    }

    @Implementation
    protected static int getCameraFOV() {
        return Math.round(fov);
    }

    @Implementation
    protected static void addImage2Panaroma(Bitmap bmp, float[] arrayIn) {
    }

    @Implementation
    protected static void setPreviewFrameColor(int r, int g, int b, int a) {
    }

    @Implementation
    protected static void setSkySphereUrl(String url) {
    }
}
