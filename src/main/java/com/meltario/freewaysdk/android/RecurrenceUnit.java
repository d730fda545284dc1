/*
 * Units for a recurrence period. fromName matches a constant's exact, case-sensitive name and
 * returns null for anything else, including null.
 */
package com.meltario.freewaysdk.android;

enum RecurrenceUnit {
    MINUTE,
    HOUR,
    DAY,
    WEEK,
    MONTH;

    public static RecurrenceUnit fromName(String str) {
        for (RecurrenceUnit recurrenceUnit : values()) {
            if (recurrenceUnit.name().equals(str)) {
                return recurrenceUnit;
            }
        }
        return null;
    }
}
