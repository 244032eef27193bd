/*
 * Adds a RippleHelper to an ImageView. The helper is initialised with the context, attributes and
 * view, receives size changes, every touch event and each click listener, and is painted inside
 * onDraw. isRippleOnTop chooses whether it is drawn after the image or before it.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.baidu.ui.meterial.RippleHelper;

public class ImageViewMt extends ImageView  {
	private RippleHelper rippleHelper = new RippleHelper();
	
	public ImageViewMt(Context context) {
		super(context);
		rippleHelper.init(context, null, this);
	}

	public ImageViewMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		rippleHelper.init(context, attrs, this);
	}

	public ImageViewMt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rippleHelper.init(context, attrs, this);	}
	
	/**
	 * Public so that callers can paint the helper's ripple onto any canvas, not just inside
	 * onDraw.
	 */
	public void drawRipple(Canvas canvas){
		rippleHelper.draw(this, canvas);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// An exception from either drawing step is caught and printed, so the draw pass goes on
		// without the rest of this frame's content.
		try{
    		// View.draw has already painted the background drawable, so even the background ripple
    		// sits above it and only below the image.
    		if(rippleHelper.isRippleOnTop()){
    			super.onDraw(canvas);
    			this.drawRipple(canvas);
    		}else{
    			//ripple as background
    			this.drawRipple(canvas);
    			super.onDraw(canvas);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rippleHelper.onSizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		rippleHelper.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(rippleHelper == null ? l : rippleHelper.wrapClickListener(l));
	}

}
