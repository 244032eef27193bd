package com.baidu.imageloader.display;

/**
 * Scale type for decoding image. Used in {@link com.baidu.imageloader.display.BitmapDecoder}.
 */
public enum ScaleType {
    /**
     * BitmapDecoder applies no resize after decoding for either sampling type; only inSampleSize
     * reduces the image.
     */
    IN_SAMPLE_POWER_OF_2,
    IN_SAMPLE_INT,
    /** 解码后再缩小到目标尺寸 */
    EXACTLY,
    /** 解码后再缩放到目标尺寸（可放大） */
    EXACTLY_STRETCHED
}
