package com.meltario.freewaysdk.android;

/**
 * Pairs a string with a long timestamp; both are final once built.
 */
final class TimedValue {
    final String value;
    final long timestamp;

    public TimedValue(String value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
