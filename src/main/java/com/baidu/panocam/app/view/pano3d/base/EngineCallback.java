/*
 * Static handoff between engine start-up and a ShootHelper: whichever arrives second triggers
 * initTexture. initEngineEnd stores the EGL context on success and initializes any waiting helper;
 * setShootHelper initializes at once and drops the helper if a context is already stored, or else
 * keeps it for later. Every access holds one shared lock.
 */
package com.baidu.panocam.app.view.pano3d.base;

import com.baidu.panocam.app.view.pano3d.shoot.ShootHelper;

import javax.microedition.khronos.egl.EGLContext;

/**
 * 引擎回调接口实现
 *
 */
public class EngineCallback 
{	
	private static EGLContext eglContext = null;
	private static ShootHelper shootHelper = null;
	private static Object lock = new Object();
	public static EGLContext getEGLContext()
	{
		synchronized (lock) 
		{
			return eglContext;
		}
	}
	
	public static void cleanEGLContext()
	{
		synchronized (lock) 
		{
			eglContext = null;
		}
	}
	
	public static void initEngineEnd(boolean success, Object value)
	{
		synchronized (lock) 
		{
			if ( success )
			{
				eglContext = (EGLContext)value;
				if ( shootHelper != null )
				{
					shootHelper.initTexture();
				}
			}
		}
	}
	
	public static void setShootHelper(ShootHelper helper)
	{
		synchronized (lock) 
		{
			shootHelper = helper;
			
			if ( eglContext != null && shootHelper != null )
			{
				shootHelper.initTexture();
				shootHelper = null;
			}
		}
	}
}
