/*
 * Value holder that notifies registered observers when set, passing any extra arguments along.
 */
package com.meltario.freewaysdk.android;

public interface ObservableValue {
    Object getValue();
    void addValueObserver(ValueObserver listener);
    void setValue(Object value, Object... args);
}
