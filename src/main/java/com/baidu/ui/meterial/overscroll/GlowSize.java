package com.baidu.ui.meterial.overscroll;

/**
 * 发光尺寸管理.
 */
public final class GlowSize extends BaseGlow {

    /**
     * 宽度.
     */
    private int width;

    /**
     * 高度.
     */
    private int height;

    /**
     * 发光高度.
     */
    private int glowHeight;

    /**
     * 发光区域Inset值，用于计算控制点和线点偏移.
     */
    private int glowInset;

    /**
     * Default ctor.
     */
    public GlowSize() {
        width = 0;
        height = 0;
        glowHeight = 0;
        glowInset = 0;
    }

    /**
     * 获取宽度.
     *
     * @return 宽度
     */
    public final int getWidth() {
        return width;
    }

    /**
     * 获取高度.
     *
     * @return 高度
     */
    public final int getHeight() {
        return height;
    }

    /**
     * 设置尺寸.
     *
     * @param wid 宽度
     * @param hei 高度
     */
    public final void setSize(final int wid, final int hei) {
        width = wid;
        height = hei;
        // Glow height is 20% of the height and the inset is 30% of that, both truncated. Height
        // 1000 gives 200 and 60; below 5 the glow height is 0.
        glowHeight = (int)(height * 0.200F);
        glowInset = (int)(glowHeight * 0.300F);
    }

    /**
     * 获取发光高度.
     *
     * @return 高度
     */
    public final int getGlowHeight() {
        return glowHeight;
    }

    /**
     * 获取插值.
     *
     * @return 插值
     */
    public final int getGlowInset() {
        return glowInset;
    }

}
