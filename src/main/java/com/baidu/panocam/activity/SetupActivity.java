/*
 * Settings screen that saves two switches to preferences and offers links. The location switch
 * writes a pair of flags that always hold opposite values, and the manual-calibration checkbox
 * writes one flag. Clicks are routed through onClick by view id: back closes the screen, the web
 * entry opens a site in the browser, and the update entry asks UpdateChecker for a check.
 */
package com.baidu.panocam.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.baidu.pano.util.PreferenceUtils;
import com.baidu.pano.view.PanoSwitch;
import com.baidu.panocam.R;
import com.baidu.panocam.analytics.AnalyticsTracker;
import com.baidu.panocam.update.UpdateChecker;

public class SetupActivity extends BaseActivity implements View.OnClickListener {

	private View backButton;
	private View helpButton;
	private View webButton;
	private View checkUpdateButton;
	private CheckBox manualCalibrationCheck;
	private PanoSwitch locationSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		backButton = findViewById(R.id.setup_top_back);
		helpButton = findViewById(R.id.setup_help);
		webButton = findViewById(R.id.setup_web);
		checkUpdateButton = findViewById(R.id.setup_checkupdate);
		locationSwitch = (PanoSwitch) findViewById(R.id.setup_loc_check);
		manualCalibrationCheck = (CheckBox) findViewById(R.id.manual_calibration_check);

		backButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		webButton.setOnClickListener(this);
		checkUpdateButton.setOnClickListener(this);
		locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// After any change, "setup_switch_loc_again" holds the inverse of
				// "setup_switch_loc", so whoever reads the pair sees both the choice and that it
				// came from this screen.
				if (isChecked) {
					PreferenceUtils.putBoolean("setup_switch_loc", true);
					PreferenceUtils.putBoolean("setup_switch_loc_again", false);
				} else {
					PreferenceUtils.putBoolean("setup_switch_loc", false);
					PreferenceUtils.putBoolean("setup_switch_loc_again", true);
				}
			}
		});
		manualCalibrationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					PreferenceUtils.putBoolean("setup_manual_calibration", true);
				} else {
					PreferenceUtils.putBoolean("setup_manual_calibration", false);
				}
			}
		});
		// Saved state is restored after the listeners are attached, so restoring the checkbox can
		// fire its listener, which writes back the value just read. Defaults: location on,
		// calibration off.
		locationSwitch.setChecked(PreferenceUtils.getBoolean("setup_switch_loc", true), false);
		manualCalibrationCheck.setChecked(PreferenceUtils.getBoolean("setup_manual_calibration", false));
		AnalyticsTracker.onEvent("pv", 1, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_top_back:
			finish();
			break;
		case R.id.setup_web:
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri contentUrl = Uri.parse("http://camera.example/");
			intent.setData(contentUrl);
			startActivity(intent);
			break;
		case R.id.setup_checkupdate:
			// Passes true and a message string, where the album screen passes false and an empty
			// string.
			UpdateChecker.checkUpdate(this, true, "正在检查新版本");
			break;
		default:
			break;
		}

	}

}
