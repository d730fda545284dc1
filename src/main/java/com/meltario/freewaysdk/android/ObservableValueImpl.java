/*
 * Builds on java.util.Observable: setValue stores the value and notifies observers unless the
 * comparison mode judges it unchanged.
 */
package com.meltario.freewaysdk.android;

import java.util.Observable;

final class ObservableValueImpl extends Observable implements ObservableValue {
    private Object value;
    private final ComparisonMode mode;

    public ObservableValueImpl(ComparisonMode mode) {
        this.mode = mode;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void addValueObserver(ValueObserver listener) {
        addObserver(listener);
    }

    @Override
    public void setValue(Object value, Object... args) {
        // DEFAULT falls through to USE_EQUALS, so it skips on identity or on equals. NEVER checks
        // nothing and always notifies. For example, under DEFAULT, setting new String("a") over
        // "a" is skipped by equals, and null over null is skipped only because the identity check
        // runs.
        switch (mode) {
            case DEFAULT:
                if (this.value == value) return;
            case USE_EQUALS:
                if (this.value != null
                        && this.value.equals(value)) return;
        }
        this.value = value;
        // Without setChanged, notifyObservers does nothing; observers receive the args array as
        // their argument.
        setChanged();
        super.notifyObservers(args);
    }
}
