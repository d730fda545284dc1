/*
 * Two-valued enum naming a start or a stop action.
 */
package com.meltario.freewaysdk.android;

public enum StartStopAction {
    START,
    STOP
}
