package com.meltario.freewaysdk.android;

/**
 * Eligibility result; NONE means not yet known.
 */
public enum EligibilityState {
	// Eligibility unknown
	NONE,
	// Eligible
	ELIGIBLE,
	// Not Eligible
	NOT_ELIGIBLE
}
