/*
 * Singleton that turns orientation-sensor readings into two factors in [0,1] that registered
 * Pano2dIv views read when they redraw. bindActivity builds the listener, resume registers it and
 * after 500 ms sets ready so events start counting, and each ready event smooths yaw and pitch,
 * maps them to xFactor and yFactor and invalidates the views. pause unregisters the listener and
 * clears ready, and release also drops the sensor manager and empties the view list. Views join
 * and leave through a shared list that is locked on itself.
 */
package com.baidu.panocam.app.view.pano2d;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.ArrayList;

/**
 * 方向传感器，负责初始化和为view提供必要的方向信息
 *
 */
public class OrientationSensor 
{
	private SensorManager sensorManager = null;		
	private SensorEventListener listener = null;
	/**
	 * Horizontal factor, 0.5 when the smoothed yaw equals baseYaw, kept within [0,1] by the
	 * listener.
	 */
	private float xFactor = 0.5f;
	private float yFactor = 0.5f;	
	/**
	 * -1 means no base yet; the first ready event sets it to the raw yaw.
	 */
	private float baseYaw = -1;
	private float basePitch = -1;	
	private boolean ready = false;
	private Handler handler = new Handler();
	
	public static boolean enabled = true;	
	/**
	 * Posted by resume with a 500 ms delay; until it runs, ready stays false and the listener
	 * ignores events.
	 */
	private final Runnable resetTask = new Runnable() 
	{
		@Override
		public void run() 
		{			
			synchronized (resetTask) 
			{
				ready = true;
			}
		}
	};
	
	/**
	 * Counts ready events whose smoothed yaw is exactly 0 while firstRun holds; when it reaches 0
	 * the listener is re-registered, and because firstRun is then false, registerSensor uses
	 * SENSOR_DELAY_GAME instead of SENSOR_DELAY_FASTEST.
	 */
	private int countdown = 10;
	private boolean firstRun = true;
	
	/**
	 * Returns the signed shortest angle from baseYaw to y, kept within [-180,180]. Example:
	 * baseYaw 350 and y 10 give -340, whose size is over 180, so the result is 360 - 340 = 20.
	 */
	private float computeDelta(float y)
	{
		float delta = y - baseYaw;
		float deltaAbs = Math.abs(delta);
		if ( deltaAbs > 180 )
		{
			if (delta > 0)
			{
				delta = deltaAbs - 360;
			}
			else 
			{
				delta = 360 - deltaAbs;
			}
		}
		
		if ( y == 0 && firstRun && countdown > 0 )
		{
			countdown--;
			if ( countdown == 0 )
			{
				firstRun = false;
				unregisterSensor();
				registerSensor();
			}
		}
		
		return delta;
	}
	
	public float getXFactor()
	{
		return xFactor;
	}
	
	public float getYFactor()
	{
		return yFactor;
	}	
	
	private static OrientationSensor instance = null;
	public static synchronized OrientationSensor getInstance()
	{
		if ( instance == null )
		{
			instance = new OrientationSensor();
		}
		return instance;
	}
	
	private ArrayList<Pano2dIv> views = new ArrayList<Pano2dIv>();
	public void addView(Pano2dIv view)
	{
		synchronized (views) 
		{
			views.add(view);
		}
	}
	
	public void removeView(Pano2dIv view)
	{
		synchronized (views) 
		{
			views.remove(view);
		}
	}
	
	
	
	
	public void bindActivity(Activity activity)
	{
		if ( activity != null && enabled )
		{
			sensorManager = (SensorManager) 
	                activity.getSystemService(Context.SENSOR_SERVICE);			
						
			listener = new SensorEventListener() 
			{			
				@Override
				public void onSensorChanged(SensorEvent event) 
				{
					if ( ready )
					{
						// values[0] is the azimuth; values[1] is the pitch, shifted by 90 so a
						// pitch of 0 becomes 90.
						float x = event.values[0];
						float y = event.values[1] + 90;
												
						if ( baseYaw == -1 ) baseYaw = x;						
						
						
						if ( yaw == -1 ) 
						{
							yaw = x;
						}
						else 
						{							
							// Low-pass weights; when the raw pitch is within 10 degrees of 0,
							// smoothing is much stronger (1 percent of the new reading instead of
							// 7).
							float xAlpha = 0.93f;
							float xBeta = 0.06999999f;
							if ( Math.abs(y-90) < 10 )
							{
								xAlpha = 0.99f;
								xBeta = 0.00999999f;
							}
							
							// Unwraps across 0/360 before blending. Example: yaw 355 and x 5 give
							// yaw - x = 350, so yaw becomes -5, the blend gives 0.93*-5 + 0.07*5 =
							// -4.3, and the wrap below turns that into 355.7.
							if ( yaw - x > 200 )
							{
								yaw -= 360;
							}
							else if ( x - yaw > 200 )
							{
								x -= 360;
							} 
							
							yaw = xAlpha * yaw + xBeta * x;
														
							if ( yaw < 0 )
							{
								yaw += 360;
							}
							else if ( yaw >= 360 )
							{
								yaw -= 360;
							}
						}
												
						float delta = computeDelta(yaw);			 
						// 170 degrees of yaw span the whole [0,1] range, so delta ±85 reaches the
						// edges. Past an edge, baseYaw is dragged along so the current heading
						// sits at the edge. Example: delta 100 gives 1.088, baseYaw grows by 15
						// and xFactor becomes 1.
						xFactor = 0.5f + delta / 170;
						if ( xFactor < 0 )
						{
							float fixValue = -170 * xFactor;
							baseYaw = baseYaw - fixValue;
							xFactor = 0;
						}
						else if ( xFactor > 1 )
						{
							float fixValue = 170 * (xFactor - 1);
							baseYaw = baseYaw + fixValue; 
							xFactor = 1;
						}
						
						
						if ( baseYaw >= 360 )
						{
							baseYaw -= 360;
						}
						else if ( baseYaw < 0 )
						{
							baseYaw += 360;
						}
						
						
						if ( basePitch == -1 ) basePitch = y;						
						
						
						if ( pitch == -1 ) 
						{
							pitch = y;
						}
						else 
						{							
							pitch = 0.93f * pitch + 0.06999999f * y;
						}										
														
						// pitch is the smoothed shifted value, so 90 (phone level) gives 0.5 +
						// 90/340 ≈ 0.76 before clamping to [0,1].
						yFactor = 0.5f + pitch / 170 / 2;						
						if ( yFactor > 1 )
						{
							yFactor = 1;
						}						
						else if ( yFactor < 0 )
						{
							yFactor = 0;
						}						
						
						invalidateViews();
					}
				}
				
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) 
				{
				}
			};			
		}
	}
	
	public boolean isActive()
	{
		return registered && enabled;
	}
	
	/**
	 * Redraws every registered view and drops null entries while holding the list lock.
	 */
	private void invalidateViews()
	{
		synchronized (views) 
		{
			for (int i=0; i<views.size(); i++)
			{
				Pano2dIv view = views.get(i);
				
				if ( view != null )
				{
					view.invalidate();
				}
				else 
				{
					views.remove(i);
				}
			}			
		}
	}
	
	private void unregisterSensor()
	{
		if ( sensorManager != null && listener != null )
		{
			sensorManager.unregisterListener(listener);
		}
		registered = false;
		invalidateViews();
	}
	
	private boolean registered = false;
	private void registerSensor()
	{
		if ( sensorManager != null )
		{
			// Fast sampling only while firstRun is true; later registrations use the game rate.
			int rate = firstRun ? SensorManager.SENSOR_DELAY_FASTEST : SensorManager.SENSOR_DELAY_GAME;
			registered = sensorManager.registerListener(listener, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), rate);
			
			invalidateViews();
		}
	}
	
	
	
	
	

	
	private float yaw = -1;
	private float pitch = -1;
	/**
	 * Registers the listener and restarts the 500 ms delay before events are used; removing the
	 * old callback keeps repeated resumes to one pending task.
	 */
	public void resume() 
	{
		if ( enabled )
		{
			registerSensor();
			
			handler.removeCallbacks(resetTask);
			handler.postDelayed(resetTask, 500);
		}
	}
	
	public void pause() 
	{	
		if ( enabled )
		{
			unregisterSensor();
			
			handler.removeCallbacks(resetTask);
			synchronized (resetTask) 
			{
				ready = false;
			}
		}
	}
	
	/**
	 * Unlike pause, this leaves ready and the pending task unchanged; a later resume registers
	 * nothing, because sensorManager is now null.
	 */
	public void release() 
	{
		if ( enabled )
		{
			unregisterSensor();
			sensorManager = null;
			synchronized (views) 
			{
				views.clear();
			}
		}		
	}
}
