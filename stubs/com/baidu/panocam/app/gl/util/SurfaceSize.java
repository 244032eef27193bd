// Stand-in for the GL renderer's surface-size holder: keeps the last size the surface reported.
package com.baidu.panocam.app.gl.util;

public class SurfaceSize {
    private static final SurfaceSize INSTANCE = new SurfaceSize();

    private int width;
    private int height;

    public static SurfaceSize getInstance() {
        return INSTANCE;
    }

    public synchronized void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
