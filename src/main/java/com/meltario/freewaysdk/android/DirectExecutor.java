/*
 * An Executor that runs each task synchronously on the calling thread, so execute returns only
 * after the task has finished.
 */
package com.meltario.freewaysdk.android;

import java.util.concurrent.Executor;

class DirectExecutor implements Executor {

    final StatsUploader uploader;

    DirectExecutor(StatsUploader statsUploader) {
        this.uploader = statsUploader;
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
