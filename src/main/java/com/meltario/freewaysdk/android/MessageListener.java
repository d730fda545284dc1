package com.meltario.freewaysdk.android;

public interface MessageListener {
    void onInfo(String p0);

    void onWarning(String p0);
}
