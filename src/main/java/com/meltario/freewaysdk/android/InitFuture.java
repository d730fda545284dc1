/*
 * Cancellation handle for an asynchronous SDK initialization. cancel stops an unfinished init by
 * sending STOP to the worker handler. The get methods carry no result and return null immediately,
 * without waiting.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.web.SdkInitializer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class InitFuture implements Future<Object> {
    private boolean cancelled;
    final SdkInitializer initializer;

    private InitFuture(SdkInitializer initializer) {
        super();
        this.initializer = initializer;
    }

    public InitFuture(SdkInitializer initializer, SdkMessageHandler handler) {
        this(initializer);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        Logger.errorWithDetail(SdkInitializer.getLogTag(), "", "future task cancel request." + " mSdkInitiated = " + SdkInitializer.isInitialized(initializer));
        // Cancel takes effect only while the initializer's initialized flag is not yet set. After
        // that it returns false, unless an earlier cancel already succeeded.
        if (!SdkInitializer.isInitialized(initializer)) {
            cancelled = true;
            SdkInitializer.getWorkerHandler(initializer).sendMessage(SdkInitializer.getWorkerHandler(initializer).obtainMessage(ProcessStep.STOP.ordinal()));
        }

        return cancelled;
    }

    @Override
    public Object get() {
        return null;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
        return null;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        // Done reflects only cancellation, so a successfully completed initialization still
        // reports false.
        return cancelled;
    }
}
