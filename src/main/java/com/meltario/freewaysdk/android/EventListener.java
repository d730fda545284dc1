/*
 * Callback with no arguments that an EventSource keeps in its listener list.
 */
package com.meltario.freewaysdk.android;

public interface EventListener {
    public void onUpdate();
}
