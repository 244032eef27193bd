package com.baidu.panocam.app.activity.task.mytask;

import com.baidu.panocam.app.activity.task.model.TaskInfo;

import java.util.List;

/**
 * Callbacks for loading the task list and giving up tasks. MyTaskActivity treats nowPage as
 * zero-based.
 */
public interface MyTaskListener {

	/**
	 * 每返回一页服务器数据调用该方法
	 */
	void onTaskPageLoaded(List<TaskInfo> lstData, int totalPage, int nowPage);

	/**
	 * 放弃任务成功执行
	 * @param taskid 任务id
	 */
	void onJobGivenUp(String taskid);

	/**
	 * 放弃任务失败执行
	 * @param jobid 任务id
	 * @param errMsg 错误消息
	 */
	void onJobGiveUpFailed(String jobid, String errMsg);

	/**
	 * 加载任务失败
	 * 
	 * @param errMsg 错误消息
	 */
	void onLoadFailed(String errMsg);

}
