/*
 * Shows the saved panoramas as a list and keeps that list in step with photo events from the
 * EventBus. onCreate loads every photo from StitchModelDao, wraps them in a PhotoAdapter, and may
 * add a promotional header built from intent extras. The two onEventMainThread methods change the
 * photos list in place and then call notifyDataSetChanged. The Handler carries out a delayed
 * status reset. Bus registration happens in onCreate and is undone in onDestroy.
 */
package com.baidu.panocam.activity;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.pano.image.ImageLoader;
import com.baidu.pano.util.StitchModelDao;
import com.baidu.pano.util.LogUtils;
import com.baidu.pano.util.StorageManager;
import com.baidu.panocam.R;
import com.baidu.panocam.activity.adapter.PhotoAdapter;
import com.baidu.panocam.event.PhotoUpdateEvent;
import com.baidu.panocam.event.PhotoDeleteEvent;
import com.baidu.panocam.model.PhotoModel;
import com.baidu.panocam.analytics.AnalyticsTracker;
import com.baidu.panocam.update.UpdateChecker;

import java.util.ArrayList;

public class PanoAlbumActivity extends BaseActivity {

	private PhotoAdapter adapter;
	private ListView albumList;

	private ArrayList<PhotoModel> photos;
	private Context context;
	private ImageView takePicButton;
	private View topRightButton;

	/**
	 * Acts only on what == 0, whose obj must be a non-null PhotoModel: it sets that photo's status
	 * to 0 and redraws. onEventMainThread sends this message 800 ms after a photo reaches progress
	 * 100.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				((PhotoModel) msg.obj).setStatus(0);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_page);
		context = this;
		EventBus.getDefault().register(this);

		albumList = (ListView) findViewById(R.id.album_list);

		photos = StitchModelDao.getInstance(this).getAllPhotos();
		adapter = new PhotoAdapter(context, photos);

		// The header is added before setAdapter because older Android versions throw if
		// addHeaderView comes after it. When present, the header takes list position 0.
		if (getIntent().getBooleanExtra("isShowMarketing", false)) {
			View headerView = View.inflate(context, R.layout.photo_header, null);
			final ImageView header_image = (ImageView) headerView.findViewById(R.id.photo_header_img);
			ImageLoader.getInstance().displayImage(getIntent().getStringExtra("marketingImageURL"), header_image);
			header_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MarketingActivity.start(context, getIntent().getStringExtra("marketingWebURL"));
				}
			});
			albumList.addHeaderView(headerView);
		}

		albumList.setAdapter(adapter);

		takePicButton = (ImageView) findViewById(R.id.take_pic_btn);
		takePicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.onEvent("take_photo", 1, false);
				if (!hasEnoughStorage()) {
					showOutOfMemoryDialog();
				} else {
					CamActivity.start(PanoAlbumActivity.this);
				}
			}
		});
		topRightButton = findViewById(R.id.cn_topbar_right_map);
		topRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SetupActivity.class);
				startActivity(intent);
			}
		});
		UpdateChecker.checkUpdate(this, false, "");
		AnalyticsTracker.onEvent("pv", 1, false);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PhotoUpdateEvent event) {
		LogUtils.log("PhotoUpdateEvent:" + event.photo.getProgress());
		PhotoModel temp = event.photo;
		if (temp.getStatus() == 2) {
			markUploaded(temp.getTaskId());
			adapter.notifyDataSetChanged();
		} else if (temp.getProgress() == 0) {
			LogUtils.log("getProgress:0");
			// The event's own object goes to the top, so later events with the same taskId find
			// and update this instance.
			photos.add(0, event.photo);
			albumList.smoothScrollToPosition(0);
			adapter.notifyDataSetChanged();
		} else if (temp.getProgress() == 100) {
			LogUtils.log("getProgress:100");
			PhotoModel photo = findPhoto(temp.getTaskId());
			if (photo != null) {
				photo.setProgress(temp.getProgress());
			}

			adapter.notifyDataSetChanged();
			// The message is sent only when a match exists, because the handler dereferences
			// msg.obj. An unknown taskId at 100 just redraws.
			Message msg = new Message();
			msg.what = 0;
			msg.obj = photo;
			if (photo != null) {
				handler.sendMessageDelayed(msg, 800);
			}

		} else {
			LogUtils.log("getProgress:" + temp.getProgress());
			PhotoModel photo = findPhoto(temp.getTaskId());
			if (photo != null) {
				photo.setProgress(temp.getProgress());
			}
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PhotoDeleteEvent event) {
		// If no entry has this taskId, findPhoto returns null and remove(null) leaves a list
		// without null entries unchanged.
		photos.remove(findPhoto(event.taskId));
		adapter.notifyDataSetChanged();
	}

	private boolean hasEnoughStorage() {
		long space = StorageManager.getInstance().getStorageInfo().getAvailableSpace();
		LogUtils.log("space:" + space);
		// The threshold is 50 × 1024 × 1024 = 52,428,800 bytes. At 52,428,799 free bytes the
		// dialog is shown; at 52,428,800 the camera opens.
		if (space < 50L * 1024L * 1024L) {
			return false;
		}
		return true;
	}

	private void showOutOfMemoryDialog() {
		new AlertDialog.Builder(PanoAlbumActivity.this).setTitle("提示").setMessage("内存不足，无法拍摄！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Does a linear scan and returns the first entry with the taskId. Returns null when none
	 * matches or the list is null.
	 */
	private PhotoModel findPhoto(long taskid) {
		PhotoModel model = null;
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				if (taskid == (photos.get(i).getTaskId())) {
					model = photos.get(i);
					return model;
				}
			}
		}
		return model;
	}

	/**
	 * Unlike findPhoto, this does not stop at the first match: every entry with the taskId gets
	 * status 2.
	 */
	private void markUploaded(long taskid) {
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				if (taskid == (photos.get(i).getTaskId())) {
					photos.get(i).setStatus(2);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate. Without it, the bus would keep delivering
		// events to a destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
