package com.baidu.NativeSensorLib;

import java.nio.Buffer;

/**
 * JNI bindings for the native rotation vector
 */
class JNIRotationVector {
  static { System.loadLibrary("native_sensor"); }

  /**
   * Callers read 16 floats from this buffer while holding lock.
   */
  public static native void Start(Buffer rotationBuffer, Object lock);

  public static native void Stop();
}
