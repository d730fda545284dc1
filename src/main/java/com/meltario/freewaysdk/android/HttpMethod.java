/*
 * Request methods supported by the executor; GET puts a '?' before the query string.
 */
package com.meltario.freewaysdk.android;

public enum HttpMethod {
    GET,
    POST
}
