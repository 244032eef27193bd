package com.baidu.imageloader.display;

/**
 * Order of tasks that share a priority: oldest first or newest first.
 */
public enum TaskProcessingType {
    FIFO, LIFO
}
