package com.meltario.freewaysdk.android;

/**
 * Tells which answers are worth sending the request again for.
 */
final class ErrorMapper {

    private ErrorMapper() {
    }

    /**
     * True for no answer (-1), 408 Request Timeout, 429 Too Many Requests and any 5xx.
     */
    static boolean isRetryable(int httpStatus) {
        // -1 is the status used when no answer came, e.g. ApiResponse.httpStatus for a connection
        // error.
        return httpStatus == -1 || httpStatus == 408 || httpStatus == 429 || (httpStatus >= 500 && httpStatus < 600);
    }

    /**
     * Whether retries may run at all.
     */
    static boolean isRetryable() {
        return true;
    }
}
