// Stand-in for the feedback SDK's facade: keeps the app's settings and opens the feedback screen.
package com.baidu.ufosdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.baidu.ufosdk.service.FeedbackService;
import com.baidu.ufosdk.ui.FeedbackInputActivity;

public class b_2 {
    /** Number of replies the user has not read yet, as text. */
    public static String c() {
        return String.valueOf(FeedbackService.unreadCount());
    }

    /** Text of the back button. */
    public static void c(String backText) {
        SdkStrings.texts.put("back", backText);
    }

    /** An SDK option with no effect in this stand-in. */
    public static void b() {
    }

    /** Text that thanks the user after a send. */
    public static void a(String thanksText) {
        SdkStrings.texts.put("thanks", thanksText);
    }

    /** An SDK option with no effect in this stand-in. */
    public static void a(int value) {
    }

    public static void b(String userName) {
        SdkConfig.userName = userName;
    }

    public static void a(Bitmap userIcon) {
        SdkConfig.userIcon = userIcon;
    }

    public static Intent b(Context context) {
        return new Intent(context, FeedbackInputActivity.class);
    }
}
