// Stand-in for the WeChat SDK (obfuscated names): the app's handler of WeChat requests/answers.
package com.b.a.b.h;

public interface b_2 {
    void a(com.b.a.b.d.a_2 req);

    void a(com.b.a.b.d.b_2 resp);
}
