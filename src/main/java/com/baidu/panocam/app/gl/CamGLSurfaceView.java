/*
 * GLES 2.0 surface view that drives a GLRenderer: it forwards every touch to the renderer,
 * publishes the surface size to the SurfaceSize singleton, and gives the renderer a callback that
 * requests a redraw. When the surface goes away it saves scene state and releases the renderer.
 */
package com.baidu.panocam.app.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.baidu.panocam.app.gl.util.SurfaceSize;
import com.baidu.panocam.middleframe.scene.SceneController;

public class CamGLSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
	GLRenderer renderer;
	public CamGLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor, the one used for layout inflation, sets the GL version and creates
	 * the renderer.
	 */
	public CamGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setEGLContextClientVersion(2);

		renderer = new GLRenderer();
		renderer.init(context);
		this.setRenderer(renderer);
		this.setOnTouchListener(this);
	}

	public void loadTexture(String path) {
		renderer.loadTexture(path);
	}

	public void setMode(int mode) {
		renderer.setMode(mode);
		// Mode 0 switches to drawing only when a render is requested, such as through the callback
		// set in surfaceChanged; other modes keep the current render mode.
		if (mode == 0) {
			this.setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);

		SurfaceSize.getInstance().setSize(w, h);
		if (renderer != null) {
			renderer.setRenderCallback(new Runnable() {

				@Override
				public void run() {
					CamGLSurfaceView.this.requestRender();
				}

			});
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);

		// State is saved before the callback is cleared and the renderer released, while the
		// renderer still exists.
		if(renderer.getMode() == 1){
			SceneController.getInstance().saveState();
		}
		
		renderer.setRenderCallback(null);

		renderer.release();
	}

	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		renderer.handleTouch(event);
		// Returning true consumes every event, so the view keeps receiving the rest of each
		// gesture after ACTION_DOWN.
		return true;
	}
	
}
