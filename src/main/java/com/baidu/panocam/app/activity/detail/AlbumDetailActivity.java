/*
 * Shows one album as a full-screen panorama with a horizontal strip of its pictures. The activity
 * reads the album key and flags from the intent, then asks the adapter to load the picture list
 * and the presenter to load album details. The adapter's listener pushes each selected picture
 * into both the panorama view and the presenter, and it switches the loading and network-error
 * overlays as loads start, finish or fail. A retry button repeats both loads. Lifecycle callbacks
 * pause, resume and release the panorama engine, the adapter's loading and the presenter.
 */
package com.baidu.panocam.app.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.presenter.AlbumDetailPresenter;
import com.baidu.panocam.app.view.ListViewH;
import com.baidu.panocam.app.view.pano3d.display.PanoDisplayView;

import java.util.List;

public class AlbumDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private PanoDisplayView panoDisplayView = null;
	
	private View maskView = null;

	private AlbumDetailAdapter controller = null;
	
	private AlbumDetailPresenter presenter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_detail);
		
		panoDisplayView = (PanoDisplayView) findViewById(R.id.pano_display_view);
		findViewById(R.id.album_detail_back).setOnClickListener(this);
				
		presenter = new AlbumDetailPresenter(this);
		
		
		final View vLoading = findViewById(R.id.loading_container);
		final View vNetError = findViewById(R.id.net_error_container);
		
		final ListViewH lv = (ListViewH) findViewById(R.id.album_detail_lv);
		controller = new AlbumDetailAdapter(lv);
		controller.setListener(new AlbumDetailAdapter.AlbumDetailListener() {

			@Override
			public void onItemSelected(PicInfo info) {
				// A null selection is ignored, so the current panorama and details stay shown.
				if (info != null) {
					final String pid = info.getPicKey();
					panoDisplayView.setPanoId(pid);

					presenter.setPhotoDetail(info);
				}
			}

			@Override
			public void onLoadStarted() {
				vLoading.setVisibility(View.VISIBLE);

			}

			@Override
			public void onLoadFinished() {
				vLoading.setVisibility(View.GONE);

			}

			@Override
			public void onLoadFailed() {
				vNetError.setVisibility(View.VISIBLE);

			}

			@Override
			public void onDataLoaded(List<PicInfo> list) {
				vNetError.setVisibility(View.GONE);
				// onDestroy clears this field, so a load that finishes after destruction leaves
				// the released view untouched.
				if (panoDisplayView != null) {
					// 获取初始数据
					// 可能包括　点击进入大图页 数据没有加载完成 会导致初始值为空
					// 需要再次进入一次设置初始数据
					PicInfo info = controller.getPhotoDetail();
					if (info != null) {
						final String pid = info.getPicKey();
						panoDisplayView.setPanoId(pid);

						presenter.setPhotoDetail(info);
					}
												
					// With zero or one picture the strip is hidden, since there is nothing to
					// switch to; with two or more it stays visible.
					if (list.size() <= 1) {
						lv.setVisibility(View.GONE);
					}
				}
			}
		});
		lv.setAdapter(controller);
		
		maskView = findViewById(R.id.album_detail_mask);
		
		handleIntent(this.getIntent());
	}
	
	private void handleIntent(Intent intent) {
		final String jobId = intent.getStringExtra("jobId");
		final String uid = intent.getStringExtra("uid");

		// Both flags default to true when the extra is absent, so a bare intent counts as the
		// user's own album; the showUserIcon extra feeds setEditable.
		presenter.setEditable(intent.getBooleanExtra("showUserIcon", true));
		
		presenter.setOwner(intent.getBooleanExtra("isMyself", true));

		controller.loadAlbum(jobId, uid);

		// The retry handler captures this intent's jobId and uid, so it reloads the same album
		// through both the adapter and the presenter.
		findViewById(R.id.net_error_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						controller.loadAlbum(jobId, uid);
						presenter.load(AlbumDetailActivity.this, jobId, uid);
					}
				});

		presenter.load(this, jobId, uid);
		presenter.setInfoProvider(controller);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With the reorder-to-front flag an existing instance receives the new intent here. It
		// finishes itself and relaunches through the matching static starter, chosen by the
		// isMyself extra, which defaults to true.
		finish();
		final String jobId = intent.getStringExtra("jobId");
		final String uid = intent.getStringExtra("uid");
		if (intent.getBooleanExtra("isMyself", true)) {//如果是自己的相册
			startMyself(this, jobId, uid);
		} else {
			startWithIcon(this, jobId, uid, intent.getBooleanExtra("showUserIcon", true));
		}
	}
	
	@Override
	protected void onResume() {
		
		if (panoDisplayView != null) {
			panoDisplayView.onResume();
		}
		super.onResume();
		
		if (controller != null) {
			controller.resumeLoading();
		}
		
		// Hidden while in the foreground and shown again by onPause.
		maskView.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		if (panoDisplayView != null) {
			panoDisplayView.onPause();
		}
		super.onPause();
		
		if (controller != null) {
			controller.pauseLoading();
		}
		
		maskView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (panoDisplayView != null) {
			panoDisplayView.releaseEngine();
			panoDisplayView = null;
		}
		
		if (controller != null) {
			controller.cancelLoading();
		}
		
		if (presenter != null) {
			presenter.release();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album_detail_back:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 打开他人的相册
	 * @param context
	 * @param jobId
	 * @param uid
	 * @param image 是否显示用户头像
	 */
	public static void startWithIcon(Context context, String jobId, String uid, boolean image) {
		// Starts nothing if context, jobId or uid is null. isMyself is always false here, while
		// startMyself fixes showUserIcon to false and isMyself to true.
		if (context != null && jobId != null && uid != null) {
			Intent intent = new Intent(context, AlbumDetailActivity.class);
			intent.putExtra("jobId", jobId);
			intent.putExtra("uid", uid);
			intent.putExtra("showUserIcon", image);
			intent.putExtra("isMyself", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//已有该acivity则跳转到该activity
			context.startActivity(intent);
		}
	}
	
	/**
	 * 打开自己的相册
	 * @param context
	 * @param jobId
	 * @param uid
	 */
	public static void startMyself(Context context, String jobId, String uid) {
		if (context != null && jobId != null && uid != null) {
			Intent intent = new Intent(context, AlbumDetailActivity.class);
			intent.putExtra("jobId", jobId);
			intent.putExtra("uid", uid);
			intent.putExtra("showUserIcon", false);
			intent.putExtra("isMyself", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//已有该acivity则跳转到该activity
			context.startActivity(intent);
		}
	}

}
