/*
 * Gives a RelativeLayout a RippleHelper that also accepts a colour through setRippleColor. Each
 * constructor initialises the helper with the context, attributes and this view. The helper then
 * receives size changes and every touch event, is painted after the child views and wraps any
 * click listener set after construction.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.ui.meterial.RippleHelper;

public class RelativeLayoutMt extends RelativeLayout  {
	private RippleHelper rippleHelper = new RippleHelper();
	
	public RelativeLayoutMt(Context context) {
		super(context);
		rippleHelper.init(context, null, this);
	}

	public RelativeLayoutMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		rippleHelper.init(context, attrs, this);
	}

	public RelativeLayoutMt(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		rippleHelper.init(context, attrs, this);
	}

	/**
	 * The colour goes straight to the helper and replaces whatever the attributes set when init
	 * ran.
	 */
	public void setRippleColor(int color){
		rippleHelper.setColor(color);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Painting after the children puts the ripple over them rather than behind them.
		super.dispatchDraw(canvas);
		rippleHelper.draw(this, canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rippleHelper.onSizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Each event reaches the helper before RelativeLayout, which alone decides whether it is
		// consumed.
		rippleHelper.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The view stores the wrapper that the helper returns for l; during the
		// base constructor the helper does not exist yet, so l is stored as is.
		super.setOnClickListener(rippleHelper == null ? l : rippleHelper.wrapClickListener(l));
	}

}
