/*
 * Immutable width and height plus a mutable cut flag that makes BitmapDecoder crop instead of
 * sampling; toString gives "300x200".
 */
package com.baidu.imageloader.display;

/**
 * 图片尺寸
 */
public class ImageSize {

    /** 是否裁剪 */
    private boolean cut = false;

    private final int width, height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isCut() {
        return cut;
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return String.format("%sx%s", width, height);
    }
}
