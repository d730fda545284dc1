/*
 * Describes one HTTP call for WebService and SocketHttpExecutor: method, URL, parameters, optional
 * body and content type, proxy, response parser and a retry budget. RequestExecutor drives the
 * retry loop through shouldRetry and notifyRetry. Results reach the ResultDispatcher through
 * deliverResult, on whichever thread calls it. Subclasses add their headers in addHeaders, which
 * SocketHttpExecutor calls with a RawHttpRequest once the default headers are in place.
 */
package com.meltario.freewaysdk.android;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Base class for a general HTTP request.
 */
public abstract class HttpRequest {

    private final String url;
    private final List params;
    private final ResultDispatcher listener;
    private final ResponseParser responseParser;

    private String body;
    private HttpMethod method = HttpMethod.GET;
    private String contentType;
    private boolean cancelled = false;
    private Future future;
    /**
     * The retry budget: shouldRetry allows one call for each value from 3 down to 0, so four
     * attempts in all, and each allowed call lowers it by one.
     */
    private int retriesLeft = 3;
    private boolean protectSocket = false;
    private boolean trackProgress = false;

    public HttpRequest(HttpMethod method, String url, ResultDispatcher listener, List params,
            ResponseParser responseParser) {
        this(method, url, listener, params, responseParser, false, false);
    }

    public HttpRequest(HttpMethod method, String url, ResultDispatcher listener, List params,
            ResponseParser responseParser, boolean protectSocket, boolean trackProgress) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.params = params;
        this.responseParser = responseParser;
        // Form encoding stays in effect until setContentType picks JSON.
        this.contentType = "application/x-www-form-urlencoded";
        this.protectSocket = protectSocket;
        this.trackProgress = trackProgress;
    }

    /** Called with the RawHttpRequest just before it is sent, so that a request type can add its headers. */
    protected abstract void addHeaders(Object rawRequest);

    private boolean hasRetriesLeft() {
        return retriesLeft >= 0;
    }

    /**
     * Returns false when the request is cancelled or the budget is spent. Otherwise it spends one
     * unit before asking the dispatcher, so a refusal from canRetry still uses up an attempt.
     */
    boolean shouldRetry() {
        if (cancelled || !hasRetriesLeft()) return false;
        retriesLeft--;
        if (listener != null) {
            return listener.canRetry();
        }
        return true;
    }

    void notifyRetry() {
        if (listener != null) {
            // Posts the count left after this attempt was charged: the first retry reports 1 (3 to
            // 2 on the first attempt, 2 to 1 here) and the third retry reports -1.
            listener.post(new ApiResponse(ResultStatus.RETRY, retriesLeft, null, null));
        }
    }

    /**
     * RequestTask calls this either on the worker thread or through a Handler; with a null
     * listener the result is dropped.
     */
    void deliverResult(ApiResponse response) {
        if (listener != null) listener.post(response);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    public void setContentType(ContentType contentType) {
        switch (contentType) {
            case WEBFORM:
                this.contentType = "application/x-www-form-urlencoded";
                break;
            case JSON:
                this.contentType = "application/json";
                break;
            default:
                break;
        }
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public ProxyConfig getProxy() {
        return proxy;
    }

    public boolean hasProxy() {
        return proxy != null;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    List getParams() {
        return params;
    }

    ResponseParser getResponseParser() {
        return responseParser;
    }

    private ProxyConfig proxy;

    protected boolean isSocketProtected() {
        return protectSocket;
    }

    public boolean isTrackingProgress() {
        return trackProgress;
    }

}
