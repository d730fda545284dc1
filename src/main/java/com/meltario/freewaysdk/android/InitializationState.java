package com.meltario.freewaysdk.android;

/**
 * States for SDK initialization process
 */
public enum InitializationState {
	// Unknown initialization state
	NONE,
	// Before initialization
	BEFORE_INITIALIZATION,
	// After initialization
	AFTER_INITIALIZATION
}
