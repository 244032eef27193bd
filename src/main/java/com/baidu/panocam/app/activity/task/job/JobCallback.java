package com.baidu.panocam.app.activity.task.job;

/**
 * Told when a job request starts, fails with a message, or succeeds.
 */
public interface JobCallback
{
    void onStart();
    void onError(String errMsg);
    void onSuccess(String jobId, boolean hasLevel);
}
