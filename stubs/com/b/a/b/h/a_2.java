// Stand-in for the WeChat SDK (obfuscated names): the app's WeChat API.
package com.b.a.b.h;

import android.content.Intent;
import android.os.Bundle;

import com.b.a.b.f.c;

/**
 * a(intent, handler) reads an intent WeChat started the app with and hands its request or answer to
 * the handler.
 */
public class a_2 {
    public boolean a(Intent intent, b_2 handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey("_wxapi_command_type") || handler == null) {
            return false;
        }
        int type = extras.getInt("_wxapi_command_type");
        if (type == 1) {
            handler.a(new c.b_2());
        } else if (type == 2) {
            handler.a(new com.b.a.b.d.b_2(type));
        } else {
            com.b.a.b.d.a_2 req = new com.b.a.b.d.a_2();
            req.a = type;
            handler.a(req);
        }
        return true;
    }
}
