/*
 * Carries one metrics event: two maps, an EventType source and an EventTiming mode. Every field is
 * final and set only in a constructor, and the maps are stored as passed, not copied.
 */
package com.meltario.freewaysdk.android;

import java.util.Map;

public class MetricsEvent
{
    private final Map primaryMap;
    private final Map secondaryMap;
    private final EventType source;
    private final EventTiming mode;

    /**
     * With no timing given, the mode defaults to TimerBasedEvents.
     */
    public MetricsEvent(Map primaryMap, Map secondaryMap, EventType source)
    {
        this.primaryMap = primaryMap;
        this.secondaryMap = secondaryMap;
        this.source = source;
        this.mode = EventTiming.TimerBasedEvents;
    }

    public MetricsEvent(Map primaryMap, Map secondaryMap, EventType source, EventTiming when)
    {
        this.primaryMap = primaryMap;
        this.secondaryMap = secondaryMap;
        this.source = source;
        this.mode = when;
    }

    public Map getPrimaryMap()
    {
        return primaryMap;
    }

    public Map getSecondaryMap()
    {
        return secondaryMap;
    }

    public EventType getSource()
    {
        return source;
    }

    public EventTiming getMode()
    {
        return mode;
    }
}
