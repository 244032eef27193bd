/*
 * Requests a user's job list page by page through PaiApi, parses each JSON response into PhotoItem
 * lists, and reports every outcome as an EventBus event instead of a return value.
 * startLoadingForUser fixes the uid and requests page 0, and loadNextPage requests later pages
 * while hasMore holds. Each response updates the shared counters totalCount and loadedCount, which
 * decide which list event is posted. The first successful response also posts one user-info event.
 */
package com.baidu.panocam.app.activity.task.model;

import android.content.Context;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.task.event.TaskInfoEvent;
import com.baidu.panocam.app.activity.task.event.TaskListEvent;
import com.baidu.panocam.app.presenter.BasePresenter;
import com.baidu.panocam.middleframe.api.PaiApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于从网络加载状态，并发出加载事件的加载器
 */
public class TaskListLoader extends BasePresenter {

	private static final String LOG_TAG = TaskListLoader.class.getSimpleName();
	/**
	 * Taken from total_num on each response that has it. Together with loadedCount, the running
	 * sum of items received, it drives hasMore and the event choice in dispatchResult.
	 */
	int totalCount = 0;
	int loadedCount = 0;
	int currentPage = 0;
	private List<PhotoItem> photos = null;
	private String errorMessage = "";
	private String paiUid;
	/**
	 * Set on the first successful parse, so the user-info event is posted once per loader
	 * instance.
	 */
	boolean userInfoLoaded = false;
	
	public TaskListLoader(Context context) {
		super(context, LOG_TAG);
	}

	/**
	 * Both counters start at 0, so this returns false until a response has been parsed.
	 */
	public boolean hasMore() {
		return loadedCount < totalCount;
	}

	/**
	 * 发出请求，加载这个用户的第一页列表
	 * 
	 * @param paiUid	pai系统的uid
	 */
	public void startLoadingForUser(String paiUid) {
		this.paiUid = paiUid;
		currentPage = 0;
		requestPage(currentPage);
	}
	
	public void loadNextPage() {
		if (hasMore()) {
			// Pages count from 0. The page number is advanced before the request and rolled back
			// if the request or parsing fails. When nothing is left, a complete event with a null
			// list is posted.
			requestPage(++currentPage);
		} else {
			this.postSingleBatch(null);
		}
	}
	
	/**
	 * The session token is read from ProfileManager on every call, so each page uses whatever
	 * login is current when it is requested.
	 */
	private void requestPage(int page) {
		String tempBduss = ProfileManager.getInstance().getBduss();
		ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Logger.debug(LOG_TAG, " onResponse" + response.toString());
				try {
					boolean parseDataSuccess = parseResponse(response);
					if (parseDataSuccess) {
						dispatchResult();
					} else {
						if (currentPage > 0) {
							currentPage--;
						}
						postError(errorMessage);
					}
				} catch (Exception e1) {
					postError("解析用户相册列表出错");
				}
			}

			@Override
			public void onError(String msg) {
				if (currentPage > 0) {
					currentPage--;
				}
				postError(msg);
			}
		};
		PaiApi.getInstance().getUserJobList(tempBduss, paiUid, String.valueOf(page), responseListener);
	}
	
	private boolean parseResponse(JSONObject jsonObject) {
		boolean result = false;
		// Reset first, so each parse starts without a list left from an earlier page.
		this.photos = null;
		int errno = jsonObject.optInt("errno");
		if (errno == 0) {
			JSONObject data = jsonObject.optJSONObject("data");
			if (data.has("total_num")) {
				JSONArray list = data.optJSONArray("list");
				this.photos = PhotoItem.fromJsonArray(list);
				this.totalCount = data.optInt("total_num");
				this.loadedCount += this.photos.size();
			} else {
				this.photos = new ArrayList<PhotoItem>();
			}
			this.handleUserInfo(data);
			result = true;
		} else {
			this.errorMessage = jsonObject.optString("errmsg");
		}
		return result;
	}

	/**
	 * 根据解析得到的数据，进一步分发结果
	 */
	private void dispatchResult() {
		// Worked cases: with total_num 8 and all 8 items arriving on one page, loadedCount becomes
		// 8 and an updated event carrying the batch is posted. With total_num 25 and 10 received,
		// a success event is posted. Equal counters with an empty page post the done event. A
		// final page of more than 10 items goes to the success branch.
		if (this.photos == null) {
			this.postError("获取用户相册出错");
		} else if ((this.totalCount == this.loadedCount) &&
				(this.photos.size() > 0) && (this.photos.size() <= 10)) {
			this.postSingleBatch(this.photos);
		} else if ((this.totalCount == this.loadedCount) && (this.photos.size() <= 0)) {
			this.postEmptyResult();
		} else {
			this.postPhotoList(this.photos);
		}
	}
	
	/**
	 * 解析出用户的信息
	 */
	private void handleUserInfo(JSONObject data) {
		if (userInfoLoaded) {
			return;
		}
		userInfoLoaded = true;
		JSONObject userInfo = data.optJSONObject("user_info");
		String name = userInfo.optString("name");
		String headimg = userInfo.optString("headimg");
		int picNum = userInfo.optInt("total_pic_num");
		int picClicks = userInfo.optInt("total_pic_clicks");
		this.postUserInfo(name, headimg, picNum, picClicks);
	}


	//////////////////////////////////////////////////////////////
	// 分发事件到eventbus的系列方法
	//////////////////////////////////////////////////////////////
	private void postEmptyResult() {
		EventBus.getDefault().post(TaskListEvent.ofDone());
	}


	/**
	 * Used for a last batch and also, with null, when loadNextPage finds nothing left.
	 */
	private void postSingleBatch(List list) {
		EventBus.getDefault().post(TaskListEvent.ofUpdated(list));
	}
	
	private void postPhotoList(List list) {
		EventBus.getDefault().post(TaskListEvent.ofSuccess(list));
	}

	private void postError(String msg) {
		EventBus.getDefault().post(TaskListEvent.ofError(msg));
	}

	private void postUserInfo(String name, String headimg, int picNum,
			int picClicks) {
		EventBus.getDefault().post(TaskInfoEvent.create(name, headimg, picNum, picClicks));
	}

}
