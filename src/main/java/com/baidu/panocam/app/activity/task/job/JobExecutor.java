/*
 * Runs one job request at a time and reports it through a JobCallback. start sends giveUpTask and
 * startWithLevel sends receiveTask, each with its own listener. runningJobId marks a request in
 * flight, so calls made while it is set are ignored without any callback; each listener reports
 * onSuccess with the job id or onError, then clears it.
 */
package com.baidu.panocam.app.activity.task.job;

import com.baidu.request.ResponseListener;
import com.baidu.panocam.middleframe.api.PaiApi;

import org.json.JSONObject;

/**
 * 作业执行者，启动作业，监听返回值并回复给上层
 */
public class JobExecutor
{
    private JobCallback callback = null;
    /**
     * Non-null while a request is pending; the listeners read it for onSuccess, so it must stay
     * set until they have called back.
     */
    private String runningJobId = null;

    public void setCallback(JobCallback callback)
    {
        this.callback = callback;
    }

    public void start(String jobId)
    {
        if (runningJobId == null)
        {
            runningJobId = jobId;
            if (callback != null)
                callback.onStart();

            // This path goes through giveUpTask, and its success reports hasLevel false.
            boolean hasRun = PaiApi.getInstance().giveUpTask(jobId, plainCallback);
            if (!hasRun)
            {
                if (callback != null)
                    callback.onError(null);
                // Cleared when the request was not sent, so the next start call can run.
                runningJobId = null;
            }
        }
    }

    public void startWithLevel(String jobId, int level)
    {
        if (runningJobId == null)
        {
            runningJobId = jobId;
            if (callback != null)
                callback.onStart();

            boolean hasRun = PaiApi.getInstance().receiveTask(jobId, level, levelCallback);
            if (!hasRun) {
                if (callback != null)
                    callback.onError(null);
                runningJobId = null;
            }

        }
    }

    private ResponseListener<JSONObject> plainCallback = new ResponseListener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            // A missing errno counts as -1 and is treated as an error, passing on errmsg or the
            // fixed default text.
            int errno = response.optInt("errno", -1);
            if (errno == 0)
            {
                if (callback != null)
                    callback.onSuccess(runningJobId, false);
            }
            else
            {
                String errmsg = response.optString("errmsg", "没有错误信息");
                if (callback != null)
                    callback.onError(errmsg);
            }
            // Cleared after the callback, so a start call made from inside onSuccess or onError is
            // still ignored.
            runningJobId = null;
        }

        @Override
        public void onError(String msg)
        {
            if (callback != null)
                callback.onError(msg);
            runningJobId = null;
        }
    };

    private ResponseListener<JSONObject> levelCallback = new ResponseListener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            int errno = response.optInt("errno", -1);
            if (errno == 0)
            {
                // Same handling as plainCallback except that success reports hasLevel true.
                if (callback != null)
                    callback.onSuccess(runningJobId, true);
            }
            else
            {
                String errmsg = response.optString("errmsg", "没有错误信息");
                if (callback != null)
                    callback.onError(errmsg);
            }
            runningJobId = null;
        }

        @Override
        public void onError(String msg)
        {
            if (callback != null)
                callback.onError(msg);
            runningJobId = null;
        }
    };

}
