package com.baidu.ufosdk.util;

import android.content.Context;

/**
 * Finds the host app's resources by name.
 */
public class ResourceUtils {
    /** The anim resource of that name, or 0 when the app has none. */
    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }
}
