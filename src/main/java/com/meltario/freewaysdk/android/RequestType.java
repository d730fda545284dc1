/*
 * Request kinds; RequestManager keeps one scheduler slot for each.
 */
package com.meltario.freewaysdk.android;

public enum RequestType {
    ACCESS_TOKEN,
    SET_SESSION,
    SET_NETWORKINFO,
    START_ELIGIBILITY_PROCESS,
    VERIFY_ELIGIBILITY,
    ACCESS_TOKEN_AFTER_TIMEOUT;

}
