/*
 * Base for DI modules. Subclasses register bindings through bind inside configure.
 * ServiceLocator.bindModule calls configure, registers each binding, then calls init on each bound
 * instance.
 */
package com.meltario.freewaysdk.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for declaring bindings for DI.
 */
public abstract class Module {

    /**
     * The LinkedHashMap keeps the order of bind calls, which is the order init runs in. Binding
     * the same class twice keeps the later instance but at the first call's position.
     */
    final Map<Class<?>, Binding> bindings = new LinkedHashMap<>();

    protected abstract void configure();

    protected void bind(Class to, Object instance, Object extra) {
        final Binding b = new Binding();
        b.type = to;
        b.instance = instance;
        b.extra = extra;
        bindings.put(to, b);
    }
}
