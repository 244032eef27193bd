// Stand-in for the WeChat SDK (obfuscated names): the sign-in (auth) messages.
package com.b.a.b.f;

public class c {
    /** WeChat's answer to a sign-in request: e = the code, f = the state. */
    public static class b_2 extends com.b.a.b.d.b_2 {
        public String e;
        public String f;

        public b_2() {
            super(1);
        }
    }
}
