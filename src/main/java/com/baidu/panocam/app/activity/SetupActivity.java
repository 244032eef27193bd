/*
 * Settings screen that restores two stored preferences into a switch and a checkbox, writes them
 * back on every change, and handles taps on back, website and update check. An update check runs
 * through the UpdateChecker built in onCreate: the tap starts it and may show the progress dialog,
 * and the result arrives later as an AppEvent on the main thread. There onEventMainThread filters
 * it by action, dispatchEvent routes type 1, and showUpdateResult closes the spinner before
 * showing a dialog or toast. progressDialog and updateChecker are both created in onCreate and
 * must exist before any click or event reaches them.
 */
package com.baidu.panocam.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baidu.base.util.PrefUtils;
import com.baidu.base.util.ToastUtils;
import com.baidu.base.util.UserUtils;
import com.baidu.panocam.R;
import com.baidu.panocam.app.event.AppEvent;
import com.baidu.panocam.app.update.UpdateChecker;
import com.baidu.panocam.app.view.PanoSwitch;
import com.baidu.panocam.middleframe.stats.Analytics;

public class SetupActivity extends BaseActivity implements
		View.OnClickListener {
	private ProgressDialog progressDialog;
	private UpdateChecker updateChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setup);

		updateChecker = new UpdateChecker(this);

		View setup_back = findViewById(R.id.setup_top_back);
		View btn_help = findViewById(R.id.setup_help);

		View btn_web = findViewById(R.id.setup_web);
		View btn_checkUpdate = findViewById(R.id.setup_checkupdate);
		PanoSwitch switch_loc = (PanoSwitch) findViewById(R.id.setup_loc_check);
		CheckBox check_manual = (CheckBox) findViewById(R.id.manual_calibration_check);
		TextView mVersionText = (TextView) findViewById(R.id.setup_version_text);
		mVersionText.setText("版本 " + UserUtils.getVersionName());

		setup_back.setOnClickListener(this);

		btn_help.setOnClickListener(this);

		btn_web.setOnClickListener(this);

		btn_checkUpdate.setOnClickListener(this);

		// Stored values are applied before the listeners below are attached, so restoring the
		// state does not write the preferences back. On first run the location switch defaults to
		// on and manual calibration to off.
		switch_loc.setChecked(PrefUtils.getBoolean("setup_switch_loc", true), false);
		check_manual.setChecked(PrefUtils
				.getBoolean("setup_manual_calibration", false));

		// 位置信息
		switch_loc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					PrefUtils.putBoolean("setup_switch_loc", true);
				} else {
					PrefUtils.putBoolean("setup_switch_loc", false);
				}
				// Every toggle, in either direction, also records a time one day before now: 1 *
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int without overflow and then
				// subtracted from the long current time.
				PrefUtils.putLong("setup_switch_loc_again_long",
						System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000);
			}
		});

		// 手动校准
		check_manual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					PrefUtils.putBoolean("setup_manual_calibration", true);
				} else {
					PrefUtils.putBoolean("setup_manual_calibration", false);
				}
			}
		});
		// Cancelable, so the user can dismiss the spinner with back; a result that arrives later
		// is still shown.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在检查新版本");
		progressDialog.setCancelable(true);

		Analytics.trackEvent("pv", 1, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_top_back:
			this.finish();
			break;
		case R.id.setup_web: {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("http://panorama.example/");
			intent.setData(uri);
			startActivity(intent);
		}
			break;
		case R.id.setup_checkupdate:
			// The spinner appears only when checkForUpdate returns true; on false nothing is shown
			// here.
			if (updateChecker.checkForUpdate()) {
				progressDialog.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onEventMainThread(AppEvent event) {
		// Only events whose action equals the update checker's action are handled; all others are
		// ignored.
		if (event.action.contentEquals(UpdateChecker.ACTION_CHECK_UPDATE)) {
			this.dispatchEvent(event);
		}
	}

	private void dispatchEvent(AppEvent event) {
		switch (event.type) {
		case 1:
			showUpdateResult(event);
			break;
		default:
			break;
		}
	}

	private void showUpdateResult(AppEvent event) {
		if (progressDialog.isShowing()) {
			// The isShowing check skips the cancel when the user already dismissed the spinner or
			// none was shown.
			progressDialog.cancel();
		}
		// resultCode 1 offers the upgrade in a dialog, 0 and -1 each show a different toast, and
		// any other code shows nothing beyond closing the spinner.
		switch (event.resultCode) {
		case 1: {
			// TextUtils.isEmpty treats null and empty alike, so either falls back to a fixed
			// label; the version code is appended to whichever text is chosen.
			String version = TextUtils.isEmpty(updateChecker.getVersionName()) ? "检测到新版本 "
					: updateChecker.getVersionName();
			new AlertDialog.Builder(SetupActivity.this)
					.setTitle(version + updateChecker.getVersionCode())
					.setMessage(updateChecker.getUpdateMessage())
					.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.parse(updateChecker
									.getDownloadUrl());
							intent.setData(uri);
							startActivity(intent);
						}
					}).setNegativeButton("取消升级", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
			break;
		case 0: {
			ToastUtils.showToast(this, "您已经是最新版本!");
		}
			break;
		case -1: {
			ToastUtils.showToast(this, "网络连接异常，请稍后重试");
		}
			break;
		default:
			break;
		}
	}
}
