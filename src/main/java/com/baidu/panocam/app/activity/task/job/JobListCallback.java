package com.baidu.panocam.app.activity.task.job;

import com.baidu.panocam.app.activity.task.model.TaskInfo;

import java.util.List;

/**
 * Told when a job list load starts, delivers its task list, or fails.
 */
public interface JobListCallback
{
    void onStart();
    void onLoaded(List<TaskInfo> lstData);
    void onError();
}
