/*
 * Callback contract for an error code, a result string, and a completion signal.
 */
package com.meltario.freewaysdk.android;

public interface EligibilityCallback {
    void onError(ErrorCode errorCode);

    void onResult(String attributes);

    void onComplete();
}
