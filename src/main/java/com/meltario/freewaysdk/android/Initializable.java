package com.meltario.freewaysdk.android;

/**
 * Interface for finalizing post-instantiation logic after DI is performed.
 */
public interface Initializable {
    /**
     * Called by ServiceLocator after every component of the module is registered.
     */
    void init();
}
