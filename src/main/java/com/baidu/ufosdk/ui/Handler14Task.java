/*
 * Background task that logs the feedback id and message id with app and device info, then reports
 * the feedback as solved.
 */
package com.baidu.ufosdk.ui;

import android.util.Log;

import com.baidu.ufosdk.device.DeviceInfo;
import com.baidu.ufosdk.service.FeedbackService;

final class Handler14Task implements Runnable {
    final ActivityHolder holder;

    Handler14Task(ActivityHolder outer) {
        holder = outer;
    }

    @Override
    public final void run() {
        // Any exception from logging or reporting is caught and dropped, so a failed report leaves
        // no trace.
        try {
            Log.e("handler 14", "handler 14 id:" + holder.activity.feedbackId + " msgId:" + holder.activity.msgId + "\n - appid:" + com.baidu.ufosdk.SdkConfig.appId
                    + " " + DeviceInfo.getInfo());
            FeedbackService.reportSolved(holder.activity, holder.activity.feedbackId);
        } catch (Exception e) {
        }
    }
}
