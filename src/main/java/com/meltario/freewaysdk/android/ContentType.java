/*
 * Chooses the Content-Type header value HttpRequest sends: form-encoded or JSON.
 */
package com.meltario.freewaysdk.android;

public enum ContentType {
    WEBFORM,
    JSON
}
