/*
 * Click handler bound to the activity whose onClick does nothing, so clicks on its view have no
 * effect.
 */
package com.baidu.ufosdk.ui;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener {
    final FeedbackInputActivity activity;

    EmptyClickListener(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void onClick(View view) {
    }
}
