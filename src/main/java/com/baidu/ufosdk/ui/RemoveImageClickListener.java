/*
 * Removes the clicked image, found by the index in the view tag, from the activity's list unless
 * the activity is locked, then redraws the images.
 */
package com.baidu.ufosdk.ui;

import android.view.View;

import com.baidu.ufosdk.util.PlaceholderImages;

final class RemoveImageClickListener implements View.OnClickListener {
    final FeedbackInputActivity activity;

    RemoveImageClickListener(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void onClick(View view) {
        if (!activity.locked) {
            activity.images.remove(((Integer) view.getTag()).intValue());
            // When only one entry remains, as after removing index 0 from two entries, slot 0 is
            // reset to the default placeholder image.
            if (activity.images.size() == 1) {
                activity.images.set(0, PlaceholderImages.defaultImage(activity
                        .getApplicationContext()));
            }
            activity.refreshImages();
        }
    }
}
