package com.meltario.freewaysdk.android;

/**
 * Responsible for generating instances of a given type.
 */

public interface Factory<T> {
    /**
     * Each call returns an instance; whether it is new depends on the implementation.
     */
    T create();
}
