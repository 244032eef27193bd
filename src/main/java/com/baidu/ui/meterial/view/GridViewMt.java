/*
 * Adds a ListOverscroll helper to a GridView, in the same way as the other list views here. The
 * constructors attach the helper with the view and its attributes. After that the grid passes it
 * the size, every touch, each overscroll and any scroll listener, and the helper draws over the
 * cells. onOverScrolled calls onRelease and then forces a redraw.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.baidu.ui.meterial.overscroll.ListOverscroll;

public class GridViewMt  extends GridView {
	private ListOverscroll rippleHelper = new ListOverscroll();
	
	public GridViewMt(Context context) {
		super(context);
		applyAttributes(null);
	}

	public GridViewMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public GridViewMt(Context context,  AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}

	public GridViewMt(Context context,	AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}
	
	/**
	 * Each constructor calls this once after the base constructor, passing null attributes for the
	 * Context-only form.
	 */
	private void applyAttributes(AttributeSet attrs) {
		rippleHelper.attach(this, attrs);
	}



	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The cells are drawn before the helper, so its output covers them.
		super.dispatchDraw(canvas);
		rippleHelper.draw(this, canvas);
	}
	
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		rippleHelper.onRelease();
		// Without this invalidate the change made by onRelease would not appear until some other
		// redraw.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rippleHelper.setSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The helper only watches events here; whether the grid consumes one is decided by
		// GridView alone.
		rippleHelper.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// The grid keeps whatever the helper returns for l, not l itself.
		super.setOnScrollListener(rippleHelper.wrapScrollListener(l));
	}
	
}
