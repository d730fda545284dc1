package com.meltario.freewaysdk.android;

/**
 * Errors that each level of processor will return in its ApiResponse objects.
 */
public enum ErrorType {
    NO_NETWORK,
    TIMEOUT,
    RETRY_LIMIT_REACHED,
    UNKNOWN,
    NO_2XX
}
