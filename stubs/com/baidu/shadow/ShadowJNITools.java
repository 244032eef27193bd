// Stand-in for the native signing-key library behind JNITools: the key stays hidden, so it returns "".
package com.baidu.shadow;

import com.baidu.panocam.middleframe.jni.JNITools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNITools.class)
public class ShadowJNITools {

    @Implementation
    protected static String getsignkey() {
        return "";
    }
}
