/*
 * Runs BLE work on one shared, process-wide executor set up in static fields: new tasks start
 * fresh threads until five exist, then wait in a ten-slot queue, and only once that queue is full
 * do extra threads start, up to one hundred.
 */
package com.xm.ble;

import com.xm.ble.utils.BleLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BleThreadPool {

    private static int corePoolSize = 5;// 核心池大小：当向线程池提交一个任务时，若线程池已创建的线程数小于corePoolSize，则不管其他线程是否空闲，都会新建一个线程处理任务
    private static int maximumPoolSize = 100;// 线程池最大线程数：线程数（已创建的） >= corePoolSize，且任务存储队列已满，但线程数 < maximumPoolSize，才会继续创建新线程。
    /**
     * Passed with TimeUnit.SECONDS below, so idle threads beyond the core five linger 10000
     * seconds.
     */
    private static int keepAliveTime = 10000;// 线程存活时间：线程数（已创建的） > corePoolSize 且 空闲时间 > keepAliveTime，该线程会终止。
    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(10);// 任务存储队列
    private static ThreadFactory threadFactory = new ThreadFactory() {//线程工厂：主要用来创建新线程
        private final AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "myThreadPool thread:" + counter.getAndIncrement());
        }
    };

    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue, threadFactory);

    public static void execute(Runnable runnable) {
            executor.execute(runnable);
    }

    public static void removeRunnable(Runnable runnable) {
        // Only takes the task out if it is still waiting in the queue; a task already running
        // keeps running.
        executor.remove(runnable);
        BleLog.e("--------->>> removeRunnable()");
    }

}
