/*
 * Handles the not-solved button: hides the resolve panel, calls the activity's access$2600 helper,
 * then runs NotSolvedTask on a new single-thread executor.
 */
package com.baidu.ufosdk.ui;

import android.view.View;

import java.util.concurrent.Executors;

final class NotSolvedClickListener implements View.OnClickListener {
    final FeedbackInputActivity activity;

    NotSolvedClickListener(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void onClick(View view) {
        activity.resolvePanel.setVisibility(View.GONE);
        FeedbackInputActivity.access$2600(activity);
        // Each click replaces the executor reference held by the activity with a fresh one.
        activity.executor = Executors.newSingleThreadExecutor();
        activity.executor.execute(new NotSolvedTask(this));
    }
}
