// Stand-in for the panorama GL renderer: builds ShaderManager's programs, loads the texture it is given and clears each frame.
package com.baidu.panocam.app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
    private volatile int mode;
    private volatile String texturePath;
    private volatile boolean textureDirty;
    private volatile Runnable renderCallback;
    private int texture;

    public void init(Context context) {
    }

    public void loadTexture(String path) {
        texturePath = path;
        textureDirty = true;
        requestRender();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setRenderCallback(Runnable callback) {
        renderCallback = callback;
    }

    /** The surface's GL context goes with it; the next surface loads the texture again. */
    public void release() {
        texture = 0;
    }

    /** A drag asks for a new frame; the stand-in draws no scene to turn. */
    public void handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ShaderManager.getInstance().initPrograms();
        textureDirty = texturePath != null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (textureDirty) {
            textureDirty = false;
            if (texture != 0) {
                GLES20.glDeleteTextures(1, new int[] {texture}, 0);
            }
            texture = ShaderManager.getInstance().loadTexture(texturePath);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    private void requestRender() {
        Runnable callback = renderCallback;
        if (callback != null) {
            callback.run();
        }
    }
}
