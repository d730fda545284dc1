/*
 * Summarises the connect times a MetricsHandler has collected into one native connect event, then
 * asks the handler's uploader to flush queued events. Each run covers the window from the end of
 * the previous run until now. The two upload triggers fire even when no connect times were
 * collected.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.event.MetricsHandler;
import com.meltario.freewaysdk.android.event.NativeEventSetter;

import java.util.Collections;
import java.util.List;

public class ConnectTimeReporter implements  Runnable {
    /**
     * Start of the current reporting window. It is set at construction and reset to the current
     * time at the end of every run, including runs with an empty or null list.
     */
    private long lastRunTime;

    final MetricsHandler handler;

    private ConnectTimeReporter(MetricsHandler handler) {
        this.handler = handler;
        lastRunTime = System.currentTimeMillis();
    }

    @Override
    public void run() {
        List<Long> connectTimeList = MetricsHandler.listConnectTimes(handler);

        long currentTime = System.currentTimeMillis();

        Logger.debugWithDetail("freeway MetricsHandler", "", "1.connectTimeList->" + connectTimeList);
        if (connectTimeList != null && connectTimeList.size() > 0) {

            // Sorting in place puts the minimum first and the maximum last. For [30, 10, 20] the
            // sorted list is [10, 20, 30], the sum is 60 and the average is 20. Integer division
            // truncates, so [1, 2] averages 1.
            Collections.sort(connectTimeList);
            long sum = 0;
            for (long l : connectTimeList) {
                sum += l;
            }

            long average = sum / connectTimeList.size();

            NativeEventSetter.setNativeConnectEvent(connectTimeList.get(0).intValue(),
                    connectTimeList.get(connectTimeList.size() - 1).intValue(),
                    (int) average,
                    lastRunTime,
                    currentTime);
        }

        lastRunTime = currentTime;
        MetricsHandler.getEventUploader(handler).triggerUpload(EventTiming.ImmediateEvents);
        MetricsHandler.getEventUploader(handler).triggerUpload(EventTiming.TimerBasedEvents);

    }

    public ConnectTimeReporter(MetricsHandler metricsHandler, RemainingEventsUploader remainingEventsUploader) {
        this(metricsHandler);
    }
}
