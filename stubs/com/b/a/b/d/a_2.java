// Stand-in for the WeChat SDK (obfuscated names): a request from WeChat to the app.
package com.b.a.b.d;

public class a_2 {
    /** The command type of the request. */
    public int a;
}
