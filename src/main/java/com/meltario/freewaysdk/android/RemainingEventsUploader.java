/*
 * When started, runs one ConnectTimeReporter pass on its own thread, reporting collected connect
 * times and triggering immediate and timer-based uploads.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.event.MetricsHandler;

public class RemainingEventsUploader extends Thread {
    final MetricsHandler handler;

    public RemainingEventsUploader(MetricsHandler metricsHandler) {
        this.handler = metricsHandler;
    }

    @Override
    public void run() {
        Logger.debugWithDetail("freeway MetricsHandler", "", "Going to upload remaining events");
        new ConnectTimeReporter(handler, null).run();
    }
}
