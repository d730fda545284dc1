package com.meltario.freewaysdk.android;

public interface EligibilityCallback {
    void onError(ErrorCode p0);

    void onResult(String p0);

    void onComplete();
}
