// Stand-in for the GL renderer's surface-size holder: the stand-in renderer reads no size, so none is kept.
package com.baidu.panocam.app.gl.util;

public class SurfaceSize {
    private static final SurfaceSize INSTANCE = new SurfaceSize();

    public static SurfaceSize getInstance() {
        return INSTANCE;
    }

    public void setSize(int width, int height) {
    }
}
