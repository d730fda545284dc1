package com.meltario.freewaysdk.android;

public interface ResponseCallback {
    void onResponse(ResponseDataHandler responseDataHandler);
}
