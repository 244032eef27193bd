/*
 * Queue task carrying one captured picture's path, index, gyro reading and values.
 */
package com.baidu.panocam.app.queue.task;

/**
 * 拍摄到图片后,提交到队列的任务
 */
public class ShootTask extends BaseTask {

    public String path;
    public int index;
    public float gyro;
    public float[] values;

}
