/*
 * Click handler that sets the activity's confirmed flag before calling handleConfirm, so that
 * method already sees the flag as true.
 */
package com.baidu.ufosdk.ui;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
    final FeedbackInputActivity activity;

    ConfirmClickListener(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void onClick(View view) {
        activity.confirmed = true;
        activity.handleConfirm();
    }
}
