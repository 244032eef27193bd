/*
 * Full-screen panorama viewer that gives a VrView a tile URL template for the panorama id from the
 * launch intent, forwards lifecycle calls to it, and fades a back button in and out. On first use
 * an instruction mask is shown. Dismissing it stores a preference, so later launches skip it. Taps
 * on the view and the mask button post toggleRunnable through one Handler. The runnable hides the
 * back button, or shows it and schedules a hide three seconds later.
 */
package com.baidu.panocam.app.activity.vr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.baidu.common.util.AnimUtil;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.cuteengine.app.VrView;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.panocam.app.view.pano3d.base.PlanformFunctions;

public class VrActivity extends BaseActivity {

	private static final String TAG = VrActivity.class.getSimpleName();
	public static String EXTRA_PID = "pid";

	private VrView vrView = null;
	private View maskContainer = null;
	private View backView = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_vrview);
		initViews();
	}

	private void initViews() {
		vrView = (VrView) findViewById(R.id.ugc_view);
		backView = findViewById(R.id.vr_back);
		maskContainer = findViewById(R.id.vr_mask_container);

		String pid = getIntent().getStringExtra(EXTRA_PID);
		int level = 4;
		String sign = "";
		// The pos and level parts stay as %d placeholders and are not filled here. The pid is
		// appended as given, without escaping.
		String url = "http://panorama.example/?qt=gettiles&pid=" + pid +
				"&pos=%d_%d&level=%d";
		int size = 1600;
		vrView.setVrView(level, sign, url, PlanformFunctions.TILE_PATH, size);

		vrView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scheduleToggle();
			}
		});

		findViewById(R.id.tv_vr_back).setOnClickListener(clickListener);
		findViewById(R.id.btn_vr_about).setOnClickListener(clickListener);
		backView.setOnClickListener(clickListener);

		// The preference defaults to true, so the mask keeps appearing until btn_vr_igetit writes
		// false.
		if (PreferenceUtil.getBoolean("can_show_vr_about", true)) {
			maskContainer.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_vr_igetit).setOnClickListener(clickListener);
		} else {
			maskContainer.setVisibility(View.GONE);
			// With no mask, the toggle cycle starts at once, as it does after the mask is
			// dismissed.
			scheduleToggle();
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_vr_back:
				case R.id.vr_back:
					finish();
					break;
				case R.id.btn_vr_about:
					PanoBrowserActivity.startBrowser(VrActivity.this, "file:///android_asset/cardboard/index.html");
					break;
				case R.id.btn_vr_igetit:
					maskContainer.setVisibility(View.GONE);
					PreferenceUtil.putBoolean("can_show_vr_about", false);
					scheduleToggle();
					break;
				default:
					break;
			}
		}
	};


	Handler handler = new Handler();
	Runnable toggleRunnable = new Runnable() {
		@Override
		public void run() {
			if (backView.getVisibility() == View.VISIBLE) {
				backView.startAnimation(AnimUtil.fadeOut(VrActivity.this));
				backView.setVisibility(View.GONE);
			} else {
				backView.startAnimation(AnimUtil.fadeIn(VrActivity.this));
				backView.setVisibility(View.VISIBLE);
				// Removing the callback before posting again keeps only one hide pending, so each
				// show restarts the 3000 ms countdown instead of queuing several toggles.
				handler.removeCallbacks(toggleRunnable);
				handler.postDelayed(toggleRunnable, 3000);
			}
		}
	};

	private void scheduleToggle() {
		// Cancels any pending delayed hide, so the immediate toggle is not followed by a stale
		// one.
		handler.removeCallbacks(toggleRunnable);
		handler.post(toggleRunnable);
	}


	@Override
	protected void onPause() {
		super.onPause();
		vrView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		vrView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vrView.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes the mask without saving the preference, so the mask appears again on the
		// next launch.
		if (maskContainer.getVisibility() == View.VISIBLE) {
			maskContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			finish();
		}
	}


	/**
	 * The pid passed here becomes the pid parameter of the tile URL in initViews.
	 */
	public static void start(Context ct, String pid) {
		Intent intent = new Intent(ct, VrActivity.class);
		intent.putExtra(EXTRA_PID, pid);
		ct.startActivity(intent);
	}
}
