/*
 * Maps each RecurrenceUnit ordinal to a fixed number, MINUTE 1 through MONTH 5, so switches do not
 * depend on declaration order. A constant missing at run time leaves its slot 0 instead of making
 * class loading fail.
 */
package com.meltario.freewaysdk.android;

class RecurrenceUnitSwitchMap {
    static final int switchMap [] = new int[RecurrenceUnit.values().length];

    static {
        try {
            switchMap[RecurrenceUnit.MINUTE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[RecurrenceUnit.HOUR.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            switchMap[RecurrenceUnit.DAY.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            switchMap[RecurrenceUnit.WEEK.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            switchMap[RecurrenceUnit.MONTH.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
    }
}
