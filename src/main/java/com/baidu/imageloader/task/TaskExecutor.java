/*
 * Process-wide entry point that runs PrioritizedTask jobs on a lazily created PriorityThreadPool.
 * execute creates or recreates the pool under a lock and then submits, so queued jobs are ordered
 * by PrioritizedTask.compareTo.
 */
package com.baidu.imageloader.task;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TaskExecutor {

    // 日志属性
    public static final String TAG = TaskExecutor.class.getSimpleName();

    // 时间单位
    public static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
    private static volatile TaskExecutor instance;
    private ThreadPoolExecutor executor;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final ReentrantLock lock = new ReentrantLock(false);

    private ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {

            final Thread thread = new Thread(runnable);
            // Below Thread.NORM_PRIORITY (5), so workers give way to normal-priority threads.
            thread.setPriority(3);
            return thread;
        }
    };

    protected TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        // Double-checked locking; the volatile field makes the published instance visible to other
        // threads.
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    // 加入任务队列
    public void execute(PrioritizedTask<?> entry) {
        // The lock keeps two callers from both building a pool when none exists or the old one was
        // shut down.
        lock.lock();
        try {
            ensureExecutor();
            executor.submit(entry);
        } finally {
            lock.unlock();
        }
    }
    
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
        	// Three fixed workers with an unbounded queue: the first three tasks start at once,
        	// and later ones wait and are taken in priority order.
        	executor = new PriorityThreadPool(
                    3, 3, 0L, TIME_UNIT, new PriorityBlockingQueue<Runnable>(), threadFactory);
        }
    }
}
