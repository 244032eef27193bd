// Stand-in for the native signing-key library behind JNITools: returns the key of this local build.
package com.baidu.shadow;

import com.baidu.panocam.middleframe.jni.JNITools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNITools.class)
public class ShadowJNITools {

    /** The key the local build signs its marketing links with. */
    static final String LOCAL_SIGN_KEY = "panocam-local";

    @Implementation
    protected static String getsignkey() {
        return LOCAL_SIGN_KEY;
    }
}
