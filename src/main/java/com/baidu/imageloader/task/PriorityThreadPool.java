/*
 * Thread pool whose submit wraps every Runnable or Callable in a PriorityFuture. This makes the
 * queued futures Comparable, so a priority queue can order them by the task they wrap.
 */
package com.baidu.imageloader.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPool extends ThreadPoolExecutor {

    public PriorityThreadPool(int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                threadFactory);
    }

    /**
     * ThreadPoolExecutor.submit routes through these factories, so all submitted work reaches the
     * queue as a PriorityFuture.
     */
    @Override
    protected<T> RunnableFuture<T> newTaskFor(Runnable runnable,T  object) {
        return new PriorityFuture<T>(runnable, object);
    }
  
    @Override
    protected<T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new PriorityFuture<T>(callable);
    }
  

    protected class PriorityFuture<V> extends FutureTask<V> implements Comparable {

        /**
         * Kept so that comparison can reach the wrapped task's own compareTo, which FutureTask
         * does not expose.
         */
        private Object task;

        public PriorityFuture(Callable<V> callable) {
            super(callable);
            task = callable;
        }
        public PriorityFuture(Runnable runnable, V result) {
            super(runnable, result);
            this.task = runnable;
        }
        
        @Override
        public int compareTo(Object another) {
            return compareByTask((PriorityFuture<V>)another);
        }
        
        /**
         * Delegates only when both tasks are non-null, of exactly the same class and Comparable;
         * tasks of different classes compare as 0, and a null other gives -1.
         */
        public int compareByTask(PriorityFuture<V> another) {
            if (this != another) {
                if(another == null){
                    return -1;
               }else if (task != null && another.task != null
                      && task.getClass().equals(another.task.getClass())
                      && task instanceof Comparable){
                    return ((Comparable)task).compareTo(another.task);
               }
            }
            
            return 0;
        }
    }
}
