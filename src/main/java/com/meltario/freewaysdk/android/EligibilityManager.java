/*
 * Runs the SDK's eligibility state machine on a private HandlerThread. Public calls and listener
 * callbacks post ProcessStep messages, and handleMessage walks them in order: fetch an access
 * token, try each queued carrier type's check, start a verifier, then apply operator config.
 * Verifier verdicts come back through onEligibilityChanged, which maps them to a Status in an
 * observable holder and reports initialization once to the pending EligibilityCallback. Network
 * changes, requests replayed by RequestManager and native callbacks all re-enter the same queue.
 * init() must run before startEligibility. Per-operator verifier, mode and active flag live on the
 * shared OPERATOR constants.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.ConnectionState;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkChangeListener;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;
import com.meltario.freewaysdk.android.event.MetricsHandler;
import com.meltario.freewaysdk.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Handler callback for its own worker thread. The listener interfaces deliver
 * network changes, verifier results, request retries, info and warning messages, and those
 * callbacks feed that same thread.
 */
public final class EligibilityManager extends EventSource implements Handler.Callback, NetworkStateManager.NetworkChangeListener,
        Initializable, VerificationListener, RequestRetryListener, MessageListener {

    static final String logTag = "freeway " + Utils.decode("");
    /**
     * Cached enum array that lets handleMessage turn msg.what back into a step. Every sender in
     * this class builds messages from ProcessStep.ordinal(), so indexing this array gives the step
     * that was sent.
     */
    private static final ProcessStep[] messageTypes = ProcessStep.values();
    /**
     * Static, so applyForceEligible changes it for every instance. New verifiers receive its value
     * in their constructor, and SEND_AFTER_INITIALIZATION_CALLBACK and HANDLE_FORCE_ELIGIBLE pass
     * it along with their updateEligibility calls. An existing verifier only learns of a change
     * through setEnabled.
     */
    private static boolean forceEligible = false;
    private final String sandboxMode = "sandbox";
    private final String productionMode = "production";
    /**
     * Fallback mode used when the stored environment mode is empty, in onInfo, HANDLE_INELIGIBLITY
     * and HANDLE_FORCE_ELIGIBLE.
     */
    private final String defaultMode = sandboxMode;
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this manager; constructing on a thread without a Looper throws. onWarning posts
     * attribute notifications here rather than on the worker thread.
     */
    Handler uiHandler = new Handler();
    StatusChangeCallback statusCallback;
    ProxyManager endpointConfig;
    MetricsReporter eventLogger;
    Status status;
    DomainCacheManager domainCacheManager;
    protected SdkPreferences settings;
    protected PreferenceStore cacheStore;
    private String userId;
    private Context context;
    private Delegate delegate;
    private RequestManager requestQueue;
    /**
     * Set by startEligibility and consumed at most once by notifyInitialization, which nulls it
     * before calling back. onOperatorCallback also reads it while the SDK is not yet initialized.
     */
    private EligibilityCallback pendingCallback;
    private String sponsoredId;
    private String developerKey;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * The delayed EligibilityRetryTask posted by HANDLE_INELIGIBLITY. It is kept so a later round
     * can reuse or remove it, and cancelPendingWork drops it.
     */
    private Runnable retryRunnable;
    /**
     * Records that startStatsTracking has already called statsManager.start() once; after that,
     * only a stopped manager is restarted.
     */
    private boolean statsStarted;
    /**
     * Guards handleAccessTokenExpired so that overlapping expiry signals post only one
     * GET_ACCESS_TOKEN. It is cleared when that step finishes and also in startEligibility.
     */
    private boolean tokenExpiryInProgress = false;
    /**
     * Holds the current Status. setEligibilityStatus writes it after the data-limit check, and
     * statusListener observes its changes.
     */
    private final ObservableValue statusHolder;
    /**
     * Holds the current environment mode string. setModeValue writes it, including null on token
     * expiry, and HANDLE_FORCE_ELIGIBLE reads it.
     */
    private ObservableValue modeHolder;
    private final ValueObserver statusListener;
    private ValueObserver modeListener;
    private StatsManager statsManager;
    private MetricsHandler metricsHandler;
    private NetworkStateManager networkStateManager;
    private VerizonAuthManager verizonAuth;
    /**
     * Last eligibility outcome recorded by updateEligibilityState. It is reset to NONE on each
     * restart and token fetch, so the next unforced verdict always counts as a change.
     */
    private EligibilityState eligibilityState;
    // No network type has been seen yet.
    private int networkType = -4;
    /**
     * Previous network state, seeded in init(). handleNetworkUpdate compares each new state
     * against it to skip restarts when nothing changed.
     */
    private NetworkStateManager.NetworkState lastNetworkState;
    /**
     * Phase of access-token retrying. NONE means no retry is pending; BEFORE_INITIALIZATION means
     * a first fetch is being retried; AFTER_INITIALIZATION means initialization reported an error;
     * null means consumeAfterInitialization has run. onEvent(RequestType, Map) replays a queued
     * token request only while the matching phase holds.
     */
    private InitializationState retryState = InitializationState.NONE;
    private ManifestEligibilityVerifier attChecker;
    /**
     * Operator whose verifier is live. Only activateVerifier sets it, and releaseVerifier clears
     * it.
     */
    private EligibilityManager.OPERATOR currentOperator;
    /**
     * In-memory copy of the operator snapshot written by cacheNetworkState; getCachedState prefers
     * it over the preference copy.
     */
    private JSONObject cachedState;

    /**
     * The worker thread is started before the handler is built on its looper, so every ProcessStep
     * message is handled off the caller's thread. Observers are attached before the first
     * setValue, so statusListener sees the initial SDK_NOT_INITIALIZED. Collaborators such as
     * settings and networkStateManager are still null here and come from init().
     */
    public EligibilityManager(Context context) {
        this.context = context;
        this.requestQueue = RequestManager.getInstance();
        handlerThread = new HandlerThread("Eligibility-Manager Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        statusHolder = ObservableFactory.create(ComparisonMode.DEFAULT);
        modeHolder = ObservableFactory.create(ComparisonMode.NEVER);
        statusListener = new EligibilityStatusListener(this);
        modeListener = new SdkModeListener(this);
        modeHolder.addValueObserver(modeListener);
        statusHolder.addValueObserver(statusListener);
        statusHolder.setValue(Status.SDK_NOT_INITIALIZED);
    }

    /**
     * Maps a server logic-type code to the key used in the operator override tables. Codes whose
     * CarrierType is OTHERS, PHONE or MCC_MNC all collapse to CarrierType.OTHERS.ordinal(), so
     * those three share one override and one check. Every other code, including one that fromCode
     * cannot map, is returned unchanged.
     */
    private int resolveLogicType(int logicTypeId) {
        int logicType = logicTypeId;
        CarrierType carrierType = CarrierType.fromCode(logicTypeId);
        if (carrierType != null) {
            switch (carrierType) {
                case OTHERS:
                case PHONE:
                case MCC_MNC:
                    logicType = CarrierType.OTHERS.ordinal();
                default:
                    break;
            }
        }

        Logger.debugWithDetail(logTag, "", String.format("getEligibilityLogicType=> eligibilityLogicVerifyType: %s and eligibilityLogicType: %s for eligibilityLogicTypeId: %s", carrierType, logicType, logicTypeId));
        return logicType;
    }

    /**
     * Decides whether the operator verified last time can be reused without a fresh check. It
     * returns the operator named by PREVIOUS_VERIFIER only when the stored SIM codes, network
     * codes and roaming flag all match operatorInfo; any mismatch, or a missing verifier name,
     * returns null. When no SIM code is stored (the "-1" marker) or operatorInfo is null, it
     * records operatorInfo and returns null, so the caller runs a new check.
     */
    private EligibilityManager.OPERATOR getOperatorFromInfo(NetworkInfoKey operatorInfo) {
        String simMcc = this.settings.getString(PreferenceKey.SIM_MCC);
        String simMnc = this.settings.getString(PreferenceKey.SIM_MNC);
        boolean previousOperatorRoamingState = this.settings.getBoolean(PreferenceKey.PREVIOUS_OPERATOR_ROMAING_STATE);
        if (!TextUtils.equals(simMcc, "-1") && operatorInfo != null) {
            String operatorMCC = operatorInfo.simMcc;
            String operatorMNC = operatorInfo.simMnc;
            Logger.debugWithDetail(logTag, "", simMcc);
            Logger.debugWithDetail(logTag, "", simMnc);
            Logger.debugWithDetail(logTag, "", operatorMCC);
            Logger.debugWithDetail(logTag, "", operatorMNC);
            if (!TextUtils.equals(operatorMCC, simMcc) || !TextUtils.equals(operatorMNC, simMnc)) {
                Logger.debug(logTag, "");
                Logger.debug(logTag, "");
                return null;
            } else {
                String operatorMcc = this.settings.getString(PreferenceKey.OPERATOR_MCC);
                String operatorMnc = this.settings.getString(PreferenceKey.OPERATOR_MNC);
                String operMcc = operatorInfo.networkMcc;
                String operMnc = operatorInfo.networkMnc;
                boolean roamingState = operatorInfo.roaming;
                Logger.debugWithDetail(logTag, "", operatorMcc);
                Logger.debugWithDetail(logTag, "", operatorMnc);
                Logger.debugWithDetail(logTag, "", operMcc);
                Logger.debugWithDetail(logTag, "", operMnc);
                if (!TextUtils.equals(operatorMcc, operMcc) || !TextUtils.equals(operatorMnc, operMnc)) {
                    Logger.debug(logTag, "");
                    Logger.debug(logTag, "");
                    return null;
                } else if (previousOperatorRoamingState != roamingState) {
                    Logger.debug(logTag, "");
                    Logger.debug(logTag, "");
                    return null;
                } else {
                    String previousVerifier = this.settings.getString(PreferenceKey.PREVIOUS_VERIFIER);
                    if (previousVerifier != null) {
                        EligibilityManager.OPERATOR operator = this.operatorFromName(previousVerifier);
                        // The branches differ only in logging. operatorFromName yields null for
                        // DUMMY or an unknown name, and that null falls through to the first
                        // return, so the caller treats it like no cached operator.
                        if (operator != EligibilityManager.OPERATOR.ATT && operator != EligibilityManager.OPERATOR.OTHERS) {
                            if (operator != EligibilityManager.OPERATOR.VERIZON) {
                                return operator;
                            } else {
                                Logger.debug(logTag, "");
                                return operator;
                            }
                        } else {
                            Logger.debug(logTag, "");
                            return operator;
                        }
                    } else {
                        Logger.debug(logTag, "");
                        Logger.debug(logTag, "");
                        return null;
                    }
                }
            }
        } else {
            Logger.debug(logTag, "");
            this.storeOperatorInfo(operatorInfo);
            Logger.debug(logTag, "");
            return null;
        }
    }

    /**
     * Converts a Status into the code reported to callers. isAchievedLimit decides the ineligible
     * network statuses: true makes INELIGIBLE_WWAN and INELIGIBLE_WIFI report NONE, false makes
     * them report INELIGIBLE. For example, setEligibilityStatus passes true, so INELIGIBLE_WIFI
     * completes initialization, while startSponsorship passes false and returns INELIGIBLE for the
     * same status. INELIGIBLE_LIMIT_EXPIRED, ELIGIBLE_FOR_SPONSORSHIP and SPONSORED give NONE.
     */
    private ErrorCode toErrorCode(Status status, boolean isAchievedLimit) {
        ErrorCode errorCode = ErrorCode.NONE;
        switch (status) {
            case INELIGIBLE_LIMIT_EXPIRED:
            default:
                break;
            case INELIGIBLE_NO_NETWORK:
                errorCode = ErrorCode.DEVICE_OFFLINE;
                break;
            case INELIGIBLE_DEVKEY:
                errorCode = ErrorCode.DEVKEY_INVALID;
                break;
            case SDK_NOT_INITIALIZED:
            case INELIGIBLE_UNKNOWN:
                errorCode = ErrorCode.UNKNOWN;
                break;
            case INELIGIBLE_WWAN:
            case INELIGIBLE_WIFI:
                if (isAchievedLimit) {
                    errorCode = ErrorCode.NONE;
                } else {
                    errorCode = ErrorCode.INELIGIBLE;
                }
            case ELIGIBLE_FOR_SPONSORSHIP:
                break;
            case SPONSORED:
                errorCode = ErrorCode.NONE;
        }

        return errorCode;
    }

    /**
     * Asks the server whether the current network is eligible and returns the verdict. The result
     * starts as NOT_ELIGIBLE with no error, and keeps that if the call is interrupted. Without a
     * stored token no request is made: the result is VERIFICATION_ERROR with authTokenExpired,
     * which CHECK_OTHER_OPERATOR_ELIGIBILITY turns into a token refresh. On any successful
     * response, eligible or not, the server mode is stored and published.
     */
    private EligibilityStatus pullOperatorInfo(String deviceMetaData, String customAttributes, NetworkInfoKey operatorInfo) {
        long st = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", " " + st);
        EligibilityStatus result = new EligibilityStatus();
        result.fromForceEligibility = forceEligible;
        result.errorCode = ErrorCode.NONE;
        result.eligibility = VerificationResult.NOT_ELIGIBLE;
        Logger.debugWithDetail(logTag, "", "getOperatorInfo=> setNetworkInfo in pull mode");
        String authToken = this.settings.getString(PreferenceKey.AUTH_TOKEN);
        if (TextUtils.isEmpty(authToken)) {
            Logger.errorWithDetail(logTag, "", "getOperatorInfo=> token is empty so setting token expired as true");
            result.eligibility = VerificationResult.VERIFICATION_ERROR;
            result.authTokenExpired = true;
        } else {
            int operatorId = -1;
            int httpStatus = -1;
            String errorMessage;
            try {
                ApiResponse apiResponse = FreewayApi.setNetworkInfo(authToken, deviceMetaData, customAttributes, operatorInfo);
                httpStatus = apiResponse != null ? apiResponse.httpStatus : -1;
                errorMessage = apiResponse != null && apiResponse.body != null && apiResponse.body.data != null && apiResponse.status != ResultStatus.SUCCESS
                        ? ((JSONObject) apiResponse.body.data).toString() : null;
                if (apiResponse != null && apiResponse.status == ResultStatus.SUCCESS && apiResponse.body != null && apiResponse.body.data != null) {
                    if (((JSONObject) apiResponse.body.data).optBoolean("isEligible")) {
                        result.eligibility = VerificationResult.ELIGIBLE;
                        // operatorId stays -1 when the response is not eligible, so setNetworkType
                        // below then receives -1.
                        operatorId = ((JSONObject) apiResponse.body.data).optInt("operatorId", -1);
                        JSONObject userData = ((JSONObject) apiResponse.body.data).optJSONObject("userData");
                        JSONObject operatorConfig = ((JSONObject) apiResponse.body.data).optJSONObject("operatorConfig");
                        if (operatorConfig != null) {
                            // operatorConfig is keyed by the operator id as a string, so
                            // operatorId 42 reads the entry "42". A missing entry skips config and
                            // campaign loading, but the override and proxy data below are still
                            // set.
                            JSONObject config = operatorConfig.optJSONObject(String.valueOf(operatorId));
                            if (config != null) {
                                // forceExpireCampaigns arrives as a JSON string nested inside the
                                // config. An empty or unparsable value becomes null instead of
                                // failing the whole check.
                                String forceExpireCampaigns = config.optString("forceExpireCampaigns");
                                JSONObject forceExpireCampaignInfo;
                                if (!TextUtils.isEmpty(forceExpireCampaigns)) {
                                    try {
                                        forceExpireCampaignInfo = new JSONObject(forceExpireCampaigns);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        forceExpireCampaignInfo = null;
                                    }
                                } else {
                                    forceExpireCampaignInfo = null;
                                }

                                // The regex matches one literal backslash, so every backslash is
                                // removed before parsing and escaped quotes become plain quotes.
                                // An empty or unparsable value leaves cInfo null.
                                String cInfoValue = config.optString("cinfo").trim().replaceAll("\\\\", "");
                                JSONObject cInfo;
                                if (!TextUtils.isEmpty(cInfoValue)) {
                                    try {
                                        cInfo = new JSONObject(cInfoValue);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        cInfo = null;
                                    }
                                } else {
                                    cInfo = null;
                                }

                                long now = System.currentTimeMillis();
                                // The server time is used only when the field is present and not
                                // JSON null; otherwise the current local time is passed.
                                long serverTime = !((JSONObject) apiResponse.body.data).isNull("serverTime") ? ((JSONObject) apiResponse.body.data).optLong("serverTime") : now;
                                OperatorConfigManager.getInstance().loadOthersConfig(config);
                                SponsoredSessionHandler.getInstance().setCInfo(cInfo, userData, forceExpireCampaignInfo, serverTime, false);
                            }
                        }

                        // Records operatorId as the override under the
                        // CarrierType.OTHERS.ordinal() key, the same key resolveLogicType gives
                        // the OTHERS group.
                        OperatorOverrides.setOverride(CarrierType.OTHERS.ordinal(), operatorId);
                        this.endpointConfig.updateProxyInformation((JSONObject) apiResponse.body.data);
                    }

                    SdkSettings.getInstance().setNetworkType(operatorId);
                    String mode = ((JSONObject) apiResponse.body.data).optString("mode");
                    // An empty server mode is treated as sandbox before being stored and
                    // published.
                    if (TextUtils.isEmpty(mode)) {
                        mode = this.sandboxMode;
                    }

                    this.storeEnvironmentMode(mode);
                    this.setModeValue(mode);
                } else {
                    // A 401 marks the token expired so the caller refreshes it. Other failures map
                    // to an error code, with UNKNOWN when there is no response or the status is
                    // ERROR.
                    result.eligibility = VerificationResult.VERIFICATION_ERROR;
                    if (httpStatus == 401) {
                        result.authTokenExpired = true;
                    } else {
                        result.errorCode = apiResponse == null || apiResponse.status == ResultStatus.ERROR ? ErrorCode.UNKNOWN : Utils.toErrorCode(apiResponse.httpStatus, (ErrorType) apiResponse.error);
                    }
                }
            } catch (InterruptedException e) {
                errorMessage = e.getMessage() != null ? e.getMessage() : "exception is thrown";
                e.printStackTrace();
            }

            // The timing metric is reported even after an interrupt, with httpStatus still -1.
            this.eventLogger.reportApiCall("setNetworkInfo", httpStatus, st, System.currentTimeMillis(), EventTiming.TimerBasedEvents);
            if (httpStatus != 200) {
                Logger.errorWithDetail(logTag, "", "getOperatorInfo=>setNetworkInfo api is failed. response: " + errorMessage + " , httpStatus " + httpStatus);
            }
        }

        long et = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", " " + et);
        Logger.debugWithDetail(logTag, "", " " + (et - st));
        return result;
    }

    /**
     * Pushes the stored config for the given operator to native code. DUMMY falls to the default
     * branch, and null does nothing.
     */
    private void setOperatorConfigs(EligibilityManager.OPERATOR currentOperator) {
        String currentOper = currentOperator != null ? currentOperator.name() : null;
        Logger.debugWithDetail(logTag, "", "setOperatorConfigs=> setting config params. currentOperaotr: " + currentOper);
        if (currentOperator != null) {
            switch (currentOperator) {
                case ATT:
                    this.configureAtt();
                    break;
                case VERIZON:
                    this.configureVerizon();
                    break;
                case OTHERS:
                    this.configureOthers();
                    break;
                default:
                    this.configureDummyOperator();
            }
        }

    }

    /**
     * Sets the mode and active flag on the shared enum constant before activateVerifier, so the
     * verifier and modeHolder see them. An empty mode leaves the constant's previous mode in
     * place, because OPERATOR.setMode ignores it.
     */
    private void activateOperator(EligibilityManager.OPERATOR operator, String mode, boolean isEligible) {
        if (operator != null) {
            operator.setMode(mode);
            operator.setActive(isEligible);
            this.activateVerifier(operator);
        }

    }

    /**
     * Reports the end of initialization at most once per startEligibility, because the callback is
     * nulled before it is invoked. INELIGIBLE counts as completion, so an ineligible network still
     * finishes setup. Any other error also sets retryState to AFTER_INITIALIZATION, which
     * stopEligibility and the token retry logic read.
     */
    private void notifyInitialization(ErrorCode errorCode) {
        EligibilityCallback callback = this.pendingCallback;
        if (callback != null) {
            this.pendingCallback = null;
            if (errorCode != ErrorCode.NONE && errorCode != ErrorCode.INELIGIBLE) {
                this.retryState = InitializationState.AFTER_INITIALIZATION;
                callback.onError(errorCode);
            } else {
                callback.onComplete();
            }
        }
    }

    /**
     * Starts a token refresh. It cancels queued requests, clears the non-sponsored stats flag, the
     * previous verifier and the mode, then posts GET_ACCESS_TOKEN with the listener as message
     * data; that step calls listener.onUpdate() once a new token is in place. While a refresh is
     * in flight, further calls return at once. shouldCancel and isAppInForeground are only passed
     * on to cancelRequests.
     */
    private void handleAccessTokenExpired(EventListener listener, boolean shouldCancel, boolean isAppInForeground) {
        if (this.tokenExpiryInProgress) {
            Logger.debugWithDetail(logTag, "", "returning immediate because onAccessTokenExpired has been already called and getAccessToken is in progress");
        } else {
            this.tokenExpiryInProgress = true;
            this.requestQueue.cancelRequests(shouldCancel, isAppInForeground);
            String authToken = this.settings.getString(PreferenceKey.AUTH_TOKEN);
            Logger.debugWithDetail(logTag, "", TextUtils.isEmpty(authToken) ? "empty" : "present");
            this.settings.setBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS, false);
            // Clearing PREVIOUS_VERIFIER makes getOperatorFromInfo return null, so the next round
            // checks eligibility again instead of reusing the old operator.
            this.settings.setString(PreferenceKey.PREVIOUS_VERIFIER, (String) null);
            this.setModeValue(null);
            Message message = this.handler.obtainMessage(ProcessStep.GET_ACCESS_TOKEN.ordinal());
            if (listener != null) {
                message.obj = listener;
            }

            message.sendToTarget();
        }

    }

    /**
     * Pushes eligibility to the server only when it changed or forced is set. A forced call does
     * not store the new state, so HANDLE_FORCE_ELIGIBLE can send ELIGIBLE without making the next
     * real verdict look unchanged. The push is posted as SEND_OPERATOR_INFO, and only when the
     * current operator's shouldCallSetNetworkInfo flag is set.
     */
    private void updateEligibilityState(EligibilityState eligibilityState, boolean forced) {
        Logger.debugWithDetail(logTag, "", "previousEligibilityState = " + this.eligibilityState + ", currentEligibilityState = " + eligibilityState);
        boolean notify = this.eligibilityState != eligibilityState || forced;
        if (notify) {
            if (!forced) {
                this.eligibilityState = eligibilityState;
            }

            if (this.currentOperator != null && this.currentOperator.shouldCallSetNetworkInfo()) {
                this.sendMessageWithData(ProcessStep.SEND_OPERATOR_INFO, eligibilityState == EligibilityState.ELIGIBLE);
            }
        }

    }

    /**
     * Moves to the next queued carrier type while any remain; otherwise it falls back to
     * HANDLE_INELIGIBLITY. The same EligibilityContext travels along, so the final step sees the
     * last check's status and active flag.
     */
    private void dispatchVerifierCheck(Object message) {
        ProcessStep step = null;
        if (OperatorOverrides.hasPendingOperators()) {
            Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "Sending message to identify verifier");
            step = ProcessStep.IDENTIFY_VERIFIER;
        } else {
            Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "Sending message to Handle InEligibility.");
            step = ProcessStep.HANDLE_INELIGIBLITY;
        }

        this.sendMessageWithData(step, message);
    }

    /**
     * Rebuilds the operator override tables from the token response. Each entry needs both keys
     * tested below, or it is skipped. Types are normalised by resolveLogicType and the first entry
     * per type wins, so two entries that both resolve to the OTHERS key keep the first entry's id.
     * Only the first element of the operatorId array is used, or -1 when the array is missing or
     * empty. A null or empty array installs empty tables.
     */
    private void updateEligibilityLogicTypeConfig(JSONArray config) {
        List operatorsToMonitor = new ArrayList();
        Map appIdsMap = new HashMap();
        if (config != null) {
            int length = config.length();
            if (length > 0) {
                for (int i = 0; i < length; ++i) {
                    JSONObject eligibilityLogicConfig = config.optJSONObject(i);
                    if (eligibilityLogicConfig != null && eligibilityLogicConfig.has("") && eligibilityLogicConfig.has("operatorId")) {
                        int eligibilityLogicType = this.resolveLogicType(eligibilityLogicConfig.optInt(""));
                        boolean isEligibilityLogicTypeAlreadyAdded = operatorsToMonitor.contains(eligibilityLogicType);
                        Logger.debugWithDetail(logTag, "", "updateEligibilityLogicTypeConfig=> isEligibilityLogicTypeAlreadyAdded: " + isEligibilityLogicTypeAlreadyAdded);
                        if (!isEligibilityLogicTypeAlreadyAdded) {
                            operatorsToMonitor.add(eligibilityLogicType);
                            JSONArray appIds = eligibilityLogicConfig.optJSONArray("operatorId");
                            if (appIds != null && appIds.length() > 0) {
                                appIdsMap.put(eligibilityLogicType, appIds.optInt(0));
                            } else {
                                appIdsMap.put(eligibilityLogicType, -1);
                            }
                        }
                    }
                }
            }
        }

        OperatorOverrides.setOverrides(appIdsMap);
        OperatorOverrides.updateOperators(operatorsToMonitor);
    }

    /**
     * Keeps memory and preferences in step. Passing null clears both, which is how
     * startEligibility and a changed operator drop the cached eligibility.
     */
    private void cacheNetworkState(JSONObject info) {
        this.cachedState = info;
        this.settings.setString(PreferenceKey.CACHED_NETWORK_AND_OPERATOR_STATE, info == null ? null : info.toString());
    }

    /**
     * Reports the verified eligibility and operator id to the server. flush first cancels any
     * queued retry of this request; replays from onEvent pass false and skip that cancel. Success
     * updates proxy data when eligible, stores and publishes the mode, and cancels the queued
     * request. A 401 starts a token refresh. A retryable status while initialized queues the same
     * arguments.
     */
    private void sendOperatorInfo(boolean isEligible, int operatorId, String deviceMetaData, String customAttributes, NetworkInfoKey networkInfo, boolean flush) {
        long st = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", " " + st);
        SdkSettings.getInstance().setNetworkType(operatorId);
        Logger.debugWithDetail(logTag, "", "sendOperatorInfo=> setNetworkInfo in push mode");
        boolean isSendToRetry = false;
        int httpStatus = -1;
        String errorMessage = null;

        try {
            if (flush) {
                this.requestQueue.cancelRequest(RequestType.SET_NETWORKINFO);
            }

            String authToken = this.settings.getString(PreferenceKey.AUTH_TOKEN);
            ApiResponse apiResponse = FreewayApi.setNetworkInfoWithEligibility(authToken, isEligible, operatorId, deviceMetaData, customAttributes, networkInfo);
            httpStatus = apiResponse != null ? apiResponse.httpStatus : -1;
            if (apiResponse != null && apiResponse.body != null && apiResponse.body.data != null) {
                if (apiResponse.status != ResultStatus.SUCCESS) {
                    errorMessage = ((JSONObject) apiResponse.body.data).toString();
                }
            }

            long et = System.currentTimeMillis();
            this.eventLogger.reportApiCall("setNetworkInfo", httpStatus, st, et, EventTiming.TimerBasedEvents);
            if (apiResponse != null && apiResponse.status == ResultStatus.SUCCESS && apiResponse.body != null && apiResponse.body.data != null) {
                if (((JSONObject) apiResponse.body.data).optBoolean("isEligible")) {
                    this.endpointConfig.updateProxyInformation((JSONObject) apiResponse.body.data);
                }

                String updMode = ((JSONObject) apiResponse.body.data).optString("mode");
                if (TextUtils.isEmpty(updMode)) {
                    updMode = this.sandboxMode;
                }

                this.storeEnvironmentMode(updMode);
                this.setModeValue(updMode);
                this.requestQueue.cancelRequest(RequestType.SET_NETWORKINFO);
            } else if (httpStatus == 401) {
                this.handleAccessTokenExpired((EventListener) null, true, true);
            } else if (ErrorMapper.isRetryable(httpStatus) && SdkStateGuard.isInitialized()) {
                // These five keys must match the containsKey checks in onEvent(RequestType, Map);
                // if any is missing, the replay sends nothing.
                Map failedRequestData = new HashMap();
                failedRequestData.put("isEligible", isEligible);
                failedRequestData.put("operatorId", operatorId);
                failedRequestData.put("deviceMetaData", deviceMetaData);
                failedRequestData.put("customAttributes", customAttributes);
                failedRequestData.put("operatorInfo", networkInfo);
                this.requestQueue.submitRequest(RequestType.SET_NETWORKINFO, failedRequestData, this);
                isSendToRetry = true;
            }
        } catch (InterruptedException e) {
            errorMessage = e.getMessage() != null ? e.getMessage() : "exception is thrown";
            e.printStackTrace();
        }

        if (httpStatus != 200) {
            String logMessage = "sendOperatorInfo=>setNetworkInfo api is failed. response: " + errorMessage + " , httpStatus " + httpStatus + " , isSendToRetry: " + isSendToRetry;
            Logger.errorWithDetail(logTag, "", logMessage);
        }

        long endTime = System.currentTimeMillis();
        Logger.debugWithDetail(logTag, "", " " + endTime);
        Logger.debugWithDetail(logTag, "", " " + (endTime - st));
    }

    /**
     * Expects its first argument to be an Object[] whose first element is a Boolean, and true
     * clears the status callback. Any other shape is ignored, and exceptions such as a failed cast
     * are logged without rethrowing.
     */
    void handleConfigUpdate(Object... objects) {
        try {
            if (objects != null && objects.length > 0 && objects[0] != null) {
                Object[] args = (Object[]) objects[0];
                if (args != null && args.length > 0 && ((Boolean) args[0]).booleanValue()) {
                    this.clearStatusCallback(null);
                }
            }
        } catch (Exception exception) {
            Logger.errorThrowable(exception);
        }

    }

    /**
     * Sends a session state to the server and returns true only on a successful response. With no
     * token, or on a 401, it hands a DeferredModeUpdate to onEvent; that starts a token refresh
     * whose GET_ACCESS_TOKEN step calls the listener's onUpdate after a new token arrives.
     * Retryable failures while initialized are queued with the state, and flushRequests first
     * cancels an older queued copy. isSendToRetry only feeds the failure log.
     */
    boolean setSessionState(String state, boolean flushRequests) {
        boolean isSendToRetry;
        DeferredModeUpdate deferredModeUpdate = new DeferredModeUpdate(this, state, flushRequests);
        int httpStatus = -1;
        String errorMessage;

        try {
            if (flushRequests) {
                this.requestQueue.cancelRequest(RequestType.SET_SESSION);
            }

            String authToken = this.settings.getString(PreferenceKey.AUTH_TOKEN);
            boolean empty = TextUtils.isEmpty(authToken);
            isSendToRetry = true;
            if (empty) {
                this.onEvent(deferredModeUpdate);
                errorMessage = " due to accessToken null. Going to send onAccessTokenExpired callback";
                isSendToRetry = false;
            } else {
                long st = System.currentTimeMillis();
                ApiResponse apiResponse = FreewayApi.setSessionState(authToken, state);
                if (apiResponse != null) {
                    httpStatus = apiResponse.httpStatus;
                }

                errorMessage = apiResponse != null && apiResponse.body != null && apiResponse.body.data != null && apiResponse.status != ResultStatus.SUCCESS
                        ? ((JSONObject) apiResponse.body.data).toString() : null;
                this.eventLogger.reportApiCall("setSessionState", httpStatus, st, System.currentTimeMillis(), EventTiming.TimerBasedEvents);
                Logger.debugWithInt(logTag, "", httpStatus);
                if (apiResponse != null && apiResponse.status == ResultStatus.SUCCESS && apiResponse.body != null && apiResponse.body.data != null) {
                    Logger.debug(logTag, "");
                    this.requestQueue.cancelRequest(RequestType.SET_SESSION);
                    return true;
                }

                if (httpStatus == 401) {
                    this.onEvent(deferredModeUpdate);
                    Logger.debug(logTag, "");
                    isSendToRetry = false;
                } else if (ErrorMapper.isRetryable(httpStatus) && SdkStateGuard.isInitialized()) {
                    Map failedRequestData = new HashMap();
                    failedRequestData.put("state", state);
                    this.requestQueue.submitRequest(RequestType.SET_SESSION, failedRequestData, this);
                } else {
                    isSendToRetry = false;
                }
            }
        } catch (InterruptedException e) {
            errorMessage = e.getMessage() != null ? e.getMessage() : "exception is thrown";
            e.printStackTrace();
            isSendToRetry = false;
        }

        if (httpStatus != 200) {
            String logMessage = "setSessionState=>setSessionState api is failed. response: " + errorMessage + " , httpStatus " + httpStatus + " , isSendToRetry: " + isSendToRetry;
            Logger.errorWithDetail(logTag, "", logMessage);
        }

        Logger.debug(logTag, "");
        return false;
    }

    /**
     * Compares the fields written by buildOperatorJson. They are read with optInt, so numeric
     * strings compare by value and missing fields read as 0; the verifierInfo block is not
     * compared. Either object being null gives false.
     */
    private boolean isSameOperatorInfo(JSONObject prevInfo, JSONObject currentInfo) {
        boolean isSameOperator = false;
        if (prevInfo != null && currentInfo != null) {
            int opMcc = prevInfo.optInt("operatorMcc");
            int opMnc = prevInfo.optInt("operatorMnC");
            int simMcc = prevInfo.optInt("");
            int simMnc = prevInfo.optInt("");
            boolean isRoaming = prevInfo.optBoolean("isRoaming");
            int s_opMcc = currentInfo.optInt("operatorMcc");
            int s_opMnc = currentInfo.optInt("operatorMnC");
            int s_simMcc = currentInfo.optInt("");
            int s_simMnc = currentInfo.optInt("");
            boolean s_isRoaming = currentInfo.optBoolean("isRoaming");
            if (opMcc == s_opMcc && opMnc == s_opMnc && simMcc == s_simMcc && simMnc == s_simMnc && isRoaming == s_isRoaming) {
                isSameOperator = true;
            }
        }

        return isSameOperator;
    }

    /**
     * Looks up the server operator id for the operator's logic type in OperatorOverrides; a null
     * operator gives -1.
     */
    private int getOperatorId(EligibilityManager.OPERATOR operator) {
        int operatorId = -1;
        if (operator != null) {
            operatorId = OperatorOverrides.getOverride(operator.getEligibilityLogicType());
        }

        Logger.debugWithDetail(logTag, "", "getOperatorId=> operator: " + (operator != null ? operator.name() : "null") + " , operatorId: " + operatorId);
        return operatorId;
    }

    /**
     * Only DEVKEY_INVALID and DEVICE_OFFLINE have their own statuses. Every other code, NONE
     * included, maps to INELIGIBLE_UNKNOWN.
     */
    private Status toStatus(ErrorCode errorCode) {
        Status status = Status.INELIGIBLE_UNKNOWN;
        switch (errorCode) {
            case DEVKEY_INVALID:
                status = Status.INELIGIBLE_DEVKEY;
                break;
            case DEVICE_OFFLINE:
                status = Status.INELIGIBLE_NO_NETWORK;
        }

        return status;
    }

    /**
     * Publishes the status after the data-limit check, then reports initialization using that same
     * checked value. For example, INELIGIBLE_NO_NETWORK gives DEVICE_OFFLINE, so a pending
     * callback gets onError and retryState becomes AFTER_INITIALIZATION. ELIGIBLE_FOR_SPONSORSHIP
     * with the limit spent becomes INELIGIBLE_LIMIT_EXPIRED and gives NONE, so the callback gets
     * onComplete.
     */
    private void setEligibilityStatus(Status current) {
        this.statusHolder.setValue(this.applyLimitCheck(current));
        this.notifyInitialization(this.toErrorCode(this.applyLimitCheck(current), true));
    }

    /**
     * Works like setEligibilityStatus but also hands setNetworkInfo to the holder's observers as
     * extra data; stopEligibility calls it with true.
     */
    private void setEligibilityStatusWithFlag(Status current, boolean setNetworkInfo) {
        this.statusHolder.setValue(this.applyLimitCheck(current), Boolean.valueOf(setNetworkInfo));
        this.notifyInitialization(this.toErrorCode(this.applyLimitCheck(current), true));
    }

    /**
     * Derives a status from connectivity alone. No connection gives INELIGIBLE_NO_NETWORK, and
     * CONNECTED defers to resolveNetworkStatus. Anything else, including CONNECTING or a null
     * state, gives INELIGIBLE_UNKNOWN.
     */
    private void statusFromNetwork(NetworkStateManager.NetworkState networkState) {
        ConnectionState networkStates = networkState != null ? networkState.getNetworkState() : null;
        Status status = null;
        if (networkStates != ConnectionState.NO_CONNECTION && networkStates != ConnectionState.NOT_CONNECTED) {
            if (networkStates == ConnectionState.CONNECTED) {
                status = this.resolveNetworkStatus(networkState);
            } else {
                status = Status.INELIGIBLE_UNKNOWN;
            }
        } else {
            status = Status.INELIGIBLE_NO_NETWORK;
        }

        this.setEligibilityStatus(status);
    }

    /**
     * Records the SIM and network codes and the roaming flag that getOperatorFromInfo compares on
     * the next check. A null argument writes -1 for each code and false for roaming. settings is
     * fetched here if it is still null.
     */
    private void storeOperatorInfo(NetworkInfoKey operatorInfo) {
        if (this.settings == null) {
            this.settings = ServiceLocator.getComponent(SdkPreferences.class);
        }

        if (operatorInfo == null) {
            this.settings.setInt(PreferenceKey.OPERATOR_MCC, -1);
            this.settings.setInt(PreferenceKey.OPERATOR_MNC, -1);
            this.settings.setInt(PreferenceKey.SIM_MCC, -1);
            this.settings.setInt(PreferenceKey.SIM_MNC, -1);
            this.settings.setBoolean(PreferenceKey.PREVIOUS_OPERATOR_ROMAING_STATE, false);
        } else {
            Logger.debugWithDetail(logTag, "", operatorInfo.networkMcc);
            Logger.debugWithDetail(logTag, "", operatorInfo.networkMnc);
            Logger.debugWithDetail(logTag, "", operatorInfo.simMcc);
            Logger.debugWithDetail(logTag, "", operatorInfo.simMnc);
            this.settings.setString(PreferenceKey.OPERATOR_MCC, operatorInfo.networkMcc);
            this.settings.setString(PreferenceKey.OPERATOR_MNC, operatorInfo.networkMnc);
            this.settings.setString(PreferenceKey.SIM_MCC, operatorInfo.simMcc);
            this.settings.setString(PreferenceKey.SIM_MNC, operatorInfo.simMnc);
            this.settings.setBoolean(PreferenceKey.PREVIOUS_OPERATOR_ROMAING_STATE, operatorInfo.roaming);
        }

    }

    /**
     * Only the two eligible statuses can change here: when the sponsored data limit is spent they
     * become INELIGIBLE_LIMIT_EXPIRED. Every other status passes through unchanged.
     */
    private Status applyLimitCheck(Status status) {
        switch (status) {
            case ELIGIBLE_FOR_SPONSORSHIP:
            case SPONSORED:
                if (SponsoredSessionHandler.getInstance().isLimitExpired()) {
                    status = Status.INELIGIBLE_LIMIT_EXPIRED;
                }
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * Uses the status held by the auth manager when it has one. Otherwise it reports
     * INELIGIBLE_WWAN on mobile and INELIGIBLE_WIFI on any other network type. statusFromNetwork
     * only calls it for a non-null CONNECTED state.
     */
    private Status resolveNetworkStatus(NetworkStateManager.NetworkState networkState) {
        Status networkStatus = this.verizonAuth.getStatus();
        if (networkStatus == null) {
            if (networkState.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
                networkStatus = Status.INELIGIBLE_WWAN;
            } else {
                networkStatus = Status.INELIGIBLE_WIFI;
            }
        }

        return networkStatus;
    }

    /**
     * Makes operator current with a live verifier. If the same operator is already current with a
     * verifier, that verifier is kept. Otherwise the old one is released and a new verifier of the
     * operator's kind is built on a Handler for the calling thread. In both cases the name is
     * saved as PREVIOUS_VERIFIER and reported to native code, the operator's mode is published,
     * and this manager becomes the verifier's listener.
     */
    private void activateVerifier(EligibilityManager.OPERATOR operator) {
        if (operator != null) {
            if (this.currentOperator != null && this.currentOperator == operator && this.currentOperator.getVerifier() != null) {
                operator = this.currentOperator;
            } else {
                this.releaseVerifier();
                BaseEligibilityVerifier verifier;
                switch (operator) {
                    case ATT:
                        verifier = new FreewayTask(new Handler(), this, forceEligible, this);
                        operator.setVerifier(verifier);
                        break;
                    case VERIZON:
                        verifier = new VerizonEligibilityVerifier(new Handler(), this, forceEligible, this);
                        operator.setVerifier(verifier);
                        break;
                    case OTHERS:
                        verifier = new EligibilityVerifier(new Handler(), this, forceEligible, this);
                        operator.setVerifier(verifier);
                        break;
                    case DUMMY:
                        verifier = new DummyEligibilityVerifier(new Handler(), this, forceEligible, this);
                        operator.setVerifier(verifier);
                }

                this.currentOperator = operator;
            }

            this.settings.setString(PreferenceKey.PREVIOUS_VERIFIER, operator.name());
            this.setCurrentVerifierNative(operator);
            if (operator != null) {
                this.setModeValue(operator.getMode());
                if (operator.getVerifier() != null) {
                    operator.getVerifier().setListener(this);
                }
            }

        }
    }

    /**
     * Forwards the server's custom attribute to the pending callback only during initialization.
     * Once the SDK is initialized or the callback has been consumed, nothing is sent.
     */
    private void onOperatorCallback(String mode) {
        if (!SdkStateGuard.isInitialized() && this.pendingCallback != null) {
            this.pendingCallback.onResult(mode);
        }

    }

    /**
     * Builds the snapshot cached for a fast eligibility restore: network and SIM codes and
     * roaming, plus a verifierInfo block when a real operator is current. It returns null when
     * there is no state or no operator info. A JSON error leaves whatever fields were already put.
     */
    private JSONObject buildOperatorJson(NetworkStateManager.NetworkState networkState) {
        JSONObject currentData = null;
        if (networkState != null) {
            NetworkInfoKey operatorInfo = networkState.getOperatorInfo();
            if (operatorInfo != null) {
                try {
                    currentData = new JSONObject();
                    currentData.put("operatorMcc", operatorInfo.networkMcc);
                    currentData.put("operatorMnC", operatorInfo.networkMnc);
                    currentData.put("", operatorInfo.simMcc);
                    currentData.put("", operatorInfo.simMnc);
                    currentData.put("isRoaming", operatorInfo.roaming);
                    EligibilityManager.OPERATOR verifierOperator = this.currentOperator;
                    // DUMMY is left out, so a snapshot taken under it has no verifierInfo;
                    // updateEligibilityStatus then falls back to the network status.
                    if (verifierOperator != null && verifierOperator != EligibilityManager.OPERATOR.DUMMY) {
                        JSONObject verifierInfo = new JSONObject();
                        currentData.put("verifierInfo", verifierInfo);
                        verifierInfo.put("eligibilityOperatorName", verifierOperator.name());
                        verifierInfo.put("isEligible", verifierOperator.isActive());
                        verifierInfo.put("appMode", this.getEnvironmentMode());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return currentData;
    }

    /**
     * Stops the native session, without preserving non-sponsored traffic, before publishing the
     * status, so the session is already stopped when observers see the new value.
     */
    private void stopSessionAndSetStatus(Status status) {
        nativeStopSponsoredSession(false);
        this.setEligibilityStatus(status);
    }

    /**
     * Starts the stats manager if it is not running, then starts its service. Non-sponsored
     * collection is turned on only in production mode with the stored flag set.
     */
    void startStatsTracking(String mode) {
        boolean isCollectNonSponsoredStats = this.isCollectingNonSponsored(mode);
        if (this.statsStarted) {
            if (!this.statsManager.isRunning()) {
                this.statsManager.start();
            }
        } else if (!this.statsStarted && !this.statsManager.isRunning()) {
            this.statsManager.start();
            this.statsStarted = true;
        }

        this.statsManager.startService(isCollectNonSponsoredStats, false, true);
    }

    /**
     * Any drop in eligibility first ends the sponsored session, then republishes the status
     * derived from connectivity.
     */
    private void downEligibilityForNetwork(NetworkStateManager.NetworkState networkState) {
        Logger.debug(logTag, "");
        nativeStopSponsoredSession(false);
        this.statusFromNetwork(networkState);
    }

    /**
     * Both conditions are needed, and the mode match ignores case. For example, "PRODUCTION" with
     * the flag set gives true, while "sandbox" gives false whatever the flag.
     */
    private boolean isCollectingNonSponsored(String mode) {
        boolean isProdMode = "production".equalsIgnoreCase(mode);
        boolean isEnabled = this.settings.getBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS);
        return isProdMode && isEnabled;
    }

    /**
     * Maps a stored verifier name back to ATT, OTHERS or VERIZON and gives that constant the
     * stored environment mode. DUMMY, null or unknown names give null. Because the constant is
     * shared, its mode changes even if the caller then decides not to use it.
     */
    private EligibilityManager.OPERATOR operatorFromName(String operatorName) {
        EligibilityManager.OPERATOR operator = null;
        if (EligibilityManager.OPERATOR.ATT.name().equals(operatorName)) {
            operator = EligibilityManager.OPERATOR.ATT;
        } else if (EligibilityManager.OPERATOR.OTHERS.name().equals(operatorName)) {
            operator = EligibilityManager.OPERATOR.OTHERS;
        } else if (EligibilityManager.OPERATOR.VERIZON.name().equals(operatorName)) {
            operator = EligibilityManager.OPERATOR.VERIZON;
        }

        if (operator != null) {
            operator.setMode(this.settings.getString(PreferenceKey.ENVIRONMENT_MODE));
        }

        return operator;
    }

    /**
     * Tries to restore eligibility from the cached snapshot when mobile data (type 0,
     * ConnectivityManager.TYPE_MOBILE) is connected and the auth manager reports valid auth. A
     * restore needs the same codes and roaming flag and a cached verifierInfo marked eligible; the
     * named operator is then reactivated and its verifier told ELIGIBLE. A changed operator clears
     * the cache. In every other case eligibility drops to the network status.
     */
    private void updateEligibilityStatus(NetworkStateManager.NetworkState networkState) {
        boolean isFail = true;
        if (networkState != null && networkState.getNetworkType() == 0 && networkState.getNetworkState() == ConnectionState.CONNECTED && this.verizonAuth.isAuthValid()) {
            String cache = this.getCachedState();
            Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), cache));
            if (!TextUtils.isEmpty(cache)) {
                JSONObject currentData = this.buildOperatorJson(networkState);
                Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), currentData));

                try {
                    JSONObject prevOperatorInfo = new JSONObject(cache);
                    boolean isSameOperator = this.isSameOperatorInfo(prevOperatorInfo, currentData);
                    Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), isSameOperator));
                    if (isSameOperator) {
                        JSONObject verifierInfo = prevOperatorInfo.optJSONObject("verifierInfo");
                        Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), verifierInfo));
                        if (verifierInfo != null) {
                            String operatorName = verifierInfo.optString("eligibilityOperatorName");
                            String appMode = verifierInfo.optString("appMode");
                            boolean isEligible = verifierInfo.optBoolean("isEligible");
                            if (isEligible) {
                                EligibilityManager.OPERATOR verifierOperator = this.operatorFromName(operatorName);
                                this.activateOperator(verifierOperator, appMode, isEligible);
                                Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), this.currentOperator));
                                if (this.currentOperator != null) {
                                    BaseEligibilityVerifier eligibilityVerifier = this.currentOperator.getVerifier();
                                    // isEligible is already true in this branch, so ELIGIBLE is
                                    // what gets logged and sent.
                                    Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), isEligible ? VerificationResult.ELIGIBLE : VerificationResult.NOT_ELIGIBLE));
                                    if (eligibilityVerifier != null) {
                                        isFail = false;
                                        Logger.debugWithDetail(logTag, "", "verifier = " + eligibilityVerifier);
                                        eligibilityVerifier.updateEligibility(isEligible ? VerificationResult.ELIGIBLE : VerificationResult.NOT_ELIGIBLE, forceEligible);
                                    }
                                }
                            }
                        }
                    } else {
                        this.cacheNetworkState(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (isFail) {
            Logger.debugWithDetail(logTag, "", "updateEligibilityStatus=>For wwan, Not found cached eligibility so setting down EligibilityStatus with NetworkState: " + (networkState.getNetworkState() != null ? networkState.getNetworkState().name() : null));
            this.downEligibilityForNetwork(networkState);
        }

    }

    /**
     * Starts or stops the local HTTP server only when ServerStateHolder shows the opposite state,
     * so a repeated call does nothing.
     */
    private void setSyncServer(boolean enabled) {
        if (enabled) {
            if (ServerStateHolder.state != ServerState.SYN_LOCAL_SERVER_STARTED) {
                HttpServerHandler.getInstance().startServer();
            }
        } else if (ServerStateHolder.state == ServerState.SYN_LOCAL_SERVER_STARTED) {
            HttpServerHandler.getInstance().stopServer();
        }

    }

    /**
     * Always cancels an older queued copy first, so only the latest requested state can be
     * retried.
     */
    private boolean setSessionStateByName(String state) {
        return this.setSessionState(state, true);
    }

    // Called from native code.
    private String getVerizonAuth(String proxyDomain, int port) {
        VerizonAuthManager auth = this.verizonAuth;
        return auth != null ? auth.getVerizonAuth(proxyDomain, port) : "";
    }

    private void setModeValue(String mode) {
        this.modeHolder.setValue(mode);
    }

    /**
     * Writes the static flag shared by all instances and passes it to the current verifier's
     * setEnabled.
     */
    void applyForceEligible(boolean forceEligible) {
        this.forceEligible = forceEligible;
        if (this.currentOperator != null) {
            this.currentOperator.getVerifier().setEnabled(forceEligible);
        }

    }

    /**
     * Reacts to a server mode that differs from the stored one while sponsorship is running,
     * unless the app's configured mode is ALWAYS or NEVER. forceSessionType is set when serverMode
     * equals one decoded value. A SANDBOX app then gets START, otherwise STOP; a PRODUCTION app
     * gets the opposite. For example, a SANDBOX app whose serverMode does not match gets STOP.
     * Other configured modes return without acting, and the chosen action is posted to the worker.
     */
    final void checkModeChange(String serverMode) {
        EnvironmentMode appMode = SdkConfig.getEnvironmentMode();
        if (appMode != EnvironmentMode.ALWAYS && appMode != EnvironmentMode.NEVER) {
            boolean forceSessionType = false;
            String currentMode = this.settings.getString(PreferenceKey.ENVIRONMENT_MODE);
            if (SdkStateGuard.getState() == SdkState.START_SPONSORSHIP && !TextUtils.isEmpty(currentMode) && !currentMode.equalsIgnoreCase(serverMode)) {
                if (!TextUtils.isEmpty(serverMode) && serverMode.equalsIgnoreCase(Utils.decode(""))) {
                    forceSessionType = true;
                }

                StartStopAction startStopAction = null;
                switch (appMode) {
                    case SANDBOX:
                        startStopAction = forceSessionType ? StartStopAction.START : StartStopAction.STOP;
                        break;
                    case PRODUCTION:
                        startStopAction = forceSessionType ? StartStopAction.STOP : StartStopAction.START;
                        break;
                    default:
                        return;
                }

                this.setSessionStateValue(startStopAction);
            }
        }

    }

    /**
     * The persisted mode is read back by getEnvironmentMode, operatorFromName, checkModeChange and
     * setNonProductionEligible.
     */
    private void storeEnvironmentMode(String envMode) {
        this.settings.setString(PreferenceKey.ENVIRONMENT_MODE, envMode);
    }

    /**
     * Sends only the global flags. The per-operator variants below also pass domain lists, and
     * each sends nothing unless the stored config is the expected subclass.
     */
    private void configureDummyOperator() {
        EligibilityConfig configHandler = OperatorConfigManager.getInstance().getConfig(EligibilityManager.OPERATOR.DUMMY);
        Logger.debugWithDetail(logTag, "", "setGlobalConfig=> setting config params for DUMMY operator. configHandler is null: " + (configHandler == null));
        if (configHandler != null) {
            this.nativeSetGlobalConfig(configHandler.isLocalServerSupportEnabled(), configHandler.isSyncSupportEnabled(), configHandler.isClientEventsEnabled());
        }

    }

    /**
     * Requires a DomainConfig, and passes both its direct domain list and its direct-sponsored
     * domain list to native code.
     */
    private void configureVerizon() {
        EligibilityConfig configHandler = OperatorConfigManager.getInstance().getConfig(EligibilityManager.OPERATOR.VERIZON);
        Logger.debugWithDetail(logTag, "", "setVerizonConfig=> setting config params for VERIZON operator. configHandler is null: " + (configHandler == null));
        if (configHandler != null && configHandler instanceof DomainConfig) {
            DomainConfig domainConfig = (DomainConfig) configHandler;
            String[] domainArray = domainConfig.getDirectDomainArray();
            String[] directDomainArray = domainConfig.getDirectSponsoredDomainArray();
            this.nativeSetVerizonConfig(domainConfig.isLocalServerSupportEnabled(), domainConfig.isSponsored(), domainConfig.isSyncSupportEnabled(), domainConfig.isForceDirectSponsored(), domainConfig.isResolveMeltarioProxy(), domainConfig.isResolveAddresses(), domainConfig.isClientEventsEnabled(), domainArray, directDomainArray);
        }

    }

    private void configureAtt() {
        EligibilityConfig configHandler = OperatorConfigManager.getInstance().getConfig(EligibilityManager.OPERATOR.ATT);
        Logger.debugWithDetail(logTag, "", "setAttConfig=> setting config params for ATT operator. configHandler is null: " + (configHandler == null));
        if (configHandler != null && configHandler instanceof AttEligibilityConfig) {
            AttEligibilityConfig attConfig = (AttEligibilityConfig) configHandler;

            String[] domainArray = attConfig.getDirectDomains();
            this.nativeSetATTConfig(attConfig.isLocalServerSupportEnabled(), attConfig.isSyncSupportEnabled(), attConfig.isClientEventsEnabled(), domainArray);
        }

    }

    private void configureOthers() {
        EligibilityConfig configHandler = OperatorConfigManager.getInstance().getConfig(EligibilityManager.OPERATOR.OTHERS);
        Logger.debugWithDetail(logTag, "", "setOtherOperatorConfig=> setting config params for OTHER operator. configHandler is null: " + (configHandler == null));
        if (configHandler != null && configHandler instanceof OthersEligibilityConfig) {
            OthersEligibilityConfig othersConfig = (OthersEligibilityConfig) configHandler;

            String[] domainArray = othersConfig.getDirectDomains();
            this.nativeSetOtherOperatorConfig(othersConfig.isLocalServerSupportEnabled(), othersConfig.isSyncSupportEnabled(), othersConfig.isClientEventsEnabled(), othersConfig.isFourGEnabled(), domainArray);
        }

    }

    /**
     * JNI entry points implemented in native code; the Java side only forwards values.
     * nativeStartSponsoredSession receives this manager, and getVerizonAuth and
     * retryEligibilityCheck are marked as called from native code.
     */
    private static native long nativeGetSponsoredDataBytes();

    private native void nativeSetATTConfig(boolean localServerSupportEnabled, boolean syncSupportEnabled, boolean clientEventsEnabled, String[] resetFlags);

    private native void nativeSetAppId(int appId);

    private native void nativeSetGlobalConfig(boolean localServerSupportEnabled, boolean syncSupportEnabled, boolean clientEventsEnabled);

    private native void nativeSetOtherOperatorConfig(boolean localServerSupportEnabled, boolean syncSupportEnabled, boolean clientEventsEnabled, boolean fourGEnabled, String[] resetFlags);

    private static native void nativeSetSponsoredDataLimitBytes(long sponsoredDataLimitBytes, long elapsedDataBytes);

    private static native void nativeSetVerizonAuth(String domainAuth, String ipAuth, long sdConfExpiry);

    private native void nativeSetVerizonConfig(boolean localServerSupportEnabled, boolean sponsored, boolean syncSupportEnabled, boolean forceDirectSponsored, boolean resolveMeltarioProxy, boolean resolveAddresses, boolean clientEventsEnabled, String[] resetFlags, String[] directSponsoredDomainArray);

    private static native void nativeStartSponsoredSession(EligibilityManager manager);

    /**
     * Every internal stop passes false; only stopSponsorship lets its caller choose to preserve
     * non-sponsored traffic.
     */
    private static native void nativeStopSponsoredSession(boolean preserveNonSponsored);

    /**
     * Clearing the held status makes resolveNetworkStatus fall back to the network type until new
     * auth arrives.
     */
    private void resetVerizonAuth() {
        this.verizonAuth.clearStatus();
    }

    /**
     * Generates the id once and persists it, so later calls return the same stored value.
     */
    private String getUniqueDeviceId() {
        String uniqueDeviceId = this.settings.getString(PreferenceKey.UNIQUE_DEVICE_ID);
        String storedLog = String.format(Utils.decode(""), uniqueDeviceId);
        Logger.debugWithDetail(logTag, "", "" + storedLog);
        if (TextUtils.isEmpty(uniqueDeviceId)) {
            uniqueDeviceId = Utils.generateId();
            String generatedLog = String.format(Utils.decode(""), uniqueDeviceId);
            Logger.debugWithDetail(logTag, "", "" + generatedLog);
            this.settings.setString(PreferenceKey.UNIQUE_DEVICE_ID, uniqueDeviceId);
        }

        String resultLog = String.format(Utils.decode(""), uniqueDeviceId);
        Logger.debugWithDetail(logTag, "", "" + resultLog);
        return uniqueDeviceId;
    }

    /**
     * Serialises the platform (always ANDROID), the locale's language (empty when there is no
     * locale), the OS release and the manufacturer into a JSON string. It is built for the token
     * and network-info steps. A JSON error returns the fields put so far.
     */
    private String buildDeviceMetaData() {
        JSONObject deviceMetaData = new JSONObject();
        Locale locale = this.context.getResources().getConfiguration().locale;
        String platform = "Android".toUpperCase(Locale.ENGLISH);
        String language = locale == null ? "" : locale.getLanguage();
        String osVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;

        try {
            deviceMetaData.put(Utils.decode(""), platform);
            deviceMetaData.put(Utils.decode(""), language);
            deviceMetaData.put(Utils.decode(""), osVersion);
            deviceMetaData.put(Utils.decode(""), manufacturer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceMetaData.toString();
    }

    /**
     * Detaches and destroys the current verifier and removes it from the shared enum constant, so
     * the next activateVerifier builds a fresh one. currentOperator is nulled even when it had no
     * verifier.
     */
    private final void releaseVerifier() {
        if (this.currentOperator != null) {
            BaseEligibilityVerifier verifier = this.currentOperator.getVerifier();
            if (verifier != null) {
                verifier.removeListener(this);
                verifier.destroy();
                this.currentOperator.setVerifier(null);
            }

            this.currentOperator = null;
        }

    }

    /**
     * Marks the current operator inactive, republishes the status derived from connectivity when a
     * state is available, then restarts the whole process.
     */
    private void retryEligibilityCheck() {
        Logger.debugWithDetail(logTag, "", "retryEligibilityCheck called from native.");
        if (this.currentOperator != null) {
            this.currentOperator.setActive(false);
        }

        NetworkStateManager.NetworkState currentState = this.networkStateManager.getCurrentStatus(this.context);
        if (currentState != null) {
            this.statusFromNetwork(currentState);
        }

        String statusMessage = String.format("retryEligibilityCheck Current Status set to " + this.statusHolder.getValue());
        Logger.debugWithDetail(logTag, "", statusMessage);
        this.restartEligibilityProcess();
    }

    /**
     * Removes every queued message and posted runnable on the worker handler, not only the retry
     * task, so any step already queued is lost; callers post their next step afterwards. The retry
     * task reference is dropped, so HANDLE_INELIGIBLITY builds a new one.
     */
    private void cancelPendingWork() {
        Session.setNonSponsoredContinued(false);
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        if (this.retryRunnable != null) {
            this.retryRunnable = null;
        }

    }

    private native void setCurrentVerifierNative(EligibilityManager.OPERATOR operator);

    final native void setModeNative(boolean enabled);

    private String getEnvironmentMode() {
        return this.settings.getString(PreferenceKey.ENVIRONMENT_MODE);
    }

    /**
     * The in-memory copy wins; the preference copy is used when nothing is held in memory.
     */
    private String getCachedState() {
        return this.cachedState != null ? this.cachedState.toString() : this.settings.getString(PreferenceKey.CACHED_NETWORK_AND_OPERATOR_STATE);
    }

    public long getSponsoredDataBytes() {
        return nativeGetSponsoredDataBytes();
    }

    /**
     * Starts a native session when the status is ELIGIBLE_FOR_SPONSORSHIP, or whatever the status
     * when adFree is set, and publishes SPONSORED. Otherwise nothing starts and the status is
     * mapped with isAchievedLimit false. For example, INELIGIBLE_WWAN returns INELIGIBLE and
     * INELIGIBLE_NO_NETWORK returns DEVICE_OFFLINE.
     */
    public ErrorCode startSponsorship(boolean adFree) {
        Status current = (Status) this.statusHolder.getValue();
        if (current == Status.ELIGIBLE_FOR_SPONSORSHIP || adFree) {
            nativeStartSponsoredSession(this);
            this.setEligibilityStatus(Status.SPONSORED);
            return ErrorCode.NONE;
        } else {
            return this.toErrorCode(current, false);
        }
    }

    /**
     * Fetches a token for the resolved user and, on success, installs what the response carries:
     * proxy data, verifier interval, logic-type overrides, app id, server time and operator
     * configs. The token and credentials are persisted only when the token is non-empty and the
     * configs parse without error; otherwise the result is UNKNOWN. A failed response clears the
     * stored token. The result carries the token on success and the error text in details.
     */
    protected final EligibilityFailure getAccessToken(String developerKey, String userId, String sponsoredId, String appKey, String deviceMetaData, String sessionId, String uniqueDeviceId, String deviceId, EventListener listener) {
        String newUserId = userId;
        this.releaseVerifier();
        String storedUserId = this.settings.getString(PreferenceKey.USER_ID);
        String requestUserId = this.settings.getString(PreferenceKey.GENERATED_USER_ID);
        String customAttribute = null;
        String previousUserId;
        // Without a caller user id, an existing generated id is reused with no previous id. If
        // none exists, a new id is generated and persisted, any stored caller id is cleared, and
        // the request sends the new id with the empty stored value as previous.
        if (TextUtils.isEmpty(userId)) {
            if (!TextUtils.isEmpty(requestUserId)) {
                previousUserId = null;
            } else {
                newUserId = Utils.generateId();
                this.settings.setString(PreferenceKey.GENERATED_USER_ID, newUserId);
                if (!TextUtils.isEmpty(storedUserId)) {
                    this.settings.setString(PreferenceKey.USER_ID, (String) null);
                }

                previousUserId = requestUserId;
                requestUserId = newUserId;
            }
        } else {
            // With a caller user id, the generated id is cleared and the caller id is stored if it
            // changed. The request then sends the caller id, with the previously generated id, if
            // any, as previous.
            if (!TextUtils.isEmpty(requestUserId)) {
                this.settings.setString(PreferenceKey.GENERATED_USER_ID, (String) null);
            }

            if (!userId.equals(storedUserId)) {
                this.settings.setString(PreferenceKey.USER_ID, userId);
            }

            previousUserId = requestUserId;
            requestUserId = newUserId;
        }

        SdkSettings sdkSettings = SdkSettings.getInstance();
        sdkSettings.setUserId(requestUserId);
        String errorMessage;
        EligibilityFailure result;

        try {
            long st = System.currentTimeMillis();
            Logger.debugWithDetail(logTag, "", " " + st);
            ApiResponse apiResponse = FreewayApi.getAccessToken(developerKey, requestUserId, previousUserId, sponsoredId, appKey, sessionId, uniqueDeviceId, deviceId);
            long et = System.currentTimeMillis();
            int httpStatus = apiResponse != null ? apiResponse.httpStatus : -1;
            errorMessage = apiResponse != null && apiResponse.body != null && apiResponse.body.data != null && apiResponse.status != ResultStatus.SUCCESS
                    ? ((JSONObject) apiResponse.body.data).toString() : null;
            Logger.debugWithDetail(logTag, "", " " + et);
            Logger.debugWithDetail(logTag, "", " " + (et - st));
            if (apiResponse != null && apiResponse.status == ResultStatus.SUCCESS && apiResponse.body != null && apiResponse.body.data != null) {
                Logger.debug(logTag, "");
                Logger.debug(logTag, "");
                String authToken = ((JSONObject) apiResponse.body.data).optString("accessToken");
                sdkSettings.setToken(authToken);
                boolean isTrackNonSponsoredStats = ((JSONObject) apiResponse.body.data).optBoolean("trackNonSponsoredStats");
                Logger.debugWithDetail(logTag, "", isTrackNonSponsoredStats ? "TRUE" : "FALSE");
                this.settings.setString(PreferenceKey.SPONSORED_ID, sponsoredId);
                this.endpointConfig.updateProxyInformation((JSONObject) apiResponse.body.data);
                // In development builds the verifier interval comes from
                // TimingConfig.getRetryDelay() instead of the server's updateFrequency.
                // HANDLE_INELIGIBLITY reads the stored value back as seconds.
                int verifierUpdateInterval = SdkConfig.isDevelopment() ? TimingConfig.getRetryDelay() : ((JSONObject) apiResponse.body.data).optInt("updateFrequency");
                this.settings.setInt(PreferenceKey.VERIFIER_TIMER, verifierUpdateInterval);
                if (!((JSONObject) apiResponse.body.data).isNull("customAttribute")) {
                    customAttribute = ((JSONObject) apiResponse.body.data).optString("customAttribute");
                }

                this.updateEligibilityLogicTypeConfig(((JSONObject) apiResponse.body.data).optJSONArray("eligibilityLogicType"));
                // startEligibility resets appId to -1; here it is set from the response, or -1
                // when absent, and forwarded to native code.
                SdkConfig.appId = ((JSONObject) apiResponse.body.data).optInt("appId", -1);
                this.nativeSetAppId(SdkConfig.appId);
                SdkTimer.getInstance().setTime(((JSONObject) apiResponse.body.data).optLong("serverTime"));
                JSONObject json = (JSONObject) apiResponse.body.data;
                OperatorConfigManager configManager = OperatorConfigManager.getInstance();
                ErrorCode configErrorCode = configManager.parseConfig(json);
                this.metricsHandler.setClientEventsEnabled(configManager.isClientEventsEnabled());
                // Both receive the raw custom attribute. The first reaches the pending callback
                // only before initialization; the second notifies status listeners only after it.
                this.onOperatorCallback(customAttribute);
                this.onWarning(customAttribute);
                // An empty token or a config error yields UNKNOWN even though the HTTP call
                // succeeded, so GET_ACCESS_TOKEN takes its failure path.
                if (!TextUtils.isEmpty(authToken) && configErrorCode == ErrorCode.NONE) {
                    this.settings.setString(PreferenceKey.AUTH_TOKEN, authToken);
                    this.settings.setBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS, isTrackNonSponsoredStats);
                    this.settings.setString(PreferenceKey.SPONSORED_ID, sponsoredId);
                    this.settings.setString(PreferenceKey.DEVELOPER_KEY, developerKey);
                    result = new EligibilityFailure(this, authToken, isTrackNonSponsoredStats, apiResponse.httpStatus);
                } else {
                    result = new EligibilityFailure(this, ErrorCode.UNKNOWN, apiResponse.httpStatus);
                }
            } else {
                // Clearing the token makes the next pull check or session call treat it as expired
                // and start a refresh.
                this.settings.setString(PreferenceKey.AUTH_TOKEN, (String) null);
                if (apiResponse == null || apiResponse.status == ResultStatus.ERROR) {
                    result = new EligibilityFailure(this, ErrorCode.UNKNOWN, httpStatus);
                } else {
                    result = new EligibilityFailure(this, Utils.toErrorCode(apiResponse.httpStatus, (ErrorType) apiResponse.error), apiResponse.httpStatus);
                }
            }

            // This metric uses ImmediateEvents timing, unlike the network-info and session calls,
            // which use TimerBasedEvents.
            this.eventLogger.reportApiCall("getAccessToken", httpStatus, st, et, EventTiming.ImmediateEvents);
        } catch (InterruptedException e) {
            errorMessage = e.getMessage() != null ? e.getMessage() : "exception is thrown";
            e.printStackTrace();
            result = new EligibilityFailure(this, ErrorCode.UNKNOWN);
        }

        result.details = errorMessage;
        return result;
    }

    public void setSponsoredDataLimit(long sponsoredDataLimitBytes, long elapsedDataBytes) {
        Logger.debugWithDetail(logTag, "", "setSponsoredDataLimitBytes=> sponsoredDataLimitBytes: " + sponsoredDataLimitBytes + " , elapsedDataBytes: " + elapsedDataBytes);
        nativeSetSponsoredDataLimitBytes(sponsoredDataLimitBytes, elapsedDataBytes);
    }

    /**
     * Shuts the process down and publishes target, or SDK_NOT_INITIALIZED when target is null.
     * wasAfterInit is read first because the status published later can set retryState through
     * notifyInitialization. When it was set, the metrics upload timer is kept and a token refresh
     * is started at the end. That GET_ACCESS_TOKEN is posted after cancelPendingWork has emptied
     * the queue, so it is not removed.
     */
    public void stopEligibility(Status target) {
        boolean wasAfterInit = this.retryState == InitializationState.AFTER_INITIALIZATION;
        this.requestQueue.cancelRequests(true, true);
        SponsoredSessionHandler.getInstance().uploadAndStopTimer();
        SdkTimer.getInstance().stopTimer();
        this.setSyncServer(false);
        this.resetVerizonAuth();
        this.cancelPendingWork();
        if (this.currentOperator != null) {
            BaseEligibilityVerifier verifier = this.currentOperator.getVerifier();
            if (verifier != null) {
                verifier.pause();
                verifier.removeListener(this);
            }
        }

        String message = String.format(Utils.decode(""), target != null ? target.name() : "null");
        Logger.debugWithDetail(logTag, "", message);
        // Network changes stop driving restarts from here on; GET_ACCESS_TOKEN registers the
        // listener again after a successful refresh in the AFTER_INITIALIZATION phase.
        this.networkStateManager.unregisterListener(this);
        if (!wasAfterInit) {
            this.metricsHandler.cancelUploadTimer();
        }

        this.setEligibilityStatusWithFlag(target == null ? Status.SDK_NOT_INITIALIZED : target, true);
        if (wasAfterInit) {
            this.onEvent((EventListener) null);
        }

    }

    public void setStatusCallback(StatusChangeCallback callback) {
        this.statusCallback = callback;
    }

    /**
     * Every expiry raised through this entry point cancels queued requests with the app treated as
     * in the foreground.
     */
    @Override
    public void onEvent(EventListener listener) {
        this.handleAccessTokenExpired(listener, true, true);
    }

    /**
     * Clears held auth status on every change, then acts on the new connectivity; networkState
     * must be non-null. networkType changes only on CONNECTED, so the Wi-Fi check compares against
     * the last connected type. For example, connected Wi-Fi followed by a different connected
     * Wi-Fi state first drops eligibility, then restarts. A changed CONNECTED state restarts the
     * process, first trying the cached snapshot on mobile. CONNECTING only republishes the status.
     * The new state is always remembered.
     */
    protected void handleNetworkUpdate(NetworkStateManager.NetworkState networkState) {
        Logger.debug(logTag, "");
        if (this.lastNetworkState != null && this.lastNetworkState.getNetworkState() != null) {
            Logger.debugWithDetail(logTag, "", this.lastNetworkState.getNetworkState().toString());
            Logger.debugWithInt(logTag, "", this.lastNetworkState.getNetworkType());
            Logger.debugWithDetail(logTag, "", networkState.getNetworkState().toString());
            Logger.debugWithInt(logTag, "", networkState.getNetworkType());
        }

        this.resetVerizonAuth();
        if ((this.lastNetworkState == null || !this.lastNetworkState.equals(networkState)) && this.networkType == ConnectivityManager.TYPE_WIFI && networkState.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            Logger.debugWithDetail(logTag, "", "handleNetworkUpdate=>current connetion type is wlan and previous was also wlan so setting down EligibilityStatus with NetworkState: " + (networkState.getNetworkState() != null ? networkState.getNetworkState().name() : null));
            this.downEligibilityForNetwork(networkState);
        }

        switch (networkState.getNetworkState()) {
            case CONNECTED:
                Logger.debug(logTag, "");
                this.networkType = networkState.getNetworkType();
                if (this.lastNetworkState == null || !this.lastNetworkState.equals(networkState)) {
                    if (networkState.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
                        this.updateEligibilityStatus(networkState);
                    }

                    this.restartEligibilityProcess();
                }
                break;
            case CONNECTING:
                Logger.debug(logTag, "");
                this.statusFromNetwork(networkState);
                break;
            case NOT_CONNECTED:
            case NO_CONNECTION:
                Logger.debugWithDetail(logTag, "", "handleNetworkUpdate=>Setting down EligibilityStatus with NetworkState: " + (networkState.getNetworkState() != null ? networkState.getNetworkState().name() : null));
                this.downEligibilityForNetwork(networkState);
                Logger.debug(logTag, "");
                if (this.lastNetworkState != null && this.lastNetworkState.getNetworkState() != ConnectionState.NOT_CONNECTED && this.lastNetworkState.getNetworkState() != ConnectionState.NO_CONNECTION) {
                    Logger.debug(logTag, "");
                }
                break;
            default:
                break;
        }

        this.lastNetworkState = networkState;
        if (this.lastNetworkState != null && this.lastNetworkState.getNetworkState() != null) {
            Logger.debugWithDetail(logTag, "", this.lastNetworkState.getNetworkState().toString());
        }

    }

    /**
     * Resets retry state, queued requests and the expiry guard, registers for network changes, and
     * records the credentials and callback before posting GET_ACCESS_TOKEN, so the whole flow runs
     * on the worker thread. init() must have run first. PREVIOUS_VERIFIER and the cached snapshot
     * are cleared so nothing from an earlier run is reused.
     */
    public void startEligibility(EligibilityCallback callback, String developerKey, String userId, String sponsorId, Delegate delegate) {
        this.retryState = InitializationState.NONE;
        this.requestQueue.cancelRequests(true, true);
        this.metricsHandler.startEventUploadTimer();
        Session.setNonSponsoredContinued(false);
        this.tokenExpiryInProgress = false;
        Logger.debug(logTag, "");
        this.delegate = delegate;
        this.resetVerizonAuth();
        OperatorConfigManager.getInstance().setCurrentOperator(EligibilityManager.OPERATOR.DUMMY);
        this.endpointConfig = ProxyManager.getInstance();
        this.cacheNetworkState(null);
        this.networkStateManager.registerListener(this);
        NetworkStateManager.NetworkState currentState = this.networkStateManager.getCurrentStatus(this.context);
        if (currentState != null) {
            this.networkType = currentState.getNetworkType();
        }

        this.pendingCallback = callback;
        this.developerKey = developerKey;
        this.userId = userId;
        this.sponsoredId = sponsorId;
        this.settings.setString(PreferenceKey.PREVIOUS_VERIFIER, null);
        SdkConfig.appId = -1;
        this.sendMessage(ProcessStep.GET_ACCESS_TOKEN);
    }

    /**
     * Posting keeps the session network call on the worker thread. The handler sends STOP for any
     * action other than START.
     */
    public void setSessionStateValue(StartStopAction startStopAction) {
        Message message = this.handler.obtainMessage(ProcessStep.SET_SESSION_STATE.ordinal());
        message.obj = startStopAction;
        message.sendToTarget();
    }

    /**
     * Acts only on ELIGIBLE. When an auth response exists, it pushes the auth data to native code
     * and the domain cache, then starts the current verifier with fromCache false.
     */
    protected void applyOperatorInfo(EligibilityStatus status) {
        if (status.eligibility == VerificationResult.ELIGIBLE) {
            if (this.verizonAuth.isAuthResAvailable()) {
                this.setVerizonData();
                this.domainCacheManager.setVerizonDomain(this.verizonAuth.getHttpsProxyIP(), this.verizonAuth.getSdPort());
            }

            if (this.currentOperator != null) {
                BaseEligibilityVerifier verifier = this.currentOperator.getVerifier();
                if (verifier != null) {
                    verifier.start(false);
                }
            }
        }

    }

    /**
     * Verifier callback that turns a verdict into a Status. Unforced verdicts update the
     * operator's active flag, refresh the cached snapshot on connected mobile data, and may push
     * the change to the server. For ELIGIBLE, a spent limit short-circuits to setLimitExpired.
     * NOT_ELIGIBLE drops to the network status. VERIFICATION_ERROR stops the session with the
     * status for the first error code, or INELIGIBLE_UNKNOWN when there is none.
     */
    @Override
    public void onEligibilityChanged(VerificationResult eligibility, boolean forced, ErrorCode... errorCodes) {
        Logger.debug(logTag, "");
        Status s = (Status) this.statusHolder.getValue();
        if (!forced) {
            if (this.currentOperator != null) {
                this.currentOperator.setActive(eligibility == VerificationResult.ELIGIBLE);
            }

            NetworkStateManager.NetworkState initState = this.networkStateManager.getCurrentStatus(this.context);
            if (initState != null && initState.getNetworkType() == ConnectivityManager.TYPE_MOBILE && initState.getNetworkState() == ConnectionState.CONNECTED) {
                JSONObject currentData = this.buildOperatorJson(initState);
                Logger.debugWithDetail(logTag, "", String.format(Utils.decode(""), currentData));
                this.cacheNetworkState(currentData);
            }

            this.updateEligibilityState(eligibility == VerificationResult.ELIGIBLE ? EligibilityState.ELIGIBLE : EligibilityState.NOT_ELIGIBLE, false);
        }

        ErrorCode fromErrorCode = null;
        if (errorCodes != null && errorCodes.length > 0) {
            try {
                fromErrorCode = errorCodes[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.errorThrowable(e);
            }
        }

        SdkState state = SdkStateGuard.getState();
        if (eligibility == VerificationResult.ELIGIBLE) {
            if (SponsoredSessionHandler.getInstance().isLimitExpired()) {
                this.setLimitExpired();
                return;
            }

            // Relies on SdkState ordinal order: every state declared up to INITIALIZED, plus
            // STOP_SPONSORSHIP, publishes ELIGIBLE_FOR_SPONSORSHIP. START_SPONSORSHIP without
            // SPONSORED starts a session instead.
            if (state.ordinal() <= SdkState.INITIALIZED.ordinal() || state == SdkState.STOP_SPONSORSHIP) {
                this.setEligibilityStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
            }

            if (state == SdkState.START_SPONSORSHIP && this.statusHolder.getValue() != Status.SPONSORED) {
                Session.startSponsorship(true);
            }
        } else if (eligibility == VerificationResult.NOT_ELIGIBLE) {
            this.downEligibilityForNetwork(this.networkStateManager.getCurrentStatus(AppContext.getAppContext()));
        } else if (eligibility == VerificationResult.VERIFICATION_ERROR) {
            this.stopSessionAndSetStatus(fromErrorCode != null ? this.toStatus(fromErrorCode) : Status.INELIGIBLE_UNKNOWN);
        }

    }

    /**
     * Replay point for requests queued with RequestManager. Network-info and session replays pass
     * flush false, so they do not call cancelRequest on their own type first. Token retries run
     * only while retryState still matches the phase that queued them. A queued restart runs only
     * while the SDK is initialized, and carries no listener.
     */
    @Override
    public void onEvent(RequestType requestId, Map data) {
        switch (requestId) {
            case ACCESS_TOKEN:
                if (this.retryState == InitializationState.BEFORE_INITIALIZATION) {
                    this.handleAccessTokenExpired((EventListener) null, false, true);
                }
                break;
            case SET_NETWORKINFO:
                if (data != null && data.containsKey("isEligible") && data.containsKey("operatorId") && data.containsKey("deviceMetaData") && data.containsKey("customAttributes") && data.containsKey("operatorInfo")) {
                    this.sendOperatorInfo(((Boolean) data.get("isEligible")).booleanValue(), ((Integer) data.get("operatorId")).intValue(), (String) data.get("deviceMetaData"), (String) data.get("customAttributes"), (NetworkInfoKey) data.get("operatorInfo"), false);
                    break;
                }
                break;
            case SET_SESSION:
                if (data != null && data.containsKey("state")) {
                    this.setSessionState((String) data.get("state"), false);
                    break;
                }
                break;
            case START_ELIGIBILITY_PROCESS:
                if (SdkStateGuard.isInitialized()) {
                    this.sendMessageWithData(ProcessStep.START_ELIGIBILITY_PROCESS, null);
                }
                break;
            case ACCESS_TOKEN_AFTER_TIMEOUT:
                // Retries in the AFTER_INITIALIZATION phase pass isAppInForeground false to
                // cancelRequests, unlike the other refresh paths.
                if (this.retryState == InitializationState.AFTER_INITIALIZATION) {
                    this.handleAccessTokenExpired((EventListener) null, true, false);
                }
        }

    }

    /**
     * Posts a step with no data. Steps that read msg.obj then see null, so GET_ACCESS_TOKEN has no
     * listener and START_VERIFIER runs with fromCache false.
     */
    public void sendMessage(ProcessStep stepType) {
        this.handler.sendEmptyMessage(stepType.ordinal());
    }

    public void sendMessageWithData(ProcessStep stepType, Object data) {
        Message message = this.handler.obtainMessage(stepType.ordinal());
        message.obj = data;
        message.sendToTarget();
    }

    /**
     * Stores the mode exactly as given, even empty, but publishes it lowercased with sandbox in
     * place of an empty value. getEnvironmentMode can therefore still return the empty value.
     */
    @Override
    public void onInfo(String appMode) {
        this.storeEnvironmentMode(appMode);
        if (TextUtils.isEmpty(appMode)) {
            appMode = this.defaultMode;
        }

        this.setModeValue(appMode.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Returns to ELIGIBLE_FOR_SPONSORSHIP only when the status is SPONSORED and the verifier still
     * reports ELIGIBLE; otherwise the status is rebuilt from connectivity. With no current
     * operator the status is left alone. The native session is stopped in every case, and NONE is
     * returned.
     */
    public ErrorCode stopSponsorship(boolean preserveNonSponsored) {
        if (this.currentOperator != null) {
            if (Status.SPONSORED == this.statusHolder.getValue() && VerificationResult.ELIGIBLE == this.currentOperator.getVerifier().getEligibility()) {
                this.setEligibilityStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
            } else {
                this.statusFromNetwork(this.networkStateManager.getCurrentStatus(AppContext.getAppContext()));
            }
        }

        nativeStopSponsoredSession(preserveNonSponsored);
        return ErrorCode.NONE;
    }

    /**
     * The argument is ignored; whatever callback is set gets cleared.
     */
    public void clearStatusCallback(StatusChangeCallback callback) {
        this.statusCallback = null;
    }

    /**
     * Acts only after initialization and when SessionState.checkEligibility accepts the
     * attributes. Only callbacks of the attributes-aware subtype are notified, on the UI handler's
     * thread. The attributes are saved as the eligibility token whether or not a callback exists.
     */
    @Override
    public void onWarning(String attributes) {
        if (SdkStateGuard.isInitialized() && SessionState.checkEligibility(attributes)) {
            StatusChangeCallback callback = this.statusCallback;
            if (callback != null && callback instanceof StatusChangeWithAttributesCallback) {
                this.uiHandler.post(new AttributeChangeNotifier(this, callback, attributes));
            }

            SessionState.setEligibilityToken(attributes);
        }

    }

    /**
     * Returns true once per error-reported initialization and leaves retryState null. Until
     * something sets it again, a failed GET_ACCESS_TOKEN takes the branch that only logs and
     * queues no retry.
     */
    public boolean consumeAfterInitialization() {
        boolean isAfterInit = this.retryState == InitializationState.AFTER_INITIALIZATION;
        if (isAfterInit) {
            this.retryState = null;
        }

        return isAfterInit;
    }

    public Status getStatus() {
        return (Status) this.statusHolder.getValue();
    }

    /**
     * Passes the suspend flag to the current verifier's timer; with no current operator only the
     * log line runs.
     */
    protected void setVerifierSuspended(boolean isSuspended) {
        if (this.currentOperator != null) {
            this.currentOperator.getVerifier().restartTimer(isSuspended);
        }

        Logger.debug(logTag, "");
    }

    /**
     * While the status is INELIGIBLE_LIMIT_EXPIRED, re-sends the operator's active flag through
     * its verifier as a verdict. This needs a current operator with a verifier.
     */
    public void checkLimitExpired() {
        if (SdkStateGuard.isInitialized() && Status.INELIGIBLE_LIMIT_EXPIRED == this.statusHolder.getValue()) {
            VerificationResult eligibility = this.currentOperator.active ? VerificationResult.ELIGIBLE : VerificationResult.NOT_ELIGIBLE;
            this.currentOperator.getVerifier().updateEligibility(eligibility, forceEligible);
        }

    }

    public void setForceEligibleAndRefresh(boolean forceEligible) {
        this.applyForceEligible(forceEligible);
        this.restartEligibilityProcess();
    }

    /**
     * Runs once per expiry, because later calls see INELIGIBLE_LIMIT_EXPIRED and return. It passes
     * -1 and 0 as the native limit and elapsed bytes before stopping the session.
     */
    public void setLimitExpired() {
        if (Status.INELIGIBLE_LIMIT_EXPIRED != this.statusHolder.getValue()) {
            this.setSponsoredDataLimit(-1L, 0L);
            this.stopSessionAndSetStatus(Status.INELIGIBLE_LIMIT_EXPIRED);
        }

    }

    /**
     * Refuses only when the stored mode is production, in any case; an empty or missing mode
     * counts as non-production. When it proceeds, force-eligible is set to enabled and
     * ELIGIBLE_FOR_SPONSORSHIP is published even if enabled is false.
     */
    public boolean setNonProductionEligible(boolean enabled) {
        boolean currentMode = false;
        String modeValue = this.settings.getString(PreferenceKey.ENVIRONMENT_MODE);
        if (!"production".equalsIgnoreCase(modeValue)) {
            this.applyForceEligible(enabled);
            this.setEligibilityStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
            currentMode = true;
        }

        return currentMode;
    }

    /**
     * Cancels the three queued request types left from an earlier round, empties the worker queue
     * and resets eligibilityState so the next verdict is treated as new, then posts
     * START_ELIGIBILITY_PROCESS. The post must come after cancelPendingWork, or the new message
     * would be removed too.
     */
    protected void restartEligibilityProcess() {
        this.requestQueue.cancelRequest(RequestType.START_ELIGIBILITY_PROCESS);
        this.requestQueue.cancelRequest(RequestType.SET_NETWORKINFO);
        this.requestQueue.cancelRequest(RequestType.VERIFY_ELIGIBILITY);
        this.cancelPendingWork();
        this.eligibilityState = EligibilityState.NONE;
        this.sendMessage(ProcessStep.START_ELIGIBILITY_PROCESS);
    }

    public void setForceRoaming(boolean isForceRoaming) {
        this.networkStateManager.setForceRoaming(this.context, isForceRoaming);
    }

    public void disableForceEligible() {
        this.applyForceEligible(false);
    }

    /**
     * Assumes getCurrentStatus returns a state; only connected mobile data counts.
     */
    protected boolean isWwanConnected() {
        NetworkStateManager.NetworkState networkState = this.networkStateManager.getCurrentStatus(this.context);
        return networkState.getNetworkState() == ConnectionState.CONNECTED && networkState.getNetworkType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Handles one step per message on the worker thread. Each step posts the next instead of
     * calling it, so cancelPendingWork can cut a round short between steps. Returning true tells
     * the Handler the message is handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        String methodName = "";
        ProcessStep type = messageTypes[msg.what];
        switch (type) {
            case GET_ACCESS_TOKEN: {
                methodName = "<---GET_ACCESS_TOKEN--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                // A new token round always resets eligibility so the first verdict afterwards is
                // pushed.
                this.eligibilityState = EligibilityState.NONE;
                NetworkStateManager.NetworkState accessNetworkState = this.networkStateManager.getCurrentStatus(this.context);
                if (accessNetworkState.getNetworkState() == ConnectionState.CONNECTED) {
                    NetworkInfoKey operatorInfoKey = accessNetworkState.getOperatorInfo();
                    // On Wi-Fi, missing operator info is allowed; on mobile the carrier codes are
                    // required, because later checks compare them.
                    boolean valid = accessNetworkState.getNetworkType() != ConnectivityManager.TYPE_MOBILE || operatorInfoKey != null;
                    if (valid) {
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "Initializing sdk.");
                        String appKey = SessionState.getAppKey();
                        String deviceInfo = this.buildDeviceMetaData();
                        String sessionId = SessionState.getSessionId();
                        String uniqueDeviceId = this.getUniqueDeviceId();
                        String clientToken = null;
                        SdkSettings sdkSettings = SdkSettings.getInstance();
                        if (sdkSettings != null) {
                            clientToken = sdkSettings.getDeviceId();
                        }

                        EligibilityFailure failure = this.getAccessToken(this.developerKey, this.userId, this.sponsoredId, appKey, deviceInfo, sessionId, uniqueDeviceId, clientToken, (EventListener) msg.obj);
                        // A missing access token means the request failed.
                        if (failure.message != null) {
                            // Success: queued token retries are cancelled. When recovering after a
                            // reported error, the SDK is marked initialized again and the network
                            // listener that stopEligibility removed is registered again.
                            this.requestQueue.cancelRequest(RequestType.ACCESS_TOKEN);
                            this.requestQueue.cancelRequest(RequestType.ACCESS_TOKEN_AFTER_TIMEOUT);
                            if (this.retryState == InitializationState.AFTER_INITIALIZATION) {
                                SdkStateGuard.setState(SdkState.INITIALIZED);
                                if (this.networkStateManager != null) {
                                    this.networkStateManager.registerListener(this);
                                }
                            }

                            this.retryState = InitializationState.NONE;
                            // The listener passed to handleAccessTokenExpired, such as the
                            // DeferredModeUpdate from setSessionState, gets onUpdate only after
                            // the new token is stored.
                            if (msg.obj != null) {
                                ((EventListener) msg.obj).onUpdate();
                            }

                            this.sendMessage(ProcessStep.START_ELIGIBILITY_PROCESS);
                        } else if (failure.errorCode == ErrorCode.DEVKEY_INVALID) {
                            Logger.errorWithDetail(logTag, "", "GET_ACCESS_TOKEN=>getAccessToken api is failed. response: " + failure.details + " , httpStatus " + failure.retryAfter);
                            this.retryState = InitializationState.NONE;
                            this.settings.setString(PreferenceKey.DEVELOPER_KEY, (String) null);
                            this.stopEligibility(Status.INELIGIBLE_DEVKEY);
                        } else if (this.retryState != null) {
                            boolean sendToRetry = false;
                            boolean isSendToRetry1 = false;
                            // Retry machine keyed on failure.retryAfter. AFTER_INITIALIZATION
                            // queues ACCESS_TOKEN_AFTER_TIMEOUT and moves the SDK to INITIALIZING.
                            // BEFORE_INITIALIZATION queues ACCESS_TOKEN. NONE does the same and
                            // moves to BEFORE_INITIALIZATION, because onEvent replays ACCESS_TOKEN
                            // only in that phase. A non-retryable value cancels both retries and
                            // resets to NONE.
                            if (ErrorMapper.isRetryable(failure.retryAfter)) {
                                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "GET_ACCESS_TOKEN :: mGetAccessTokenRetryState = " + this.retryState);
                                switch (InitializationState.values()[this.retryState.ordinal()]) {
                                    case AFTER_INITIALIZATION:
                                        SdkStateGuard.setState(SdkState.INITIALIZING);
                                        this.requestQueue.submitRequest(RequestType.ACCESS_TOKEN_AFTER_TIMEOUT, (Map) null, this);
                                        isSendToRetry1 = true;
                                        break;
                                    case BEFORE_INITIALIZATION:
                                        sendToRetry = this.requestQueue.submitRequest(RequestType.ACCESS_TOKEN, (Map) null, this);
                                        isSendToRetry1 = true;
                                        break;
                                    case NONE:
                                        sendToRetry = this.requestQueue.submitRequest(RequestType.ACCESS_TOKEN, (Map) null, this);
                                        this.retryState = InitializationState.BEFORE_INITIALIZATION;
                                        isSendToRetry1 = true;
                                }
                            } else {
                                this.requestQueue.cancelRequest(RequestType.ACCESS_TOKEN);
                                this.requestQueue.cancelRequest(RequestType.ACCESS_TOKEN_AFTER_TIMEOUT);
                                this.retryState = InitializationState.NONE;
                            }

                            Logger.errorWithDetail(logTag, "", "GET_ACCESS_TOKEN=>getAccessToken api is failed. response: " + failure.details + " , httpStatus " + failure.retryAfter + ", isSendToRetry: " + isSendToRetry1 + ", SDKState: " + SdkStateGuard.getState().name());
                            // Once initialized, the failure is published as a status. Before that,
                            // the SDK is reported uninitialized unless the queue accepted an
                            // ACCESS_TOKEN retry.
                            if (SdkStateGuard.getState().ordinal() >= SdkState.INITIALIZED.ordinal()) {
                                Logger.errorWithDetail(logTag, "", "GET_ACCESS_TOKEN=> going to downEligibilityStatus with status: " + this.toStatus(failure.errorCode));
                                this.stopSessionAndSetStatus(this.toStatus(failure.errorCode));
                            } else if (!sendToRetry) {
                                Logger.errorWithDetail(logTag, "", "GET_ACCESS_TOKEN=> going to downEligibilityStatus with status: SDK_NOT_INITIALIZED");
                                this.tokenExpiryInProgress = false;
                                this.stopSessionAndSetStatus(Status.SDK_NOT_INITIALIZED);
                            }
                        } else {
                            Logger.errorWithDetail(logTag, "", "GET_ACCESS_TOKEN=>getAccessToken api is failed. response: " + failure.details + " , httpStatus " + failure.retryAfter + " , mGetAccessTokenRetryState = null. This should never happen");
                        }
                    } else {
                        Logger.error(logTag, "");
                        methodName = "InValid Operator on wwan";
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        // Mobile without operator info: before initialization this reports
                        // SDK_NOT_INITIALIZED, and afterwards the status derived from the network.
                        if (SdkStateGuard.getState().ordinal() < SdkState.INITIALIZED.ordinal()) {
                            Logger.errorWithDetail(logTag, "", "going to set SDK_NOT_INITIALIZED status because SdkState: " + SdkStateGuard.getState().name());
                            this.setEligibilityStatus(Status.SDK_NOT_INITIALIZED);
                        } else {
                            this.statusFromNetwork(accessNetworkState);
                        }
                    }
                } else {
                    // Offline: a timed retry is queued only in the AFTER_INITIALIZATION phase, and
                    // an UNIITIALIZED SDK moves to INITIALIZING. The offline status is then
                    // published, which can report DEVICE_OFFLINE to a waiting callback through
                    // notifyInitialization.
                    if (this.retryState == InitializationState.AFTER_INITIALIZATION) {
                        if (SdkStateGuard.getState() == SdkState.UNIITIALIZED) {
                            SdkStateGuard.setState(SdkState.INITIALIZING);
                        }

                        this.requestQueue.submitRequest(RequestType.ACCESS_TOKEN_AFTER_TIMEOUT, (Map) null, this);
                    }

                    methodName = "No Network";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    this.statusFromNetwork(accessNetworkState);
                }

                // Every path through this step ends here, so the guard is always cleared and a
                // later expiry can start a new refresh.
                this.tokenExpiryInProgress = false;
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "mHandleTokenExpiryInProgress : " + this.tokenExpiryInProgress);
                methodName = "</---GET_ACCESS_TOKEN---/>";
                break;
            }
            case START_ELIGIBILITY_PROCESS: {
                methodName = "<---START_ELIGIBILITY_PROCESS--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                // The previous round's verifier is destroyed before any new check runs.
                this.releaseVerifier();
                Session.setNonSponsoredContinued(true);
                // Force-eligible skips all carrier checks.
                if (forceEligible) {
                    this.resetVerizonAuth();
                    this.sendMessage(ProcessStep.HANDLE_FORCE_ELIGIBLE);
                } else {
                    OperatorOverrides.markDirty();
                    // The caller's listener, if any, rides in a new EligibilityContext that every
                    // check step hands on to the next.
                    EventListener listener = (EventListener) msg.obj;
                    Logger.debug(logTag, "");
                    methodName = "Sending message to identify verifier";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    EligibilityContext context = new EligibilityContext(this);
                    context.listener = listener;
                    this.sendMessageWithData(ProcessStep.IDENTIFY_VERIFIER, context);
                }

                methodName = "</---START_ELIGIBILITY_PROCESS---/>";
                break;
            }
            case IDENTIFY_VERIFIER: {
                methodName = "<---IDENTIFY_VERIFIER--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                // pollOperator hands out the next carrier type to try. PHONE and MCC_MNC share the
                // OTHERS check, while NONE or any unlisted type goes to dispatchVerifierCheck,
                // which either polls again or gives up. Every branch except VERIZON clears the
                // held auth status first.
                CarrierType wwanType = OperatorOverrides.pollOperator();
                switch (wwanType) {
                    case ATT:
                        this.resetVerizonAuth();
                        methodName = "Identified verifier = " + CarrierType.ATT;
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        this.sendMessageWithData(ProcessStep.CHECK_ATT_ELIGIBILITY, msg.obj);
                        break;
                    case VERIZON:
                        methodName = "Identified verifier = " + CarrierType.VERIZON;
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        methodName = "Sending message to Handle Verizon eligibility.";
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        this.sendMessageWithData(ProcessStep.CHECK_VERIZON_ELIGIBILITY, msg.obj);
                        break;
                    case OTHERS:
                    case PHONE:
                    case MCC_MNC:
                        this.resetVerizonAuth();
                        methodName = "Identified verifier = " + wwanType;
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        methodName = "Sending message to Handle OTHER eligibility.";
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        this.sendMessageWithData(ProcessStep.CHECK_OTHER_OPERATOR_ELIGIBILITY, msg.obj);
                        break;
                    default:
                        methodName = "Identified verifier = " + CarrierType.NONE;
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        this.resetVerizonAuth();
                        this.dispatchVerifierCheck(msg.obj);
                }

                methodName = "</---IDENTIFY_VERIFIER---/>";
                break;
            }
            case CHECK_ATT_ELIGIBILITY: {
                methodName = "<---CHECK_ATT_ELIGIBILITY--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                // A check that arrives without its context does nothing, and the round ends.
                if (msg.obj != null) {
                    EligibilityContext context = (EligibilityContext) msg.obj;
                    methodName = "processInfo obj is not null in ATT case";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    NetworkStateManager.NetworkState attNetworkState = this.networkStateManager.getCurrentStatus(this.context);
                    NetworkInfoKey attNetworkInfoKey = attNetworkState.getOperatorInfo();
                    // When the same SIM, network and roaming state was verified last time, the
                    // saved operator is reused and its verifier started with fromCache true. The
                    // current codes are stored either way, for the next comparison.
                    EligibilityManager.OPERATOR operator = this.getOperatorFromInfo(attNetworkInfoKey);
                    this.storeOperatorInfo(attNetworkInfoKey);
                    methodName = "Saved Operator = " + operator;
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    if (operator != null) {
                        this.activateVerifier(operator);
                        this.sendMessageWithData(ProcessStep.START_VERIFIER, true);
                    } else {
                        // If every check fails, active becomes DUMMY's shouldCallSetNetworkInfo.
                        // This check and the VERIZON check set it true; the OTHERS check sets it
                        // false.
                        context.active = true;
                        // An expired token starts a refresh instead of trying the next carrier
                        // type; any other non-eligible result moves on.
                        EligibilityStatus attCheck = this.attChecker.setManifest();
                        context.status = attCheck;
                        if (attCheck.eligibility == VerificationResult.ELIGIBLE) {
                            methodName = "Eligible On Att";
                            Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                            this.activateOperator(EligibilityManager.OPERATOR.ATT, this.getEnvironmentMode(), true);
                            this.sendMessage(ProcessStep.START_VERIFIER);
                        } else if (attCheck.eligibility == VerificationResult.VERIFICATION_ERROR && attCheck.authTokenExpired) {
                            this.onEvent((EventListener) null);
                        } else {
                            this.dispatchVerifierCheck(context);
                        }
                    }
                }

                methodName = "</---CHECK_ATT_ELIGIBILITY---/>";
                break;
            }
            case CHECK_VERIZON_ELIGIBILITY: {
                methodName = "<---CHECK_VERIZON_ELIGIBILITY--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                if (msg.obj != null) {
                    EligibilityContext context = (EligibilityContext) msg.obj;
                    methodName = "processInfo obj is not null in VERIZON case";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    NetworkStateManager.NetworkState verizonNetworkState = this.networkStateManager.getCurrentStatus(this.context);
                    NetworkInfoKey verizonNetworkInfoKey = verizonNetworkState.getOperatorInfo();
                    EligibilityManager.OPERATOR operator = this.getOperatorFromInfo(verizonNetworkInfoKey);
                    this.storeOperatorInfo(verizonNetworkInfoKey);
                    methodName = "Saved Operator = " + operator;
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    if (operator != null) {
                        this.activateVerifier(operator);
                        this.sendMessageWithData(ProcessStep.START_VERIFIER, true);
                    } else {
                        context.active = true;
                        // On ELIGIBLE, applyOperatorInfo pushes the auth data and starts the
                        // verifier before START_VERIFIER is posted.
                        EligibilityStatus verizonCheck = this.verizonAuth.sendAuthRequest();
                        context.status = verizonCheck;
                        if (verizonCheck.eligibility == VerificationResult.ELIGIBLE) {
                            methodName = "Eligible On Verizon";
                            Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                            this.activateOperator(EligibilityManager.OPERATOR.VERIZON, this.getEnvironmentMode(), true);
                            this.applyOperatorInfo(verizonCheck);
                            this.sendMessage(ProcessStep.START_VERIFIER);
                        } else {
                            this.dispatchVerifierCheck(context);
                        }
                    }
                }

                methodName = "</---CHECK_VERIZON_ELIGIBILITY---/>";
                break;
            }
            case CHECK_OTHER_OPERATOR_ELIGIBILITY: {
                methodName = "<---CHECK_OTHER_OPERATOR_ELIGIBILITY--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                if (msg.obj != null) {
                    EligibilityContext context = (EligibilityContext) msg.obj;
                    methodName = "processInfo obj is not null in OTHER case";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    NetworkStateManager.NetworkState otherNetworkState = this.networkStateManager.getCurrentStatus(this.context);
                    NetworkInfoKey otherNetworkInfoKey = otherNetworkState.getOperatorInfo();
                    EligibilityManager.OPERATOR operator = this.getOperatorFromInfo(otherNetworkInfoKey);
                    this.storeOperatorInfo(otherNetworkInfoKey);
                    methodName = "Saved Operator = " + operator;
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    if (operator != null) {
                        this.activateVerifier(operator);
                        this.sendMessageWithData(ProcessStep.START_VERIFIER, true);
                    } else {
                        // false here means a DUMMY fallback after this check does not push
                        // eligibility to the server.
                        context.active = false;
                        // The session id is passed as the customAttributes argument.
                        EligibilityStatus otherCheck = this.pullOperatorInfo(this.buildDeviceMetaData(), SessionState.getSessionId(), otherNetworkInfoKey);
                        context.status = otherCheck;
                        if (otherCheck.eligibility == VerificationResult.ELIGIBLE) {
                            methodName = "Eligible On OTHER";
                            Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                            this.activateOperator(EligibilityManager.OPERATOR.OTHERS, this.getEnvironmentMode(), true);
                            this.sendMessage(ProcessStep.START_VERIFIER);
                        } else if (otherCheck.eligibility == VerificationResult.VERIFICATION_ERROR && otherCheck.authTokenExpired) {
                            this.onEvent((EventListener) null);
                        } else {
                            this.dispatchVerifierCheck(context);
                        }
                    }
                }

                methodName = "</---CHECK_OTHER_OPERATOR_ELIGIBILITY---/>";
                break;
            }
            case HANDLE_INELIGIBLITY: {
                methodName = "<---HANDLE_INELIGIBLITY--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                // methodName is reused to hold the mode; an empty stored mode becomes sandbox.
                EligibilityContext context = (EligibilityContext) msg.obj;
                methodName = this.getEnvironmentMode();
                if (TextUtils.isEmpty(methodName)) {
                    methodName = this.defaultMode;
                }

                this.activateOperator(EligibilityManager.OPERATOR.DUMMY, methodName, false);
                // Requires a context. DUMMY pushes eligibility to the server only if the last
                // check set active.
                this.currentOperator.setShouldCallSetNetworkInfo(context.active);
                methodName = "Sending message to send after initialization callback";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                this.sendMessageWithData(ProcessStep.SEND_AFTER_INITIALIZATION_CALLBACK, null);
                // Retries are scheduled only on mobile and while the operator queue is not empty.
                // A check that asked for an API retry is queued with RequestManager, replacing the
                // timer. Otherwise a queued restart is cancelled and EligibilityRetryTask is
                // posted after VERIFIER_TIMER seconds, using TimingConfig.getRetryDelay() when
                // that value is zero or negative.
                if (this.networkStateManager.getCurrentStatus(this.context).getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
                    if (!OperatorOverrides.isOperatorQueueEmpty()) {
                        EligibilityStatus retryData = context.status;
                        methodName = "Should Retry = " + (retryData == null ? null : retryData.shouldRetryApi);
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                        if (retryData != null && retryData.shouldRetryApi) {
                            if (this.retryRunnable != null) {
                                this.handler.removeCallbacks(this.retryRunnable);
                            }

                            this.requestQueue.submitRequest(RequestType.START_ELIGIBILITY_PROCESS, null, this);
                        } else {
                            this.requestQueue.cancelRequest(RequestType.START_ELIGIBILITY_PROCESS);
                            if (this.retryRunnable == null) {
                                this.retryRunnable = new EligibilityRetryTask(this, context.listener);
                            }

                            methodName = "Scheduling retry runnable";
                            Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                            if (this.retryRunnable != null) {
                                int delay = this.settings.getInt(PreferenceKey.VERIFIER_TIMER);
                                if (delay <= 0) {
                                    delay = TimingConfig.getRetryDelay();
                                }

                                // Seconds are converted to milliseconds with int arithmetic; for
                                // example, VERIFIER_TIMER 30 posts after 30000 ms.
                                this.handler.postDelayed(this.retryRunnable, delay * 1000);
                            }
                        }
                    }
                }

                methodName = "</---HANDLE_INELIGIBLITY--- />";
                break;
            }
            case START_VERIFIER: {
                methodName = "<---START_VERIFIER--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                Logger.debug(logTag, "");
                EligibilityManager.OPERATOR operator = this.currentOperator;
                // A verifier is about to start, so any queued restart from an earlier failure is
                // dropped.
                this.requestQueue.cancelRequest(RequestType.START_ELIGIBILITY_PROCESS);
                ProcessStep step = null;
                // With no current operator, the round loops back to START_ELIGIBILITY_PROCESS
                // instead of starting a verifier.
                if (operator == null) {
                    methodName = "Current Operator Null. Sending message to start eligibility process";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    step = ProcessStep.START_ELIGIBILITY_PROCESS;
                } else {
                    BaseEligibilityVerifier verifier = operator.getVerifier();
                    verifier.setListener(this);
                    boolean fromCache = false;
                    if (msg.obj != null) {
                        // fromCache is true only when a CHECK step reused the saved operator; a
                        // plain START_VERIFIER carries no data.
                        fromCache = (Boolean) msg.obj;
                    }

                    verifier.start(fromCache);
                    methodName = "Current Operator not Null. Starting eligibility check timer.";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    step = ProcessStep.SEND_AFTER_INITIALIZATION_CALLBACK;
                }

                this.sendMessage(step);
                methodName = "</---START_VERIFIER---/>";
                break;
            }
            case SEND_AFTER_INITIALIZATION_CALLBACK: {
                methodName = "<---SEND_AFTER_INITIALIZATION_CALLBACK--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                Session.setNonSponsoredContinued(false);
                EligibilityManager.OPERATOR operator = this.currentOperator;
                BaseEligibilityVerifier createdVerifier = null;
                boolean isActive = false;
                if (operator != null) {
                    createdVerifier = operator.getVerifier();
                    isActive = operator.isActive();
                } else {
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "Operator null");
                    createdVerifier = new DummyEligibilityVerifier(new Handler(), this, forceEligible, this);
                    createdVerifier.setListener(this);
                    isActive = false;
                }

                VerificationResult result = null;
                // Three outcomes: an active operator reports ELIGIBLE; a non-production operator
                // with force-eligible set reports ELIGIBLE with the forced flag; anything else
                // reports NOT_ELIGIBLE. OPERATOR_CONFIG follows in every case.
                if (isActive) {
                    methodName = "Sending eligible, Operator not null";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    result = VerificationResult.ELIGIBLE;
                    createdVerifier.updateEligibility(result, false);
                } else if (operator != null && !"production".equalsIgnoreCase(operator.getMode()) && forceEligible) {
                    methodName = "Sending eligible sandbox , force eligible";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    createdVerifier.updateEligibility(VerificationResult.ELIGIBLE, forceEligible);
                } else {
                    methodName = "Sending not eligible";
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                    result = VerificationResult.NOT_ELIGIBLE;
                    createdVerifier.updateEligibility(result, false);
                }

                this.sendMessage(ProcessStep.OPERATOR_CONFIG);
                methodName = "</---SEND_AFTER_INITIALIZATION_CALLBACK---/>";
                break;
            }
            case SEND_OPERATOR_INFO: {
                // Pushes only while connected and with a current operator. This step returns early
                // and skips the closing log line.
                NetworkStateManager.NetworkState networkState = this.networkStateManager.getCurrentStatus(this.context);
                if (networkState.getNetworkState() == ConnectionState.CONNECTED) {
                    EligibilityManager.OPERATOR operator = this.currentOperator;
                    if (operator != null) {
                        String deviceMetaData = this.buildDeviceMetaData();
                        String customAttributes = SessionState.getSessionId();
                        this.sendOperatorInfo(((Boolean) msg.obj).booleanValue(), this.getOperatorId(operator), deviceMetaData, customAttributes, networkState.getOperatorInfo(), true);
                        return true;
                    }
                }
                return true;
            }
            case HANDLE_FORCE_ELIGIBLE: {
                methodName = "<---HANDLE_FORCE_ELIGIBLE--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                NetworkStateManager.NetworkState currentNetworkState = this.networkStateManager.getCurrentStatus(this.context);
                Logger.errorWithDetail(logTag, "", "HANDLE_FORCE_ELIGIBLE=> setting force eligible. mode: " + (String) this.modeHolder.getValue());
                // Force-eligible takes effect only when connected and the published mode is not
                // production; a null mode counts as non-production. Otherwise the status comes
                // from connectivity.
                if (currentNetworkState.getNetworkState() == ConnectionState.CONNECTED) {
                    if (!"production".equalsIgnoreCase((String) this.modeHolder.getValue())) {
                        SdkState sdkState = SdkStateGuard.getState();
                        if (SdkStateGuard.getState().ordinal() <= SdkState.INITIALIZED.ordinal() || sdkState == SdkState.STOP_SPONSORSHIP) {
                            this.setEligibilityStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
                        }

                        if (sdkState == SdkState.START_SPONSORSHIP && this.statusHolder.getValue() != Status.SPONSORED) {
                            Session.startSponsorship(true);
                        }
                    } else {
                        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "HANDLE_FORCE_ELIGIBLE::Production, not eligible");
                        this.statusFromNetwork(currentNetworkState);
                    }
                } else {
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "HANDLE_FORCE_ELIGIBLE::No network");
                    this.statusFromNetwork(currentNetworkState);
                }

                methodName = this.getEnvironmentMode();
                if (TextUtils.isEmpty(methodName)) {
                    methodName = this.defaultMode;
                }

                // DUMMY becomes the active operator and ELIGIBLE is pushed to its verifier. The
                // forced updateEligibilityState posts SEND_OPERATOR_INFO without storing the
                // state.
                this.activateOperator(EligibilityManager.OPERATOR.DUMMY, methodName, true);
                if (this.currentOperator != null && this.currentOperator.getVerifier() != null) {
                    this.currentOperator.getVerifier().updateEligibility(VerificationResult.ELIGIBLE, forceEligible);
                }

                this.updateEligibilityState(EligibilityState.ELIGIBLE, true);
                this.sendMessage(ProcessStep.OPERATOR_CONFIG);
                methodName = "</---HANDLE_FORCE_ELIGIBLE---/>";
                break;
            }
            case NO_OPERATOR_FOUND: {
                // DUMMY always runs in sandbox mode here, whatever mode is stored.
                EligibilityManager.OPERATOR dummy = EligibilityManager.OPERATOR.DUMMY;
                dummy.setMode(this.sandboxMode);
                this.activateVerifier(dummy);
                this.sendMessage(ProcessStep.START_VERIFIER);
                return true;
            }
            case OPERATOR_CONFIG: {
                methodName = "<---OPERATOR_CONFIG--->";
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
                SdkState sdkState = SdkStateGuard.getState();
                Logger.debugWithDetail(logTag, "", "OPERATOR_CONFIG=> sdkstate: " + sdkState);
                // Skipped while UNIITIALIZED. Otherwise it applies the current operator's config
                // to the local server, client events, non-sponsored handling, the domain cache and
                // native code, in that order.
                if (sdkState != SdkState.UNIITIALIZED) {
                    OperatorConfigManager configManager = OperatorConfigManager.getInstance();
                    configManager.setCurrentOperator(this.currentOperator);
                    this.setSyncServer(configManager.isLocalServerSupportEnabled());
                    this.metricsHandler.setClientEventsEnabled(configManager.isClientEventsEnabled());
                    Session.applyNonSponsoredState(configManager.isContinueNonSponsored(), configManager.isCloseNonSponsoredSockets());
                    this.domainCacheManager.refresh();
                    this.setOperatorConfigs(this.currentOperator);
                }

                methodName = "</---OPERATOR_CONFIG---/>";
                break;
            }
            case SET_SESSION_STATE: {
                StartStopAction action = (StartStopAction) msg.obj;
                // Any action other than START, null included, sends STOP.
                this.setSessionStateByName(action == StartStopAction.START ? "START" : "STOP");
                return true;
            }
            case RELEASE:
                // Ends the worker: queued messages are dropped and the looper quits, so messages
                // sent to this handler afterwards are no longer delivered.
                this.handler.removeCallbacksAndMessages(null);
                this.handler.getLooper().quit();
                return true;
            default:
                return true;
        }

        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", methodName);
        return true;
    }

    /**
     * Synchronized because it is public and is also reached from the worker through
     * applyOperatorInfo. It acts only for VERIZON with an auth response: it computes auth for the
     * production proxy domain and, when a proxy address was cached, for that address too (null
     * otherwise), then hands both and the expiry to native code.
     */
    public synchronized void setVerizonData() {
        Logger.debugWithDetail(logTag, "", "Current Operator: " + this.currentOperator + "Is Auth Response Available: " + this.verizonAuth.isAuthResAvailable());
        if (this.currentOperator == EligibilityManager.OPERATOR.VERIZON && this.verizonAuth.isAuthResAvailable()) {
            String proxyDomain = this.endpointConfig.getProxyEndpoint(this.productionMode);
            int proxyPort = this.endpointConfig.getPort();
            String proxyAuth = this.verizonAuth.getVerizonAuth(proxyDomain, proxyPort);
            String cachedProxyAddress = this.settings.getString(PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP);
            String cachedProxyAddressAuth = null;
            if (!TextUtils.isEmpty(cachedProxyAddress)) {
                cachedProxyAddressAuth = this.verizonAuth.getVerizonAuth(cachedProxyAddress, proxyPort);
            }

            long sdConfExpires = this.verizonAuth.getVerizonAuthSdConfExpiry();
            Logger.debugWithDetail(logTag, "", "setVerizonDataOnEligibility -> verizon CSP Domain Auth set = " + !TextUtils.isEmpty(proxyAuth) + " verizon CSP IP Auth set = " + !TextUtils.isEmpty(cachedProxyAddressAuth) + "verizonAuthSdConfExpiry = " + sdConfExpires);
            nativeSetVerizonAuth(proxyAuth, cachedProxyAddressAuth, sdConfExpires);
        }

    }

    /**
     * Resolves every collaborator from ServiceLocator and seeds lastNetworkState. It must run
     * before startEligibility and the network callbacks, which use these fields.
     */
    @Override
    public void init() {
        this.settings = ServiceLocator.getComponent(SdkPreferences.class);
        this.cacheStore = ServiceLocator.getComponent(PreferenceStore.class);
        this.networkStateManager = ServiceLocator.getComponent(NetworkStateManager.class);
        this.domainCacheManager = ServiceLocator.getComponent(DomainCacheManager.class);
        this.verizonAuth = ServiceLocator.getComponent(VerizonAuthManager.class);
        this.attChecker = ServiceLocator.getComponent(ManifestEligibilityVerifier.class);
        this.lastNetworkState = this.networkStateManager.getCurrentStatus(AppContext.getAppContext());
        this.statsManager = ServiceLocator.getComponent(StatsManager.class);
        this.eventLogger = ServiceLocator.getComponent(MetricsReporter.class);
        this.metricsHandler = ServiceLocator.getComponent(MetricsHandler.class);
    }

    /**
     * When Wi-Fi connects, the stored codes are reset, so getOperatorFromInfo cannot match them on
     * the next mobile check and a fresh verification runs.
     */
    @Override
    public void onNetworkUpdate(Intent intent, NetworkStateManager.NetworkState networkState) {
        Logger.debug(logTag, "");
        if (networkState.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            this.storeOperatorInfo(null);
        }

        this.handleNetworkUpdate(networkState);
    }

    /**
     * Each constant carries mutable state: a verifier, a mode and an active flag. Enum constants
     * exist once per process, so every EligibilityManager shares that state. releaseVerifier
     * clears the verifier, but mode and active persist across rounds. The constructor flag is true
     * for every constant except OTHERS.
     */
    public enum OPERATOR {

        ATT(CarrierType.ATT.getCode(), true),
        OTHERS(CarrierType.OTHERS.getCode(), false),
        VERIZON(CarrierType.VERIZON.getCode(), true),
        DUMMY(CarrierType.NONE.getCode(), true);

        private final int eligibilityLogicType;
        private BaseEligibilityVerifier verifier;
        private String mode;
        /**
         * Package-private; checkLimitExpired reads it directly.
         */
        boolean active;

        private boolean callSetNetworkInfo = true;

        private OPERATOR(int eligibilityLogicType, boolean callSetNetworkInfo) {
          this.eligibilityLogicType = eligibilityLogicType;
          this.callSetNetworkInfo = callSetNetworkInfo;
        }

        final void setActive(boolean active) {
          this.active = active;
        }

        final boolean isActive() {
          return active;
        }

        public int getEligibilityLogicType() {
          return eligibilityLogicType;
        }

        public String getMode() {
          return mode;
        }

        public BaseEligibilityVerifier getVerifier() {
          return verifier;
        }

        /**
         * Lowercases with the English locale so comparisons such as "production" match regardless
         * of the case received. An empty mode is ignored, and the previous value is kept.
         */
        public void setMode(String mode) {
          if (!TextUtils.isEmpty(mode)) {
            this.mode = mode.toLowerCase(Locale.ENGLISH);
          }
        }

        /**
         * Only HANDLE_INELIGIBLITY calls this, and only for DUMMY, copying the last check's active
         * flag.
         */
        public void setShouldCallSetNetworkInfo(boolean callSetNetworkInfo) {
          this.callSetNetworkInfo = callSetNetworkInfo;
        }

        public void setVerifier(BaseEligibilityVerifier verifier) {
          this.verifier = verifier;
        }

        public boolean shouldCallSetNetworkInfo() {
          return callSetNetworkInfo;
        }
    }
}
