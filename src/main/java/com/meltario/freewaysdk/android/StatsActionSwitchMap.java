package com.meltario.freewaysdk.android;

class StatsActionSwitchMap {
    static final int switchMap [] = new int[StatsCommand.values().length];

    static {
        try {
            switchMap[StatsCommand.START_STATS_COLLECTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[StatsCommand.STOP_STATS_COLLECTION.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
    }
}
