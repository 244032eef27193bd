/*
 * Fetches replies for the activity's message id and, when the result is non-empty, posts it to the
 * activity's handler as message 5.
 */
package com.baidu.ufosdk.ui;

import android.util.Log;

import com.baidu.ufosdk.service.FeedbackService;

final class LoadResultTask implements Runnable {
    final FeedbackInputActivity activity;

    LoadResultTask(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        String string = FeedbackService.fetchReplies(activity.getApplicationContext(), activity.msgId);
        Log.e("IM Activity", "onCreate 1000 -------> result:" + string);
        // A null or empty result sends nothing, so the handler never receives an empty reply
        // string.
        if (string != null && string.length() != 0) {
            activity.handler.obtainMessage(5, string).sendToTarget();
            Log.e("IM Activity", "onCreate 1003 -------> handler to 5");
        }
    }
}
