/*
 * Exposes the SDK's static public API and passes most calls through SdkStateGuard.validateAction
 * before they touch the eligibility manager, the native layer or the stored settings. The full
 * initialize fills SdkSettings and merges a local config file. It binds the service components
 * once, then checks OS version, arguments, network and API endpoint. Only after that does it move
 * the state to INITIALIZING and start an SdkInitializer, whose Future is handed to the Delegate.
 * Sponsorship start and stop, status, registration and many config params read the static
 * components set by that first binding, so they only act after initialize has run. close shuts the
 * native session, stops sponsorship and returns the state to uninitialized, while the bound
 * components stay for the next initialize.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.utils.Utils;
import com.meltario.freewaysdk.android.web.SdkInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;

/**
 * Entry point of the SDK: initialization, sponsored session control, status queries and
 * configuration. A valid developer key and a Delegate are needed to initialize the SDK;
 * a StatusChangeCallback can be registered to be notified about status changes.
 */
public class Session
{
    /**
     * initializeManagers fills the six component fields together, and nothing here resets them, so
     * a null means the components were never bound. Some methods null-check only
     * eligibilityManager and then use domainCacheManager or statsManager alongside it.
     */
    private static EligibilityManager eligibilityManager;
    private static StatsManager statsManager;
    private static SdkPreferences configStore;
    private static DomainCacheManager domainCacheManager;
    private static SDKAutoInitializer autoInitializer;
    private static MetricsReporter metricsReporter;
    /**
     * Set only by the full initialize, after the delegate, context and key checks pass. The
     * roaming config param reads it to get the current connection state.
     */
    private static Context context;
    /**
     * Holds trimmed key/value pairs read by loadConfigFile and is created lazily on the first
     * valid entry. Entries accumulate across loads, and close empties the map but keeps the
     * object. Whatever initialize does not remove is passed on to SdkInitializer.
     */
    private static Map fileConfig;

    static final String logTag = "" + Utils.decode("");

    /**
     * Tag for the log lines written around the Delegate callback, taken from the interface's
     * simple name.
     */
    private static final String delegateTag = "" + Delegate.class.getSimpleName();
    /**
     * Becomes true after the first initialize binds the components and prepares the WebView. close
     * does not reset it, so binding happens once for the life of the loaded class.
     */
    private static boolean componentBound = false;
    /**
     * Written by setNonSponsoredContinued and read by isSponsoredActive, where it alone can keep
     * sponsorship active whatever the status.
     */
    private static boolean nonSponsoredContinued = false;

    /**
     * Runs on first use of the class, before any of its static methods, so the native library
     * behind the native methods is loaded before any of them can be called. The logger starts at
     * ERROR, and device info is logged here with a null context because no context exists yet.
     */
    static
    {
        Logger.setLevel(LogLevel.ERROR);
        Logger.debug(logTag, "");
        logDeviceInfo(null);
        System.loadLibrary("");
    }

    /**
     * Reports whether initialize has already bound the service components; it stays true after
     * close.
     */
    public static boolean isComponentBound()
    {
        return componentBound;
    }

    /**
     * Native switch that the non-sponsored config param and applyNonSponsoredState both drive.
     */
    private static native void continueNonSponsoredConnection(boolean contSponsored);

    /**
     * Called by initialize with Build.VERSION.SDK_INT right after the state moves to INITIALIZING.
     */
    private static native void setAndroidSdkApiLevel(int apiLevel);

    /**
     * Applies a level to both the Java Logger and the native layer. A null level changes nothing
     * and yields INVALID_ARGUMENT; any real level yields NONE.
     */
    private static ErrorCode applyLogLevel(LogLevel level)
    {
        ErrorCode errorCode = ErrorCode.NONE;

        if (level != null)
        {
            Logger.setLevel(level);
            // The native side receives the enum ordinal, so reordering the LogLevel constants
            // changes which level native code applies.
            nativeSetLogLevel(level.ordinal());
            Log.i(logTag, level + " " + Utils.decode(""));
        }
        else
        {
            errorCode = ErrorCode.INVALID_ARGUMENT;
        }
        return errorCode;
    }

    /**
     * Receives the array exactly as setSponsoredIPs was given it, null included.
     */
    private static native void nativeSetIps(String[] ips);

    private static native void nativeSetLogLevel(int ordinal);

    /**
     * Shared body of sponsorship start. A test request skips the state guard, does not change the
     * state, sends no session event and reports no metrics, but still calls the eligibility
     * manager.
     */
    protected static ErrorCode startSponsorship(boolean testRequest)
    {
        long timestampStart = System.currentTimeMillis();
        ErrorCode errorCode = SdkStateGuard.validateAction(SdkAction.START_SPONSORSHIP);

        // When testRequest is true, the guard result is ignored and then overwritten by the
        // manager's code.
        if (errorCode == ErrorCode.NONE || testRequest)
        {
            errorCode = eligibilityManager.startSponsorship(testRequest);
            if (errorCode == ErrorCode.NONE)
            {
                // update the sdk state and report the start action
                if (!testRequest)
                {
                    SdkStateGuard.setState(SdkState.START_SPONSORSHIP);
                    dispatchSessionEvent(StartStopAction.START);
                    Logger.debug(logTag, "");
                }
            }
            else
            {
                Logger.warn(logTag, "", "" + errorCode);
            }
        }
        else
        {
            Logger.warn(logTag, "", "" + errorCode + "" + testRequest + "" + SdkStateGuard.getState());
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));

        // getStatus is evaluated before the end time argument, so the reported status is the one
        // after the start attempt.
        if (!testRequest && metricsReporter != null)
        {
            metricsReporter.reportSponsorshipStart(getStatus(), errorCode, timestampStart, System.currentTimeMillis());
        }
        return errorCode;
    }

    /**
     * Shared body of sponsorship stop. Unlike start, the state moves to STOP_SPONSORSHIP before
     * the manager is asked, so it stays there even if the manager returns an error. Metrics for a
     * stop are sent by stopSponsoredSession, not here.
     */
    protected static ErrorCode stopSponsorship(boolean closeSockets, boolean testRequest)
    {
        long timestampStart = System.currentTimeMillis();
        ErrorCode errorCode = SdkStateGuard.validateAction(SdkAction.STOP_SPONSORSHIP);

        if (errorCode == ErrorCode.NONE || testRequest)
        {
            if (!testRequest)
            {
                SdkStateGuard.setState(SdkState.STOP_SPONSORSHIP);
            }

            errorCode = eligibilityManager.stopSponsorship(closeSockets);
            if (errorCode == ErrorCode.NONE)
            {
                // report the stop action
                if (!testRequest)
                {
                    dispatchSessionEvent(StartStopAction.STOP);
                    Logger.debug(logTag, "");
                }
            }
            else
            {
                Logger.warn(logTag, "", "" + errorCode);
            }
        }
        else
        {
            Logger.warn(logTag, "", "" + errorCode + "" + testRequest + "" + SdkStateGuard.getState());
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));
        return errorCode;
    }

    /**
     * Binds the service module and caches its components in the static fields. initialize calls it
     * only while componentBound is false.
     */
    private static void initializeManagers(Context context)
    {
        // The app context and module must be in place before any getComponent lookup, since the
        // components come from that module.
        AppContext.setAppContext(context);
        ServiceLocator.bindModule(new ServiceModule(context));

        eligibilityManager = ServiceLocator.getComponent(EligibilityManager.class);
        configStore = ServiceLocator.getComponent(SdkPreferences.class);
        domainCacheManager = ServiceLocator.getComponent(DomainCacheManager.class);
        statsManager = ServiceLocator.getComponent(StatsManager.class);
        autoInitializer = ServiceLocator.getComponent(SDKAutoInitializer.class);
        metricsReporter = ServiceLocator.getComponent(MetricsReporter.class);
    }

    /**
     * Forwards a start or stop event to the eligibility manager only when the stored environment
     * preference agrees with the configured EnvironmentMode.
     */
    private static void dispatchSessionEvent(StartStopAction action)
    {
        // the event is passed on only when the stored environment fits the configured mode
        boolean logSessionStateChange = false;
        String currentEnvironment = configStore.getString(PreferenceKey.ENVIRONMENT_MODE);

        EnvironmentMode environmentMode = SdkConfig.getEnvironmentMode();
        switch (environmentMode)
        {
            case PRODUCTION:
                // PRODUCTION forwards only a non-empty stored environment that differs from the
                // decoded name. The value is upper-cased with Locale.ENGLISH so the comparison
                // does not depend on the device locale.
                if (!TextUtils.isEmpty(currentEnvironment) && !currentEnvironment.toUpperCase(Locale.ENGLISH).equals(Utils.decode("")))
                {
                    logSessionStateChange = true;
                }
                break;
            case SANDBOX:
                // SANDBOX forwards only a non-empty stored environment equal to the decoded name.
                // An empty stored value forwards nothing in either mode, while ALWAYS forwards
                // regardless.
                if (!TextUtils.isEmpty(currentEnvironment) && currentEnvironment.toUpperCase(Locale.ENGLISH).equals(Utils.decode("")))
                {
                    logSessionStateChange = true;
                }
                break;
            case ALWAYS:
                logSessionStateChange = true;
                break;
            default:
                break;
        }

        if (logSessionStateChange)
        {
            //inform manager about the event
            eligibilityManager.setSessionStateValue(action);
        }
    }

    /**
     * Maps a config-file value to a log level. Unlike setConfigParam, the value is not upper-cased
     * first, so the match is case-sensitive. An unmatched value leaves the default ERROR level.
     * The value must be non-null; loadConfigFile only stores trimmed split parts, so it is.
     */
    private static void setLogLevelFromString(String value)
    {
        LogLevel level = LogLevel.ERROR;

        if (value.equals(Utils.decode("")))
        {
            level = LogLevel.NONE;
        }
        else if (value.equals(Utils.decode("")))
        {
            level = LogLevel.ERROR;
        }
        else if (value.equals(Utils.decode("")))
        {
            level = LogLevel.DEBUG;
        }

        // applyLogLevel already logs the new level, so a success here logs it a second time.
        ErrorCode errorCode = Session.applyLogLevel(level);
        if (errorCode == ErrorCode.NONE)
        {
            Log.i(logTag, level + " " + Utils.decode(""));
        }
    }

    /**
     * Turns the limit map into a report payload keyed by EventKey names. For example,
     * {dataUsageLimitInBytes=1000, other=5} becomes {dataUsageLimitInBytes=1000}, because only the
     * four SponsoredLimitField names are mapped. A null or empty map sends a single
     * isInformationReturned=false entry instead.
     */
    private static void reportSponsoredLimits(Map resultList, long timestampStart, long timestampEnd)
    {
        // collect the limit details to be published
        Map payload = new HashMap();

        if (resultList != null && resultList.size() > 0)
        {
            for (Object o : resultList.entrySet())
            {
                Map.Entry pair = (Map.Entry) o;
                EventKey key;

                // Keys are cast to String, so a map with any other key type throws
                // ClassCastException here.
                String entryKey = (String) pair.getKey();

                if (entryKey.equals(SponsoredLimitField.dataUsageLimitInBytes.name()))
                {
                    key = EventKey.dataUsageLimitInBytes;
                }
                else if (entryKey.equals(SponsoredLimitField.durationLimitInSec.name()))
                {
                    key = EventKey.durationLimitInSec;
                }
                else if (entryKey.equals(SponsoredLimitField.elapsedDataUsageInBytes.name()))
                {
                    key = EventKey.elapsedDataUsageInBytes;
                }
                else if (entryKey.equals(SponsoredLimitField.elapsedDurationInSec.name()))
                {
                    key = EventKey.elapsedDurationInSec;
                }
                else
                {
                    // entries of any other kind are skipped
                    continue;
                }

                // Values are put by reference, unconverted.
                payload.put(key.name(), pair.getValue());
            }
        }
        else
        {
            // Uses toString() where the mapped entries use name(); for an enum without an
            // overridden toString both give the constant's name.
            payload.put(EventKey.isInformationReturned.toString(), String.valueOf(false));
        }

        // send the payload to report
        MetricsReporter.reportSponsoredSessionQuery(payload, timestampStart, timestampEnd);
    }

    /**
     * Reads the optional config file from the app's files directory into fileConfig. A missing
     * file returns without touching fileConfig. Any exception, including one from a null context,
     * is logged and swallowed, so a bad file only means fewer entries.
     */
    private static void loadConfigFile(Context applicationContext)
    {
        BufferedReader reader = null;

        try
        {
            File filesDir = applicationContext.getFilesDir();

            // The decoded suffix is concatenated straight onto the directory's path string; no
            // separator is inserted here.
            File file = new File(filesDir + Utils.decode(""));

            if (!file.exists())
            {
                return;
            }
            FileInputStream fin = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fin));

            String line;
            while ((line = reader.readLine()) != null)
            {
                // Each line is decoded before parsing, so the file holds encoded lines and plain
                // text would not match the keys initialize looks for.
                line = Utils.decode(line);
                if (!TextUtils.isEmpty(line))
                {
                    // String.split treats the decoded separator as a regular expression. Lines
                    // with fewer than two parts are ignored, and parts beyond the second are
                    // dropped.
                    String[] temp = line.split(Utils.decode(""));
                    if (temp != null && temp.length >= 2)
                    {
                        String key = temp[0] == null ? null : temp[0].trim();
                        String value = temp[1] == null ? null : temp[1].trim();

                        // Entries with an empty key are skipped, and a repeated key keeps the
                        // value from its last line.
                        if (!TextUtils.isEmpty(key))
                        {
                            if (fileConfig == null)
                            {
                                fileConfig = new HashMap();
                            }

                            fileConfig.put(key, value);
                        }

                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.errorThrowable(ex);
        }
        finally
        {
            // Runs on every path, including the early return for a missing file, where the reader
            // is still null.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Logger.errorThrowable(e);
                }
            }
        }
    }

    /**
     * Logs a multi-line device, OS, build and app description. The static initializer calls it
     * with a null context, so the app part depends on how Utils handles null.
     */
    private static void logDeviceInfo(Context context)
    {
        Logger.debugIf(logTag, "", true);
        String msg =
                Utils.getDeviceDescription() + "\n" +
                        Utils.getOsDescription() + "\n" +
                        Utils.getBuildDescription() + "\n" +
                        Utils.getAppDescription(context) + "\n";

        Logger.debugIf(logTag, msg, true);
        Logger.debugIf(logTag, "", true);
    }

    /**
     * Package-private hook that flips the flag isSponsoredActive uses to keep sponsorship active
     * regardless of status.
     */
    static void setNonSponsoredContinued(boolean nonSponsoredStarted)
    {
        nonSponsoredContinued = nonSponsoredStarted;
        Logger.debugWithDetail(logTag, "", "" + nonSponsoredContinued);
    }

    /**
     * Forwards both flags to native code, setting continuation before closing sockets.
     */
    static void applyNonSponsoredState(boolean continueNonSponsored, boolean closeNonSponsoredSockets)
    {
        Logger.debugWithDetail(logTag, "",
                String.format(Utils.decode(""),
                        Boolean.valueOf(continueNonSponsored), Boolean.valueOf(closeNonSponsoredSockets)));
        continueNonSponsoredConnection(continueNonSponsored);
        closeNonSponsoredSockets(closeNonSponsoredSockets);
    }

    /**
     * On Lollipop and later, builds one WebView with a default WebChromeClient; the instance is
     * not kept. Throwable is caught so a WebView failure is logged and initialize carries on.
     */
    private static void initWebView(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                WebView webView = new WebView(context);
                webView.setWebChromeClient(new WebChromeClient());
            }
            catch (Throwable e)
            {
                Logger.errorThrowable(e);
            }
        }
    }

    /**
     * Only used in close, where short-circuiting means it is consulted only when the CLOSE action
     * was rejected. The manager's consumeAfterInitialization result then decides whether cleanup
     * still runs.
     */
    private static boolean isEligibilityManagerReady()
    {
        return eligibilityManager != null && eligibilityManager.consumeAfterInitialization();
    }

    /**
     * Close current session
     *
     * @return success or failure
     */
    public static ErrorCode close()
    {
        // The decoded format string is given no arguments, so it must contain no format
        // specifiers.
        Logger.debugWithDetail(logTag, "", String.format(Utils.decode("")));

        long timestampStart = System.currentTimeMillis();

        // close the native session first
        closeSession();
        // do all the stopping stuff first
        stopSponsoredSession(false);

        ErrorCode errorCode = SdkStateGuard.validateAction(SdkAction.CLOSE);
        // Cleanup runs if the guard allows CLOSE or, failing that, if the eligibility manager
        // reports ready.
        if (errorCode == ErrorCode.NONE || isEligibilityManagerReady())
        {
            // The map is emptied but kept, so the next loadConfigFile refills the same object.
            if (fileConfig != null)
            {
                fileConfig.clear();
            }

            SessionState.reset();

            // A non-null eligibility manager implies the other components were bound with it, so
            // they are stopped without their own null checks.
            if (eligibilityManager != null)
            {
                eligibilityManager.stopEligibility(null);
                domainCacheManager.stop();
                eligibilityManager.disableForceEligible();
                statsManager.stop(true);
            }

            // Returns the state to uninitialized, while componentBound and the component fields
            // stay set for the next initialize.
            SdkStateGuard.setState(SdkState.UNIITIALIZED);
            Logger.debug(logTag, "");
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));
        Logger.debugWithDetail(logTag, "", "" + String.format(Utils.decode(""), errorCode));
        // The final code is logged as a warning whether or not it is an error.
        Logger.warn(logTag, "", "" + errorCode);
        return errorCode;
    }

    private static native void closeNonSponsoredSockets(boolean clearSockets);

    private static native void closeSession();

    /**
     * Decides whether URL rewriting applies. It requires an initialized SDK, local server support
     * enabled, and the local server in its started state. On top of that, the session must be
     * sponsored, continuation must be flagged, or the status must be outside the four ineligible
     * or non-sponsored values.
     */
    private static boolean isSponsoredActive()
    {
        boolean isSponsoredActive = false;

        boolean isSdkStarted = SdkStateGuard.isInitialized();
        // Returning early keeps the local server and status lookups from running before
        // initialization.
        if (!isSdkStarted)
        {
            Logger.debugWithDetail(logTag, "", "" + isSponsoredActive);
            return false;
        }

        boolean isLocalServerEnabled = OperatorConfigManager.getInstance().isLocalServerSupportEnabled();
        boolean isLocalServerHasStarted = ServerStateHolder.state == ServerState.SYN_LOCAL_SERVER_STARTED;
        boolean isSessionSponsored = getStatus() == Status.SPONSORED;
        // getStatus is called again for each comparison, and every call logs. For example, with
        // the server running, status INELIGIBLE_WIFI and nonSponsoredContinued false, the result
        // is false; setting nonSponsoredContinued to true makes it true.
        boolean canSponsoredConnectionContinue = getStatus() != Status.INELIGIBLE_WIFI &&
                getStatus() != Status.INELIGIBLE_WWAN &&
                getStatus() != Status.INELIGIBLE_ROAMING &&
                getStatus() != Status.NONSPONSORED;

        Logger.debugWithDetail(logTag, "",
                "" + isLocalServerEnabled + "" + isSdkStarted + "" + isLocalServerHasStarted +
                        "" + isSessionSponsored + "" + nonSponsoredContinued + "" + getStatus().name() +
                        "" + canSponsoredConnectionContinue);

        // only when server (local) is enabled, session has started and
        // either session is sponsored or can continue being sponsored
        if (isSdkStarted && isLocalServerEnabled && isLocalServerHasStarted &&
                (isSessionSponsored || nonSponsoredContinued || canSponsoredConnectionContinue))
        {
            isSponsoredActive = true;
        }
        Logger.debugWithDetail(logTag, "", "" + isSponsoredActive);
        return isSponsoredActive;
    }

    /**
     * Request for sponsored data limit for the session.
     *
     * @return map of detail limits of the current session
     */
    public static Map getSponsoredSessionLimit()
    {
        long timestampStart = System.currentTimeMillis();
        // The handler supplies the map, and the same object is both reported and returned, so
        // callers see exactly what was reported.
        Map limitDetails = SponsoredSessionHandler.getSponsoredSessionLimit();
        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "",
                "" + Utils.formatElapsed(timestampEnd - timestampStart));

        reportSponsoredLimits(limitDetails, timestampStart, timestampEnd);
        return limitDetails;
    }

    /**
     * Return the sponsored form of the provided URL, or the URL itself when sponsorship
     * is not active or no rewrite is available.
     *
     * @param domainName url to rewrite
     * @return sponsored url or the given one
     */
    public static String getSponsoredUrl(String domainName)
    {
        String url = domainName;
        // The requested URL is logged at warn level on every call.
        Logger.warn(logTag, "", "" + domainName);

        // rewrite only if sponsorship is active
        if (isSponsoredActive())
        {
            // Without active sponsorship the input is returned unchanged, null included.
            url = HttpServerHandler.getInstance().rewriteUrl(url);
            // A null or empty rewrite falls back to the original input instead of returning an
            // empty URL.
            if (TextUtils.isEmpty(url))
            {
                Logger.debugWithDetail(logTag, "", "" + domainName);
                url = domainName;
            }
        }

        Logger.debugWithDetail(logTag, "", "" + url + "" + domainName);
        return url;
    }

    /**
     * Get current status of sponsored overlay.
     *
     * @return current status of the application
     */
    public static Status getStatus()
    {
        Logger.debugWithDetail(logTag, "", "" + String.format(Utils.decode("")));

        long timestampStart = System.currentTimeMillis();

        // Before initialization the result is SDK_NOT_INITIALIZED when no manager exists.
        Status status = Status.SDK_NOT_INITIALIZED;

        // Relies on the declaration order of SdkState: any state at or after INITIALIZED counts as
        // initialized and gives INELIGIBLE_UNKNOWN until the manager answers.
        if (SdkStateGuard.getState().ordinal() >= SdkState.INITIALIZED.ordinal())
        {
            status = Status.INELIGIBLE_UNKNOWN;
        }

        if (eligibilityManager != null)
        {
            // Once the components are bound, the manager's answer replaces the state-based
            // default. A null answer is only logged and is returned as null.
            status = eligibilityManager.getStatus();

            if (status != null)
            {
                Logger.debugWithDetail(logTag, "", status.toString());
            }
            else
            {
                Logger.warn(logTag, "", "");
            }
        }
        else
        {
            Logger.warn(logTag, "", "" + status.name());
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));
        Logger.debugWithDetail(logTag, "", "" + String.format(Utils.decode(""), status));
        Logger.warn(logTag, "", "" + status + "" + SdkStateGuard.getState().name());
        return status;
    }

    /**
     * Initialize SDK using developer key. Call Session.getStatus() afterwards to
     * determine whether the session is eligible.
     *
     * @param developerKey  valid developer key for sponsorship
     * @param publisher     developer name
     * @param delegate      implementation of the initialization delegate
     * @param applicationContext application context
     * @return errorcode representing failure or success.
     */
    public static ErrorCode initialize(String developerKey, String publisher, Delegate delegate, Context applicationContext)
    {
        // Same as the full initialize with a null partner code.
        return initialize(developerKey, publisher, null, delegate, applicationContext);
    }

    /**
     * Initialize SDK using developer key. Call Session.getStatus() afterwards to
     * determine whether the session is eligible.
     *
     * @param developerKey  valid developer key for sponsorship
     * @param publisher     developer name
     * @param partnerCode   partner code
     * @param delegate      implementation of the initialization delegate
     * @param applicationContext application context
     * @return errorcode representing failure or success.
     */
    public static ErrorCode initialize(String developerKey, final String publisher, final String partnerCode, final Delegate delegate, final Context applicationContext)
    {
        long startTimeStamp = System.currentTimeMillis();

        Logger.warn(logTag, "", "");

        // The settings are filled before any argument or state check, so a rejected initialize
        // still leaves these values stored.
        SdkSettings userData = SdkSettings.getInstance();
        userData.setDevKey(developerKey);
        userData.setUserId(publisher);
        userData.setSponsorId(partnerCode);
        userData.setLocation(Utils.getCountryCode(applicationContext));
        userData.setOsVersion(Utils.getDeviceModel());
        userData.setSdkVersion(Utils.getOsVersion());

        logDeviceInfo(applicationContext);

        // The config file is read before the key checks, so a key from the file can replace an
        // empty developerKey argument.
        loadConfigFile(applicationContext);

        // load params from the configuration file
        if (fileConfig != null)
        {
            // The log-level entry is applied and removed here so it is not passed on to
            // SdkInitializer.
            String key = Utils.decode("");

            if (fileConfig.containsKey(key))
            {
                setLogLevelFromString((String) fileConfig.get(key));
                fileConfig.remove(key);
            }

            // A key from the file replaces the argument, and that replaced key is what later logs,
            // checks and the initializer see.
            key = Utils.decode("");
            if (fileConfig.containsKey(key))
            {
                developerKey = (String) fileConfig.get(key);
                fileConfig.remove(key);
            }
        }

        Logger.debugWithDetail(logTag, "", " " + startTimeStamp);
        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""),
                developerKey, publisher, partnerCode, (delegate == null) ? null : delegate.getClass().getName(), (applicationContext == null) ? null : applicationContext.getClass().getName()));

        // Binding happens on the first initialize call even if that call is later rejected for OS
        // version, arguments or network.
        if (!componentBound)
        {
            // the managers are created only once
            initializeManagers(applicationContext);
            initWebView(applicationContext);
            componentBound = true;
        }

        // reject OS versions below Jelly Bean
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // Devices below Jelly Bean get UNSUPPORTED_OS_VERSION in the return value and metrics,
            // while the logged payload carries INVALID_ARGUMENT.
            long endTimeStamp = System.currentTimeMillis();

            Logger.warn(logTag, "", " " + endTimeStamp);
            Logger.warn(logTag, "", Utils.formatElapsed(endTimeStamp - startTimeStamp));

            String payLoad = String.format(
                    Utils.decode(""),
                    developerKey, publisher, partnerCode, (delegate == null) ? null : delegate.getClass().getName(), (applicationContext == null) ? null : applicationContext.getClass().getName(), ErrorCode.INVALID_ARGUMENT);

            Logger.warn(logTag, "", payLoad);
            metricsReporter.reportInit(applicationContext, developerKey, publisher, partnerCode, startTimeStamp, endTimeStamp, ErrorCode.UNSUPPORTED_OS_VERSION);

            return ErrorCode.UNSUPPORTED_OS_VERSION;
        }

        // error check
        if (delegate == null || applicationContext == null || TextUtils.isEmpty(developerKey))
        {
            // A null delegate, a null context, or a null or empty key (after the file override)
            // rejects the call without changing the SDK state.
            long endTimeStamp = System.currentTimeMillis();

            Logger.warn(logTag, "", " " + endTimeStamp);
            Logger.warn(logTag, "", Utils.formatElapsed(endTimeStamp - startTimeStamp));

            String payLoad = String.format(
                    Utils.decode(""),
                    developerKey, publisher, partnerCode, (delegate == null) ? null : delegate.getClass().getName(), (applicationContext == null) ? null : applicationContext.getClass().getName(), ErrorCode.INVALID_ARGUMENT);

            Logger.warn(logTag, "", payLoad);
            metricsReporter.reportInit(applicationContext, developerKey, publisher, partnerCode, startTimeStamp, endTimeStamp, ErrorCode.INVALID_ARGUMENT);
            return ErrorCode.INVALID_ARGUMENT;
        }

        // keep the initialization context for later use
        context = applicationContext;

        // Taken before the network check, this timestamp marks the start of the endpoint
        // comparison that is timed below.
        long endTimeStamp = System.currentTimeMillis();

        // With no network, initialize stops here with DEVICE_OFFLINE. The state has not changed,
        // so the call can be repeated.
        if (!NetworkUtils.isNetworkAvailable())
        {
            endTimeStamp = System.currentTimeMillis();
            Logger.warn(logTag, "", " " + endTimeStamp);
            Logger.warn(logTag, "", ErrorCode.DEVICE_OFFLINE.toString());
            Logger.warn(logTag, "", Utils.formatElapsed(endTimeStamp - startTimeStamp));

            String payLoad = String.format(
                    Utils.decode(""),
                    developerKey, publisher, partnerCode, (delegate == null) ? null : delegate.getClass().getName(), (applicationContext == null) ? null : applicationContext.getClass().getName(), ErrorCode.DEVICE_OFFLINE);

            Logger.warn(logTag, "", payLoad);
            // The full parameter set is handed to the auto-initializer with the flag set to true
            // before returning.
            autoInitializer.setInitializeParams(developerKey, publisher, partnerCode, delegate, applicationContext, true);
            metricsReporter.reportInit(applicationContext, developerKey, publisher, partnerCode, startTimeStamp, endTimeStamp, ErrorCode.DEVICE_OFFLINE);
            return ErrorCode.DEVICE_OFFLINE;
        }

        // a changed API endpoint resets the stored settings
        String value = configStore.getString(PreferenceKey.API_SERVER_ENDPOINT);
        // The comparison ignores case, and an empty new value never triggers a reset. For example,
        // stored "hostA" against new "HOSTA" keeps all preferences, while a null stored value with
        // any non-empty new value clears them.
        String newValue = EndpointConfig.getApiHost();
        if (!TextUtils.isEmpty(newValue) && !newValue.equalsIgnoreCase(value))
        {
            String token = configStore.getString(PreferenceKey.UNIQUE_DEVICE_ID);
            // Clearing wipes every preference, so the device id is read first and written back
            // after the new endpoint.
            configStore.clear();
            configStore.setString(PreferenceKey.API_SERVER_ENDPOINT, newValue);
            // keep the device id across the reset
            configStore.setString(PreferenceKey.UNIQUE_DEVICE_ID, token);
        }
        long currentTimeStamp = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(currentTimeStamp - endTimeStamp));

        // Only reached when all earlier checks pass. A guard rejection is logged and returned
        // without calling the delegate.
        ErrorCode errorCode = SdkStateGuard.validateAction(SdkAction.INITIALIZE);
        if (errorCode == ErrorCode.NONE)
        {
            // change the sdk state
            SdkStateGuard.setState(SdkState.INITIALIZING);

            setAndroidSdkApiLevel(Build.VERSION.SDK_INT);

            // Receives what is left of fileConfig after the log-level and key entries were
            // removed.
            SdkInitializer sdkDefaultInitializer = new SdkInitializer(delegate, startTimeStamp, fileConfig, applicationContext);
            Future future = sdkDefaultInitializer.start(developerKey, publisher, partnerCode);

            // log delegate call
            Logger.debugWithDetail(delegateTag, "",
                                String.format(Utils.decode(""), (future == null) ? null : Utils.decode("")));

            currentTimeStamp = System.currentTimeMillis();
            Logger.debugWithDetail(logTag, "", " " + currentTimeStamp);
            Logger.debugWithDetail(logTag, "", " " + (currentTimeStamp - startTimeStamp));
            // The delegate is called on the caller's thread before initialize returns, with the
            // Future from start, which may be null. A NONE return therefore means initialization
            // was started, not that it finished.
            delegate.beforeInitialization(future);

            Logger.debugWithDetail(delegateTag, "",
                                String.format(Utils.decode(""), (future == null) ? null : Utils.decode("")));
        }
        else
        {
            Logger.warn(logTag, "", "" + errorCode);
        }

        currentTimeStamp = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", " " + currentTimeStamp);
        Logger.debugWithDetail(logTag, "",
                            Utils.formatElapsed(currentTimeStamp - startTimeStamp));
        Logger.debugWithDetail(logTag, "",
                            String.format(Utils.decode(""),
                                developerKey, publisher, partnerCode, (delegate == null) ? null : delegate.getClass().getName(), (applicationContext == null) ? null : applicationContext.getClass().getName(), errorCode));
        return errorCode;
    }

    /**
     * Registers a StatusChangeCallback that is notified once the session status changes.
     *
     * @param statusChangeCallback callback listener for sponsored session event
     * @return errorcode representing failure or success.
     */
    public static ErrorCode register(StatusChangeCallback statusChangeCallback)
    {
        Logger.debugWithDetail(logTag, "",
                            String.format(Utils.decode(""),
                                (statusChangeCallback == null) ? null : statusChangeCallback.getClass().getName()));

        long timestampStart = System.currentTimeMillis();
        // A null callback yields INVALID_ARGUMENT without consulting the guard.
        ErrorCode error = ErrorCode.INVALID_ARGUMENT;

        if (statusChangeCallback != null)
        {
            // Any guard rejection is reported as INVALID_STATE rather than the guard's own code,
            // as is a missing eligibility manager.
            error = SdkStateGuard.validateAction(SdkAction.REGISTER);
            if (error == ErrorCode.NONE)
            {
                Logger.debugWithDetail(logTag, "", statusChangeCallback.getClass().getName());

                // register the status change event handler
                if (eligibilityManager != null)
                {
                    eligibilityManager.setStatusCallback(statusChangeCallback);
                }
                else
                {
                    error = ErrorCode.INVALID_STATE;
                }
            }
            else
            {
                error = ErrorCode.INVALID_STATE;
            }
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));
        Logger.debugWithDetail(logTag, "",
                            String.format(Utils.decode(""),
                                (statusChangeCallback == null) ? null : statusChangeCallback.getClass().getName(), error));
        Logger.warn(logTag, "", "" + error + "" + (statusChangeCallback == null) + "" + (eligibilityManager == null));
        return error;
    }

    /**
     * Configuration. This method is used to set different configuration params.
     * Errors while applying a param are logged and reflected in the returned code.
     *
     * @param configuration list of configuration change parameters.
     * @return error or success code. configuration change.
     */
    public static ErrorCode setConfigParam(ArrayList <BasicNameValuePair> configuration)
    {
        // Applies a list of named config params in order. Each param sets result, and the first
        // error seen before the last param wins over later results.
        Logger.warn(logTag, "", "");

        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), (configuration == null) ? null : Arrays.asList(configuration)));

        // A null list returns at once; a null element inside the list stops the loop instead.
        if (configuration == null)
        {
            // log error
            Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), (configuration != null) ? Arrays.asList(configuration) : null, ErrorCode.INVALID_ARGUMENT));
            return ErrorCode.INVALID_ARGUMENT;
        }

        long timestampStart = System.currentTimeMillis();
        ErrorCode result = ErrorCode.NONE;
        // Records the first non-NONE result from an earlier param. For example, A succeeds, B
        // gives INVALID_STATE and C succeeds: firstError becomes INVALID_STATE when C's turn
        // starts, and it replaces C's NONE at the end.
        ErrorCode firstError = ErrorCode.NONE;

        for (BasicNameValuePair pair : configuration)
        {
            // a later param that succeeds must not hide an earlier error
            if (firstError == ErrorCode.NONE)
            {
                // Copies the previous param's result at the start of each pass, so the last
                // param's result is kept only through result itself.
                firstError = result;
            }

            if (pair == null)
            {
                // A null pair ends processing, and later params are not applied.
                result = ErrorCode.INVALID_ARGUMENT;
                break;
            }

            String key = pair.getName();

            if (TextUtils.isEmpty(key))
            {
                Logger.warn(logTag, "", key);
                result = ErrorCode.INVALID_ARGUMENT;
                // An empty key marks the result invalid but moves on to the next param.
                continue;
            }

            if (key.equals(Utils.decode("")))
            {
                String value = pair.getValue();
                if (TextUtils.isEmpty(value))
                {
                    Logger.warn(logTag, "", value);
                    result = ErrorCode.INVALID_ARGUMENT;
                    continue;
                }

                // Upper-casing with Locale.ENGLISH makes the level match case-insensitive and
                // independent of the device locale.
                value = value.toUpperCase(Locale.ENGLISH);

                LogLevel level = LogLevel.ERROR;

                if (value.equals(Utils.decode("")))
                {
                    level = LogLevel.NONE;
                }
                else if (value.equals(Utils.decode("")))
                {
                    level = LogLevel.ERROR;
                }
                else if (value.equals(Utils.decode("")))
                {
                    level = LogLevel.DEBUG;
                }
                else
                {
                    // An unrecognised value still applies the ERROR level below, while the param
                    // is reported as INVALID_ARGUMENT.
                    Logger.warn(logTag, "", value);
                    result = ErrorCode.INVALID_ARGUMENT;
                }

                Session.applyLogLevel(level);
            }
            else if (key.equals(Utils.decode("")))
            {
                // Boolean.parseBoolean gives true only for "true" in any case; null or any other
                // text gives false.
                boolean eligible = Boolean.parseBoolean(pair.getValue());

                //first check if we can actually apply the action
                result = SdkStateGuard.validateAction(SdkAction.FORCE_ELIGIBLE);
                if (result == ErrorCode.NONE)
                {
                    if (configStore != null)
                    {
                        String env = configStore.getString(PreferenceKey.ENVIRONMENT_MODE);
                        // Disabling forced eligibility is accepted whenever the guard passes and
                        // the manager exists. Enabling it also needs the stored environment to
                        // equal the decoded name.
                        if (eligibilityManager != null &&
                                (
                                        (!TextUtils.isEmpty(env) && env.toUpperCase(Locale.ENGLISH).equals(Utils.decode(""))) ||
                                                (!eligible)
                                ))
                        {
                            eligibilityManager.setNonProductionEligible(eligible);
                            // Skipping the INVALID_STATE assignment below leaves result at the
                            // guard's NONE.
                            continue;
                        }
                    }
                    else
                    {
                        Logger.warn(logTag, "", key);
                    }
                }
                else
                {
                    Logger.warn(logTag, "", key);
                }
                // Reached for a guard rejection, a missing preference store or a refused
                // environment, all reported as INVALID_STATE.
                result = ErrorCode.INVALID_STATE;
            }
            else if (key.equals(Utils.decode("")))
            {
                //first check if we can actually apply the action
                result = SdkStateGuard.validateAction(SdkAction.INITIALIZE);
                // The endpoint override is accepted only when the guard would accept INITIALIZE.
                if (result == ErrorCode.NONE)
                {
                    String value = pair.getValue();

                    // normalise the endpoint value before storing it
                    if (!TextUtils.isEmpty(value))
                    {
                        // The value is lower-cased with Locale.ENGLISH and stripped. If the marker
                        // is found, everything up to three characters past its start is cut off,
                        // and the rest is trimmed.
                        value = value.toLowerCase(Locale.ENGLISH).replace("", "");
                        int startIndex = value.indexOf("");
                        if (startIndex != -1)
                        {
                            value = value.substring(startIndex + 3);
                        }

                        if (!TextUtils.isEmpty(value))
                        {
                            value = value.trim();
                        }
                    }

                    // A null or empty value is passed to the override unchanged.
                    EndpointConfig.setHostOverride(value);
                }
                else
                {
                    Logger.warn(logTag, "", key);
                    result = ErrorCode.INVALID_STATE;
                }
            }
            else if (key.equals(Utils.decode("")))
            {
                boolean isRoaming = Boolean.parseBoolean(pair.getValue());

                result = SdkStateGuard.validateAction(SdkAction.FORCE_ROAMING);
                if (result == ErrorCode.NONE)
                {
                    // Uses the context stored by initialize to read whether the current connection
                    // is mobile.
                    boolean enableRoaming = NetworkUtils.getConnectionState(context).isMobile();

                    // Turning forced roaming off is always applied, but turning it on requires a
                    // mobile connection and a bound manager.
                    if (eligibilityManager != null && (enableRoaming || !isRoaming))
                    {
                        eligibilityManager.setForceRoaming(isRoaming);
                        continue;
                    }
                }
                Logger.warn(logTag, "", key);
                // A guard rejection, a non-mobile connection when enabling, or a missing manager
                // all end as INVALID_STATE.
                result = ErrorCode.INVALID_STATE;
            }
            else if (key.equals(Utils.decode("")))
            {
                // These three native flags are set without any state check, and the param always
                // succeeds.
                boolean value = Boolean.parseBoolean(pair.getValue());

                // a plain setting, always reported as success
                result = ErrorCode.NONE;

                setIpToHostMappingType(value);
            }
            else if (key.equals(Utils.decode("")))
            {
                // a plain setting, always reported as success
                boolean value = Boolean.parseBoolean(pair.getValue());
                result = ErrorCode.NONE;
                continueNonSponsoredConnection(value);
            }
            else if (key.equals(Utils.decode("")))
            {
                // a plain setting, always reported as success
                boolean value = Boolean.parseBoolean(pair.getValue());
                result = ErrorCode.NONE;
                closeNonSponsoredSockets(value);
            }
            else
            {
                // An unknown key marks the result invalid and moves on to the next param.
                Logger.warn(logTag, "", key);
                result = ErrorCode.INVALID_ARGUMENT;
            }
        }

        // An earlier error replaces the last param's result, including the result of a null pair
        // that ended the loop.
        if (firstError != ErrorCode.NONE)
        {
            result = firstError;
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", result.toString());
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));

        Logger.debugWithDetail(logTag, "",
                            String.format(Utils.decode(""),
                                (configuration != null) ? Arrays.asList(configuration) : null, result));
        return result;
    }

    /**
     * Native setting driven by one of the plain boolean config params.
     */
    private static native void setIpToHostMappingType(boolean value);

    /**
     * Configuration. This method is used to set different configuration params.
     * Errors while applying a param are logged and reflected in the returned code.
     *
     * @param parameter map of configuration change parameters.
     * @return error or success code. configuration change.
     */
    public static ErrorCode setConfigParam(Map parameter)
    {
        // Map form of setConfigParam with the same per-key handling and first-error rule. Keys are
        // visited in the map's own keySet order, so with a HashMap which error counts as first
        // depends on that order.
        Logger.warn(logTag, "", "");

        // Arrays.asList on a single map yields a one-element list holding the map, used here only
        // for the log text.
        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), (parameter == null) ? null : Arrays.asList(parameter)));

        if (parameter == null)
        {
            // log error
            Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""),
                                    (parameter != null) ? Arrays.asList(parameter) : null, ErrorCode.INVALID_ARGUMENT));
            return ErrorCode.INVALID_ARGUMENT;
        }

        long timestampStart = System.currentTimeMillis();
        ErrorCode result = ErrorCode.NONE;
        ErrorCode firstError = ErrorCode.NONE;

        for (Object config : parameter.keySet())
        {
            // a later param that succeeds must not hide an earlier error
            if (firstError == ErrorCode.NONE)
            {
                firstError = result;
            }

            if (config == null)
            {
                result = ErrorCode.INVALID_ARGUMENT;
                break;
            }

            // Keys and values are cast to String, so any other type throws ClassCastException.
            String key = (String) config;
            String value = (String) parameter.get(config);

            // Unlike the list form, a null value stops the loop like a null key, and later entries
            // are not applied.
            if (value == null)
            {
                result = ErrorCode.INVALID_ARGUMENT;
                break;
            }

            if (TextUtils.isEmpty(key))
            {
                Logger.warn(logTag, "", key);
                result = ErrorCode.INVALID_ARGUMENT;
                continue;
            }
            if (key.equals(Utils.decode("")))
            {
                if (TextUtils.isEmpty(value))
                {
                    Logger.warn(logTag, "", value);
                    result = ErrorCode.INVALID_ARGUMENT;
                    continue;
                }

                value = value.toUpperCase(Locale.ENGLISH);

                LogLevel level = LogLevel.ERROR;

                if (value.equals(Utils.decode("")))
                {
                    level = LogLevel.NONE;
                }
                else if (value.equals(Utils.decode("")))
                {
                    level = LogLevel.ERROR;
                }
                else if (value.equals(Utils.decode("")))
                {
                    level = LogLevel.DEBUG;
                }
                else
                {
                    Logger.warn(logTag, "", value);
                    result = ErrorCode.INVALID_ARGUMENT;
                }

                // As in the list form, an unrecognised level value still applies ERROR while
                // reporting INVALID_ARGUMENT.
                Session.applyLogLevel(level);
            }
            else if (key.equals(Utils.decode("")))
            {
                boolean eligible = Boolean.parseBoolean(value);

                //first check if we can actually apply the action
                result = SdkStateGuard.validateAction(SdkAction.FORCE_ELIGIBLE);
                if (result == ErrorCode.NONE)
                {
                    if (configStore != null)
                    {
                        String env = configStore.getString(PreferenceKey.ENVIRONMENT_MODE);
                        if (eligibilityManager != null &&
                                (
                                        (!TextUtils.isEmpty(env) && env.toUpperCase(Locale.ENGLISH).equals(Utils.decode(""))) ||
                                                (!eligible)
                                ))
                        {
                            // As in the list form, disabling needs only the guard and the manager,
                            // and enabling also needs the matching stored environment.
                            eligibilityManager.setNonProductionEligible(eligible);
                            continue;
                        }
                    }
                    else
                    {
                        Logger.warn(logTag, "", key);
                    }
                }
                else
                {
                    Logger.warn(logTag, "", key);
                }
                result = ErrorCode.INVALID_STATE;
            }
            else if (key.equals(Utils.decode("")))
            {
                //first check if we can actually apply the action
                result = SdkStateGuard.validateAction(SdkAction.INITIALIZE);
                if (result == ErrorCode.NONE)
                {
                    // normalise the endpoint value before storing it
                    if (!TextUtils.isEmpty(value))
                    {
                        // Same normalisation as the list form: lower-case, strip, cut past the
                        // marker, then trim.
                        value = value.toLowerCase(Locale.ENGLISH).replace("", "");
                        int startIndex = value.indexOf("");
                        if (startIndex != -1)
                        {
                            value = value.substring(startIndex + 3);
                        }

                        if (!TextUtils.isEmpty(value))
                        {
                            value = value.trim();
                        }
                    }

                    EndpointConfig.setHostOverride(value);
                }
                else
                {
                    Logger.warn(logTag, "", key);
                    result = ErrorCode.INVALID_STATE;
                }
            }
            else if (key.equals(Utils.decode("")))
            {
                boolean isRoaming = Boolean.parseBoolean(value);

                result = SdkStateGuard.validateAction(SdkAction.FORCE_ROAMING);
                if (result == ErrorCode.NONE)
                {
                    boolean enableRoaming = NetworkUtils.getConnectionState(context).isMobile();

                    // As in the list form, enabling forced roaming needs a mobile connection, and
                    // disabling needs only the guard and the manager.
                    if (eligibilityManager != null && (enableRoaming || !isRoaming))
                    {
                        eligibilityManager.setForceRoaming(isRoaming);
                        continue;
                    }
                }
                Logger.warn(logTag, "", key);
                result = ErrorCode.INVALID_STATE;
            }
            else if (key.equals(Utils.decode("")))
            {
                boolean proxyValue = Boolean.parseBoolean(value);
                // a plain setting, always reported as success
                result = ErrorCode.NONE;

                setIpToHostMappingType(proxyValue);
            }
            else if (key.equals(Utils.decode("")))
            {
                // a plain setting, always reported as success
                boolean proxyValue = Boolean.parseBoolean(value);
                result = ErrorCode.NONE;
                continueNonSponsoredConnection(proxyValue);
            }
            else if (key.equals(Utils.decode("")))
            {
                // a plain setting, always reported as success
                boolean proxyValue = Boolean.parseBoolean(value);
                result = ErrorCode.NONE;
                closeNonSponsoredSockets(proxyValue);
            }
            else
            {
                Logger.warn(logTag, "", key);
                result = ErrorCode.INVALID_ARGUMENT;
            }
        }

        // An error from an earlier entry replaces the result of the last processed entry.
        if (firstError != ErrorCode.NONE)
        {
            result = firstError;
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", result.toString());
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));
        Logger.debugWithDetail(logTag, "",
                            String.format(Utils.decode(""),
                                (parameter != null) ? Arrays.asList(parameter) : null, result));
        return result;
    }

    /**
     * This method is used to set custom attributes.
     *
     * @param attributes custom attributes
     * @return error or success code.
     */
    public static ErrorCode setCustomAttributes(String attributes)
    {
        // Stores the attributes as the session id and always returns NONE.
        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), attributes));

        ErrorCode errorCode = ErrorCode.NONE;
        // The change check runs before the new value is stored. Only an initialized SDK whose
        // value changed can suspend the verifier.
        if (SdkStateGuard.isInitialized() &&
                SessionState.isSessionChanged(attributes)
                )
        {
            SessionState.setSessionId(attributes);
            if (eligibilityManager != null)
            {
                // The verifier is suspended only while the manager reports a WWAN connection.
                if (eligibilityManager.isWwanConnected())
                {
                    eligibilityManager.setVerifierSuspended(true);
                }
            }
        }
        else
        {
            // Before initialization or when nothing changed, the value is still stored, just
            // without touching the verifier.
            SessionState.setSessionId(attributes);
        }

        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), attributes, errorCode));
        Logger.warn(logTag, "", "" + errorCode + "" + attributes);
        return errorCode;
    }

    /**
     * Set the IP addresses used for sponsored redirection.
     *
     * @param ipList ordered list of Ip address to be used.
     * @return success or failure
     */
    public static ErrorCode setSponsoredIPs(String[] ipList)
    {
        Logger.debugWithDetail(logTag, "", "" + String.format(Utils.decode(""), Arrays.toString(ipList)));

        ErrorCode errorCode;
        long timestampStart = System.currentTimeMillis();

        // The list reaches native code only if the guard accepts SET_IP_LIST; otherwise the
        // guard's code is returned.
        errorCode = SdkStateGuard.validateAction(SdkAction.SET_IP_LIST);
        if (errorCode == ErrorCode.NONE)
        {
            Logger.debug(logTag, "");
            nativeSetIps(ipList);
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", errorCode.toString());
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));
        Logger.debugWithDetail(logTag, "",
                            "" + String.format(Utils.decode(""),
                                Arrays.toString(ipList), errorCode));
        // ipList.toString() on an array gives its type and identity hash, not its contents;
        // Arrays.toString above logs the contents.
        Logger.warn(logTag, "",
                    "" + errorCode + "" + ((ipList != null) ? ipList.toString() : null));
        return errorCode;
    }

    /**
     * Set sponsored session limit.
     *
     * @param allowanceLimit maximum data usage limit
     * @param sessionTimout  session duration limit
     * @return success or fail code
     */
    public static ErrorCode setSponsoredSessionLimit(long allowanceLimit, long sessionTimout)
    {
        long timestampStart = System.currentTimeMillis();

        // The UNKNOWN default is overwritten at once by the handler's result.
        ErrorCode result = ErrorCode.UNKNOWN;
        result = SponsoredSessionHandler.setSponsoredSessionLimit(allowanceLimit, sessionTimout);

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", "" + Utils.formatElapsed(timestampEnd - timestampStart));

        // Requested values, timing and outcome are reported whatever the handler returned.
        MetricsReporter.reportSponsoredSessionLimit(allowanceLimit, sessionTimout, timestampStart, timestampEnd, result);

        return result;
    }

    /**
     * Set user phone number.
     *
     * @param phoneNumber user phone number
     * @return success or failure indication
     */
    public static ErrorCode setUserPhoneNumber(String phoneNumber)
    {
        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), phoneNumber));

        ErrorCode errorCode;

        // The number is stored, via SessionState.setAppKey, only in states where the guard accepts
        // INITIALIZE.
        errorCode = SdkStateGuard.validateAction(SdkAction.INITIALIZE);
        if (errorCode == ErrorCode.NONE)
        {
            SessionState.setAppKey(phoneNumber);
        }

        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), phoneNumber, errorCode));
        Logger.warn(logTag, "", "" + errorCode + "" + phoneNumber);
        return errorCode;
    }

    /**
     * Start sponsored session.
     *
     * @return success or failed error code
     */
    public static ErrorCode startSponsoredSession()
    {
        Logger.debugWithDetail(logTag, "", String.format(Utils.decode("")));
        // Passes false for testRequest, so the state guard applies, the state changes on success
        // and metrics are reported.
        ErrorCode errorCode = startSponsorship(false);
        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), errorCode));
        Logger.warn(logTag, "", "" + errorCode);
        return errorCode;
    }

    /**
     * Stop sponsored session.
     *
     * @param closeSockets passed on to the eligibility manager when stopping
     * @return success or failure code
     */
    public static ErrorCode stopSponsoredSession(boolean closeSockets)
    {
        long timestampStart = System.currentTimeMillis();

        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), Boolean.valueOf(closeSockets)));
        // A real stop through the guard. close also goes through here with closeSockets set to
        // false.
        ErrorCode errorCode = stopSponsorship(closeSockets, false);

        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), Boolean.valueOf(closeSockets), errorCode));

        long timestampEnd = System.currentTimeMillis();
        Logger.warn(logTag, "", "" + errorCode + "" + closeSockets);

        if (metricsReporter != null)
        {
            // getStatus runs after the stop, so the report carries the post-stop status. The end
            // time was taken before it.
            metricsReporter.reportSponsorshipStop(getStatus(), closeSockets, errorCode, timestampStart, timestampEnd);
        }
        return errorCode;
    }

    /**
     * Unregister session event listener
     *
     * @param callback StatusChangeCallback implementation
     * @return success or failure code
     */
    public static ErrorCode unregister(StatusChangeCallback callback)
    {
        Logger.debugWithDetail(logTag, "",
                            String.format(Utils.decode(""),
                                (callback == null) ? null : callback.getClass().getName()));

        long timestampStart = System.currentTimeMillis();
        // Same result rules as register: null gives INVALID_ARGUMENT, and a guard rejection or
        // missing manager gives INVALID_STATE.
        ErrorCode error = ErrorCode.INVALID_ARGUMENT;

        if (callback != null)
        {
            error = SdkStateGuard.validateAction(SdkAction.UNREGISTER);
            if (error == ErrorCode.NONE)
            {
                Logger.debugWithDetail(logTag, "", callback.getClass().getName());

                if (eligibilityManager != null)
                {
                    // The callback is passed to the manager for removal; what happens to a
                    // callback that was never registered is up to the manager.
                    eligibilityManager.clearStatusCallback(callback);
                }
                else
                {
                    error = ErrorCode.INVALID_STATE;
                }
            }
            else
            {
                error = ErrorCode.INVALID_STATE;
            }
        }

        long timestampEnd = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", Utils.formatElapsed(timestampEnd - timestampStart));
        Logger.debugWithDetail(logTag, "",
                            String.format(Utils.decode(""),
                                (callback != null) ? callback.getClass().getName() : null, error));
        Logger.warn(logTag, "",
                            "" + error + "" + (callback == null) + "" + (eligibilityManager == null));
        return error;
    }
}
