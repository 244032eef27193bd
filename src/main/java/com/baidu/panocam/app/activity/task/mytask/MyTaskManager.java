/*
 * Loads the signed-in user's personal job list page by page through PaiApi and turns each
 * successful response into two callbacks: the user's profile figures go to the UserInfoListener,
 * and the page's TaskInfo list goes to the MyTaskListener. Paging state is kept from the last
 * parsed response, so refreshTaskList must succeed once before loadNextPage can do anything.
 * Dropping a job sends the bduss from ProfileManager in the same way and reports success, a
 * server-side refusal or an error to MyTaskListener. One shared instance holds both listeners and
 * the last pai_uid.
 */
package com.baidu.panocam.app.activity.task.mytask;

import android.content.Context;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.task.model.TaskInfo;
import com.baidu.panocam.app.activity.main.MineFragment.UserInfoListener;
import com.baidu.panocam.middleframe.api.PaiApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务页面的数据加载管理器，请求任务列表，解析，并且回调给listeners。
 * 提供放弃任务的方法，并回调结果
 * 
 * 对外提供的能力：
 * 1、放弃任务
 * 2、获取pai_uid
 */
public class MyTaskManager {
	private Context context;
	private MyTaskListener listener;
	private UserInfoListener statusListener;
	/**
	 * Set on each successful list response and null until the first one; optString turns an absent
	 * field into an empty string, which overwrites any earlier value.
	 */
	private String paiUid;
	private static volatile MyTaskManager instance;
	public static final String TAG = MyTaskManager.class.getSimpleName();
	/**
	 * Paging figures are copied from the latest job list response. All are zero before the first
	 * response, which makes hasNextPage false.
	 */
	int totalCount;
	int totalPage;
	int nowPage;

	/**
	 * 放弃任务
	 */
	public void dropTask(String jobid) {
		String tempBduss = ProfileManager.getInstance().getBduss();
		ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.log("drop task :" + response.toString());
				handleDropResponse(response);
			}

			@Override
			public void onError(String msg) {
				Logger.log("drop task error :" + msg);
				onDropError(msg);
			}
		};
		PaiApi.getInstance().dropTask(tempBduss, jobid, responseListener);
	}

	/**
	 * 处理放弃任务请求的回复
	 */
	private void handleDropResponse(JSONObject resp) {
		try {
			// An absent errno reads as 0 through optInt, so such a response is treated as a
			// success.
			int errno = resp.optInt("errno");
			// If the data object is missing, optJSONObject returns null and the chained call
			// throws. The catch below reports that as a parse failure through onDropError.
			String jobid = resp.optJSONObject("data").optString("job_id");
			if (errno == 0) {
				onDropSuccess(jobid);
			} else {
				String errmsg = resp.optString("errmsg");
				onDropFailed(jobid, errmsg);
			}
		} catch (Exception e) {
			onDropError("放弃任务返回数据解析失败");
			e.printStackTrace();
		}
	}

	/**
	 * 放弃任务失败
	 */
	private void onDropFailed(String jobid, String msg) {
		if (listener != null) {
			listener.onJobGiveUpFailed(jobid, msg);
		}
	}

	/**
	 * 放弃任务成功
	 */
	private void onDropSuccess(String jobid) {
		if (listener != null) {
			listener.onJobGivenUp(jobid);
		}
	}

	/**
	 * 放弃任务请求失败或返回数据解析失败
	 */
	private void onDropError(String msg) {
		if (listener != null) {
			// Drop errors reuse onLoadFailed, so the listener cannot tell a failed drop from a
			// failed list load by the callback alone.
			listener.onLoadFailed(msg);
		}
	}

	/**
	 * 刷新job列表，调用此方法从第一页开始重新读取列表。
	 * 
	 */
	public void refreshTaskList() {
		// When not logged in, nothing is requested and no listener is called.
		if (!ProfileManager.getInstance().checkLogin()) {
			Logger.log("请登录后再获取用户信息和任务列表");
			return;
		} else {
			// Pages are numbered from 0, so a refresh always restarts at the first page.
			loadPage(0);
		}
	}

	/**
	 * 是否还有下一页 基于的是上一次请求的返回结果。
	 */
	public boolean hasNextPage() {
		// Example: with totalPage 3, nowPage 1 gives 2 < 3, so a next page exists; nowPage 2 gives
		// 3 < 3, so it does not.
		return nowPage + 1 < totalPage;
	}

	/**
	 * 加载下一页的job列表。 如果没有下一页，什么也不会发生。通过hasnextpage获取是否有下一页。
	 */
	public void loadNextPage() {
		if (hasNextPage()) {
			int nextPage = nowPage + 1;
			loadPage(nextPage);
		}
	}

	/**
	 * 加载某一页
	 */
	private void loadPage(int page) {
		String tempBduss = ProfileManager.getInstance().getBduss();
		ResponseListener responseListener = new ResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handleListResponse(response);
			}

			@Override
			public void onError(String msg) {
				onRequestError(msg);
			}
		};
		// The page index is sent as a decimal string.
		PaiApi.getInstance().getPersonalJobList(tempBduss, "" + page, responseListener);
	}

	/**
	 * job 列表的返回请求：
	 */
	private void handleListResponse(JSONObject response) {
		Logger.debug(TAG, "response = " + response);
		try {
			int errno = response.optInt("errno");
			if (errno == 0) {
				JSONObject data = response.optJSONObject("data");
				// User info is parsed before the job list, so statusListener hears first. If data
				// or userInfo is absent, the resulting exception lands in the catch below, which
				// only prints it, and neither listener is called.
				parseUserInfo(data);
				parseJobList(data);
			} else {
				String errmsg = response.optString("errmsg");
				onRequestError(errmsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析Job列表
	 */
	private void parseJobList(JSONObject data) {
		try {
			JSONObject job = data.optJSONObject("job");
			JSONObject jobcount = job.optJSONObject("jobcount");
			// The paging fields are written before any entry is parsed, so they reflect the new
			// response even if a later entry fails.
			totalCount = jobcount.optInt("totalcount");
			totalPage = jobcount.optInt("totalpage");
			nowPage = jobcount.optInt("nowpage");
			List<TaskInfo> lstData = new ArrayList<TaskInfo>();
			JSONArray joblist = job.optJSONArray("joblist");
			for (int i = 0; i < joblist.length(); i++) {
				String body = joblist.getString(i);
				JSONObject obj = new JSONObject(body);
				int jobLevel = obj.getInt("job_level");
				// Only entries with job_level 0 are kept, so a page can hold fewer TaskInfo items
				// than joblist has. Any kept entry missing one of the required keys makes getInt
				// or getString throw, and the whole page is reported as a parse failure.
				if (jobLevel == 0) {
					String name = obj.getString("name");
					int max = obj.getInt("max_num");
					int min = obj.getInt("min_num");
					int reward = obj.getInt("reward_integer");
					int status = obj.getInt("status");
					String jobid = obj.getString("id");
					int jobType = obj.getInt("job_type");
					TaskInfo info = new TaskInfo();
					info.setName(name);
					info.setReward(reward);
					info.setMinCount(min);
					info.setMaxCount(max);
					info.setState(status);
					info.setTaskId(jobid);
					info.setLevel(jobLevel);
					info.setType(jobType);
					lstData.add(info);
				}
			}
			notifyJobList(lstData, totalPage, nowPage);
		} catch (JSONException e1) {
			onRequestError("任务列表返回数据解析失败");
			e1.printStackTrace();
		}
	}

	/**
	 * 解析用户信息
	 */
	private void parseUserInfo(JSONObject data) {
		JSONObject userInfo = data.optJSONObject("userInfo");
		int msgNum = userInfo.optInt("unReadMsgNum");
		int score = userInfo.optInt("integral");
		int rank = userInfo.optInt("rank");
		String rankName = userInfo.optString("rankname");
		int task = userInfo.optInt("job_todo");
		paiUid = userInfo.optString("pai_uid");
		notifyUserInfo(msgNum, score, task, rank, rankName, paiUid);
	}

	/**
	 * 通知job列表的加载
	 */
	private void notifyJobList(List<TaskInfo> lstData, int totalPage, int nowPage) {
		if (listener != null) {
			listener.onTaskPageLoaded(lstData, totalPage, nowPage);
		}
	}

	private void notifyUserInfo(int msgNum, int score, int task, int rank, String rankname, String paiUid) {
		if (statusListener != null) {
			statusListener.onUserInfo(msgNum, score, task, rank, rankname, paiUid);
		}
	}

	/**
	 * 请求job列表失败
	 */
	private void onRequestError(String msg) {
		// List errors go to both listeners, and the status listener is called first.
		if (statusListener != null) {
			statusListener.onMessage(msg);
		}
		if (listener != null) {
			listener.onLoadFailed(msg);
		}
		Logger.log("请求任务出错" + msg);
	}

	/**
	 * Asks the server for the user's info again, so that a missing pai_uid is filled in.
	 */
	public void resetLogin() {
		refreshTaskList();
	}

	public String getPaiUid() {
		return paiUid;
	}

	/**
	 * 设置用户信息的Listener
	 */
	public void setStatusListener(UserInfoListener listener) {
		this.statusListener = listener;
	}

	public void setListener(MyTaskListener listener) {
		this.listener = listener;
	}

	private MyTaskManager(Context ctx) {
		context = ctx;
	}

	/**
	 * Only the first Context ever passed is stored. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static final synchronized MyTaskManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new MyTaskManager(ctx);
		}
		return instance;
	}
}
