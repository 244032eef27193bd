package com.baidu.panocam.app.view.pano3d.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end.
 */
public final class StreamUtil {
    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
