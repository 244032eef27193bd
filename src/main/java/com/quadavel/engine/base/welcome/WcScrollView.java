/*
 * Lays its children out side by side as pages, each one view wide, and lets the user drag between
 * them with a Scroller. Dragging moves the scroll directly, with growing resistance and a capped
 * overshoot past either end. On release, a fast enough fling moves one page; otherwise the view
 * snaps to the nearest page. scrollToPage animates the move, reports a new page to pageListener
 * and records it as currentPage, which measure and layout reuse to keep the view on the same page.
 */
package com.quadavel.engine.base.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 提供了页面切换监听器和切换页面方法，无关衍生类不要轻易用这两个方法。
 */
public class WcScrollView extends ViewGroup {
    /**
     * Receives the target page index each time scrollToPage starts a move to a page other than
     * currentPage.
     */
    public static interface PageListener {
        /**
         * 切页面提示
         *
         * @param page
         */
        public void onPageSelected(int page);
    }


    /**
     * 获取Page宽度
     *
     * @return 获取Page宽度
     */
    public int getPageWidth() {
        return this.pageWidth;
    }

    private int pageWidth = 0;

    private void updateThreshold() {
        // One sixth of a page, e.g. 180 for a 1080-pixel page. It caps the overshoot past either
        // end and scales the drag resistance there.
        flingThreshold = this.pageWidth / 6;
    }

    private int flingThreshold = 0;

    public WcScrollView(Context ct, AttributeSet attrs) {
        this(ct, attrs, 0);

        initScroller(ct);
    }

    private void initScroller(Context ct) {
        scroller = new Scroller(ct);
    }

    private Scroller scroller = null;

    public WcScrollView(Context ct) {
        super(ct);

        initScroller(ct);
    }

    public WcScrollView(Context ct, AttributeSet attrs, int defStyle) {
        super(ct, attrs, defStyle);

        initScroller(ct);
    }

    // 测量过程，用来确定控件的大小
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The main function measures its children
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // Children are measured with the parent's own specs only when both are EXACTLY, so each
        // page takes the parent's full size; otherwise they are left unmeasured.
        final boolean widthFixed = (wMode == MeasureSpec.EXACTLY);
        final boolean heightFixed = (hMode == MeasureSpec.EXACTLY);

        if (!widthFixed || !heightFixed) {
            return;
        }

        // 每个Page都使用父容器的大小来测量
        int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Re-aims the scroll at currentPage in case the size has changed.
        scrollToPage(currentPage);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The main function positions the children
        if (changed) {
            int childLeft = 0;
            final int childCount = getChildCount();

            // Each page is as wide as this view. Children must be RelativeLayouts or the cast
            // fails, and GONE children take no slot.
            pageWidth = r - l;
            updateThreshold();

            for (int i = 0; i < childCount; i++) {
                final RelativeLayout pageItemView = (RelativeLayout) getChildAt(i);

                if (pageItemView.getVisibility() != View.GONE) {
                    final int childWidth = pageWidth;

                    pageItemView.layout(
                        childLeft,
                        0,
                        childLeft + childWidth,
                        pageItemView.getMeasuredHeight()
                    );
                    childLeft += childWidth;
                }
            }

            scrollToPage(currentPage);
        }
    }

    private void snapToNearestPage() {
        // Rounds to the nearest page. Example: with 1000-pixel pages, a scroll of 1499 gives 1999
        // / 1000 = 1 and 1500 gives 2.
        int destScreen = (getScrollX() + pageWidth / 2) / pageWidth;
        scrollToPage(destScreen);
    }

    private int currentPage = 0;

    public void scrollToPage(int whichScreen) {
        // The target is clamped to the range from the first child to the last.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (getScrollX() != (whichScreen * getWidth())) {
            final int delta = (whichScreen * getWidth()) - getScrollX();

            // The animation lasts 2 ms per pixel, so a full 1080-pixel page takes 2160 ms.
            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);

            // The listener is called before currentPage is updated, because notifyPageChanged
            // compares the target against the old value.
            notifyPageChanged(whichScreen);

            currentPage = whichScreen;
            invalidate();
        }
    }

    // ==========================================================
    // 滚动相关
    // ==========================================================
    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's current offset and invalidates again until the
        // animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    private float lastX;

    // 把越界拖动的距离限制在flingThreshold以内
    private int clampDelta(int delta) {
        int d = delta;

        // Keeps the distance past an end within plus or minus flingThreshold. Example: with a
        // threshold of 180, -250 becomes -180.
        if (Math.abs(d) >= flingThreshold) {
            d = flingThreshold * (d > 0 ? 1 : -1);
        }

        return d;
    }

    private VelocityTracker velocityTracker = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);
        final int action = event.getAction();
        final float x = event.getX();
        int deltaX;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                lastX = x;

                break;
            case MotionEvent.ACTION_MOVE:
                // 本次划动的像素数量
                deltaX = (int) (lastX - x);
                lastX = x;
                int toX = getScrollX() + deltaX;
                int totalLen = pageWidth * (getChildCount() - 1);

                // Past either end, the step is divided by 1 + 3 * (distance already past) /
                // flingThreshold in integer arithmetic. Example: threshold 180 and scrollX -60
                // give 60 * 3 / 180 + 1 = 2, halving the step. The position is then capped at 180
                // past the bound.
                if (!(toX >= 0 && toX <= totalLen)) {
                    if (toX < 0) {
                        int lowBound = pageWidth * 0;
                        deltaX /=
                            Math.abs(getScrollX() - lowBound) * 3 /
                            flingThreshold +
                            1;
                        scrollTo(lowBound + clampDelta(getScrollX() + deltaX - lowBound), 0);
                    }
                    else if (toX >= 0 && toX > totalLen) {
                        int highBound = pageWidth * (getChildCount() - 1);
                        deltaX  /=
                            Math.abs(getScrollX() - highBound) * 3 /
                            flingThreshold +
                            1;
                        scrollTo(highBound + clampDelta(getScrollX() + deltaX - highBound), 0);
                    }
                }
                else {
                    scrollBy(deltaX, 0);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                snapToNearestPage();

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                break;
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Velocity is in pixels per second. Above 600 goes back a page and below -600 goes
                // forward a page, unless the view is already at the first or last page.
                velocityTracker.computeCurrentVelocity(1000);

                int velocityX = (int) velocityTracker.getXVelocity();
                if (velocityX > 600 && currentPage > 0) {
                    // Fling enough to move left
                    final int which = currentPage - 1;
                    scrollToPage(which);
                }
                else if (velocityX < -600 && currentPage < getChildCount() - 1) {
                    // Fling enough to move right
                    final int which = currentPage + 1;
                    scrollToPage(which);
                }
                else {
                    snapToNearestPage();
                }

                // let the velocityTracker to be recycled
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                break;
        }

        // Every event is claimed, so the whole gesture is delivered to this view.
        return true;
    }

    private void notifyPageChanged(int page) {
        if (pageListener != null && currentPage != page) {
            pageListener.onPageSelected(page);
        }
    }

    public PageListener pageListener = null;
}
