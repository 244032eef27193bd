/*
 * Hashes bytes with MD5 and writes each of the 16 digest bytes as two hex digits, giving 32
 * characters. The b & 0xff turns a byte like -1 into 255, written as ff, and null comes back if
 * MD5 is unavailable.
 */
package com.baidu.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of bytes as hex text.
 */
public final class Md5Util {
    public static String toMd5(byte[] data, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
