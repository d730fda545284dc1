/*
 * Process-wide singleton holding a millisecond time value, which TimeUpdateTask moves forward by
 * updateIntervalSeconds on each run. It also has a one-thread scheduled executor and a future that
 * stopTimer cancels.
 */
package com.meltario.freewaysdk.android;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * This is a singleton to make timer accessible from any where in the project
 */
public class SdkTimer {
    static final String LOG_TAG = "freeway " + SdkTimer.class.getSimpleName();

    private static volatile SdkTimer instance;

    private ScheduledFuture future;

    /**
     * Stays 0 until it is set, and TimeUpdateTask advances it only while it is positive.
     */
    long time = 0;

    /**
     * Number of seconds added to the current time on each update.
     */
    int updateIntervalSeconds = 5;

    private int poolSize = 1;

    private final Runnable updateTask = new TimeUpdateTask(this);

    /**
     * Field initializers run in declaration order, so poolSize is already 1 here; placing this
     * line above poolSize would pass 0.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(poolSize);

    private SdkTimer() {
    }

    /**
     * Double-checked locking, where the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static SdkTimer getInstance() {
        if (instance == null) {
            synchronized (SdkTimer.class) {
                if (instance == null) {
                    instance = new SdkTimer();
                }
            }
        }
        return instance;
    }

    public void setTime(long t) {

    }

    /**
     * Reads the system clock, not the time field.
     */
    public String currentTimeString() {
        return String.valueOf(System.currentTimeMillis());
    }

    public void stopTimer() {
        Logger.debugWithDetail(LOG_TAG, "", "stopTimer=> mFutureTask is null: " + (future == null));
        if (future != null) {
            // cancel(true) interrupts an update that is running. The future is kept when cancel
            // returns false, for example after the task has already completed.
            boolean result = future.cancel(true);
            if (result) {
                future = null;
            }
        }
    }
}
