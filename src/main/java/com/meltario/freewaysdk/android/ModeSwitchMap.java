/*
 * Maps each EnvironmentMode ordinal to a fixed number from 1 to 4 for use in switches. A
 * NoSuchFieldError for a missing constant is caught, so that constant's slot stays 0.
 */
package com.meltario.freewaysdk.android;

class ModeSwitchMap {
    static final int switchMap [] = new int[EnvironmentMode.values().length];
    static {
        try {
            switchMap[EnvironmentMode.ALWAYS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[EnvironmentMode.PRODUCTION.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            switchMap[EnvironmentMode.SANDBOX.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            switchMap[EnvironmentMode.NEVER.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
    }
}
