/*
 * Gives a LinearLayout a RippleHelper. The helper is set up in every constructor with the context,
 * attributes and this view. It then gets size changes and every touch event, is painted after the
 * children and wraps any click listener set after construction.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.ui.meterial.RippleHelper;

public class LinearLayoutMt extends LinearLayout  {
	private RippleHelper rippleHelper = new RippleHelper();
	
	public LinearLayoutMt(Context context) {
		super(context);
		rippleHelper.init(context, null, this);
	}

	public LinearLayoutMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		rippleHelper.init(context, attrs, this);
	}

	public LinearLayoutMt(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		rippleHelper.init(context, attrs, this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children are drawn first, so the ripple is painted over them.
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
		// The helper sees each touch before LinearLayout does, but the value returned comes from
		// LinearLayout alone.
		rippleHelper.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Clicks reach l through the helper's wrapper; during the base constructor the helper
		// does not exist yet, so l is stored as is.
		super.setOnClickListener(rippleHelper == null ? l : rippleHelper.wrapClickListener(l));
	}

}
