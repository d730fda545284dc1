package com.meltario.freewaysdk.android;

import java.util.Observable;
import java.util.Observer;

public abstract class EventListener3 implements Observer {
    @Override
    public final void update(Observable observable, Object arg) {
        // The Observable must also implement Event. arg arrives as the varargs array.
        onChanged((Event)observable, arg);
    }

    public abstract void onChanged(Event event, Object... args);
}
