/*
 * Checked exception that carries the HTTP status to answer with, along with a message and
 * optionally a cause.
 */
package com.meltario.freewaysdk.android;

public final class ResponseException extends Exception {
    private final HttpStatus status;

    public ResponseException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public ResponseException(HttpStatus status, String message, Exception e) {
        super(message, e);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
