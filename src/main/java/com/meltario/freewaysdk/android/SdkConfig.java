/*
 * Holds fixed SDK settings: the mode ALWAYS, and a log level and app id that start at -1.
 */
package com.meltario.freewaysdk.android;

public class SdkConfig {
	private final static EnvironmentMode environmentMode = EnvironmentMode.ALWAYS;
	public static int logLevel = -1;
	public static int appId = -1;

	public static boolean isDevelopment() {
		// The two strings differ, so this returns false.
		return  "production".equalsIgnoreCase("development");
	}

	
	public static EnvironmentMode getEnvironmentMode(){
		return environmentMode;
	}
}
