/*
 * Maps the ProcessStep ordinals for starting and stopping stats collection to 1 and 2; every other
 * step keeps 0.
 */
package com.meltario.freewaysdk.android;

class StatsActionSwitchMap {
    static final int switchMap [] = new int[ProcessStep.values().length];

    static {
        try {
            switchMap[ProcessStep.START_STATS_COLLECTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[ProcessStep.STOP_STATS_COLLECTION.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
    }
}
