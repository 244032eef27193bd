// Stand-in for the Frontia SDK's application set-up: there is no Frontia service to join, so it only logs.
package com.baidu.frontia;

import android.content.Context;
import android.util.Log;

public class FrontiaApplication {
    public static void initFrontiaApplication(Context context) {
        Log.d("FrontiaApplication", "init " + (context != null ? context.getPackageName() : null));
    }
}
