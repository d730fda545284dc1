/*
 * Wraps one ApiResponse so ResultDispatcher.post can queue it on a Handler; running it calls
 * dispatch with that response.
 */
package com.meltario.freewaysdk.android;

class DispatchTask implements Runnable {
    final ResultDispatcher dispatcher;
    private final ApiResponse result;

    DispatchTask(ResultDispatcher dispatcher, ApiResponse result) {
        this.dispatcher = dispatcher;
        this.result = result;
    }

    @Override
    public void run() {
        dispatcher.dispatch(result);
    }
}
