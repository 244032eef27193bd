/*
 * Static native bindings to a rendering library for the panorama preview and viewer. Java keeps no
 * state, so all scene, texture and camera state lives on the native side and persists between
 * calls. The methods cover GL setup and teardown, loading the shooting or the review scene,
 * drawing a frame, camera orientation and field of view, tile sources and preview overlays.
 */
package com.baidu.panocam.middleframe.jni;

import android.graphics.Bitmap;

public class PanoUgcLib {

    public native static void initPreview(float moveScaleRatio, float mRotationFactor, float minDragPixel);

    public native static void initRenderGLES(int width, int height);

    /**
     * 场景销毁
     */
    public native static void termRenderGLES();

    /**
     * 加载摄制场景
     */
    public native static void loadShootingScene();

    /**
     * 加载审核场景
     */
    public native static void loadRenderScene();

    public native static void onResume();

    public native static void onPause();

    /**
     * 设置背景Url
     */
    public native static void setBackgroundUrl(String url);

    /**
     * 渲染某1帧画面
     */
    public native static void renderFrame();

    /**
     * The surface is typed as Object, so Java checks nothing about it and the native side decides
     * what it accepts.
     */
    public native static void onSurfaceChanged(Object surface, int format, int width, int height);

    public native static void removeLastPhoto();

    public native static void hidePreviewRenderObj(boolean isHide);

    public native static void hidePreviewAndDashLine(boolean isHide);

    public native static void setDashSquarePositon(float set_x, float set_y);

    /**
     * Places a Bitmap texture using the same position and scale parameters that
     * setRenderSceneTextureByUrl takes with a URL as the source.
     */
    public native static void setRenderSceneTexture(Bitmap bitmap, float x, float y, float scaleX, float scaleY);

    public native static void setRenderSceneTextureByUrl(String url,float x, float y, float scaleX, float scaleY);

    public native static void setCameraFOV(float fovDegree);

    public native static void setCirlDotColor(int red, int green, int blue, int alpha);

    public native static void setCirlDotRadious(float dotRadious);

    public native static void setCameraImage(int xBegin, int width);

    //x,y,z,w为四元数
    public native static void setCameraRotationByQuaternion(float x, float y, float z, float w);

    public native static void setTileFolder(String folder);

    public native static void setTilePid(String pid);

    public native static void setLocalTileScene(String tileFolder, float forward, float right, float up, float fovDegreeV);

    /**
     * Offsets, Euler angles, a matrix and the quaternion above are separate entry points for
     * camera orientation; Java checks none of the values, including the length of the matrix
     * array.
     */
    public native static void setCameraRotationByOffset(float fi, float theta);

    public native static void setCameraRotation(float yaw, float pitch, float roll);

    public native static void setCameraRotationByMatrix(float[] matrix);

    /**
     * 获取当前相机姿态
     * @return 姿态float
     */
    public native static float[] getCurrentCameraPose(boolean _isGlk);

    public native static int getCameraFOV();

    public native static void addImage2Panaroma(Bitmap bmp, float[] arrayIn);

    public native static void setPreviewFrameColor(int r, int g, int b, int a);

    public native static void setSkySphereUrl(String url);
}
