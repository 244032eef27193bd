/*
 * Hosts a place search screen for a PoiInfo: onCreate hands the activity and the PoiInfo from its
 * intent to a PoiSearchPresenter, and onDestroy releases that presenter.
 */
package com.baidu.panocam.app.activity.poi.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.poi.search.ui.PoiSearchPresenter;

public class SearchPoiActivity extends BaseActivity {
	private PoiSearchPresenter presenter = new PoiSearchPresenter();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_search_page);
		
		Intent intent = getIntent();
		// Yields null when the screen is launched without the extra; the presenter is bound either
		// way.
		PoiInfo poiInfo = (PoiInfo)intent.getParcelableExtra(PoiInfo.EXTRA_KEY);
		presenter.bind(this, poiInfo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.release();
	}
	
	public static void start(Activity activity, PoiInfo poiInfo) {
		// Starts nothing when either argument is null; request code 0 is the only code
		// PoiInfo.fromActivityResult accepts in the caller.
		if (null != activity && null != poiInfo) {
			Intent intent = new Intent(activity, SearchPoiActivity.class);
			intent.putExtra(PoiInfo.EXTRA_KEY, poiInfo);
			activity.startActivityForResult(intent, 0);
		}
	}
} // SearchPoiActivity
