/*
 * Base for background jobs that a priority queue can order and that report their lifecycle to a
 * TaskCallback. run checks the interrupt flag, calls onPreExecute and onStart, then
 * doInBackground, and maps the outcome to onSuccess, onCancel or onError. Ordering puts the higher
 * priority first. Otherwise it uses a creation sequence number: oldest first for FIFO and newest
 * first for any other type.
 */
package com.baidu.imageloader.task;

import com.baidu.imageloader.display.TaskProcessingType;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class PrioritizedTask<Result> implements Comparable, Runnable {
    // ID生成器
    private static final AtomicLong idGenerator = new AtomicLong();
    // 优先级处理类型
    protected TaskProcessingType processingType;
    // 回调接口
    protected TaskCallback<Result> callback;
    // 任务序号，用于同优先级时排序
    protected Long sequenceId;
    // 优先级 默认是5
    protected Integer priority = 5;

    @Override
    public int compareTo(Object another) {
        // Casts unconditionally, so comparing with an object that is not a PrioritizedTask throws
        // ClassCastException.
        return comparePriority((PrioritizedTask<Result>) another);
    }

    /**
     * LIFO by default, so tasks created later run before older ones of the same priority.
     */
    public PrioritizedTask() {
        this(TaskProcessingType.LIFO);
    }
    
    public PrioritizedTask(TaskProcessingType asyncTaskProcessingType) {
        this.processingType = asyncTaskProcessingType;
        // The shared AtomicLong gives every task a distinct, increasing id, even when tasks are
        // created on several threads.
        this.sequenceId = idGenerator.incrementAndGet();
    }

    /**
     * 执行之前的预处理
     * @throws InterruptedException
     */
    private void runInternal() throws InterruptedException {
        checkInterrupted();
        onPreExecute();
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * 执行之前的预处理
     */
    public void onPreExecute() {

    }

    /**
     * 执行方法，包含运行过程中可能的异常抛出，运行于异步线程
     */
    public Result doInBackground() throws IOException, Exception {
        // The default returns null, which onSuccess then receives unless a subclass overrides
        // this.
        return null;
    }

    /**
     * 线程方法的实现
     */
    @Override
    public final void run() {
        // The catch order maps failures: interruption becomes onCancel, IOException IO_ERROR,
        // OutOfMemoryError OUT_OF_MEMORY and any other Exception UNKNOWN.
        try {
            runInternal();
            Result res = doInBackground();
            if (callback != null) {
                callback.onSuccess(res);
            }
        } catch (InterruptedException interruptedEx) {
            if (callback != null) {
                callback.onCancel();
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            if (callback != null) {
                callback.onError(TaskError.IO_ERROR);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            if (callback != null) {
                callback.onError(TaskError.OUT_OF_MEMORY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onError(TaskError.UNKNOWN);
            }
        }
    }

    /**
     * 检查线程是否被中断，被中断时抛出异常
     * 
     * @throws InterruptedException
     */
    public void checkInterrupted() throws InterruptedException {
        // Thread.interrupted also clears the flag, so the pool thread is not left interrupted for
        // its next task.
        if (Thread.interrupted()) {
            throw new InterruptedException("Current thread was interrupted!!!");
        }
    }

    /**
     * 比较两个task的优先级
     */
    public int comparePriority(PrioritizedTask<Result> another) {
        // Negated so that a higher number sorts first: priority 7 against 5 gives -1, so the 7
        // task leaves a priority queue first. Otherwise FIFO compares ids ascending (id 3 before
        // id 8) and LIFO descending (id 8 before id 3).
        return another == this ? 
                0 : (another == null ? 
                        1 : 
                        (this.priority != another.priority ? 
                                -this.priority.compareTo(another.priority) : 
                                (this.processingType == TaskProcessingType.FIFO ?
                                        this.sequenceId.compareTo(another.sequenceId) :
                                        -this.sequenceId.compareTo(another.sequenceId)
                                 )));
    }
}
