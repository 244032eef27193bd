// Stand-in for the WeChat SDK (obfuscated names): creates the app's WeChat API.
package com.b.a.b.h;

import android.content.Context;

public class d {
    public static a_2 a(Context context, String appId, boolean checkSignature) {
        return new a_2();
    }
}
