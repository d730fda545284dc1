/*
 * Collects stats and network state for a native core and uploads them on a background thread. The
 * constructor starts a dedicated HandlerThread whose Handler routes messages, keyed by ProcessStep
 * ordinals, to StatsMessageHandler. init must then fetch the network, eligibility and preference
 * components before start, stop or uploadFeeds use them. start records the network state, listens
 * for changes and queues an immediate collection. uploadFeeds gathers the native feeds, passes any
 * it gets to StatsUploader and, when asked, schedules the next run; stop cancels pending
 * collection and queues a stop message.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkChangeListener;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;
import com.meltario.freewaysdk.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatsManager implements NetworkStateManager.NetworkChangeListener, Initializable {

  /**
   * Network kind handed to the native core.
   */
  public enum STAT_TYPE {
    WIFI,
    WWAN
  }

  private static final String logTag = "freeway " + Utils.resolveString("");
  /**
   * Holds every ProcessStep indexed by ordinal, the same numbers this class sends as message
   * codes, so a code maps back to its step.
   */
  static final ProcessStep[] messageTypes = ProcessStep.values();
  private Context context;
  private HandlerThread workerThread;
  private Handler handler;
  /**
   * Seconds between collection runs, set in start; it is 0 before start, so an earlier
   * scheduleCollection would fire at once.
   */
  private int collectionIntervalSec;
  final StatsUploader uploader;

  List feeds = new ArrayList();

  private NetworkStateManager.NetworkState currentNetworkState;
  private NetworkStateManager networkStateManager;

  boolean running;
  /**
   * Replaced on every uploadFeeds call and passed to the native collector as its second argument.
   */
  String sessionId = Utils.generateId();

  private EligibilityManager eligibilityManager;
  private SdkPreferences configStore;

  public StatsManager(Context context) {
    this.context = context;
    workerThread = new HandlerThread("Stats Uploader Thread");
    workerThread.start();
    // messageCallback is a field initializer, which Java runs before the constructor body, so it
    // is already set here even though it is declared further down.
    handler = new Handler(workerThread.getLooper(), messageCallback);
    uploader = new StatsUploader(context, this);
  }

  @Override
  public void init() {
    networkStateManager =
        ServiceLocator.getComponent(NetworkStateManager.class);
    currentNetworkState = networkStateManager.getCurrentStatus(context);
    eligibilityManager =
        ServiceLocator.getComponent(EligibilityManager.class);
    configStore =
        ServiceLocator.getComponent(SdkPreferences.class);
  }

  private void updateNetworkState(NetworkStateManager.NetworkState networkState) {
    currentNetworkState = networkState;

    NetworkInfoKey operatorInfo = currentNetworkState.getOperatorInfo();

    String networkName = "";
    String networkMcc = "";
    String networkMnc = "";
    String networkType = "";

    // Any connection type other than TYPE_WIFI, mobile or not, is reported as WWAN.
    STAT_TYPE statType = currentNetworkState.getNetworkType()
        == ConnectivityManager.TYPE_WIFI ? STAT_TYPE.WIFI : STAT_TYPE.WWAN;
    if (operatorInfo != null) {
      networkName = operatorInfo.networkMcc;
      networkMcc = operatorInfo.networkMnc;
      networkMnc = operatorInfo.simMcc;
      networkType = operatorInfo.simMnc;
    }

    setNetworkStateNative(statType,
        currentNetworkState.getNetworkState().isRoaming(),
        networkName, networkMcc, networkMnc,
        networkType);
  }

  final void uploadFeeds(boolean isFeed) {

    // Clearing the reused list first keeps feeds from a previous run from being uploaded again.
    feeds.clear();
    sessionId = Utils.generateId();

    StatsUploader.Feed[] nativeFeeds =
        collectNativeFeeds(configStore.getString(PreferenceKey.AUTH_TOKEN),
            sessionId);

    if (nativeFeeds != null && nativeFeeds.length > 0) {
      feeds.addAll(Arrays.asList(nativeFeeds));
    }

    if (!feeds.isEmpty()) {
      uploader.upload(feeds);
    } else {
      Logger.debug(logTag, "");
    }

    // Schedule the next collection run
    if (isFeed) {
      scheduleCollection();
    }
  }

  private native StatsUploader.Feed[] collectNativeFeeds(String authToken,
      String deviceId);

  private void scheduleCollection() {
    // Dropping any pending START keeps at most one collection scheduled; with a 30 second interval
    // the delay is 30000 ms.
    handler.removeMessages(ProcessStep.START_STATS_COLLECTION.ordinal());
    handler.sendMessageDelayed(handler.obtainMessage
        (ProcessStep.START_STATS_COLLECTION.ordinal()), collectionIntervalSec
        * 1000);
  }

  private native void startServiceNative(boolean isEligible, boolean isExpired,
      boolean isSponsored, boolean restart);

  private native void setNetworkStateNative(STAT_TYPE networkType,
      boolean isRoaming, String networkName,
      String countryCode, String networkCode,
      String detail);

  final native void stopServiceNative();

  private Handler.Callback messageCallback = new StatsMessageHandler(this);

  public void resetEligibility() {
    if (running) {
      eligibilityManager.onEvent(null);
    }
  }

  public void stop(boolean wipeStats) {
    networkStateManager.unregisterListener(this);
    handler.removeMessages(ProcessStep.START_STATS_COLLECTION.ordinal());
    Message message = handler.obtainMessage(ProcessStep.STOP_STATS_COLLECTION
        .ordinal());
    if (wipeStats) {
      // arg1 of 1 asks the stop handling to wipe stats; otherwise it keeps the default of 0.
      message.arg1 = 1;
    }
    message.sendToTarget();
  }

  public void startService(boolean isEligible, boolean isExpired, boolean
      isSponsored) {
    String startLogTag =
        String.format(Utils.resolveString(""), isEligible,
            isExpired, isSponsored);
    Logger.debugWithDetail(logTag, "", startLogTag);
    // Entries from this method always pass restart as false.
    startServiceNative(isEligible, isExpired, isSponsored, false);
  }

  public void start() {
    collectionIntervalSec = TimingConfig.getShortTimeout();
    updateNetworkState(networkStateManager.getCurrentStatus(context));
    networkStateManager.registerListener(this);
    // A stop still waiting in the queue is dropped, so a quick stop followed by start leaves
    // collection scheduled.
    handler.removeMessages(ProcessStep.STOP_STATS_COLLECTION.ordinal());
    handler.sendEmptyMessage(ProcessStep.START_STATS_COLLECTION.ordinal());
  }

  public boolean isRunning() {
    return running;
  }

  @Override
  public void onNetworkUpdate(Intent intent,
      NetworkStateManager.NetworkState networkState) {
    updateNetworkState(networkState);
  }
}
