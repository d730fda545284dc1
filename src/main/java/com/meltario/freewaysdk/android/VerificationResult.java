/*
 * Three possible outcomes of an eligibility check, including a verification error.
 */
package com.meltario.freewaysdk.android;

public enum VerificationResult {
    ELIGIBLE,
    NOT_ELIGIBLE,
    VERIFICATION_ERROR
}
