package com.meltario.freewaysdk.android;

import java.util.concurrent.Future;

/**
 * Told by the SDK about its initialization: first the pending result, then the outcome.
 */
public interface Delegate {
    /**
     * Raw Future: its result type is not fixed here.
     */
    void beforeInitialization(Future future);

    void afterInitialization(ErrorCode errorCode);
}
