/*
 * Declares a single static native method that returns a String.
 */
package com.baidu.pano.ugc;

public class JNITools {
	public static native String getsignkey();
}
