/*
 * Verbosity levels for file logging, from silent through default to verbose.
 */
package com.meltario.freewaysdk.android;

public enum FileLogLevel {
    SILENT,
    DEFAULT,
    VERBOSE
}
