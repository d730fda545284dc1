/*
 * Describes one failed eligibility step, either by an error code or by a message, plus a retry
 * hint; only details can change after construction.
 */
package com.meltario.freewaysdk.android;

class EligibilityFailure {
    final EligibilityManager manager;
    public String details;
    final String message;
    final ErrorCode errorCode;
    final boolean shouldRetry;
    final int retryAfter;

    /**
     * Error-code failure with no message, shouldRetry false and retryAfter 0.
     */
    public EligibilityFailure(final EligibilityManager manager, final ErrorCode errorCode) {
        this.manager = manager;
        this.details = null;
        this.message = null;
        this.errorCode = errorCode;
        this.shouldRetry = false;
        this.retryAfter = 0;
    }

    /**
     * Same as above but with a caller-given retryAfter; shouldRetry is still false.
     */
    public EligibilityFailure(final EligibilityManager manager, final ErrorCode errorCode, final int retryAfter) {
        this.manager = manager;
        this.details = null;
        this.message = null;
        this.errorCode = errorCode;
        this.shouldRetry = false;
        this.retryAfter = retryAfter;
    }

    /**
     * Message failure whose errorCode is always NONE; this is the only constructor that can set
     * shouldRetry to true.
     */
    public EligibilityFailure(final EligibilityManager manager, final String message, final boolean shouldRetry, final int retryAfter) {
        this.manager = manager;
        this.details = null;
        this.message = message;
        this.errorCode = ErrorCode.NONE;
        this.shouldRetry = shouldRetry;
        this.retryAfter = retryAfter;
    }
}
