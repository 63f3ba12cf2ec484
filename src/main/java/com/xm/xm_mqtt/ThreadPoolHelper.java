/*
 * Wraps one static ThreadPoolExecutor shared by the whole process: execute submits work and remove
 * withdraws a task that has not started. The pool keeps 5 threads and queues up to 10 waiting
 * tasks. It grows past 5 threads, up to 100, only once the queue is full.
 */
package com.xm.xm_mqtt;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolHelper {
    // 核心线程数 池中会保留的线程数，即使它们处于空闲状态 。
    private static int corePoolSize = 5;
    //最大线程数
    private static int maximumPoolSize =100;
    // 当线程数大于核心时，此为终止前多余的空闲线程等待新任务的最长时间
    private static int keepAliveSeconds = 10000;

    //指定任务等待队列 一个阻塞队列，线程池执行的任务队列，保存未执行的任务。
    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);

    // 线程工厂类 为其线程提供一个名称
    private static ThreadFactory threadFactory = new ThreadFactory() {
        // One counter for every thread this factory makes, so the names end in 0, 1, 2 and so on
        // in creation order.
        private final AtomicInteger mCount = new AtomicInteger();

        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "myThreadPool thread:" + mCount.getAndIncrement());
        }
    };

    /**
     * keepAliveSeconds is passed with TimeUnit.SECONDS, so threads above the core 5 stay idle up
     * to 10,000 seconds. The default rejection policy applies: with 100 threads busy and 10 tasks
     * queued, execute throws RejectedExecutionException.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * 执行任务
     */
    public static void execute(Runnable runnable) {
        // Below 5 threads a new thread is started. Otherwise the task is queued, or a new thread
        // is started if the queue is full.
        executor.execute(runnable);
    }

    /**
     * 移除当前的 Runnable
     */
    public static void remove(Runnable runnable) {
        // Only takes the task out of the queue; a task that is already running is not stopped, and
        // the boolean result is ignored.
        executor.remove(runnable);
    }
}
