/*
 * Abstract GLSurfaceView that forwards surface size changes and lifecycle calls to a
 * PanoViewController and touch events to a GestureHandler. Subclasses must call initEngine to set
 * up the engine and attach the gesture handler. onResume resumes the engine and asks for one frame
 * 100 ms later, and onPause and releaseEngine cancel that pending frame.
 */
package com.baidu.panocam.app.view.pano3d.base;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * 360度全景展示接口（支持手势）
 *
 */
public abstract class PanoUgcView extends GLSurfaceView 
{	
	protected GestureHandler touchController = new GestureHandler();	
	protected PanoViewController engine = new PanoViewController();
		
	public PanoUgcView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PanoUgcView(Context context)
	{
		this(context, null);
	}	
	
	protected void initEngine()
	{		
		Context context = getContext();
		
		engine.init(context);
		touchController.attach(context, this, engine);		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{						
		engine.onSurfaceChanged(getContext(), holder.getSurface(), w, h);		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		return touchController.dispatchTouch(e);
	}	
	
	private final Runnable resumeTask = new Runnable(){
 		public void run(){
 			engine.renderFrame();
 		}
 	};
	
	@Override
	public void onResume()
	{
		engine.onResume();
		// The delayed task renders a frame after the engine resumes; onPause and releaseEngine
		// remove it, so it never fires on a paused or released engine.
		postDelayed(resumeTask, 100);
	}
	 
	@Override
	public void onPause()
	{
		engine.onPause();
		removeCallbacks(resumeTask);
	}
	
	public void releaseEngine()
	{
		engine.release();
		removeCallbacks(resumeTask);
	}
}
