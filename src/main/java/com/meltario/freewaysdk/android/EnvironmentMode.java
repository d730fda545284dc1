/*
 * Lists the environment modes; SdkConfig fixes its own mode to ALWAYS.
 */
package com.meltario.freewaysdk.android;

public enum EnvironmentMode {
	NEVER,
	ALWAYS,
	SANDBOX,
	PRODUCTION
}
