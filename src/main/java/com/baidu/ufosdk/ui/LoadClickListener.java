/*
 * Retry handler for loading replies: hides the error view, shows the loading view and, when a
 * message id exists, starts a LoadTask on a new single-thread executor.
 */
package com.baidu.ufosdk.ui;

import android.view.View;

import java.util.concurrent.Executors;

final class LoadClickListener implements View.OnClickListener {
    final FeedbackInputActivity activity;

    LoadClickListener(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void onClick(View view) {
        try {
            activity.errorView.setVisibility(View.GONE);
            activity.loadingView.setVisibility(View.VISIBLE);
            // With a null or empty msgId nothing is fetched, and the loading view stays visible.
            if (activity.msgId != null && activity.msgId.length() > 0) {
                activity.executor = Executors.newSingleThreadExecutor();
                activity.executor.execute(new LoadTask(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
