/*
 * Small thread helpers: the current thread's id, a logged stack trace, numbered pool thread names,
 * and sleep and wait calls that log an interrupt instead of throwing it.
 */
package com.galdaro.visor.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    private static final String TAG = LogUtils.makeTagName(ThreadUtils.class);

    public static long getId() {
        return Thread.currentThread().getId();
    }

    /** Logs the current call stack, to find who called. */
    public static void printStackTrace() {
        LogUtils.debugLog(TAG, android.util.Log.getStackTraceString(new Throwable("Stack trace")));
    }

    /** The pool's threads are named name-1, name-2, ... */
    public static void setThreadNamesInPool(ThreadPoolExecutor pool, final String name) {
        // One counter per pool, shared by every thread its factory makes, so the numbers stay
        // unique when threads are created concurrently.
        final AtomicInteger count = new AtomicInteger();
        pool.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "-" + count.incrementAndGet());
            }
        });
    }

    public static void silentSleep(long millis, int nanos) {
        try {
            // millis must not be negative and nanos must be 0 to 999999, or sleep throws
            // IllegalArgumentException, which is not caught here.
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, so the caller does not see
            // the interrupt.
            LogUtils.debugLog(TAG, "sleep interrupted");
        }
    }

    /** Waits until lock is notified; an interrupt ends the wait. */
    public static void silentWait(Object lock) {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                LogUtils.debugLog(TAG, "wait interrupted");
            }
        }
    }
}
