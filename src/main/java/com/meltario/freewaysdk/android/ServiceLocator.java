/*
 * Process-wide registry held in one static instance. bindModule runs a module's configure, stores
 * each bound instance under its class, and then calls init on each of them. getComponent looks
 * instances up by class from any thread.
 */
package com.meltario.freewaysdk.android;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the components bound by modules, looked up by class.
 */
public final class ServiceLocator {
    /**
     * Singleton.
     */
    private static final ServiceLocator INSTANCE = new ServiceLocator();
    /**
     * Bound modules, compared with equals so the same module cannot be bound twice.
     */
    private final List<Module> modules;
    /**
     * A concurrent map lets getComponent read without taking bindModule's lock.
     */
    private final Map<Class<?>, Initializable> components;

    public ServiceLocator() {
        modules = new LinkedList<>();
        components = new ConcurrentHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static final <T> T getComponent(Class<?> type) {
        final Initializable component = INSTANCE.components.get(type);
        if (component == null) throw new RuntimeException("Class "+type+" is unbound.");
        return (T) component;
    }

    public static synchronized void bindModule(Module module) {
        if (INSTANCE.modules.contains(module)) {
            throw new RuntimeException("Module "+module.getClass()+" is already bound.");
        }
        module.configure();

        // A clash throws partway through. Bindings stored before it stay registered, but the
        // module is not recorded and no init runs.
        for (Iterator<Map.Entry<Class<?>, Binding>> iter = module.bindings.entrySet().iterator(); iter.hasNext(); ) {
            final Map.Entry<Class<?>, Binding> e =  iter.next();
            final Binding b = e.getValue();
            if (INSTANCE.components.containsKey(e.getKey())) {
                throw new RuntimeException("Component "+b.instance.getClass()+" is already bound.");
            }
            // Each bound instance must implement Initializable, or this cast throws; a null
            // instance is rejected by the concurrent map with NullPointerException.
            INSTANCE.components.put(e.getKey(), (Initializable) b.instance);
        }
        INSTANCE.modules.add(module);

        // init runs only after all of the module's bindings are registered, so one instance's init
        // can fetch another from the same module through getComponent.
        for (Binding b : module.bindings.values()) {
            ((Initializable) b.instance).init();

        }
    }
}
