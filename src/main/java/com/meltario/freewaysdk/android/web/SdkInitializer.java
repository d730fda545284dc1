/*
 * Starts the SDK on a dedicated worker thread. start wraps the keys in InitParams, queues a START
 * message on a worker Handler whose callback is an SdkMessageHandler built from this instance, and
 * returns a Future created at construction. initialize starts the domain cache and aborts with
 * UNKNOWN if that Future was cancelled first. Otherwise it may register and load custom native
 * libraries, then needs the native hook to succeed before passing control to
 * EligibilityManager.startEligibility with an InitCallback. Errors reach the app as an
 * InitResultTask posted to the main-thread handler. The static accessors expose this instance's
 * handlers, components and flags to the classes it works with.
 */
package com.meltario.freewaysdk.android.web;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.meltario.freewaysdk.android.Delegate;
import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.SponsoredSessionHandler;
import com.meltario.freewaysdk.android.ProcessStep;
import com.meltario.freewaysdk.android.SdkPreferences;
import com.meltario.freewaysdk.android.SdkStateGuard;
import com.meltario.freewaysdk.android.SdkState;
import com.meltario.freewaysdk.android.MetricsReporter;
import com.meltario.freewaysdk.android.Logger;
import com.meltario.freewaysdk.android.SdkMessageHandler;
import com.meltario.freewaysdk.android.InitCallback;
import com.meltario.freewaysdk.android.InitResultTask;
import com.meltario.freewaysdk.android.InitFuture;
import com.meltario.freewaysdk.android.InitParams;
import com.meltario.freewaysdk.android.ServiceLocator;
import com.meltario.freewaysdk.android.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public class SdkInitializer {


    private static final String logTag = "freeway " + Utils.decodeString("");
    private static final String sdkTag = "freeway " + Delegate.class.getSimpleName();
    /**
     * sendMessage puts a step's ordinal in Message.what, so this cached values() array lets a
     * receiver turn that number back into a step. Reordering the enum constants changes which step
     * a queued number means.
     */
    private static final ProcessStep[] processSteps = ProcessStep.values();

    /**
     * Static, so every constructor call overwrites it and the most recent instance's value wins.
     */
    private static long initTime;
    /**
     * initialize aborts on a cancelled Future only while this is false. Other classes read and
     * write it through the static accessors.
     */
    private boolean initialized;

    private final EligibilityManager eligibilityManager =
            ServiceLocator.getComponent(EligibilityManager.class);
    private final SdkPreferences preferences =
            ServiceLocator.getComponent(SdkPreferences.class);
    private final MetricsReporter metricsReporter =
            ServiceLocator.getComponent(MetricsReporter.class);
    /**
     * Field initializers run before the constructor body, so this callback already exists when the
     * worker Handler is built.
     */
    private final Handler.Callback messageCallback = new SdkMessageHandler(this);

    private Context context;
    /**
     * Created with the no-argument Handler(), so it binds to the looper of the thread running the
     * constructor. That thread must have a Looper, or construction throws.
     */
    private Handler mainHandler;
    private final Handler workerHandler;
    private final HandlerThread handlerThread;
    private final Future initFuture;
    private final Map options;
    private final Delegate delegate;

    private DomainCacheManager domainCacheManager;



    public static Handler getWorkerHandler(SdkInitializer sdkInitializer) {
        return sdkInitializer.workerHandler;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static Handler getMainHandler(SdkInitializer sdkInitializer) {
        return sdkInitializer.mainHandler;
    }

    public static Delegate getDelegate(SdkInitializer sdkInitializer) {
        return sdkInitializer.delegate;
    }

    public static Map getOptions(SdkInitializer sdkInitializer) {
        return sdkInitializer.options;
    }

    public static MetricsReporter getMetricsReporter(SdkInitializer sdkInitializer) {
        return sdkInitializer.metricsReporter;
    }

    public static Context getContext(SdkInitializer sdkInitializer) {
        return sdkInitializer.context;
    }

    public static String getSdkTag() {
        return sdkTag;
    }

    public static SdkPreferences getPreferences(SdkInitializer sdkInitializer) {
        return sdkInitializer.preferences;
    }

    public static EligibilityManager getEligibilityManager(SdkInitializer sdkInitializer) {
        return sdkInitializer.eligibilityManager;
    }

    public static long getInitTime() {
        return initTime;
    }

    public static ProcessStep[] getProcessSteps() {
        return processSteps;
    }

    public static void dispatchError(SdkInitializer sdkInitializer, ErrorCode errorCode) {
        sdkInitializer.notifyError(errorCode);
    }

    public static boolean isInitialized(SdkInitializer sdkInitializer) {
        return sdkInitializer.initialized;
    }

    /**
     * Returns the flag so a caller can set it and use it in one expression.
     */
    public static boolean setInitialized(SdkInitializer sdkInitializer, boolean flag) {
        sdkInitializer.initialized = flag;
        return flag;
    }

    public SdkInitializer(Delegate delegate, long initTime,
                          Map options, Context context) {
        SdkInitializer.initTime = initTime;
        this.context = context;

        // The thread must be started before getLooper() is called. Otherwise getLooper() returns
        // null and the worker Handler would have no looper.
        handlerThread = new HandlerThread("Sdk-Intializer");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), messageCallback);
        mainHandler = new Handler();
        initFuture = new InitFuture(this, null);

        this.delegate = delegate;
        this.options = options;

        this.domainCacheManager = ServiceLocator.getComponent(DomainCacheManager.class);
    }

    /**
     * Returns at once. The work runs later on the worker thread, and its outcome is reported
     * through the returned Future or the error path.
     */
    public Future start(String developerKey, String userId,
                        String sponsorId) {
        sendMessage(ProcessStep.START, new InitParams(this,
                developerKey, userId, sponsorId));
        return this.initFuture;
    }

    public void sendMessage(ProcessStep processStep,
                            InitParams initParams) {
        Message message = workerHandler.obtainMessage();
        message.what = processStep.ordinal();
        message.obj = initParams;
        workerHandler.sendMessage(message);
    }

    /**
     * The result task runs on the main thread, while the cached limit is applied right away on the
     * calling thread.
     */
    private void notifyError(ErrorCode errorCode) {
        mainHandler.post(new InitResultTask(this, errorCode));
        SponsoredSessionHandler.applyCachedLimit();
    }

    public void initialize(String developerKey, String userId,
                           String sponsorId) {


        // Runs before the cancellation check, so the domain cache starts even when initialization
        // is then abandoned.
        domainCacheManager.start();

        if (initFuture.isCancelled() && !initialized) {
            Logger.errorWithDetail(logTag, "", "start=> mDriverTask object has been " +
                    "canceled during initialization. So setting SDK State " +
                    "to UNIITIALIZED and sending errorCode in " +
                    "afterInitialization callback as UNKNOWN");
            SdkStateGuard.setState(SdkState.UNIITIALIZED);
            notifyError(ErrorCode.UNKNOWN);
            return;
        }
        String mCustomLibPath = Utils.getCustomLibPath(context);
        String[] libNames = Utils.getCustomLibNames(context, mCustomLibPath);
        if (libNames != null && libNames.length > 0) {
            nativeSetCustomSharedLibraries(true, libNames, mCustomLibPath, Utils.getTargetApiLevel(context));
            // Names are always registered with native code when present, but actual loading
            // happens only if native code allows it for the running API level.
            if (nativeShouldEnableCustomLibraryLoad(Build.VERSION.SDK_INT)) {
                loadSharedLibraries(libNames);
            }
        }

        // Every path past this point depends on the hook. Failure ends initialization as
        // UNSUPPORTED_DEVICE.
        boolean isHookSuccess = hookCall();
        String hookTrace = String.format(Utils.decodeString(""), isHookSuccess);
        Logger.debugWithDetail(logTag, "", hookTrace);

        if (!isHookSuccess) {
            Logger.errorWithDetail(logTag, "", "Native Call Hook failed. So setting SDK State to UNIITIALIZED and sending errorCode in afterInitialization callback as UNSUPPORTED_DEVICE");
            SdkStateGuard.setState(SdkState.UNIITIALIZED);
            eligibilityManager.stopEligibility(null);
            // RELEASE is queued behind the current message, so it runs on the worker thread after
            // this method returns.
            workerHandler.sendMessage(workerHandler.obtainMessage(ProcessStep.RELEASE.ordinal()));
            notifyError(ErrorCode.UNSUPPORTED_DEVICE);
            return;
        }
        // Success path. The SDK result now depends on InitCallback, which gets this instance and
        // the developer and sponsor keys.
        eligibilityManager.startEligibility(new InitCallback(this, developerKey, sponsorId),
                developerKey, userId, sponsorId, delegate);
    }

    /**
     * Maps each name to a load state, 0 for pending and 1 for loaded. LinkedHashMap keeps the
     * input order, and duplicate names collapse to one entry. Names that native code reports as
     * blacklisted are left out, so the map can be smaller than the input.
     */
    private Map buildLibraryMap(String[] nativeLibs) {
        Map result = new LinkedHashMap();
        for (int i = 0; i < nativeLibs.length; i++) {
            boolean shouldSkip = nativeIsSharedLibBlackListed(nativeLibs[i]);
            if (shouldSkip) continue;
            result.put(nativeLibs[i], 0);
        }
        return result;
    }

    /**
     * Loads in repeated passes, because a library can fail until another one it needs is loaded.
     * Example: with A needing B, pass one fails on A and loads B, pass two loads A, and the count
     * of 2 reaches the maximum, so it stops.
     */
    public void loadSharedLibraries(String[] libs) {
        String trace = String.format(Utils.decodeString(""), libs.length);
        Logger.debugWithDetail(logTag, "", "" + trace);
        if (!(libs.length <= 0)) {

            Map nativeLibNamesMap = buildLibraryMap(libs);

            // Counted after filtering, so this is the target that stops the loop once every
            // remaining library has loaded.
            int maxLoadSize = nativeLibNamesMap.size();
            String traceCustomId = String.format(Utils.decodeString(""), maxLoadSize);
            Logger.debugWithDetail(logTag, "", "" + traceCustomId);

            if (!(maxLoadSize <= 0)) {
                int successLoadCount = 0;
                // Set to 1 when a pass loads anything. A pass that loads nothing ends the loop,
                // since further passes could not change the outcome.
                int atLeastOneSuccess;
                // repeat passes while a pass still loads something, since load order may matter
                do {
                    String customIdDetectedTrace = String.format(Utils.decodeString(""));
                    Logger.debugWithDetail(logTag, "", "" + customIdDetectedTrace);
                    atLeastOneSuccess = 0;
                    for (Map.Entry entry : (Set<Map.Entry>) nativeLibNamesMap.entrySet()) {
                        String nativeLibName = (String) entry.getKey();
                        // skip libraries already loaded
                        if ((Integer) entry.getValue() == 1) {
                            continue;
                        }

                        try {
                            // System.loadLibrary expects the bare name, so "libfoo" becomes "foo".
                            // A name that is exactly "lib" is kept as it is.
                            if (nativeLibName.startsWith("lib")) {
                                nativeLibName = nativeLibName.length() > 3 ? nativeLibName.substring(3) : nativeLibName;
                            }

                            if (nativeLibName.endsWith("")) {
                                nativeLibName = nativeLibName.replace("", "");
                            }

                            String trace1 = String.format(Utils.decodeString(""), nativeLibName);
                            Logger.debugWithDetail(logTag, "", "" + trace1);
                            // A library already loaded by the same class loader returns without
                            // error, so names that resolve to the same library still count as
                            // loaded.
                            System.loadLibrary(nativeLibName);
                            String trace2 = String.format(Utils.decodeString(""), entry.getKey());
                            Logger.debugWithDetail(logTag, "", "" + trace2);
                            ++successLoadCount;
                            atLeastOneSuccess = 1;
                            // mark as loaded
                            nativeLibNamesMap.put((String) entry.getKey(), 1);
                        } catch (UnsatisfiedLinkError | SecurityException | NullPointerException securityException) {
                            Logger.errorThrowable(securityException);
                        }
                    }

                    String trace3 = String.format(Utils.decodeString(""), successLoadCount);
                    Logger.debugWithDetail(logTag, "", "" + trace3);
                } while ((atLeastOneSuccess != 0) && (successLoadCount < maxLoadSize));
            }
            // The map is local, so clearing it only drops the name references once loading is
            // done.
            nativeLibNamesMap.clear();
        }
    }

    /**
     * Static, unlike the other native methods, so it can be called without an instance binding.
     * Every native method needs its implementation loaded before the call, or it throws
     * UnsatisfiedLinkError.
     */
    private static native void nativeSetCustomSharedLibraries(boolean enable, String[] libNames, String customLibPath, int targetAPILevel);

    private native boolean nativeIsSharedLibBlackListed(String libName);

    private native boolean nativeShouldEnableCustomLibraryLoad(int androidAPILevel);

    private native boolean hookCall();


}
