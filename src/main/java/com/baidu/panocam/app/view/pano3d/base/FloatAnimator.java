/*
 * Eases a float from a start to an end value over 250 ms of wall-clock time using a decelerating
 * curve. values holds the start and the span, and the clock starts on the first getValue after
 * animateTo, so that call returns the start. Example: animateTo(10, 30), then 125 ms later p =
 * 0.5, eased to 0.75, gives 25; after 250 ms it returns 30 and the state is None.
 */
package com.baidu.panocam.app.view.pano3d.base;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class FloatAnimator
{	
	private float[] values = new float[] { 0, 0 };
	
	private long startTime = -1;	
	private long duration = 250;
	private Interpolator interpolator = new DecelerateInterpolator();
	
	public enum AnimationState
	{
		None,
		Running
	}
	private AnimationState state = AnimationState.None;
	
	public float getValue()
	{
		long nowTime = System.currentTimeMillis();
		
		if ( startTime  == -1 ) 
		{
			startTime = nowTime;
		}
		
		float p = (nowTime - startTime) * 1.0f / duration ;
		
		if ( p < 0 ) 
		{
			p = 0;
			state = AnimationState.None;
		}
		else if ( p > 1 ) 
		{
			p = 1;
			state = AnimationState.None;
		}
		else 
		{
			p = this.interpolator.getInterpolation(p);
			state = AnimationState.Running;
		}

		return values[0] + values[1] * p;
	}
	
	public void animateTo(float start, float end)
	{
		values[0] = start;
		values[1] = end - start;
		startTime = - 1;					
		state = AnimationState.Running;
	}
}
