/*
 * Displays one panorama, named by the "path" intent extra, in a GL view, with back, share and
 * delete actions. Sharing first checks the active network. On Wi-Fi it shares at once; on a mobile
 * network it asks for confirmation first. fetchShareUrl then either reuses a picture id cached in
 * preferences under the photo path, or writes a reduced JPEG copy, uploads it and caches the
 * returned id. Either way it builds the share URL and hands it to a ShareCallback. Deleting
 * removes the file and its database row, then posts a PhotoDeleteEvent carrying taskId so the
 * album list drops the entry.
 */
package com.baidu.panocam.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaSocialShareListener;
import com.baidu.pano.http.ImageUploader;
import com.baidu.pano.http.handler.UploadCallback;
import com.baidu.pano.util.StitchModelDao;
import com.baidu.pano.util.FileUtils;
import com.baidu.pano.util.LocationReporter;
import com.baidu.pano.util.StatUtils;
import com.baidu.pano.util.LogUtils;
import com.baidu.pano.util.PreferenceUtils;
import com.baidu.pano.util.StorageManager;
import com.baidu.panocam.R;
import com.baidu.panocam.config.AppConfig;
import com.baidu.panocam.event.PhotoDeleteEvent;
import com.baidu.panocam.share.ShareManager;
import com.baidu.panocam.share.ShareUtils;
import com.baidu.panocam.analytics.AnalyticsTracker;
import com.baidu.panocam.gl.CamGLSurfaceView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoDetailActivity extends BaseActivity implements View.OnClickListener {
	private CamGLSurfaceView glView;
	private View mainView;

	private TextView backButton;// 返回按钮
	private ImageView shareButton;// 分享按钮
	private ImageView deleteButton;// 删除按钮

	// 媒体数据
	private String photoPath;
	/**
	 * Defaults to 0 when the intent has no "taskId" extra. It is used only to tag the
	 * PhotoDeleteEvent.
	 */
	private long taskId;
	private Context context;

	private final String shareBaseUrl = "http://share.example/panoShare/";

	/**
	 * Lets the Wi-Fi path and the mobile-network path share one continuation, which runs once the
	 * URL exists, whether it came from the cache or from an upload.
	 */
	private interface ShareCallback {
		void onUrlReady(String shareURL);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panodetail);
		context = this;
		photoPath = getIntent().getStringExtra("path");
		taskId = getIntent().getLongExtra("taskId", 0);
		glView = (CamGLSurfaceView) findViewById(R.id.cam_display_glsurfaceview);
		glView.setDisplayMode(0);
		glView.setTexturePath(photoPath);
		mainView = findViewById(R.id.panodetail_main);
		backButton = (TextView) findViewById(R.id.panodetail_top_back);
		shareButton = (ImageView) findViewById(R.id.panodetail_top_share);
		deleteButton = (ImageView) findViewById(R.id.panodetail_top_delete);
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		AnalyticsTracker.onEvent("pv", 1, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.panodetail_top_back:
			finish();
			break;
		case R.id.panodetail_top_share:
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// With no connected network only a toast appears. A connected type other than WIFI or
			// MOBILE falls through both branches and does nothing.
			if (networkInfo != null && networkInfo.isConnected()) {
				String type = networkInfo.getTypeName();
				if (type.equalsIgnoreCase("WIFI")) {
					fetchShareUrl(new ShareCallback() {
						public void onUrlReady(String shareURL) {
							ShareManager.getInstance().share(PanoDetailActivity.this, 1000,
									ShareUtils.buildShareContent(context, shareURL), mainView, new ShareListener());
						}
					});
				} else if (type.equalsIgnoreCase("MOBILE")) {
					new AlertDialog.Builder(this)
							.setTitle("提示")
							.setMessage("2G/3G网络下使用将消耗流量且加载缓慢,确认继续?")
							.setPositiveButton("大胆尝试", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									fetchShareUrl(new ShareCallback() {
										public void onUrlReady(String shareURL) {
											ShareManager.getInstance().share(PanoDetailActivity.this, 1000,
															ShareUtils.buildShareContent(context, shareURL),
															mainView, new ShareListener());
										}
									});
								}
							})
							.setNegativeButton("忍痛不用", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
				}
			} else {
				StatUtils.showToast(this, "网络未链接, 请检查网络后重试");
			}

			break;
		case R.id.panodetail_top_delete:
			new AlertDialog.Builder(this).setTitle("提示").setMessage("删除这张照片?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							AnalyticsTracker.onEvent("photo_view_delete", 1, false);
							// The database row is removed and the event posted only if the file
							// deletion succeeds. The activity finishes in either case, so a failed
							// delete closes the screen silently.
							if (FileUtils.deleteFile(photoPath)) {
								StitchModelDao.getInstance(context).deleteByPath(photoPath);
								PhotoDeleteEvent event = new PhotoDeleteEvent();
								event.taskId = taskId;
								EventBus.getDefault().post(event);
							}
							finish();
						}
					}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}

	}

	private void fetchShareUrl(final ShareCallback callback) {
		// The preference key is the photo path itself, so sharing the same photo a second time
		// skips the upload and calls back at once.
		String urlTemp = PreferenceUtils.getString(photoPath);
		if (urlTemp == null || TextUtils.isEmpty(urlTemp)) {

		} else {
			// For example, a cached id "abc" with fovy 60 gives the base URL followed by
			// "?id=abc&fovy=60.0", since the float prints with a decimal. A fovy of 0 or less
			// leaves the parameter out.
			String url = shareBaseUrl + "?id=" + urlTemp;

			float tempFovy = AppConfig.getInstance().getFovy();
			if (tempFovy > 0) {
				url = url + "&fovy=" + tempFovy;
			}
			callback.onUrlReady(url);
			return;
		}

		// Only the upload path reaches this point. The dialog can be cancelled with back but not
		// by touching outside.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在上传图片..");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		// Resize
		String thumbPath = "";
		Bitmap bitmap = LocationReporter.scaleBitmap(photoPath, 0.5f);

		try {
			// mkdir creates just the last directory level; createTempFile then picks a unique
			// "thumb…jpg" name inside it.
			File folder = new File(StorageManager.getInstance().getStorageInfo().getTempDir());
			if (!folder.exists()) {
				folder.mkdir();
			}
			File file = File.createTempFile("thumb", ".jpg", folder);
			FileOutputStream fos = new FileOutputStream(file);
			// Writes the copy as JPEG at quality 75. Its path is kept only once the stream has
			// been flushed and closed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.flush();
			fos.close();
			thumbPath = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			progressDialog.cancel();
			showShareResult(FAILURE_CODE);
			return;
		} finally {
			// Recycles the bitmap on both success and failure. This is possible because only the
			// written file is needed from here on.
			bitmap.recycle();
		}

		ImageUploader.setAsync(true);
		ImageUploader.uploadImage(thumbPath, new UploadCallback() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				LogUtils.log("response:" + response.toString());
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				try {
					int errno = response.getInt("errno");
					if (errno == 0) {
						String picId = response.getJSONObject("data").getString("pic");
						if (picId.isEmpty()) {
							showShareResult(FAILURE_CODE);
						} else {
							try {
								// The id is encoded before caching, so the cached path and this
								// fresh path build the same URL.
								picId = URLEncoder.encode(picId, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							PreferenceUtils.putString(photoPath, picId);
							String url = shareBaseUrl + "?id=" + picId;

							float tempFovy = AppConfig.getInstance().getFovy();
							if (tempFovy > 0) {
								url = url + "&fovy=" + tempFovy;
							}
							callback.onUrlReady(url);
						}
					} else {
						showShareResult(FAILURE_CODE);
					}

				} catch (JSONException e) {
					showShareResult(FAILURE_CODE);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
		});
	}

	/**
	 * These are the codes showShareResult accepts. Any other value returns without a toast.
	 */
	final static int SUCCESS_CODE = 0;
	final static int FAILURE_CODE = 1;
	final static int CANCEL_CODE = 2;

	private class ShareListener implements FrontiaSocialShareListener {
		@Override
		public void onSuccess() {
			showShareResult(SUCCESS_CODE);
		}

		@Override
		public void onFailure(int errCode, String errMsg) {
			LogUtils.log("errorcode:" + errCode + "errMsg:" + errMsg);
			// A failure whose message is exactly this text gets no toast. Every other failure
			// shows the failure text.
			if (!errMsg.contentEquals("weixin not installed yet")) {
				showShareResult(FAILURE_CODE);
			}
		}

		@Override
		public void onCancel() {
			showShareResult(CANCEL_CODE);
		}
	}

	private void showShareResult(int code) {
		// Runs before the code check, so the share button is made clickable again even for an
		// unknown code.
		shareButton.setClickable(true);
		String text = "";
		switch (code) {
		case SUCCESS_CODE:
			text = "分享成功";
			break;
		case FAILURE_CODE:
			text = "分享失败";
			break;
		case CANCEL_CODE:
			text = "分享取消";
			break;
		default:
			return;
		}
		StatUtils.showToast(this, text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the activity's resume to the GL view. The null check covers a layout in which
		// the view was not found.
		if (glView != null) {
			glView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (glView != null) {
			glView.onPause();
		}
	}
}
