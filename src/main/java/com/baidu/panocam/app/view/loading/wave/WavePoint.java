/*
 * Holds the control and end coordinates of one quadratic curve segment in a wave outline.
 */
package com.baidu.panocam.app.view.loading.wave;

public class WavePoint {
    public int controlX = 0;
    public int controlY = 0;
    public int endX = 0;
    public int endY = 0;
}
