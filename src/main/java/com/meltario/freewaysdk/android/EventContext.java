/*
 * Carries one event and its upload timing between EventDispatchTask and the MetricsHandler it
 * holds.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.event.MetricsHandler;

public class EventContext {
    public MetricsEvent event;
    public EventTiming priority;
    final MetricsHandler metricsHandler;

    EventContext(MetricsHandler handler) {
        this.metricsHandler = handler;
    }
}
