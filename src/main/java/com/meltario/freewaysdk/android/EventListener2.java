package com.meltario.freewaysdk.android;

import java.util.Map;

public interface EventListener2 {
    void onEvent(RequestType type, Map params);
}
