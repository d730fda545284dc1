/*
 * RequestTask posts this to its Handler, so deliverResult runs on the Handler's thread instead of
 * the worker thread.
 */
package com.meltario.freewaysdk.android;

class ResponseNotifier implements Runnable {
    final RequestTask task;
    private final ApiResponse response;

    ResponseNotifier(RequestTask task, ApiResponse response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public void run() {
        task.request.deliverResult(response);
    }
}
