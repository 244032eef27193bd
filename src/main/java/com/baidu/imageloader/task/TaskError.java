/*
 * Failure kinds that PrioritizedTask.run passes to onError, chosen by the caught exception type.
 */
package com.baidu.imageloader.task;

public enum TaskError {
    IO_ERROR, OUT_OF_MEMORY, UNKNOWN
}
