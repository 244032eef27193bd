/*
 * Holds one captured picture of a re-stitch task: its file path, its index, a float array and a
 * gyro reading. ReStitchHelper.processPending copies each field into a ShootTask.
 */
package com.baidu.panocam.app.queue.restitch;

public class PicInfo {

    
    private String path;
    private int index;
    private float[] values;
    private float gyro;


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float[] getValues() {
        return values;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through getValues and
     * any ShootTask built from it.
     */
    public void setValues(float[] values) {
        this.values = values;
    }

    public float getGyro() {
        return gyro;
    }

    public void setGyro(float gyro) {
        this.gyro = gyro;
    }
}
