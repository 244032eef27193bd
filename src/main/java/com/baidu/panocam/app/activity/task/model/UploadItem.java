/*
 * Describes one photo waiting for or going through upload: file path, coordinates, POI name and
 * address, a comment, and the pano id returned by the server. A dirty flag tracks unsaved comment
 * edits, and the numeric state selects the status text and colour shown for the item.
 */
package com.baidu.panocam.app.activity.task.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.baidu.util.Logger;
import com.baidu.panocam.app.event.TaskHolder;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

public class UploadItem implements Serializable {

	private long taskId; // task id is also used as local id of an uploading photo
	private double lat;
	private double lng;
	private String poiName = null;
	private String poiAddress = null;
	
	private String filePath;
	private String comment;
	private String panoId;
	/**
	 * Set by editComment and cleared by consumeComment or saveIfDirty; setComment leaves it
	 * unchanged.
	 */
	private boolean dirty = false;
	private int state = 0; // 0 waiting, 1 uploading, 2 finished, 3 failed
	/**
	 * Shown only while state is 3; setFailMessage replaces it.
	 */
	private String failMessage = "上传失败";
	
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void editComment(String comment) {
		this.comment = comment;
		this.dirty = true;
	}
	
	/**
	 * Clears the flag without saving. TaskUploader calls this when it copies the comment into a
	 * new PoiInfo, which it then saves itself.
	 */
	public String consumeComment() {
		this.dirty = false;
		return comment;
	}
	
	/**
	 * 检查当前的poi备注数据是否在编辑中，等待保存
	 */
	public void saveIfDirty() {
		// Posts a TaskHolder event carrying this item, writes the comment to the database under
		// taskId, then clears the flag so a second call does nothing.
		if (dirty) {
			Logger.print("找到需要保存的数据" + comment);
			TaskHolder editEvent = new TaskHolder();
			editEvent.task = this;
			EventBus.getDefault().post(editEvent);
			DatabaseManager.getInstance().setPoiComment(taskId, this.comment);
			dirty = false;
		}
	}
	public long getTaskId() {
		return taskId;
	}
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
	public String getPanoId() {
		return panoId;
	}
	public void setPanoId(String pid) {
		this.panoId = pid;
	}
	public String getPoiName() {
		return poiName;
	}
	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}
	public void setPoiAddress(String poiAddress) {
		this.poiAddress = poiAddress;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double mLat) {
		this.lat = mLat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double mLng) {
		this.lng = mLng;
	}
	public void setFailMessage(String msg) {
		this.failMessage = msg;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getStateText() {
		String stateStr = "等待上传";
		// A state outside 0 to 3 keeps the initial waiting text.
		switch (this.state) {
		case 0:
			stateStr = "等待上传";
			break;
		case 1:
			stateStr = "正在上传";
			break;
		case 2:
			stateStr = "上传完成";
			break;
		case 3:
			stateStr = failMessage;
			break;
		}
		return stateStr;
	}

	public int getStateColor() {
		int textColor = Color.parseColor("#999999");
		// States 0 and 1, and any unknown value, keep the first colour; only 2 and 3 get their
		// own.
		switch (state) {
			case 2:
				textColor = Color.parseColor("#3385ff");
				break;
			case 3:
				textColor = Color.parseColor("#ff4335");
				break;
		}
		return textColor;
	}

	/**
	 * 判断poi信息是否不完整
	 */
	public boolean isPoiIncomplete() {
		// A coordinate of exactly 0 counts as missing. An item at lat 0 with a name and address
		// set is still incomplete, so TaskUploader fills in a PoiInfo from the task.
		return TextUtils.isEmpty(poiName) || TextUtils.isEmpty(poiAddress) || lat == 0 || lng == 0;
	}
	
	/**
	 * 是否尚处于等待上传状态
	 */
	public boolean isWaiting() {
		return state == 0;
	}
}
