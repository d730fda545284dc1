/*
 * Watches Android connectivity broadcasts, turns the active network into a NetworkState snapshot,
 * and tells listeners and the metrics components when that snapshot changes. onReceive is the
 * entry point: it calls getCurrentStatus, hands the result to MetricsHandler, compares it with
 * previousState, and then either dispatches at once (a connection) or schedules a
 * DelayedNetworkCallback 8 seconds out (a loss). Any pending callback is cancelled when a newer
 * differing state arrives. Dispatch posts a NetworkListenerNotifier to the main looper, or runs a
 * NetworkStateUpdateTask on a single-thread executor, and records the transition through
 * MetricsReporter. init fills the metrics fields; until it runs they stay null and the metrics
 * steps are skipped.
 */
package com.meltario.freewaysdk.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.meltario.freewaysdk.android.DelayedNetworkCallback;
import com.meltario.freewaysdk.android.NetworkStateUpdateTask;
import com.meltario.freewaysdk.android.SdkPreferences;
import com.meltario.freewaysdk.android.NetworkListenerNotifier;
import com.meltario.freewaysdk.android.event.MetricsHandler;
import com.meltario.freewaysdk.android.MetricsReporter;
import com.meltario.freewaysdk.android.Logger;
import com.meltario.freewaysdk.android.HashUtils;
import com.meltario.freewaysdk.android.ConnectionState;
import com.meltario.freewaysdk.android.NetworkInfoKey;
import com.meltario.freewaysdk.android.AppContext;
import com.meltario.freewaysdk.android.ServiceLocator;
import com.meltario.freewaysdk.android.Initializable;
import com.meltario.freewaysdk.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NetworkStateManager extends BroadcastReceiver implements
		Initializable {

	private static final String logTag = "freeway "
			+ Utils.getString("");

	/**
	 * Static, so every instance shares one listener registry; add and remove lock on the list
	 * itself.
	 */
	private static List<NetworkChangeListener> listeners = new ArrayList<NetworkChangeListener>();
	private SdkPreferences config;

	/**
	 * Last state that passed the filter in onReceive; null until the first one, which therefore
	 * counts as a change.
	 */
	private NetworkState previousState;

	/**
	 * Selects where broadcasts are received and how changes are dispatched: false means a
	 * HandlerThread receives them and listeners are notified via the main looper.
	 */
	private boolean mainThread = false;
	/**
	 * Runs the delayed loss callbacks on one thread, so they execute one at a time.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Static: when true, a mobile connection is reported as roaming regardless of what NetworkInfo
	 * says.
	 */
	private static boolean forceRoaming;
	private HandlerThread handlerThread;
	private Handler handler;
	private MetricsReporter eventRecorder;
	private MetricsHandler metricsHandler;
	/**
	 * Set only by the no-argument constructor; a disabled instance registers no receiver and
	 * ignores onReceive.
	 */
	private boolean disabled = false;
	/**
	 * Set only when the listener set actually changes; read and reset through the static accessors
	 * below.
	 */
	private boolean listenerChanged = false;

	public NetworkStateManager(Context c) {
		registerNetworkReceiver(c);
	}

	/**
	 * Creates an inert instance with no broadcast registration.
	 */
	public NetworkStateManager() {
		this.disabled = true;
	}

	public static String getLogTag() {
		return logTag;
	}

	/**
	 * Registers for both connectivity and Wi-Fi state broadcasts; a null context leaves the
	 * instance unregistered without error.
	 */
	private void registerNetworkReceiver(Context c) {
		if (c != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			if (mainThread) {
				c.registerReceiver(this, filter);
			} else {
				/*
				 * Receive the broadcasts on a separate background thread.
				 */
				handlerThread = new HandlerThread("NetworkStateManager");
				handlerThread.start();

				// The handler binds onReceive callbacks to the new thread's looper, so state
				// evaluation runs off the UI thread.
				handler = new Handler(handlerThread.getLooper());
				c.registerReceiver(this, filter, null, handler);
			}
		}
	}

	/**
	 * Creates a fresh main-looper Handler per call; the notifier runs later on the UI thread,
	 * after this method returns.
	 */
	private void notifyOnMainThread(Intent intent, NetworkState networkState) {
		new Handler(Looper.getMainLooper())
				.post(new NetworkListenerNotifier(this, intent, networkState));
	}

	/**
	 * Notifies listeners of the new state, then reports the transition with a span from
	 * logStartTime to now; when previous is null (the first state seen) nothing is reported.
	 */
	private void dispatchStateChange(NetworkState previousNetworkState,
			NetworkState newNetworkState, Intent intent, long logStartTime) {
		if (mainThread) {
			executor.execute(new NetworkStateUpdateTask(this, intent,
					newNetworkState));
		} else {
			notifyOnMainThread(intent, newNetworkState);
		}

		if (previousNetworkState != null) {
			if (eventRecorder != null)
				eventRecorder
						.reportNetworkChange(previousNetworkState,
								newNetworkState, logStartTime,
								System.currentTimeMillis());
		}
	}

	/**
	 * Static bridge to the private notify path for callers holding a manager reference.
	 */
	public static void notifyOnMainThreadFor(NetworkStateManager manager, Intent intent,
			NetworkState networkState) {
		manager.notifyOnMainThread(intent, networkState);
	}

	public static void dispatchStateChangeFor(NetworkStateManager manager,
			NetworkState previousNetworkState,
			NetworkState newNetworkState, Intent intent, long logStartTime) {
		manager.dispatchStateChange(previousNetworkState, newNetworkState, intent, logStartTime);
	}

	public static boolean isListenerChanged(NetworkStateManager manager) {
		return manager.listenerChanged;
	}

	public static boolean setListenerChanged(NetworkStateManager manager, boolean changed) {
		manager.listenerChanged = changed;
		return changed;
	}

	/**
	 * Runs NetworkStateUpdateTask instances one at a time in submission order.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * A null context gives null. No active or unavailable network, or a disconnected one, gives
	 * NO_CONNECTION with type -4. A connected network gives CONNECTED with its real type and
	 * roaming flag. A connecting one gives CONNECTING with type -4. Since -4 is not TYPE_MOBILE,
	 * only connected mobile states carry operator info.
	 */
	public NetworkState getCurrentStatus(Context context) {
		if (context == null)
			return null;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		ConnectionState state;
		NetworkState result = null;

		if (info == null || !info.isAvailable()) {
			Logger.debug(logTag,
					"");
			state = ConnectionState.NO_CONNECTION;
			result = new NetworkState(this, state, -4);
			return result;
		}

		if (info.isConnected()) {
			Logger.debug(logTag,
					"");
			state = ConnectionState.CONNECTED;
			boolean isRoaming = info.isRoaming();
			// Forced roaming applies only to mobile; for example a Wi-Fi connection keeps
			// info.isRoaming() even with forceRoaming set.
			if (forceRoaming && info.getType() == ConnectivityManager.TYPE_MOBILE) {
				isRoaming = forceRoaming;
			}
			// The flag is written onto the ConnectionState before NetworkState reads it in its
			// constructor, so this order matters.
			state.setRoaming(isRoaming);
			result = new NetworkState(this, state, info.getType());
			return result;
		} else if (info.isConnectedOrConnecting()) {
			Logger.debug(logTag,
					"");
			state = ConnectionState.CONNECTING;
			result = new NetworkState(this, state, -4);
			return result;
		} else {
			Logger.debug(logTag,
					"");
			state = ConnectionState.NO_CONNECTION;
			result = new NetworkState(this, state, -4);
			return result;
		}
	}

	@Override
	public void init() {
		config = ServiceLocator
				.getComponent(SdkPreferences.class);
		eventRecorder = ServiceLocator
				.getComponent(MetricsReporter.class);
		metricsHandler = ServiceLocator
				.getComponent(MetricsHandler.class);

	}

	public void shutdown() {

	}

	@Override
	public void onReceive(Context c, Intent intent) {
		// Taken before any work so the reported transition span includes the state lookup.
		long logStartTime = System.currentTimeMillis();

		if (c != null && !disabled) {

			Logger.debugWithDetail(logTag,
					"",
					" NetworkChange Broadcast onReceive");

			HashUtils.logIntent(intent);

			NetworkState currentState = getCurrentStatus(c);
			
			// Metrics see every evaluated state, including CONNECTING and repeats, before the
			// change filter below.
			if (metricsHandler != null)
				metricsHandler.onNetworkStateChanged(currentState);
			
			// CONNECTING states stop here, so previousState keeps the last settled state and
			// nothing is dispatched or cancelled while a connection is forming.
			if (currentState != null
					&& (currentState.networkState.equals(ConnectionState.CONNECTED)
							|| currentState.networkState.equals(ConnectionState.NO_CONNECTION) || currentState.networkState.equals(ConnectionState.NOT_CONNECTED))) {

				// Equality covers type, state, roaming and operator info, so a roaming flip or an
				// operator change on the same network counts as a change.
				if (previousState == null
						|| !previousState.equals(currentState)) {

					/*
					 * The state changed: cancel the pending delayed update, if any.
					 */

					if (mDelayedRunnable != null) {
						DelayedNetworkCallback.setCancelledOf(mDelayedRunnable, true);
						
						mDelayedRunnable = null;
						
						Logger.debugWithDetail(logTag,"",
								"setting cancel flag to true in mDelayedRunnable");
					}

					/*
					 * Cancel the previously scheduled update as well.
					 */
					if (mShceduledFuture != null) {
						mShceduledFuture.cancel(true);
						mShceduledFuture = null;
						
						Logger.debugWithDetail(logTag,"",
								"canceling mShceduledFuture object");
					}

					// Example: Wi-Fi drops (NO_CONNECTION, scheduled for 8000 ms) and returns 3
					// seconds later; the CONNECTED broadcast differs, cancels the pending callback
					// above before it runs and dispatches at once, so listeners never receive the
					// brief loss.
					if (currentState.networkState
							.equals(ConnectionState.NO_CONNECTION)
							|| currentState.networkState.equals(ConnectionState.NOT_CONNECTED)) {
						/*
						 * report the lost connection after a delay
						 */
						
						Logger.debugWithDetail(logTag,"",
								"Scheduling network with delay. Delay time in millis = 8000");
						// The callback captures previousState as it was before this update, so the
						// delayed report describes the transition out of the last settled state.
						mDelayedRunnable = new DelayedNetworkCallback(this, intent,
								previousState, currentState, logStartTime);
						mShceduledFuture = scheduler.schedule(mDelayedRunnable,
								8000L,
								TimeUnit.MILLISECONDS);

					} else {
						
						Logger.debugWithDetail(logTag,"",
								"Updating network without delay.");
						dispatchStateChange(previousState, currentState,
								intent, logStartTime);
					}
					// Updated even when dispatch is deferred, so a repeated loss broadcast within
					// the delay compares equal and does not restart the timer.
					previousState = currentState;
				} else {
					Logger.debugWithDetail(logTag,"",
							"mPreviousNetworkState and currentState are equal. below are detail of both:");
					logNetworkState(previousState);
					logNetworkState(currentState);
				}
			} else {
				Logger.debugWithDetail(logTag,"",
						"current status: "
								+ (currentState != null ? currentState.networkState
										.name()
										: null)
								+ " mPreviousNetworkState and status deatils:");
				logNetworkState(previousState);
				logNetworkState(currentState);
			}
		}
	}

	/**
	 * Set together when a loss is scheduled and cleared together when a later differing state
	 * cancels them.
	 */
	private DelayedNetworkCallback mDelayedRunnable;
	private ScheduledFuture mShceduledFuture;

	/**
	 * Writes one debug line with type, state, roaming and, for mobile states, the operator codes;
	 * a null state logs only the prefix.
	 */
	private void logNetworkState(NetworkState networkState) {
		StringBuilder logs = new StringBuilder(
				"NetworkState details:  ");
		if (networkState != null) {
			logs.append("ConnectionType: ");
			logs.append(networkState.networkType);
			logs.append(", NetworkType: ");
			logs.append(networkState.getNetworkType());
			logs.append(", IsRoaming: ");
			logs.append(networkState.roaming);
			logs.append(", NetworkState: ");
			logs.append(networkState.networkState.name());
			logs.append(" ");

			if (networkState.operatorInfo != null) {
				logs.append(", operatorMCC: ");
				logs.append(networkState.operatorInfo.networkMcc);
				logs.append(", operatorMNC: ");
				logs.append(networkState.operatorInfo.networkMnc);
				logs.append(networkState.operatorInfo.simMcc);
				logs.append(networkState.operatorInfo.simMnc);
				logs.append(", OperatorInfo.IsRoaming: ");
				logs.append(networkState.operatorInfo.roaming);
			}
		}

		Logger.debugWithDetail(logTag, "", logs.toString());

	}

	/**
	 * Duplicates are detected with contains, which relies on the listener's equals.
	 */
	public void registerListener(NetworkChangeListener listener) {
		synchronized (listeners) {
			if(!listeners.contains(listener)) {
				listenerChanged = true;
				listeners.add(listener);
			}

		}
	}

	/**
	 * Removing an absent listener leaves listenerChanged untouched.
	 */
	public void unregisterListener(NetworkChangeListener listener) {
		synchronized (listeners) {
			if(listeners.contains(listener)) {
				listenerChanged = true;
				listeners.remove(listener);
			}

		}
	}

	/**
	 * Returns the shared list itself, not a copy; iterate it under synchronized(listeners) to
	 * match the locking used here.
	 */
	public static List<NetworkChangeListener> getListeners() {
		return listeners;
	}

	/*
	 * Forces the roaming flag for mobile connections and re-evaluates the
	 * current network state.
	 */
	public void setForceRoaming(Context ctx, boolean forceRoaming) {
		this.forceRoaming = forceRoaming;
		// The empty Intent runs the full onReceive path; on a connected mobile network a changed
		// roaming flag makes the new state differ from previousState, so it is dispatched.
		onReceive(ctx, new Intent());

	}

	public interface NetworkChangeListener {
		void onNetworkUpdate(Intent intent, NetworkState networkState);
	}

	/**
	 * Snapshot of one evaluation with final fields; they are package-visible for logging and
	 * comparison.
	 */
	public static class NetworkState {
		final int networkType;
		final ConnectionState networkState;
		final NetworkInfoKey operatorInfo;
		final boolean roaming;
		final NetworkStateManager manager;

		public NetworkState(NetworkStateManager manager, ConnectionState ns, int networkType) {
			this.manager = manager;
			this.networkState = ns;
			this.networkType = networkType;
			// Read once here, so this snapshot keeps the roaming value it had at construction.
			this.roaming = ns.isRoaming();
			NetworkInfoKey opInfo = null;
			// Operator codes are looked up only for mobile; other types keep operatorInfo null.
			if (this.networkType == ConnectivityManager.TYPE_MOBILE) {
				String[] mccMnc =  Utils.getNetworkMccMnc(AppContext.getAppContext());
				String[] simMccMnc = Utils.getSimMccMnc(AppContext.getAppContext());
				// Both the network and SIM code arrays must be non-empty; otherwise an error is
				// logged and operatorInfo stays null, which equals treats as a comparable value.
				if (mccMnc != null && mccMnc.length > 0 && simMccMnc != null && simMccMnc.length > 0) {
					opInfo = new NetworkInfoKey(this, mccMnc[0],
							mccMnc[1], simMccMnc[0], simMccMnc[1], ns.isRoaming());
				}
				else {
					Logger.error(NetworkStateManager.getLogTag(),"");
				}
			}

			this.operatorInfo = opInfo;
		}

		public ConnectionState getNetworkState() {
			return networkState;
		}
		public int getNetworkType() {
			return networkType;
		}

		public NetworkInfoKey getOperatorInfo() {
			return operatorInfo;
		}
		public boolean isRoaming() {
			return roaming;
		}

		/**
		 * Two states are equal when type, state and roaming match and their operator infos are
		 * both null or the first's equals accepts the second.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if ((o == null) || !(o instanceof NetworkState)) return false;

			NetworkState b = (NetworkState) o;

			final boolean equalsTypes = networkType == b.networkType
					&& networkState == b.networkState && roaming == b.roaming;

			boolean infoFlag;

			if (operatorInfo != null)
				infoFlag = operatorInfo.equals(b.operatorInfo);
			else
				infoFlag = b.operatorInfo == null;

			return equalsTypes && infoFlag;
		}
	}
}
