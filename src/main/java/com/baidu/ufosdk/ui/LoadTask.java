/*
 * Runnable started by LoadClickListener that fetches replies for the current message id and posts
 * any non-empty result to the handler as message 5.
 */
package com.baidu.ufosdk.ui;

import com.baidu.ufosdk.service.FeedbackService;

final class LoadTask implements Runnable {
    final LoadClickListener listener;

    LoadTask(LoadClickListener outer) {
        listener = outer;
    }

    @Override
    public final void run() {
        // Fetch failures are caught and dropped, and the loading view is left as the listener set
        // it.
        try {
            String string = FeedbackService.fetchReplies(listener.activity.getApplicationContext(), listener.activity.msgId);
            if (string != null && string.length() != 0) {
                listener.activity.handler.obtainMessage(5, string).sendToTarget();
            }
        } catch (Exception e) {
        }
    }
}
