/*
 * URI scheme names; openSocket compares the HTTPS name case-insensitively to decide on TLS.
 */
package com.meltario.freewaysdk.android;

enum Scheme {

    HTTP,
    HTTPS
}
