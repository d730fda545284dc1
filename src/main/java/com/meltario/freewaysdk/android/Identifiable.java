package com.meltario.freewaysdk.android;

/**
 * An identifiable object.
 */

public interface Identifiable {
    /**
     * Returns the object's identifier.
     */
    String getId();
}
