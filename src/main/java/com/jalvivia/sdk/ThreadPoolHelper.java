/*
 * Runs tasks on one shared static ThreadPoolExecutor with named threads. Up to 5 core threads
 * start first. Further tasks wait in a 10-slot queue, and when it is full extra threads are added
 * up to 100, beyond which execute is rejected. Threads above the core count end after 10000 idle
 * seconds. removeTask only drops tasks still queued.
 */
package com.jalvivia.sdk;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池 帮助类
 *
 */

public class ThreadPoolHelper {

    private static int coreSize = 5;
    private static int maxSize = 100;
    private static int keepAliveSeconds = 10000;

    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);
    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "myThreadPool thread:"+threadCounter.getAndIncrement());
        }
    };
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue, threadFactory);

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void removeTask(Runnable runnable){
        executor.remove(runnable);
    }
}
