// Stand-in for the WeChat SDK (obfuscated names): WeChat's answer to the app; a() is its type, field a the error code (0 = ok).
package com.b.a.b.d;

public class b_2 {
    public int a;
    int type;

    public b_2(int type) {
        this.type = type;
    }

    public int a() {
        return type;
    }
}
