package com.baidu.panocam.app.activity.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.event.TextInfo;

/**
 * Base of the main screen's tabs. The view is made by createView (or onCreateContentView);
 * onVisible and onInvisible fire when the tab becomes the shown, resumed page and when it stops
 * being so. The tab is on the event bus from its view's creation until onDestroy.
 */
public class BaseFragment extends Fragment {
    protected View rootView;
    protected View contentView;
    private boolean viewCreated;
    private boolean resumed;
    private boolean shown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container);
        viewCreated = true;
        BaseActivity.registerEvents(this);
        return view;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return onCreateContentView(inflater, container);
    }

    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateShown();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        updateShown();
    }

    @Override
    public void onPause() {
        resumed = false;
        updateShown();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        BaseActivity.unregisterEvents(this);
        super.onDestroy();
    }

    private void updateShown() {
        boolean now = viewCreated && resumed && getUserVisibleHint();
        if (now != shown) {
            shown = now;
            if (now) {
                onVisible();
            } else {
                onInvisible();
            }
        }
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    /** Returns true when the tab has handled the back key itself. */
    public boolean handleBackPressed() {
        return false;
    }

    public void onEventMainThread(TextInfo e) {
    }
}
