/*
 * Holds one static thread pool, built at class load, that runs connect tasks on threads named with
 * a counter that starts at zero.
 */
package com.jalvivia.xm_iot_sdk;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolManager {
    public static ArrayBlockingQueue taskQueue;//2.创建多线程任务队列
    public static ThreadPoolExecutor executor;//3.创建多线程管理对象
    public static NamedThreadFactory threadFactory;//1.创建线程工厂

    static {
        taskQueue = new ArrayBlockingQueue<>(10);
        threadFactory = new NamedThreadFactory();
        // With core 5, max 100 and a queue of 10, extra threads start only after the queue fills;
        // tasks beyond that are rejected.
        executor = new ThreadPoolExecutor(5, 100, 10000, TimeUnit.SECONDS, taskQueue, threadFactory);
    }

    /**
     * Drops the task only while it is still queued; a task already running is not stopped.
     */
    public static void cancel(IotManager.ConnectTask task) {
        executor.remove(task);
        CallerLogger.logCallerInfo();
    }

    public static final class NamedThreadFactory implements ThreadFactory {
        public final AtomicInteger threadCount = new AtomicInteger();

        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "myThreadPool thread:" + threadCount.getAndIncrement());
        }
    }
}
