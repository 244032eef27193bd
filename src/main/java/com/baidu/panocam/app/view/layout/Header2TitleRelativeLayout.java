/*
 * Collapses a header between a tall "header mode" and a short "title mode" as the user drags the
 * list inside this layout. Touch events on the list feed moveHeader, which changes the header
 * height and, over part of that range, fades the header content and slides the avatar's top
 * margin. When the finger lifts part-way, startAutoScroll posts scrollRunnable to step the height
 * to whichever end the last drag pointed at. The child views, the Handler and both list listeners
 * are set up in the first onLayout pass, so the touch path only runs after layout.
 */
package com.baidu.panocam.app.view.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.util.Logger;
import com.baidu.panocam.R;
import com.baidu.panocam.app.view.HeaderIv;
import com.baidu.panocam.app.view.pulltorefreshlistview.PullToRefreshListView;

public class Header2TitleRelativeLayout extends RelativeLayout {
	private static final String TAG = Header2TitleRelativeLayout.class.getSimpleName();

	public Header2TitleRelativeLayout(Context context) {
		super(context);
		initDimens(context);
	}

	public Header2TitleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimens(context);
	}

	/**
	 * Each dimension is truncated to int. The tracked state starts in header mode and fully
	 * opaque, on the 0..255 alpha scale used throughout this class.
	 */
	private void initDimens(Context context) {
		headerModeHeight = (int) getContextResources(context)
				.getDimension(R.dimen.header_2_title_header_mode_layout_height);
		titleModeHeight = (int) getContextResources(context)
				.getDimension(R.dimen.header_2_title_title_mode_layout_height);
		headerModeTopMargin = (int) getContextResources(context)
				.getDimension(R.dimen.header_2_title_header_mode_top_margin);
		titleModeTopMargin = (int) getContextResources(context)
				.getDimension(R.dimen.header_2_title_title_mode_top_margin);

		currHeaderHeight = headerModeHeight;
		currTopMargin = headerModeTopMargin;
		currAlpha = 255;
	}

	private Resources getContextResources(Context context) {
		return context.getResources();
	}

	private int headerModeHeight;
	private int titleModeHeight;
	private int headerModeTopMargin;
	private int titleModeTopMargin;

	/**
	 * Returns true only when adapter position 0 is visible and its view's top sits exactly at 0,
	 * so a partly scrolled first row counts as not at the top.
	 */
	private boolean isListAtTop() {
		boolean result = false;

		if (getListView().getFirstVisiblePosition() == 0) {
			View topChildView = getListView().getChildAt(0);
			if (topChildView.getTop() == 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	private boolean isScrollAtTop() {
		return scrollAtTop;
	}

	private ListView getListView() {
		return listView.getRefreshableView();
	}

	/**
	 * distance / |distance| is just the drag's sign, so this tests whether one pixel further in
	 * that direction stays within [titleModeHeight, headerModeHeight]. For example, at
	 * headerModeHeight a downward drag tests height + 1 and disables changes. A zero distance
	 * gives NaN, which fails the range test. An in-range downward drag while the list is not at
	 * the top leaves the flag as it was.
	 */
	public void checkHeaderChange(float distance) {
		Logger.debug(TAG, " checkHeaderCanChange mCurrHeaderHeight = " + currHeaderHeight);
		Logger.debug(TAG, " checkHeaderCanChange distance = " + distance);
		if (isHeightInRange(currHeaderHeight + distance / Math.abs(distance))) {
			if (isMovingDown(distance) && isScrollAtTop()) {
				enableHeaderChange();
			} else if (isMovingUp(distance)) {
				enableHeaderChange();
			}
		} else {
			disableHeaderChange();
		}
	}

	private void enableHeaderChange() {
		headerChangeable = true;
	}

	private void disableHeaderChange() {
		headerChangeable = false;
	}

	private boolean isHeaderChangeable() {
		return headerChangeable;
	}

	private RelativeLayout headerContent;
	private HeaderIv headerImage;
	private TextView userNameView;
	private View workAndLookView;
	private PullToRefreshListView listView;

	/**
	 * The current values are floats so that fractional drag deltas accumulate between events
	 * before being rounded onto views.
	 */
	private float currHeaderHeight;
	private float currTopMargin;
	private float currAlpha;
	/**
	 * Recomputed in onLayout as alpha units per pixel of margin travel.
	 */
	private float alphaScale = 1;
	/**
	 * Raw screen Y of the previous touch event, written after every event the touch listener
	 * receives.
	 */
	private float lastRawY;

	/**
	 * Only onScroll does work: it keeps scrollAtTop current so that downward drags expand the
	 * header only when the list is already at its top.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (isListAtTop()) {
				scrollAtTop = true;
			} else {
				scrollAtTop = false;
			}
		}

	};
	private boolean scrollAtTop = false;
	/**
	 * Returning consumed as true keeps the list from also handling a drag that the header has
	 * absorbed.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		float lastDistance = 0;
		boolean consumed = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				consumed = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Movement since the previous event; positive means the finger moved down.
				lastDistance = event.getRawY() - lastRawY;
				if (moveHeader(lastDistance)) {
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				// The last MOVE delta picks the snap direction. A gesture that moved the header
				// stays consumed even if no auto-scroll starts.
				if (startAutoScroll(lastDistance) || consumed) {
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			}

			// Also updated on DOWN, so the first MOVE delta is measured from the touch-down point.
			lastRawY = event.getRawY();

			return consumed;
		}
	};
	private boolean headerChangeable = false;

	/**
	 * Time in ms for a snap across the full height range; animInterval is the delay between steps.
	 */
	private int animDuration = 50;
	private int animInterval = 5; // ms
	private float animStep;
	/**
	 * Reposts itself for as long as moveHeader accepts the step, so it stops once
	 * checkHeaderChange disables changes at either end.
	 */
	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (moveHeader(animStep)) {
				handler.postDelayed(scrollRunnable, animInterval);
			}
		}
	};

	private Handler handler = null;
	private boolean needsInit = true;

	/**
	 * checkHeaderChange must run first because it sets the flag tested next. If the new height
	 * passes the title or header height, the header snaps to that mode. Otherwise the height is
	 * applied, and within the fade band alpha and margin move along with it.
	 */
	private boolean moveHeader(float distance) {
		boolean consumed = false;

		checkHeaderChange(distance);

		if (isHeaderChangeable()) {
			consumed = true;
			currHeaderHeight += distance;

			// move header
			if (isMovingUp(distance) && currHeaderHeight < titleModeHeight) {
				showTitleMode();
			} else if (isMovingDown(distance)
					&& currHeaderHeight > headerModeHeight) {
				showHeaderMode();
			} else {
				setHeaderHeight(Math.round(currHeaderHeight));
				Logger.debug(TAG, "mCurrHeaderHeight = " + currHeaderHeight
						+ ",distance = " + distance);
				// Example: header height 200 with top margins 40 and 10 gives endLine 170, so a
				// downward drag restores alpha and margin only while the height is above 170.
				float startLine = headerModeHeight;
				float endLine = headerModeHeight
						- (headerModeTopMargin - titleModeTopMargin);
				if ((isMovingUp(distance) && currHeaderHeight <= startLine)
						|| (isMovingDown(distance) && currHeaderHeight > endLine)) {
					// With margins 40 and 10, alphaScale is 8.5, so a 30-pixel drag spans the full
					// 255 alpha range, the same distance the margin travels.
					currAlpha += alphaScale * distance;
					clampAlpha();
					setContentAlpha(currAlpha);

					currTopMargin += distance;
					clampTopMargin();
					setHeaderTopMargin(currTopMargin);
				}
			}
		}

		return consumed;
	}

	/**
	 * Updates the views and the tracking fields together, so the next drag starts from the snapped
	 * values.
	 */
	private void showHeaderMode() {
		setHeaderHeight(headerModeHeight);
		setContentAlpha(255);
		setHeaderTopMargin(headerModeTopMargin);
		currTopMargin = headerModeTopMargin;
		currHeaderHeight = headerModeHeight;
		currAlpha = 255;
	}

	private void showTitleMode() {
		setHeaderHeight(titleModeHeight);
		setContentAlpha(0);
		setHeaderTopMargin(titleModeTopMargin);
		currTopMargin = titleModeTopMargin;
		currHeaderHeight = titleModeHeight;
		currAlpha = 0;
	}

	/**
	 * Keeps the header's current measured width and changes only its height.
	 */
	private void setHeaderHeight(int height) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				headerContent.getWidth(), height);
		headerContent.setLayoutParams(layoutParams);
	}

	/**
	 * Maps the 0..255 alpha onto the 0..1 range that both views take.
	 */
	private void setContentAlpha(float alpha) {
		setViewAlpha(workAndLookView, alpha / 255);
		headerImage.setAlpha(alpha / 255);
	}

	private void clampAlpha() {
		if (currAlpha > 255) {
			currAlpha = 255;
		} else if (currAlpha < 0) {
			currAlpha = 0;
		}
	}

	private void setHeaderTopMargin(float margin) {
		setTopMargin(headerImage, (int) margin);
	}

	/**
	 * Keeps the margin between the two values that showTitleMode and showHeaderMode apply.
	 */
	private void clampTopMargin() {
		if (currTopMargin > headerModeTopMargin) {
			currTopMargin = headerModeTopMargin;
		} else if (currTopMargin < titleModeTopMargin) {
			currTopMargin = titleModeTopMargin;
		}
	}

	/**
	 * The cast requires the view's layout params to be RelativeLayout.LayoutParams.
	 */
	private void setTopMargin(View view, int topMargin) {
		Logger.debug(TAG, " setTopMargin topMargin = " + topMargin);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		lp.topMargin = topMargin;
		view.setLayoutParams(lp);
	}

	/**
	 * API 11 and later set the alpha directly; older versions hold it with a zero-length
	 * AlphaAnimation that fills after.
	 */
	@SuppressLint("NewApi")
	private void setViewAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT >= 11) {
			view.setAlpha(alpha);
		} else {
			AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
			alphaAnim.setDuration(0);
			alphaAnim.setFillAfter(true);
			view.startAnimation(alphaAnim);
		}
	}

	/**
	 * Runs only when the height is strictly between the two modes. The time is proportional to the
	 * remaining distance, so the step works out to (headerModeHeight - titleModeHeight) *
	 * animInterval / animDuration. Example: heights 200 and 100 at 150, moving down: time =
	 * 50*50/100 = 25 ms, step = 50/(25/5) = 10 px per tick.
	 */
	private boolean startAutoScroll(float distance) {
		boolean started = false;

		if ((currHeaderHeight > titleModeHeight)
				&& (currHeaderHeight < headerModeHeight)) {
			started = true;

			// finish the transition in the direction of the last drag
			if (isMovingDown(distance)) {
				float time = animDuration
						* (headerModeHeight - currHeaderHeight)
						/ (headerModeHeight - titleModeHeight);
				animStep = (headerModeHeight - currHeaderHeight)
						/ (time / animInterval);
			} else {
				float time = animDuration
						* (currHeaderHeight - titleModeHeight)
						/ (headerModeHeight - titleModeHeight);
				animStep = (titleModeHeight - currHeaderHeight)
						/ (time / animInterval);
			}

			// Cancels any pending run so two runnables never step the header at once.
			handler.removeCallbacks(scrollRunnable);
			handler.post(scrollRunnable);
		}

		return started;
	}

	private boolean isHeightInRange(float height) {
		return height >= titleModeHeight && height <= headerModeHeight;
	}

	private boolean isMovingUp(float distance) {
		return distance < 0;
	}

	private boolean isMovingDown(float distance) {
		return distance > 0;
	}

	/**
	 * needsInit limits the setup to the first layout. Every layout resyncs currHeaderHeight to the
	 * header's real height.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (needsInit) {
			initViews();
			handler = new Handler();
			alphaScale = 255f
					/ (headerModeTopMargin - titleModeTopMargin);

			getListView().setOnScrollListener(scrollListener);
			getListView().setOnTouchListener(touchListener);
		}
		updateHeaderHeight();
	}

	private void updateHeaderHeight() {
		currHeaderHeight = headerContent.getHeight();
	}

	/**
	 * Clears the flag first so that onLayout never repeats the lookups.
	 */
	private void initViews() {
		needsInit = false;
		headerContent = (RelativeLayout) findViewById(R.id.user_upload_header_content);
		headerImage = (HeaderIv) findViewById(R.id.user_upload_user_header);
		userNameView = (TextView) findViewById(R.id.user_upload_user_name);
		workAndLookView = findViewById(R.id.ll_userinfo_work_and_look);
		listView = (PullToRefreshListView) findViewById(R.id.user_upload_lv);
	}
}
