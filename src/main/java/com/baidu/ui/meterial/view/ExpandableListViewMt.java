/*
 * Adds a ListOverscroll helper to an ExpandableListView. Each constructor attaches the helper with
 * this view and its attributes; afterwards the view hands it the size, every touch event, each
 * overscroll callback and any scroll listener. The helper draws after the list's children, and
 * each overscroll ends with onRelease and a redraw.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.baidu.ui.meterial.overscroll.ListOverscroll;

public class ExpandableListViewMt extends ExpandableListView {
private ListOverscroll rippleHelper = new ListOverscroll();
	
	public ExpandableListViewMt(Context context) {
		super(context);
		applyAttributes(null);
	}

	public ExpandableListViewMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public ExpandableListViewMt(Context context,  AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}

	public ExpandableListViewMt(Context context,	AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}
	
	/**
	 * All four constructors funnel through here, so the helper is attached once per view, with
	 * null attributes when built from a Context alone.
	 */
	private void applyAttributes(AttributeSet attrs) {
		rippleHelper.attach(this, attrs);
	}



	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children are drawn first, so the helper's painting lands on top of them.
		super.dispatchDraw(canvas);
		rippleHelper.draw(this, canvas);
	}
	
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// invalidate schedules another draw pass, so dispatchDraw shows the helper's state after
		// onRelease.
		rippleHelper.onRelease();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rippleHelper.setSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		rippleHelper.onTouch(this, ev);
		// The helper sees each event before the list does, but only the list's result decides
		// whether the event is consumed.
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		super.setOnScrollListener(rippleHelper.wrapScrollListener(l));
	}
	
}
