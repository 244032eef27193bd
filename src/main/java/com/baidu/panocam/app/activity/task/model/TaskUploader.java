/*
 * Uploads queued photos one at a time by chaining asynchronous PaiApi calls. First a thumbnail
 * upload yields a pano id, a step skipped when the database already holds one. Then the photo is
 * synced to the task. Success stores the job id, may post filled-in POI data and notifies the
 * UploadCallback; failure notifies it as well. Either way, nextPhoto asks the TaskProvider for
 * another item and starts it, until the provider returns null. setCallback must be called before
 * startUpload.
 */
package com.baidu.panocam.app.activity.task.model;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.event.PoiHolder;
import com.baidu.panocam.app.presenter.ShareManager;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskUploader {
	private static final String LOG_TAG = TaskUploader.class.getSimpleName();
	/**
	 * 照片数据提供者的接口
	 *
	 */
	public interface TaskProvider {
		public UploadItem getPhoto(int index);
	}
	
	public interface UploadCallback {

		public void onUploadStarted(long taskId);
		public void onUploadFailed(UploadItem item, String message);
		public void onUploadSucceeded(long taskId);
	}
	
	/**
	 * Passed unchanged to the provider on every nextPhoto call, so the provider decides which item
	 * this uploader gets next.
	 */
	int index = -1; //my number in upload queue
	private UploadCallback callback;
	private TaskDto task;
	private UploadItem photo;
	private TaskProvider provider;
	private Context context;

	public TaskUploader(Context context, TaskProvider controller, int myNum) {
		this.context = context;
		this.provider = controller;
		this.index = myNum;
	}
	
	/**
	 * 开启任务上传
	 *
	 */
	public void startUpload(TaskDto taskInfo, UploadItem info) {
		// A null item returns without any callback. An item without a file path throws
		// NullPointerException before any field is set.
		if (info == null) {
			return;
		}
		String mFilePath = info.getFilePath();
		if (TextUtils.isEmpty(mFilePath)) {
			throw new NullPointerException("file path missing");
		}
		this.task = taskInfo;
		this.photo = info;
		this.callback.onUploadStarted(photo.getTaskId());
		
		// parsePanoId saves this id after a successful thumbnail upload, so a stored id lets the
		// chain skip straight to the sync step.
		String mPid = DatabaseManager.getInstance().getPanoId(photo.getTaskId());
		if (TextUtils.isEmpty(mPid)) {
			Logger.print("pid为空，上传");
			File pic = new File(mFilePath);
			uploadThumbnail(pic);
		} else {
			Logger.print("pid存在，上传成功");
			photo.setPanoId(mPid);
			this.syncTaskPhoto();
		}
		Logger.print("发出开始上传通知");
	}
	
	/**
	 * 上传缩略图到pai模块
	 */
	protected void uploadThumbnail(File thumb) {
		HashMap<String, String> param = new HashMap<String, String>();
		// Expects at least four values. With pos {10, 200, 500, 120}, the form carries startx
		// 10.0, offsetx 200.0, starty 380.0 (500 minus 120) and offsety 120.0, because
		// concatenating a float with "" prints a decimal point.
		float[] pos = DatabaseManager.getInstance().getSharePosition(photo.getTaskId());
		param.put("startx", "" + pos[0]);
		param.put("offsetx", "" + pos[1]);
		param.put("starty", "" + (pos[2] - pos[3]));
		param.put("offsety", "" + pos[3]);
		param.put("lon", "" + photo.getLng());
		param.put("lat", "" + photo.getLat());
		param.put("ver", ParamSigner.getVersion());

		ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.debug(LOG_TAG, "upload file response is " + response);
				onThumbUploaded(response);
			}

			@Override
			public void onError(String msg) {
				Logger.debug(LOG_TAG, "upload file ERROR " + msg);
				reportFailure(msg);
			}
			
		};
		// A false return is treated as an immediate failure with the default message.
		if (!PaiApi.getInstance().uploadFile(thumb, param, listener, "image/jpeg")) {
			reportFailure((String)null);
		}
	}

	private void onThumbUploaded(JSONObject response) {
		if (parsePanoId(response)) {
			saveShareUrl(response);
			syncTaskPhoto();
		} else {
			reportFailure((String)null);
		}
	}
	
	/**
	 * Succeeds only when code is 0 and result.panoid is a non-empty string. The id is then saved
	 * in the database and on the item, which later lets startUpload skip the thumbnail step for
	 * this item. A missing result or panoid returns false.
	 */
	private boolean parsePanoId(JSONObject object) {
		boolean result = false;
		try {
			int err = object.optInt("code");
			if (err == 0) {
				String panoid = "";
				try {
					JSONObject data = object.getJSONObject("result");
					panoid = data.getString("panoid");
				} catch (JSONException e) {
					return result;
				}
				
				if (!TextUtils.isEmpty(panoid)) {
					DatabaseManager.getInstance().setPanoId(photo.getTaskId(), panoid);
					this.photo.setPanoId(panoid);
					result = true;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Built from the same thumbnail response and stored only when non-empty. An empty URL does not
	 * stop the upload.
	 */
	private void saveShareUrl(JSONObject response) {
		ShareManager shareModel = new ShareManager(this.context);
		String shareUrl = shareModel.buildShareUrl(photo.getTaskId(), response);
		if (!TextUtils.isEmpty(shareUrl)) {
			DatabaseManager.getInstance().setShareUrl(photo.getTaskId(), shareUrl);
		}
	}

	private void syncTaskPhoto() {
		ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.debug("lzh", "syncTaskPhotoToPai response is " + response);
				onSyncResponse(response);
			}

			@Override
			public void onError(String msg) {
				Logger.debug("lzh", "syncTaskPhotoToPai error: " + msg);
				reportFailure((String)null);
			}
		};
		
		if (!PaiApi.getInstance().uploadTaskPhoto(photo.getFilePath(),
				task.getTaskId(), photo.getComment(), photo.getPanoId(), listener)) {
			reportFailure((String)null);
		}
	
	}
	
	
	private void onSyncResponse(JSONObject response) {
		try {
			int errno = response.optInt("errno");
			if (errno == 0) {
				// Links the item's local id to the server task id in the database before the
				// success callback fires.
				DatabaseManager.getInstance().setJobId(photo.getTaskId(), task.getTaskId());
				postPoiInfo();
				finishTask();
			} else {
				String errmsg = response.optString("errmsg");
				reportFailure(errmsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void postPoiInfo() {
		if (this.photo.isPoiIncomplete()) {
			Logger.print("有图片poi信息为空，填充");
			PoiInfo poiInfo = new PoiInfo();
			poiInfo.setId(photo.getTaskId());
			poiInfo.setName(task.getName());
			poiInfo.setAddress(task.getAddress());
			poiInfo.setComment(photo.consumeComment());
			poiInfo.setLat(photo.getLat());
			poiInfo.setLng(photo.getLng());
			DatabaseManager.getInstance().savePoiInfo(poiInfo);
			
			PoiHolder event = new PoiHolder();
			event.poi = poiInfo;
			EventBus.getDefault().post(event);
		}
	}

	
	private void finishTask() {
		this.callback.onUploadSucceeded(photo.getTaskId());
		nextPhoto();
	}
	
	/**
	 * A null or empty message becomes a fixed default text, so the callback always receives
	 * something to show.
	 */
	private void reportFailure(String errmsg) {
		if (TextUtils.isEmpty(errmsg)) {
			this.callback.onUploadFailed(photo, "上传失败");
		} else {
			this.callback.onUploadFailed(photo, errmsg);
		}
		nextPhoto();
	}
	
	private void nextPhoto() {
		// The same index is used on every call; a null item ends the chain.
		this.photo = this.provider.getPhoto(index);
		if (photo != null) {
			this.startUpload(task, photo);
		}
	}

	public void setCallback(UploadCallback listener) {
		this.callback = listener;
	}
}
