/*
 * Static entry points that forward connect and network-failure metrics to the MetricsReporter,
 * which is resolved from ServiceLocator on first use and cached in a static field shared by both
 * methods.
 */
package com.meltario.freewaysdk.android.event;

import com.meltario.freewaysdk.android.MetricsReporter;
import com.meltario.freewaysdk.android.ServiceLocator;

public class NativeEventSetter {

	private static MetricsReporter recorder;
	private static final String logTag = "freeway "
			+ NativeEventSetter.class.getSimpleName();

	public static void setNativeConnectEvent(int mcc, int mnc, int type, long time, long tcpDuration) {
		
		
		// Resolved lazily, so ServiceLocator must hold a MetricsReporter before the first call.
		if (recorder == null) {
			recorder = ServiceLocator
					.getComponent(MetricsReporter.class);
		}
		
		recorder.reportConnect(mcc, mnc, type, time, tcpDuration);
		
		
	}
	
	public static void setNetworkFailureEvent(String fetchStatus, String endpoint, int errorCode, int httpStatusCode, int recoveryTime,long logStartTime,
													long logEndTime)
	{
		if (recorder == null) {
			recorder = ServiceLocator
					.getComponent(MetricsReporter.class);
		}

		recorder.reportNetworkFailure(fetchStatus, endpoint, errorCode, httpStatusCode, recoveryTime, logStartTime, logEndTime);
	}
}
