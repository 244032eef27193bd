package com.baidu.panocam.app.queue.task;

import java.io.Serializable;

/**
 * 消息队列中的任务基类
 */
public class BaseTask implements Serializable {

    /**
     * 任务ID
     */
    public long taskId;

}
