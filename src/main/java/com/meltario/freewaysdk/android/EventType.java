/*
 * Kinds of metrics event, each with a numeric code and a timeout in seconds. Every constant
 * currently uses 30, and only the timeout has a getter.
 */
package com.meltario.freewaysdk.android;

public enum EventType {
    init(1, 30),
    validation(2, 30),
    freewayAPIcall(3, 30),
    startSponsorship(4, 30),
    sponsorshipStop(5, 30),
    sponsorshipStatusChange(6, 30),
    network_change(7, 30),
    connect(8, 30),
    network_failure(9, 30),
    click2sdxAPIcall(10, 30),
    missingValidationPayload(11, 30),
    setSponsoredSessionLimit(12, 30),
    getSponsoredSessionLimit(13, 30);

    private final int code;
    private final int timeoutSeconds;

    EventType(int code, int timeoutSeconds) {
        this.code = code;
        this.timeoutSeconds = timeoutSeconds;
    }

    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }
}
