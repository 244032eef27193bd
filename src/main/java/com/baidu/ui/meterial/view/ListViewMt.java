/*
 * Adds a ListOverscroll helper to a ListView. The constructors attach it with the view and its
 * attributes, and setRippleColor passes a colour on to it. The list then forwards the size, every
 * touch event, each overscroll and any scroll listener, and the helper draws after the rows. Every
 * overscroll calls onRelease and then invalidates the list.
 */
package com.baidu.ui.meterial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baidu.ui.meterial.overscroll.ListOverscroll;

public class ListViewMt  extends ListView {
	private ListOverscroll rippleHelper = new ListOverscroll();
	
	public ListViewMt(Context context) {
		super(context);
		applyAttributes(null);
	}

	public ListViewMt(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public ListViewMt(Context context,  AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}

	public ListViewMt(Context context,	AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}
	
	/**
	 * Shared by the four constructors; the Context-only one passes null attributes.
	 */
	private void applyAttributes(AttributeSet attrs) {
		rippleHelper.attach(this, attrs);
	}
	/**
	 * The colour is handed to the helper unchanged; the view keeps no copy of it.
	 */
	public void setRippleColor(int color){
		rippleHelper.setColor(color);
	}


	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rows are drawn before the helper, so the helper paints over them.
		super.dispatchDraw(canvas);
		rippleHelper.draw(this, canvas);
	}
	
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		rippleHelper.onRelease();
		// Forces a fresh draw so dispatchDraw reflects the helper's state after onRelease.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rippleHelper.setSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The helper only observes; ListView's own handling decides the return value.
		rippleHelper.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		super.setOnScrollListener(rippleHelper.wrapScrollListener(l));
	}
	
}
