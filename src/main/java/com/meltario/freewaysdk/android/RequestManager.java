/*
 * Process-wide singleton that keeps at most one RetryScheduler per RequestType, with every public
 * method serialised on a private lock. submitRequest creates a scheduler for a type when none
 * exists and starts its timer. SET_SESSION and SET_NETWORKINFO also replace an existing scheduler
 * when hasParamsChanged reports new parameters. cancelRequest and cancelRequests call
 * cancelTimer(true) and drop the reference, so the next submit of that type builds a fresh
 * scheduler.
 */
package com.meltario.freewaysdk.android;

import java.util.Map;

public class RequestManager {
    public static RequestManager instance = null;
    private RetryScheduler accessTokenRequest;
    private RetryScheduler setSessionRequest;
    private RetryScheduler setNetworkInfoRequest;
    private RetryScheduler startEligibilityRequest;
    private RetryScheduler verifyEligibilityRequest;
    private RetryScheduler accessTokenAfterTimeoutRequest;
    /**
     * Guards all six scheduler fields; cancelRequest, cancelRequests and submitRequest each take
     * it before touching them.
     */
    private Object lock = new Object();

    /**
     * The null check and the creation both run under the class monitor, so concurrent first calls
     * produce one instance. The nested block re-enters the same monitor.
     */
    public static RequestManager getInstance() {
        synchronized(RequestManager.class) {
            if(instance == null) {
                synchronized(RequestManager.class) {
                    instance = new RequestManager();
                }
            }

            return instance;
        }
    }

    /**
     * A null type is ignored. Each case cancels that type's timer, if present, and nulls the
     * field, so a later submit must create a new scheduler.
     */
    private void clearRequest(RequestType type) {
        if(type != null) {
            switch(type) {
                case ACCESS_TOKEN:
                    if(this.accessTokenRequest != null) {
                        this.accessTokenRequest.cancelTimer(true);
                    }

                    this.accessTokenRequest = null;
                    break;
                case SET_SESSION:
                    if(this.setSessionRequest != null) {
                        this.setSessionRequest.cancelTimer(true);
                    }

                    this.setSessionRequest = null;
                    break;
                case SET_NETWORKINFO:
                    if(this.setNetworkInfoRequest != null) {
                        this.setNetworkInfoRequest.cancelTimer(true);
                    }

                    this.setNetworkInfoRequest = null;
                    break;
                case START_ELIGIBILITY_PROCESS:
                    if(this.startEligibilityRequest != null) {
                        this.startEligibilityRequest.cancelTimer(true);
                    }

                    this.startEligibilityRequest = null;
                    break;
                case VERIFY_ELIGIBILITY:
                    if(this.verifyEligibilityRequest != null) {
                        this.verifyEligibilityRequest.cancelTimer(true);
                    }

                    this.verifyEligibilityRequest = null;
                    break;
                case ACCESS_TOKEN_AFTER_TIMEOUT:
                    if(this.accessTokenAfterTimeoutRequest != null) {
                        this.accessTokenAfterTimeoutRequest.cancelTimer(true);
                    }

                    this.accessTokenAfterTimeoutRequest = null;
            }

        }
    }

    /**
     * The two flags decide only whether the two access-token schedulers are cancelled; the other
     * four are always cancelled. For example, cancelRequests(false, true) keeps the ACCESS_TOKEN
     * scheduler and clears all the rest.
     */
    private void clearRequests(boolean accessTokenRequest, boolean accessTokenAfterTimeoutRequest) {
        if(accessTokenRequest && this.accessTokenRequest != null) {
            this.accessTokenRequest.cancelTimer(true);
            this.accessTokenRequest = null;
        }

        if(accessTokenAfterTimeoutRequest && this.accessTokenAfterTimeoutRequest != null) {
            this.accessTokenAfterTimeoutRequest.cancelTimer(true);
            this.accessTokenAfterTimeoutRequest = null;
        }

        if(this.setSessionRequest != null) {
            this.setSessionRequest.cancelTimer(true);
        }

        this.setSessionRequest = null;
        if(this.setNetworkInfoRequest != null) {
            this.setNetworkInfoRequest.cancelTimer(true);
        }

        this.setNetworkInfoRequest = null;
        if(this.startEligibilityRequest != null) {
            this.startEligibilityRequest.cancelTimer(true);
        }

        this.startEligibilityRequest = null;
        if(this.verifyEligibilityRequest != null) {
            this.verifyEligibilityRequest.cancelTimer(true);
        }

        this.verifyEligibilityRequest = null;
    }

    /**
     * Returns false for a null type; otherwise it returns whatever startTimer(false) reports for
     * the chosen scheduler. This runs with the lock already held by submitRequest.
     */
    private boolean processRequest(RequestType type, Map requestData, RequestRetryListener eventListener) {
        boolean requestStarted = false;
        if(type == null) {
            return requestStarted;
        } else {
            switch(type) {
                case ACCESS_TOKEN:
                    // For this type a scheduler that already exists is reused with its original
                    // data and listener, and the arguments of a later submit are ignored.
                    if(this.accessTokenRequest == null) {
                        // cancelRequest takes the lock again, which works because Java monitors
                        // are re-entrant for the thread that already holds them.
                        this.cancelRequest(RequestType.ACCESS_TOKEN);
                        this.accessTokenRequest = new RetryScheduler(type, requestData, eventListener);
                    }

                    requestStarted = this.accessTokenRequest.startTimer(false);
                    break;
                case SET_SESSION:
                    // For example, submitting with map A and then map B where hasParamsChanged(B)
                    // is true cancels A's timer and starts a new scheduler built from B.
                    if(this.setSessionRequest == null || this.setSessionRequest.hasParamsChanged(requestData)) {
                        this.cancelRequest(RequestType.SET_SESSION);
                        this.setSessionRequest = new RetryScheduler(type, requestData, eventListener);
                    }

                    requestStarted = this.setSessionRequest.startTimer(false);
                    break;
                case SET_NETWORKINFO:
                    if(this.setNetworkInfoRequest == null || this.setNetworkInfoRequest.hasParamsChanged(requestData)) {
                        this.cancelRequest(RequestType.SET_NETWORKINFO);
                        this.setNetworkInfoRequest = new RetryScheduler(type, requestData, eventListener);
                    }

                    requestStarted = this.setNetworkInfoRequest.startTimer(false);
                    break;
                case START_ELIGIBILITY_PROCESS:
                    if(this.startEligibilityRequest == null) {
                        this.cancelRequest(RequestType.START_ELIGIBILITY_PROCESS);
                        this.startEligibilityRequest = new RetryScheduler(type, requestData, eventListener);
                    }

                    requestStarted = this.startEligibilityRequest.startTimer(false);
                    break;
                case VERIFY_ELIGIBILITY:
                    if(this.verifyEligibilityRequest == null) {
                        this.cancelRequest(RequestType.VERIFY_ELIGIBILITY);
                        this.verifyEligibilityRequest = new RetryScheduler(type, requestData, eventListener);
                    }

                    requestStarted = this.verifyEligibilityRequest.startTimer(false);
                    break;
                case ACCESS_TOKEN_AFTER_TIMEOUT:
                    if(this.accessTokenAfterTimeoutRequest == null) {
                        this.cancelRequest(RequestType.ACCESS_TOKEN_AFTER_TIMEOUT);
                        this.accessTokenAfterTimeoutRequest = new RetryScheduler(type, requestData, eventListener);
                    }

                    requestStarted = this.accessTokenAfterTimeoutRequest.startTimer(false);
            }

            return requestStarted;
        }
    }

    /**
     * Cancels and forgets the scheduler for one type while holding the lock.
     */
    public void cancelRequest(RequestType type) {
        synchronized(this.lock) {
            this.clearRequest(type);
        }
    }

    /**
     * Locked entry point for clearRequests; see there for which schedulers the flags keep.
     */
    public void cancelRequests(boolean accessTokenRequest, boolean accessTokenAfterTimeoutRequest) {
        synchronized(this.lock) {
            this.clearRequests(accessTokenRequest, accessTokenAfterTimeoutRequest);
        }
    }

    /**
     * Locked entry point: creates or reuses the scheduler for the type and reports whether its
     * timer started.
     */
    public boolean submitRequest(RequestType type, Map requestData, RequestRetryListener eventListener) {
        synchronized(this.lock) {
            return this.processRequest(type, requestData, eventListener);
        }
    }
}
