/*
 * Three event timing modes; MetricsEvent defaults to TimerBasedEvents.
 */
package com.meltario.freewaysdk.android;

public enum EventTiming
{
    ImmediateEvents, WifiBasedEvents, TimerBasedEvents
}
