/*
 * Three log levels, ordered NONE, ERROR, DEBUG by ordinal.
 */
package com.meltario.freewaysdk.android;

public enum LogLevel {
    NONE,
    ERROR,
    DEBUG
}
