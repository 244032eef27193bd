/*
 * Task carrying only the inherited taskId; ReStitchHelper dispatches it before shoots.
 */
package com.baidu.panocam.app.queue.task;

public class StartTask extends BaseTask {
}
