/*
 * Runnable that advances SdkTimer's time by its update interval, converted to milliseconds, on
 * each run. It skips the update when the thread is interrupted or the time is not yet set.
 */
package com.meltario.freewaysdk.android;

/**
 * Task which updates the timer at regular interval
 */
class TimeUpdateTask implements Runnable {
    final SdkTimer timer;

    TimeUpdateTask(SdkTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        // Thread.interrupted clears the flag as it tests it, so a later run on the same thread
        // proceeds.
        if (Thread.interrupted()) {
            Logger.debugWithDetail(SdkTimer.LOG_TAG, "", "TimeUpdateRunnable=> thread interrupted so not updating Current time. time: " + timer.time);
            return;
        }
        // With the default 5 seconds, 1000 becomes 6000, and a time of 0 or less stays as it is.
        if (timer.time > 0) {
            // advance by the update interval
            timer.time += timer.updateIntervalSeconds * 1000;
            Logger.debugWithDetail(SdkTimer.LOG_TAG, "", "TimeUpdateRunnable=> time after update: " + timer.time);
        }
    }
}
