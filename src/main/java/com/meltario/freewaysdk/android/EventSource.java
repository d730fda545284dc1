package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.List;

/**
 * A way to generate events. Classes can add {@link EventListener} objects
 * to listen to the events from the Source. EventListeners can add to or
 * remove themselves from the known Listeners.
 */
public abstract class EventSource {
    private final List listeners = new ArrayList();

    public abstract void onEvent(EventListener listener);

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        this.listeners.remove(listener);
    }
}
