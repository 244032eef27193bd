/*
 * Click handler for the image slots: when the activity is not locked, it records the clicked
 * slot's index from the view tag and, for the last slot only, opens a system picker for openable
 * images. The slot index doubles as the request code of startActivityForResult, so the result
 * callback can tell which slot the pick was for. Fast double clicks do not open the picker.
 */
package com.baidu.ufosdk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.ufosdk.SdkStrings;
import com.baidu.ufosdk.util.ResourceUtils;

final class PickImageClickListener implements View.OnClickListener {
    final FeedbackInputActivity activity;

    PickImageClickListener(FeedbackInputActivity outer) {
        activity = outer;
    }

    @Override
    public final void onClick(View view) {
        if (!activity.locked) {
            // The index is stored even when no picker opens, for example on a fast double click or
            // a tap on a slot that is not the last.
            activity.selectedIndex = ((Integer) view.getTag());
            if (!com.baidu.ufosdk.util.ClickUtils.isFastDoubleClick()) {
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                // Only the last entry opens the picker: with three entries (two images plus the
                // last slot), only tag 2 passes this check.
                if (activity.selectedIndex == activity.images.size() - 1) {
                    // The keyboard is hidden only when a focused view with a window token exists;
                    // flag 2 is HIDE_NOT_ALWAYS.
                    if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                        ((InputMethodManager) activity.getSystemService("input_method"))
                                .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 2);
                    }
                    try {
                        FeedbackInputActivity.access$3200(activity);
                        activity.startActivityForResult(intent, activity.selectedIndex);
                        // A failure to look up or apply the slide-in animation is ignored, so the
                        // picker still opens.
                        try {
                            activity.overridePendingTransition(
                                    ResourceUtils.getAnimId(activity
                                            .getApplicationContext(),
                                            "ufo_slide_in_from_bottom"),
                                    0);
                        } catch (Exception e) {
                        }
                    } catch (ActivityNotFoundException e) {
                        // When no app handles GET_CONTENT, a long toast with SdkStrings text "0"
                        // is shown instead.
                        Toast.makeText(activity, (CharSequence) SdkStrings.texts.get("0"), 1).show();
                    }
                }
            }
        }
    }
}
