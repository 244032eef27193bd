package com.baidu.base.imageloader.display.displayer;

/**
 * The engine's default displayer: shows the bitmap as it is.
 */
public class DefaultDisplayer extends SimpleDisplayer {
}
