/*
 * Holds the per-request display settings: placeholder and error resources, whether to blank the
 * view first, scale type, Bitmap.Config, displayer and size hints. These sit on top of the caching
 * settings inherited from ImageOptions. It is created only through DisplayOptionsBuilder, whose
 * build() copies every builder field into the private constructor. ImageLoader reads it to choose
 * the view's placeholder and to size the target. BitmapDecoder reads its Bitmap.Config.
 */
package com.baidu.imageloader.display;

import android.graphics.Bitmap;

import com.baidu.base.imageloader.display.displayer.ImageDisplayer;
import com.baidu.base.imageloader.display.displayer.SimpleDisplayer;

/**
 * 请求参数的配置
 */
public class DisplayOptions extends ImageOptions<Bitmap> {

    /**
     * 0 means no placeholder, as hasStubImage() checks; this field and errorImageRes are not
     * final, unlike the rest.
     */
    int stubImageRes;

    /**
     * Shown by ImageLoader when the URI is null or empty; 0 means none and the view is set to a
     * null bitmap instead.
     */
    int errorImageRes;

    final boolean resetViewBeforeLoading;

    final ScaleType scaleType;

    final Bitmap.Config bitmapConfig;

    final int extraFlags;

    final ImageDisplayer displayer;

    /**
     * ImageLoader uses this, and maxHeight, only when the view's layout params and reflected max
     * size give nothing positive.
     */
    final int maxWidth;

    final int maxHeight;

    final int compressQuality;

    final int reservedValue;

    final Bitmap.CompressFormat compressFormat;

    final int extraValue;

    /**
     * 构建Option
     *
     * @see DisplayOptions.DisplayOptionsBuilder#build()
     */
    private DisplayOptions(DisplayOptionsBuilder builder) {
        // The superclass copies the cache, disk cache and delay settings from the same builder.
        super(builder);
        this.stubImageRes = builder.stubImageRes;
        this.errorImageRes = builder.errorImageRes;
        this.resetViewBeforeLoading = builder.resetViewBeforeLoading;
        this.scaleType = builder.scaleType;
        this.bitmapConfig = builder.bitmapConfig;
        this.extraFlags = builder.extraFlags;
        this.displayer = builder.displayer;

        this.maxWidth = builder.maxWidth;
        this.maxHeight = builder.maxHeight;
        this.compressQuality = builder.compressQuality;
        this.reservedValue = builder.reservedValue;
        this.compressFormat = builder.compressFormat;
        this.extraValue = builder.extraValue;
    }

    /**
     * Returns whether a stub image resource is set
     */
    boolean hasStubImage() {
        return stubImageRes != 0;
    }

    boolean hasErrorImage() {
        return errorImageRes != 0;
    }

    /**
     * Autoboxes the int, so this never returns null even when no stub is set.
     */
    Integer getStubImageRes() {
        return stubImageRes;
    }

    Integer getErrorImageRes() {
        return errorImageRes;
    }

    boolean shouldResetViewBeforeLoading() {
        return resetViewBeforeLoading;
    }

    ScaleType getScaleType() {
        return scaleType;
    }

    Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    /**
     * Returns displayer to display image
     */
    ImageDisplayer getDisplayer() {
        return displayer;
    }

    /**
     * DisplayOptions的构建器
     */
    public static class DisplayOptionsBuilder extends ImageOptionsBuilder<DisplayOptionsBuilder, Bitmap> {

        /**
         * One shared instance serves as the default displayer for every builder.
         */
        private static final ImageDisplayer DEFAULT_DISPLAYER = new SimpleDisplayer();

        private int stubImageRes = 0;

        private int errorImageRes = 0;

        private boolean resetViewBeforeLoading = false;

        /**
         * Defaults give no stub, no error image, no reset, power-of-two sampling, ARGB_8888 and
         * PNG; the max sizes and quality stay 0 until changed.
         */
        private ScaleType scaleType = ScaleType.IN_SAMPLE_POWER_OF_2;

        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        private int extraFlags = 0;

        private ImageDisplayer displayer = DEFAULT_DISPLAYER;

        private int maxWidth;

        private int maxHeight;

        private int compressQuality;

        private int reservedValue;

        private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

        private int extraValue;

        /**
         * 加载图片时显示图片
         */
        public DisplayOptionsBuilder stubImageRes(int imageRes) {
            stubImageRes = imageRes;
            return this;
        }

        /**
         * 图片地址为空时显示的图片
         */
        public DisplayOptionsBuilder errorImageRes(int imageRes) {
            errorImageRes = imageRes;
            return this;
        }

        /**
         * One-way switch: once called on a builder it cannot be turned off again.
         */
        public DisplayOptionsBuilder resetViewBeforeLoading() {
            resetViewBeforeLoading = true;
            return this;
        }

        public DisplayOptionsBuilder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        public DisplayOptionsBuilder displayer(ImageDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        public DisplayOptions build() {
            // The values are copied, so changing the builder after build() does not affect options
            // already built.
            return new DisplayOptions(this);
        }
    }

}
