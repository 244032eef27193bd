/*
 * Background task that logs the activity's feedback id and message id with app and device info,
 * then reports that feedback id as solved through FeedbackService.
 */
package com.baidu.ufosdk.ui;

import android.util.Log;

import com.baidu.ufosdk.device.DeviceInfo;
import com.baidu.ufosdk.service.FeedbackService;

final class Handler12Task implements Runnable {
    final ActivityHolder holder;

    Handler12Task(ActivityHolder outer) {
        holder = outer;
    }

    @Override
    public final void run() {
        Log.e("handler 12", "handler 12 id:" + holder.activity.feedbackId + " msgId:" + holder.activity.msgId + "\n - appid:" + com.baidu.ufosdk.SdkConfig.appId
                + " " + DeviceInfo.getInfo());
        // There is no try block here, so any exception from the report propagates out of run to
        // the thread running the task.
        FeedbackService.reportSolved(holder.activity, holder.activity.feedbackId);
    }
}
