package com.meltario.freewaysdk.android;

import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses implement onChanged; update is final and only forwards to it.
 */
public abstract class ValueObserver implements Observer {
    @Override
    public final void update(Observable observable, Object arg) {
        // The Observable must also implement ObservableValue. arg arrives as the varargs array.
        onChanged((ObservableValue)observable, arg);
    }

    public abstract void onChanged(ObservableValue observable, Object... args);
}
