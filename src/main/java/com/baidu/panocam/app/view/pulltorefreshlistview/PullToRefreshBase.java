/*
 * A vertical LinearLayout that wraps a subclass-made view in a FrameLayout and adds two loading
 * rows, by default above and below it. Each move is compared with the down point. When the content
 * sits at the end the mode allows and the finger passes the touch slop, the gesture is taken from
 * the child. While pulling, the active row shows a pull or release label depending on whether the
 * pull passes 48 dp. Releasing past that point sets refreshing and calls one listener, and all
 * touch handling stops until onRefreshComplete hides both rows.
 */
package com.baidu.panocam.app.view.pulltorefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.panocam.R;

/**
 * A refreshable view that the user can pull from its start or its end: once the pull passes a
 * threshold and is released, the refresh listener is called, and the loading row stays shown
 * until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * DISABLED turns off all pulls; each other value allows pulls from one end only.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Called only when no OnRefreshListener is set, with one method for each pull direction.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private T refreshableView;
    private FrameLayout wrapper;
    private View headerLayout, footerLayout;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing = false;
    private OnRefreshListener<T> refreshListener;
    private OnRefreshListener2<T> refreshListener2;
    /**
     * Y of the last ACTION_DOWN; every pull distance is measured from it.
     */
    private float downY;
    /**
     * Set once a move passes the slop toward an allowed end. It is cleared by a new down, an up or
     * a cancel.
     */
    private boolean pulling = false;
    /**
     * Chooses the loading row, the labels and the sign of pullDistance for the current pull.
     */
    private boolean pullFromEnd = false;
    private final int touchSlop;
    private final int pullThreshold;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 48 dp in pixels, for example 144 at density 3.
        pullThreshold = (int) (48 * getResources().getDisplayMetrics().density);
        refreshableView = createRefreshableView(context, attrs);
        wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the wrapper take whatever height the loading rows leave.
        addView(wrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        headerLayout = createLoadingLayout(context);
        footerLayout = createLoadingLayout(context);
        // This runs from the constructor, so an override runs before the subclass's own fields are
        // set. getRefreshableView is already valid at this point.
        addLoadingLayouts(headerLayout, footerLayout);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Places the start and end loading rows; by default above and below the refreshable view. */
    protected void addLoadingLayouts(View header, View footer) {
        // Index 0 puts the header above the wrapper; the footer goes last.
        addView(header, 0);
        addView(footer);
    }

    /** @return true when the content is scrolled to its start */
    protected abstract boolean isReadyForPullStart();

    /** @return true when the content is scrolled to its end */
    protected abstract boolean isReadyForPullEnd();

    private View createLoadingLayout(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, null);
        // Rows start hidden and are shown only by setLoadingText.
        layout.setVisibility(View.GONE);
        return layout;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return wrapper;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** This widget draws no pull indicator, so there is nothing to show or hide. */
    public void setShowIndicator(boolean showIndicator) {
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener2 = listener;
    }

    /**
     * Hides both rows because either may be showing. It also runs when a pull ends short of the
     * threshold or is cancelled.
     */
    public void onRefreshComplete() {
        refreshing = false;
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, no gesture is taken, so the child scrolls freely.
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            // Each new gesture starts unclaimed, and dy is measured from this point.
            pulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = event.getY() - downY;
            // dy must exceed the slop. With a slop of 24 px, a 30 px move down at the content
            // start begins a start pull, while a 20 px move does not.
            if (dy > touchSlop && mode == Mode.PULL_FROM_START && isReadyForPullStart()) {
                pulling = true;
                pullFromEnd = false;
            } else if (dy < -touchSlop && mode == Mode.PULL_FROM_END && isReadyForPullEnd()) {
                pulling = true;
                pullFromEnd = true;
            }
            break;
        default:
            break;
        }
        // Returning true takes the rest of the gesture away from the child.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            // Claims the gesture so that later moves reach this view even when no child took the
            // down.
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!pulling) {
                // Reuses the intercept checks to start a pull when this view already owns the
                // gesture.
                onInterceptTouchEvent(event);
            }
            if (pulling) {
                // With a threshold of 144 px, a start pull of 150 px shows the release label and
                // 100 px shows the pull label.
                showPullState(pullDistance(event.getY()) >= pullThreshold);
            }
            return true;
        case MotionEvent.ACTION_UP:
            // A release short of the threshold hides the rows without calling any listener.
            if (pulling && pullDistance(event.getY()) >= pullThreshold) {
                startRefreshing();
            } else {
                onRefreshComplete();
            }
            pulling = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            pulling = false;
            onRefreshComplete();
            return true;
        default:
            return true;
        }
    }

    private View loadingLayout() {
        return pullFromEnd ? footerLayout : headerLayout;
    }

    private float pullDistance(float y) {
        // The distance is positive in the pull direction: downward for a start pull, upward for an
        // end pull.
        return pullFromEnd ? downY - y : y - downY;
    }

    private void showPullState(boolean release) {
        int text;
        if (pullFromEnd) {
            text = release ? R.string.pull_to_refresh_from_bottom_release_label
                    : R.string.pull_to_refresh_from_bottom_pull_label;
        } else {
            text = release ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label;
        }
        setLoadingText(text, false);
    }

    private void setLoadingText(int text, boolean progress) {
        View layout = loadingLayout();
        ((TextView) layout.findViewById(R.id.pull_to_refresh_text)).setText(text);
        // The spinner shows only while refreshing; pull labels hide it.
        layout.findViewById(R.id.pull_to_refresh_progress).setVisibility(progress ? View.VISIBLE : View.GONE);
        layout.setVisibility(View.VISIBLE);
    }

    private void startRefreshing() {
        // Set before the listener runs, so the listener may call onRefreshComplete synchronously
        // to clear it.
        refreshing = true;
        setLoadingText(pullFromEnd ? R.string.pull_to_refresh_from_bottom_refreshing_label
                : R.string.pull_to_refresh_refreshing_label, true);
        // OnRefreshListener wins when both listeners are set.
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        } else if (refreshListener2 != null) {
            if (pullFromEnd) {
                refreshListener2.onPullUpToRefresh(this);
            } else {
                refreshListener2.onPullDownToRefresh(this);
            }
        }
    }
}
