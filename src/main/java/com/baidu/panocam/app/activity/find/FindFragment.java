/*
 * Fragment hosting the find list; it inflates the layout, hands the root view to a
 * FindListController, and forwards visibility and destroy events to it while marking page-start
 * and page-end statistics under the class name.
 */
package com.baidu.panocam.app.activity.find;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.util.Logger;
import com.baidu.mobstat.StatService;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.main.BaseFragment;

public class FindFragment extends BaseFragment {

	private static final String TAG = FindFragment.class.getSimpleName();

	private FindListController findPage = new FindListController();

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		Logger.print("FindFragment.onCreateContentView");
		contentView = inflater.inflate(R.layout.activity_find, container, false);
		findPage.init(contentView);
		return contentView;
	}

	@Override
	protected void onVisible() {
		Logger.log(TAG, " onVisible");

		findPage.onResume();

		// Statistics are keyed by the simple class name and are paired with the onPageEnd call in
		// onInvisible.
		StatService.onPageStart(getActivity(),getClass().getSimpleName());
	}

	@Override
	protected void onInvisible() {
		Logger.log(TAG, " onInvisible");

		findPage.onPause();

        StatService.onPageEnd(getActivity(), getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		findPage.onDestroy();
	}

	
}
