/*
 * ImageView that adds itself to the shared OrientationSensor when built and removes itself when
 * detached, so sensor events redraw it. While the sensor is active, onDraw lets Pano2dRenderer
 * draw a shifted, tilted crop of the bitmap and falls back to normal ImageView drawing when the
 * renderer draws nothing. Layout changes pass the view bounds to the renderer.
 */
package com.baidu.panocam.app.view.pano2d;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.loader.ImageLoadTag;

public class Pano2dIv extends ImageView 
{		
	private Pano2dRenderer renderer;
	
	public Pano2dIv(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		renderer = new Pano2dRenderer();
		
		registerWithSensor();
	}
	
	public Pano2dIv(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.renderer = new Pano2dRenderer();
		
		registerWithSensor();
	}
	
	private void registerWithSensor()
	{
		OrientationSensor.getInstance().addView(this);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{					
		try 
		{
			if ( OrientationSensor.getInstance().isActive() )
			{
				boolean hasDraw = renderer.draw(this,canvas);
				
				if (!hasDraw)
				{
					super.onDraw(canvas);
				}
			}
			else
			{
				super.onDraw(canvas);
			}
		}
		catch (Exception e) 
		{
			// Any exception while drawing is not rethrown; the view is handed to
			// ImageLoadTag.rescheduleLoad.
			ImageLoadTag.rescheduleLoad(this);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// The renderer draws nothing until its bounds are set, because its view size stays 0 until
		// then.
		if ( changed )
		{
			renderer.setBounds(left, top, right, bottom);			
			invalidate();
		}
	}
	
	@Override 
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		OrientationSensor.getInstance().removeView(this);
	}
	
		
}
