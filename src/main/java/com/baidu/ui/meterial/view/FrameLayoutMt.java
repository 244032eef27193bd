/*
 * Gives a FrameLayout a RippleHelper. The helper is initialised with the context, the attributes
 * and this view, then receives size changes and every touch event, paints after the children and
 * wraps each click listener set later. Only the two constructors that take attributes exist, so
 * the layout cannot be built from a Context alone.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.ui.meterial.RippleHelper;

public class FrameLayoutMt extends FrameLayout  {
	private RippleHelper rippleHelper = new RippleHelper();
	
	public FrameLayoutMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		rippleHelper.init(context, attrs, this);
	}

	public FrameLayoutMt(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		rippleHelper.init(context, attrs, this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawing after super.dispatchDraw places the ripple over the child views rather than
		// beneath them.
		rippleHelper.draw(this, canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rippleHelper.onSizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The helper observes each event first; the return value comes only from FrameLayout's own
		// handling.
		rippleHelper.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The view stores the helper's wrapper, not l itself; during the base constructor the
		// helper does not exist yet, so l is stored as is.
		super.setOnClickListener(rippleHelper == null ? l : rippleHelper.wrapClickListener(l));
	}

}
