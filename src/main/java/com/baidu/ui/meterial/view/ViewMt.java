/*
 * Adds a RippleHelper to a plain View. Each constructor initialises the helper with the context,
 * attributes and this view, and then the view forwards size changes, every touch event and each
 * click listener to it. onDraw paints the ripple before or after the base drawing, depending on
 * isRippleOnTop.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.ui.meterial.RippleHelper;

public class ViewMt extends View   {
	private RippleHelper rippleHelper = new RippleHelper();
	public ViewMt(Context context) {
		super(context);
		rippleHelper.init(context, null, this);
	}

	public ViewMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		rippleHelper.init(context, attrs, this);
	}

	public ViewMt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rippleHelper.init(context, attrs, this);	}
	
	@Override
	protected void onDraw(Canvas canvas) {
    		// Any background drawable has already been painted by View.draw before onDraw runs, so
    		// both branches draw the ripple above it.
    		if(rippleHelper.isRippleOnTop()){
    			super.onDraw(canvas);
    			rippleHelper.draw(this, canvas);
    		}else{
    			//ripple as background
    			rippleHelper.draw(this, canvas);
    			super.onDraw(canvas);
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
		// The helper sees each event first; View's own handling decides whether it is consumed.
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The view keeps the wrapper that the helper returns, so any later click goes to that
		// wrapper rather than directly to l.
		super.setOnClickListener(rippleHelper.wrapClickListener(l));
	}

}
