package com.meltario.freewaysdk.android;

public interface Event {
    Object getValue();
    void addObserver2(EventListener3 listener);
    /**
     * args go on to the listeners; only the value decides whether they fire.
     */
    void setValue(Object value, Object... args);
}
