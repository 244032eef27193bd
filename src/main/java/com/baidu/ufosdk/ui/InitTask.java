/*
 * Runnable that initializes FeedbackService with the activity's application context instead of the
 * activity itself.
 */
package com.baidu.ufosdk.ui;

import com.baidu.ufosdk.service.FeedbackService;

final class InitTask implements Runnable {
    final FeedbackInputActivity activity;

    InitTask(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        FeedbackService.init(activity.getApplicationContext());
    }
}
