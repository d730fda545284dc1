/*
 * Keep-alive choices: the default behaviour, always keep the connection alive, or never keep it
 * alive.
 */
package com.meltario.freewaysdk.android;

enum KeepAliveMode {
    DEFAULT,
    ALWAYS,
    NEVER
}
