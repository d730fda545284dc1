/*
 * Worker-thread job from WebService.submit. It runs the request with retries, then delivers the
 * result on the Handler's thread, or directly on the worker thread when no Handler is given.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

class RequestTask implements Runnable {

    final WebService service;
    final HttpRequest request;
    private final Handler handler;

    public RequestTask(WebService service, HttpRequest request, Handler handler) {
        this.service = service;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        ApiResponse response = service.executeRequest(request);
        if(handler != null) {
            handler.post(new ResponseNotifier(this, response));
        } else {
            request.deliverResult(response);
        }
    }
}
