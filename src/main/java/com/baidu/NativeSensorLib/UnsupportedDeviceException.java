package com.baidu.NativeSensorLib;

/**
 * Exception class to denote unsupported device
 */
public class UnsupportedDeviceException extends Exception {
  public UnsupportedDeviceException(String extra) {
    // The extra text names the missing capability, for example "Rotation Vector".
    super("Your device is not support " + extra);
  }
}
