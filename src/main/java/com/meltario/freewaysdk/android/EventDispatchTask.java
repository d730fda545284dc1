/*
 * Turns one MetricsEvent into a JSON record and routes it by destination. Freeway queues the
 * record for upload. CleverTap hands the event to the handler and reports it to the uploader. All
 * does both. The upload timing is read from the EventContext after MetricsHandler.fillRecordFor,
 * and an immediate timing triggers an upload at once.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.event.MetricsHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatchTask implements Runnable {
    final MetricsHandler metricsHandler;
    final MetricsEvent event;
    final EventType eventType;
    final EventDestination destination;

    public EventDispatchTask(MetricsHandler metricsHandler, MetricsEvent event, EventType eventType, EventDestination destination) {
        this.metricsHandler = metricsHandler;
        this.event = event;
        this.eventType = eventType;
        this.destination = destination;
    }

    @Override
    public void run() {
        try {
            EventContext context = new EventContext(this.metricsHandler);
            context.event = this.event;
            // This class never sets context.priority, so the timing used below is whatever this
            // call leaves in the context. The record is built from context.event afterwards, so it
            // reflects any event this call places there.
            MetricsHandler.fillRecordFor(this.metricsHandler, this.eventType, context);
            JSONObject eventRecord = MetricsHandler.buildEventJsonFor(this.metricsHandler, context.event);
            Logger.debugWithDetail("freeway MetricsHandler", "", "Event json: " + eventRecord.toString());
            switch (this.destination) {
                case Freeway:
                    MetricsHandler.getEventUploader(this.metricsHandler).addEvent(context.priority, eventRecord, EventDestination.Freeway);
                    break;
                case CleverTap:
                    MetricsHandler.handleEventFor(this.metricsHandler, context.event);
                    MetricsHandler.getEventUploader(this.metricsHandler).onResponse(context.event, this.eventType.toString());
                    break;
                case All:
                    MetricsHandler.handleEventFor(this.metricsHandler, context.event);
                    MetricsHandler.getEventUploader(this.metricsHandler).onResponse(context.event, this.eventType.toString());
                    MetricsHandler.getEventUploader(this.metricsHandler).addEvent(context.priority, eventRecord, EventDestination.Freeway);
                    break;
                default:
                    break;
            }
            if (context.priority == EventTiming.ImmediateEvents) {
                MetricsHandler.getEventUploader(this.metricsHandler).triggerUpload(context.priority);
            }

        } catch (JSONException jsonException) {
            // On a JSONException only the stack trace is printed, and the remaining steps,
            // including any upload trigger, are skipped.
            jsonException.printStackTrace();
        }
    }
}
