/*
 * Turns metric events into records enriched with connection and device data, hands them to a
 * single-thread executor, and runs a periodic connect-time report. NetworkStateManager pushes each
 * evaluated state into onNetworkStateChanged, which keeps connectionType current for
 * fillEventRecord. Events added before client events are enabled go into a static pending list;
 * setClientEventsEnabled flushes it and starts or stops the upload timer. init must run first: it
 * resolves the preferences and NetworkStateManager from ServiceLocator, creates the
 * MetricsTracker, seeds connectionType and starts uploading for all destinations.
 */
package com.meltario.freewaysdk.android.event;

import android.content.Context;
import android.net.ConnectivityManager;

import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.ConnectionState;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;
import com.meltario.freewaysdk.android.NetworkInfoKey;
import com.meltario.freewaysdk.android.SdkPreferences;
import com.meltario.freewaysdk.android.SdkStateGuard;
import com.meltario.freewaysdk.android.MetricsEvent;
import com.meltario.freewaysdk.android.EventTiming;
import com.meltario.freewaysdk.android.EventDestination;
import com.meltario.freewaysdk.android.RemainingEventsUploader;
import com.meltario.freewaysdk.android.EventDispatchTask;
import com.meltario.freewaysdk.android.NetworkType;
import com.meltario.freewaysdk.android.EventType;
import com.meltario.freewaysdk.android.EventKey;
import com.meltario.freewaysdk.android.SdkSettings;
import com.meltario.freewaysdk.android.ConnectTimeReporter;
import com.meltario.freewaysdk.android.EventContext;
import com.meltario.freewaysdk.android.MetricsTracker;
import com.meltario.freewaysdk.android.Logger;
import com.meltario.freewaysdk.android.ServiceLocator;
import com.meltario.freewaysdk.android.Initializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsHandler implements Initializable {

	private SdkPreferences config;
	private NetworkStateManager networkStateManager;

	private Context context;
	private Executor eventExecutor;

	private MetricsTracker eventUploader;
	private NetworkType connectionType;


	public static MetricsTracker getEventUploader(MetricsHandler metricsHandler) {
		return metricsHandler.eventUploader;
	}

	private long lastEventTime = 0;
	/**
	 * Static and shared by all instances; guarded by synchronizing on the list itself.
	 */
	private static List pendingLocalEvents = new ArrayList();

	/**
	 * Timer interval used while SdkStateGuard reports not initialized; longIntervalMinutes applies
	 * afterwards.
	 */
	private final long shortIntervalMinutes = 1;

	public static JSONObject buildEventJsonFor(MetricsHandler metricsHandler, MetricsEvent tm) throws JSONException { return metricsHandler.buildEventJson(tm);
	}

	public static void fillRecordFor(MetricsHandler metricsHandler, EventType eventType, EventContext record) {
		metricsHandler.fillEventRecord(eventType, record);
	}

	/**
	 * Fills the record in place. It creates an empty event if absent, then adds the event name,
	 * connection type, device JSON and operator id to the secondary map and sets the priority. An
	 * event type whose timeout is zero or less forces ImmediateEvents; otherwise the event's own
	 * mode is kept. Any exception, including a JSON failure in buildDeviceJson, is printed and
	 * swallowed, leaving priority unset.
	 */
	private void fillEventRecord(EventType eventType, EventContext record){
		try {
			if (record.event == null)
				record.event = new MetricsEvent(new HashMap(), new HashMap(),
						null);
			EventTiming eventMode = record.event.getMode();

			if (eventType != null) {
				SdkSettings settings = SdkSettings.getInstance();
				final Map eventInfo = record.event.getSecondaryMap();
				eventInfo.put(EventKey.event.toString(), eventType.name());
				eventInfo.put(EventKey.connectionType.toString(),
						connectionType.toString());
				eventInfo.put(EventKey.deviceMetadata.toString(), buildDeviceJson());
				eventInfo.put(EventKey.operatorId.toString(), settings.getNetworkType());
				if (eventType.getTimeoutSeconds() <= 0) {
					eventMode = EventTiming.ImmediateEvents;
				}
			}

			record.priority = eventMode;

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	public static List listConnectTimes(MetricsHandler metricsHandler) {
		return metricsHandler.getConnectTimeList();
	}

	/**
	 * Implemented in native code through JNI; the Java side only declares it.
	 */
	private native List getConnectTimeList();

	/**
	 * CONNECTED or CONNECTING on mobile gives WWAN, and on any other type gives WLAN.
	 * NO_CONNECTION or NOT_CONNECTED gives NO_NETWORK. Null or any other state leaves NONE.
	 */
	private void updateConnectionType(NetworkStateManager.NetworkState networkState) {
		connectionType = NetworkType.NONE;

		if (networkState != null
				&& ((networkState.getNetworkState().equals(
						ConnectionState.CONNECTED)) || (networkState.getNetworkState().equals(
						ConnectionState.CONNECTING)))) {
			if (networkState.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
				connectionType = NetworkType.WWAN;

			} else {
				connectionType = NetworkType.WLAN;
			}

		} else if (networkState != null
				&& ((networkState.getNetworkState().equals(
						ConnectionState.NO_CONNECTION)) || (networkState.getNetworkState().equals(
								ConnectionState.NOT_CONNECTED)))) {
			connectionType = NetworkType.NO_NETWORK;
		}
	}

	private ScheduledExecutorService uploadScheduler;
	private ScheduledFuture uploadTimer;

	private final long longIntervalMinutes = 5;
	private boolean clientEventsEnabled = false;

	public MetricsHandler(Context ctx) {
		context = ctx;
		eventExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Cancels the current timer first, so calling it twice leaves one schedule; with events
	 * disabled it only cancels.
	 */
	public void startEventUploadTimer() {
		Logger.debugWithDetail(
				"freeway MetricsHandler",
				"",
				"startEventUploadTimer=> enableClientEvents: "
						+ clientEventsEnabled);
		cancelUploadTimer();

		if (clientEventsEnabled) {
			if (uploadScheduler == null || uploadScheduler.isShutdown()) {
				uploadScheduler = Executors.newSingleThreadScheduledExecutor();
			}

			// Example: before initialization the first ConnectTimeReporter run comes after 1
			// minute and repeats every minute; once initialized it is every 5 minutes. The
			// interval is fixed when scheduled and changes only on the next restart.
			long timer = SdkStateGuard.isInitialized() ? longIntervalMinutes
					: shortIntervalMinutes;

			Logger.debugWithDetail("freeway MetricsHandler", "",
					"Event Upload TimeInterval = " + timer + " Minutes.");

			uploadTimer = uploadScheduler.scheduleAtFixedRate(
					new ConnectTimeReporter(this, null), timer, timer,
					TimeUnit.MINUTES);
		}
	}

	public void onNetworkStateChanged(NetworkStateManager.NetworkState state) {
		updateConnectionType(state);
	}

	/**
	 * Queues the event for all destinations.
	 */
	public void submitEvent(MetricsEvent tm) {
			queueEvent(tm.getSource(), tm, EventDestination.All);
	}

	/**
	 * Reinitializes the uploader with the current config and context for the given destination;
	 * config is null until init.
	 */
	public void uploadEvents(EventDestination dest) {
		eventUploader.init(config, context, dest);
	}

	/**
	 * Dropped while client events are disabled; otherwise an EventDispatchTask runs on the single
	 * event thread, so events are processed in submission order.
	 */
	public void queueEvent(EventType eventType, MetricsEvent event,
			EventDestination destination) {
		if (!clientEventsEnabled) {
			return;
		}
		if (eventExecutor == null) {
			eventExecutor = Executors.newSingleThreadExecutor();
		}
		eventExecutor.execute(new EventDispatchTask(this, event,
				eventType, destination));

	}

	/**
	 * Started from cancelUploadTimer only when a timer was active.
	 */
	private void runPendingCollector() {
		(new RemainingEventsUploader(this)).start();
	}

	public static void handleEventFor(MetricsHandler metricsHandler, MetricsEvent tm) {
		metricsHandler.handleEvent(tm);
	}

	private void handleEvent(MetricsEvent tm) {

	}

	/**
	 * Primary map entries go under methodArguments and secondary entries at the top level. Keys
	 * are cast to String, so a non-String key throws ClassCastException. A null event yields an
	 * empty object.
	 */
	private JSONObject buildEventJson(MetricsEvent tm) throws JSONException {
		JSONObject eventObj = new JSONObject();
		if (tm != null) {
			Map primary = tm.getPrimaryMap();
			JSONObject methodArgs = new JSONObject();

			if (primary != null && primary.size() > 0) {
				for (Object k : primary.keySet()) {
					// null values are stored as empty strings
					Object val = primary.get(k);
					val = (val == null ? "" : val);
					methodArgs.put((String) k, val);
				}
			}

			eventObj.put(EventKey.methodArguments.toString(), methodArgs);
			final Map secondary = tm.getSecondaryMap();
			if (secondary != null && secondary.size() > 0) {
				for (Object k : secondary.keySet()) {
					Object val = secondary.get(k);
					val = (val == null ? "" : val);
					eventObj.put((String) k, val);
				}
			}
		}

		return eventObj;
	}

	/**
	 * All codes default to "-1" when there is no state or no operator info, for example on Wi-Fi.
	 * Network codes are added only when the operator info reports roaming, so a home-network
	 * record carries SIM codes alone.
	 */
	private JSONObject buildDeviceJson() throws JSONException {
		NetworkStateManager.NetworkState netState = networkStateManager.getCurrentStatus(context);
		NetworkInfoKey opInfo = null;
		boolean isRoaming = false;
		String mccValue = "-1";
		String mncValue = "-1";
		String opMccValue = "-1";
		String opMncValue = "-1";
		if(netState!=null && (opInfo = netState.getOperatorInfo())!=null){
			mccValue = opInfo.simMcc;
			mncValue = opInfo.simMnc;
			isRoaming = opInfo.roaming;
			opMccValue = opInfo.networkMcc;
			opMncValue = opInfo.networkMnc;
		}
		SdkSettings settings = SdkSettings.getInstance();
		String DevKey = settings.getDevKey();
		String UserId = settings.getUserId();
		String OsUserId = settings.getDeviceId();
		String OsVersion = settings.getSdkVersion();
		String DeviceInfo = settings.getOsVersion();

		JSONObject obj = new JSONObject();
		obj.put(EventKey.mcc.toString(),mccValue);
		obj.put(EventKey.mnc.toString(),mncValue);
		obj.put(EventKey.roaming.toString(),isRoaming);
		if(isRoaming){
			obj.put(EventKey.networkMcc.toString(), opMccValue);
			obj.put(EventKey.networkMnc.toString(), opMncValue);
		}
		obj.put(EventKey.DevKey.toString(),DevKey);
		obj.put(EventKey.UserId.toString(),UserId);
		obj.put(EventKey.osUserId.toString(),OsUserId);
		obj.put(EventKey.sdkID.toString(),DevKey);
		obj.put(EventKey.sdkVersion.toString(),"2.1.5");
		obj.put(EventKey.osVersion.toString(),OsVersion);
		obj.put(EventKey.deviceInfo.toString(),DeviceInfo);

		return obj;
	}

	/**
	 * Static, so it works before any instance exists; entries wait until flushPendingEvents.
	 */
	public static void addEventToLocal(MetricsEvent localEvent){
		Logger.debugWithDetail("freeway MetricsHandler", "", "addEventToLocal=> adding local events into local list");
		synchronized(pendingLocalEvents){
			pendingLocalEvents.add(localEvent);
		}

	}

	/*
	 * Enables or disables client event processing.
	 */
	public void setClientEventsEnabled(boolean setClientEventsFlag) {
		Logger.debugWithDetail("freeway MetricsHandler", "", "enableClientEvents=> Previous: "
				+ clientEventsEnabled + ", Current: " + setClientEventsFlag);
		// Only a real change restarts the timer, but the pending list is flushed on every call;
		// when disabled, flushed events reach queueEvent and are dropped, and the list is still
		// cleared.
		if (this.clientEventsEnabled != setClientEventsFlag) {
			this.clientEventsEnabled = setClientEventsFlag;
			startEventUploadTimer();
		}
		flushPendingEvents();
	}

	/**
	 * Does nothing when no timer is active; the scheduler itself stays alive for reuse.
	 */
	public void cancelUploadTimer() {
		if (uploadTimer != null) {
			uploadTimer.cancel(true);
			uploadTimer = null;
			runPendingCollector();
		}
	}
	public void flushPendingEvents() {
		Logger.debugWithDetail("freeway MetricsHandler", "",
				"preparePendingEvents=> preparing local events which were added before initialization");
		synchronized(pendingLocalEvents){
			// submitEvent only enqueues, so holding the lock during the loop does not wait on
			// event processing.
			for (MetricsEvent event : (List<MetricsEvent>) pendingLocalEvents) {
				submitEvent(event);
			}

			pendingLocalEvents.clear();
		}
	}

	@Override
	public void init() {
		config = ServiceLocator
				.getComponent(SdkPreferences.class);
		networkStateManager = ServiceLocator
				.getComponent(NetworkStateManager.class);
		eventUploader = new MetricsTracker();

		// Seeds connectionType from the current network, since no broadcast may have arrived yet.
		onNetworkStateChanged(networkStateManager.getCurrentStatus(context));

		uploadEvents(EventDestination.All);
	}

}
