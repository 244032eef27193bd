/*
 * Lets the user edit a place's comment and choose its location, then save it. onCreate reads a
 * PoiInfo from the launching intent, fills the comment field and location label, and wires the
 * buttons. Tapping the location row opens SearchPoiActivity; its result comes back through
 * onActivityResult and replaces the held poiInfo. Save and upload share one routine that validates
 * the input, stores the record on a background thread and returns it to the caller, with canUpload
 * echoed back as needUpload.
 */
package com.baidu.panocam.app.activity.poi.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.common.util.PreferenceUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.poi.search.SearchPoiActivity;
import com.baidu.panocam.middleframe.database.DatabaseManager;

public class EditPoiActivity extends BaseActivity {
	private PoiInfo poiInfo = null;


	/**
	 * Returns false and shows a toast for the first check that fails, so an empty comment is
	 * reported before a missing location. A location counts as missing when either coordinate is
	 * still -1 (getLocation returns null) or when address plus name form an empty title.
	 */
	private boolean validateInput() {
		EditText editText = (EditText)findViewById(R.id.poi_edit_comments_et);
		String strCom = editText.getText().toString();
		boolean valid = true;

		if (null == strCom || strCom.isEmpty()) {
			valid = false;
			String str = getResources().getString(R.string.poi_edit_save_no_comment_tip);
			ToastUtil.show(this, str, true);
		} else {
			if (null == poiInfo.getLocation() || poiInfo.getTitle().isEmpty()) {
				valid = false;
				String str = getResources().getString(R.string.poi_edit_save_no_location_tip);
				ToastUtil.show(this, str, true);
			}
		}

		return valid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_edit_page);
		Intent intent = getIntent();
		// Defaults to false when the caller did not set the extra, which hides the upload button
		// and the tip.
		final boolean canUpload = intent.getBooleanExtra("canUpload", false);
		poiInfo = PoiInfo.fromIntent(intent);
		// Without a PoiInfo extra there is nothing to edit, so the screen closes and no listeners
		// are attached.
		if (null == poiInfo) {
			finish();
		} else {
			final EditText editText = (EditText)findViewById(R.id.poi_edit_comments_et);
			editText.setText(poiInfo.getComment());

			TextView textView = (TextView)findViewById(R.id.poi_edit_location_tv);
			textView.setText(poiInfo.getName());

			findViewById(R.id.poi_edit_location_container).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SearchPoiActivity.start(EditPoiActivity.this, poiInfo);
				}
			});

			findViewById(R.id.topbar_back).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// Shared by the save and upload buttons; only one of them stays visible, chosen by
			// canUpload below.
			final Runnable rnSave = new Runnable() {

				@Override
				public void run() {
					if (null != poiInfo && validateInput()) {
						String strCom = editText.getText().toString();
						poiInfo.setComment(strCom);
						
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								DatabaseManager.getInstance().savePoiInfo(poiInfo);
							}
						};

						// The database write runs on its own thread and is not awaited, so the
						// result is delivered and the activity finishes before the record may be
						// stored.
						Thread thread = new Thread(runnable);
						thread.start();

						Intent it = new Intent();
						// The edited object travels by parcel, so the caller receives only the
						// fields PoiInfo writes to a parcel.
						it.putExtra(PoiInfo.EXTRA_KEY, poiInfo);
						it.putExtra("needUpload", canUpload);
						setResult(RESULT_OK, it);
						finish();
					}
				}
			};
			
			View btnSave = findViewById(R.id.topbar_save);
			btnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rnSave.run();
				}
			});

			final View vTip = findViewById(R.id.poi_edit_tip);
			findViewById(R.id.poi_edit_tip_cancle_iv).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismissing the tip is stored, so the preference read below returns false and
					// later upload-mode screens skip it.
					PreferenceUtil.putBoolean("needShowEditPoiTips", false);
					vTip.setVisibility(View.GONE);
				}
			});

			View btnUpload = findViewById(R.id.poi_edit_upload_btn);
			btnUpload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rnSave.run();
				}
			});

			// In upload mode the tip appears unless it was dismissed before, the save button is
			// hidden and the top bar gets a fixed title text; otherwise only the upload button is
			// hidden.
			if (canUpload) {
				boolean needShow = PreferenceUtil.getBoolean("needShowEditPoiTips", true);
				if (needShow) {
					vTip.setVisibility(View.VISIBLE);
				}

				btnSave.setVisibility(View.GONE);
				((TextView)findViewById(R.id.tv_topbar_middle_detail)).setText("上传至百度地图");
			} else {
				btnUpload.setVisibility(View.GONE);
			}
		}
	}

	public static void start(Activity activity, PoiInfo poiInfo, boolean canUpload) {
		if (null != activity && null != poiInfo) {
			Intent intent = new Intent(activity, EditPoiActivity.class);
			intent.putExtra(PoiInfo.EXTRA_KEY, poiInfo);
			intent.putExtra("canUpload", canUpload);
			activity.startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Yields null unless the result is RESULT_OK with request code 0 and carries a PoiInfo, so
		// a cancelled search leaves the current place and label unchanged.
		PoiInfo info = PoiInfo.fromActivityResult(requestCode, resultCode, data);
		if (null != info) {
			poiInfo = info;
			if (null != poiInfo) {
				TextView textView = (TextView)findViewById(R.id.poi_edit_location_tv);
				textView.setText(poiInfo.getName());
			}
		}
	}
} // EditPoiActivity
