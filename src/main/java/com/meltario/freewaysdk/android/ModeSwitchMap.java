package com.meltario.freewaysdk.android;

class ModeSwitchMap {
    static final int switchMap [] = new int[ProxyUsageMode.values().length];
    static {
        try {
            switchMap[ProxyUsageMode.ALWAYS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[ProxyUsageMode.PRODUCTION.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            switchMap[ProxyUsageMode.SANDBOX.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            switchMap[ProxyUsageMode.NEVER.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
    }
}
