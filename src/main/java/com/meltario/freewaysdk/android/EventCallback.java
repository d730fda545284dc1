package com.meltario.freewaysdk.android;

public interface EventCallback
{
    void onEvent(EventTiming when, String eventName, EventDestination where);
}
