/*
 * Adds a RippleHelper to a TextView. Every constructor initialises the helper, which then receives
 * size changes, every touch event and each click listener. onDraw paints the ripple before or
 * after the text as isRippleOnTop decides.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.ui.meterial.RippleHelper;

public class TextViewMt extends TextView  {
	private RippleHelper rippleHelper = new RippleHelper();
	
	public TextViewMt(Context context) {
		super(context);
		rippleHelper.init(context, null, this);
	}

	public TextViewMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		rippleHelper.init(context, attrs, this);
	}

	public TextViewMt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rippleHelper.init(context, attrs, this);	}


	@Override
	protected void onDraw(Canvas canvas) {
		// True paints the ripple over the text; false paints it first, so the text covers it while
		// the background drawable, already drawn by View.draw, lies below both.
		if(rippleHelper.isRippleOnTop()){
			super.onDraw(canvas);
			rippleHelper.draw(this, canvas);
		}else{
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
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The stored listener is whatever the helper returns for l, not l itself.
		super.setOnClickListener(rippleHelper.wrapClickListener(l));
	}

}
