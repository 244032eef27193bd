/*
 * Maps one JSON object from a user's job-list response onto a holder of strings and ints, and
 * turns a JSON array of such objects into a list. Getters expose only the name, cover, job id and
 * picture count; the other fields can only be set.
 */
package com.baidu.panocam.app.activity.task.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem {
	private static final String LOG_TAG = PhotoItem.class.getSimpleName();
	private String name;
	private String cover;
	private String jobId;
	private int clicks;
	/**
	 * Kept as text: setPicNum converts the parsed int, so a job_pic_num of 12 is stored and
	 * returned as "12".
	 */
	private String picNum;
	private int likeNum;
	private String userName;
	private String headImg;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public void setClicks(int jobPicClicks) {
		this.clicks = jobPicClicks;
	}
	public String getPicNum() {
		return picNum;
	}
	public void setPicNum(int jobPicNum) {
		this.picNum = String.valueOf(jobPicNum);
	}
	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	/**
	 * Uses the opt accessors throughout, so a missing or mistyped key never throws: absent string
	 * keys become the empty string and absent number keys become 0.
	 */
	public static final PhotoItem fromJson(JSONObject jsonObject) {
		PhotoItem uploadedPhotoInfo = new PhotoItem();
		String name = jsonObject.optString("name");
		String cover = jsonObject.optString("cover");
		String jobId = jsonObject.optString("job_id");
		int jobPicClicks = jsonObject.optInt("job_pic_clicks");
		int jobPicNum = jsonObject.optInt("job_pic_num");
		int likeNum = jsonObject.optInt("like_num");
		String userName = jsonObject.optString("user_name");
		String headImg = jsonObject.optString("headimg");
		uploadedPhotoInfo.setName(name);
		uploadedPhotoInfo.setCover(cover);
		uploadedPhotoInfo.setJobId(jobId);
		uploadedPhotoInfo.setClicks(jobPicClicks);
		uploadedPhotoInfo.setPicNum(jobPicNum);
		uploadedPhotoInfo.setLikeNum(likeNum);
		uploadedPhotoInfo.setUserName(userName);
		uploadedPhotoInfo.setHeadImg(headImg);

		return uploadedPhotoInfo;
	}
	/**
	 * An element that is not an object makes getJSONObject throw, which ends the loop. The items
	 * parsed before it are still returned, so a bad third element yields a two-item list.
	 */
	public static final List<PhotoItem> fromJsonArray(JSONArray jsonArray) {
		List<PhotoItem> dataList = new ArrayList<PhotoItem>();
		try {
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				dataList.add(fromJson(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}
}
