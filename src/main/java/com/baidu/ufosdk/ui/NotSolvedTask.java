/*
 * Background task that logs the feedback context, reports the feedback id as not solved with an
 * empty second argument, then posts message 8 to the activity's handler.
 */
package com.baidu.ufosdk.ui;

import android.util.Log;

import com.baidu.ufosdk.device.DeviceInfo;
import com.baidu.ufosdk.service.FeedbackService;

final class NotSolvedTask implements Runnable {
    final NotSolvedClickListener listener;

    NotSolvedTask(NotSolvedClickListener outer) {
        listener = outer;
    }

    @Override
    public final void run() {
        try {
            Log.e("btn", "notSolvedBtn id:" + listener.activity.feedbackId + " msgId:" + listener.activity.msgId + "\n - appid:" + com.baidu.ufosdk.SdkConfig.appId
                    + " " + DeviceInfo.getInfo());
            // Message 8 is posted only if this call returns without throwing; any exception skips
            // it and is dropped.
            FeedbackService.reportNotSolved(listener.activity.feedbackId, "");
            listener.activity.handler.obtainMessage(8).sendToTarget();
        } catch (Exception e) {
        }
    }
}
