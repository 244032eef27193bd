package com.baidu.ui.meterial.overscroll;

/**
 * 边缘发光动画状态.
 */
public enum EdgePhase {

    /**
     * 初始状态.
     */
    None,

    /**
     * 发光出现状态.
     */
    Appear,

    /**
     * 发光消失状态.
     */
    Disappear;

}
