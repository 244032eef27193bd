/*
 * Converts an angle from radians to degrees as a float.
 */
package com.baidu.panocam.app.view.pano3d.shoot;

public class FrameScheduler {

    public static float radToDeg(float rad) {
        return (float) Math.toDegrees(rad);
    }
}
