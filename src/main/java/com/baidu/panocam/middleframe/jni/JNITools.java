/*
 * Exposes a single static native method that returns a string; the Java class holds no state.
 */
package com.baidu.panocam.middleframe.jni;

public class JNITools {

	public static native String getsignkey();
}
