/*
 * Creates an observable value that uses the given comparison mode.
 */
package com.meltario.freewaysdk.android;

public final class ObservableFactory {
    public static ObservableValue create(ComparisonMode mode) {
        return new ObservableValueImpl(mode);
    }
}
