/*
 * Receives the eligibility outcome of SDK initialization and finishes the init sequence through
 * SdkInitializer's static accessors. Both onComplete and onError set the initialized flag, post
 * RELEASE to the worker handler and report the init with the stored or generated user id and
 * timing. They then dispatch the error code, which is NONE on success. onResult forwards changed
 * attributes to a delegate that supports them.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.event.MetricsHandler;
import com.meltario.freewaysdk.android.utils.Utils;
import com.meltario.freewaysdk.android.web.SdkInitializer;

public class InitCallback implements EligibilityCallback {
    final SdkInitializer initializer;
    final String developerKey;
    final String sponsorId;

    public InitCallback(SdkInitializer initializer, String developerKey, String sponsorId) {
        this.initializer = initializer;
        this.developerKey = developerKey;
        this.sponsorId = sponsorId;

    }

    @Override
    public void onComplete() {
        SdkInitializer.setInitialized(initializer, true);
        SdkStateGuard.setState(SdkState.INITIALIZED);
        ((MetricsHandler) ServiceLocator.getComponent(MetricsHandler.class)).startEventUploadTimer();
        if (SdkInitializer.getOptions(initializer) != null) {
            String configKey = Utils.decodeString("");
            if (SdkInitializer.getOptions(initializer).containsKey(configKey)) {
                // Force-eligible is read from the options map as text, and a missing or empty
                // value stays false. Boolean.parseBoolean accepts only "true" in any case, so
                // "TRUE" enables it and "yes" does not.
                boolean forceEligible = false;
                String configValue = (String) SdkInitializer.getOptions(initializer).get(configKey);
                if (!TextUtils.isEmpty(configValue)) {
                    forceEligible = Boolean.parseBoolean(configValue);
                }

                if (forceEligible) {
                    // The flag is overwritten with setNonProductionEligible's result, so the log
                    // reports whether the manager accepted it, not just the config value.
                    forceEligible = SdkInitializer.getEligibilityManager(initializer).setNonProductionEligible(forceEligible);
                    Logger.debugWithDetail(SdkInitializer.getLogTag(), "", "Set force eligible from config file success? " + forceEligible);
                }
            }
        }

        // RELEASE makes SdkMessageHandler clear the worker queue and quit its looper, so nothing
        // should be posted to the worker after this point.
        SdkInitializer.getWorkerHandler(initializer).sendMessage(SdkInitializer.getWorkerHandler(initializer).obtainMessage(ProcessStep.RELEASE.ordinal()));
        String userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.USER_ID);
        // When the app stored no user id, the report uses the generated id instead.
        if (TextUtils.isEmpty(userId)) {
            userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.GENERATED_USER_ID);
        }

        SdkInitializer.getMetricsReporter(initializer).reportInit(SdkInitializer.getContext(initializer), developerKey, userId, sponsorId, SdkInitializer.getInitTime(), System.currentTimeMillis(), ErrorCode.NONE);
        SdkInitializer.dispatchError(initializer, ErrorCode.NONE);
    }

    @Override
    public void onError(ErrorCode errorCode) {
        // Errors set the UNIITIALIZED state but still set the initialized flag, which keeps
        // InitFuture.cancel from sending STOP after a failed init.
        SdkStateGuard.setState(SdkState.UNIITIALIZED);
        SdkInitializer.setInitialized(initializer, true);
        // Eligibility work is stopped before the worker is released, matching the
        // STOP-then-RELEASE order in SdkMessageHandler.
        SdkInitializer.getEligibilityManager(initializer).stopEligibility(null);
        SdkInitializer.getWorkerHandler(initializer).sendMessage(SdkInitializer.getWorkerHandler(initializer).obtainMessage(ProcessStep.RELEASE.ordinal()));
        String userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.USER_ID);
        if (TextUtils.isEmpty(userId)) {
            userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.GENERATED_USER_ID);
        }

        SdkInitializer.getMetricsReporter(initializer).reportInit(SdkInitializer.getContext(initializer), developerKey, userId, sponsorId, SdkInitializer.getInitTime(), System.currentTimeMillis(), errorCode);
        SdkInitializer.dispatchError(initializer, errorCode);
    }

    @Override
    public void onResult(String attributes) {
        // Attributes are saved as the eligibility token only when a delegate that accepts
        // attributes exists; otherwise the change is dropped without being stored.
        if (SessionState.checkEligibility(attributes)) {
            Delegate delegate = SdkInitializer.getDelegate(initializer);
            if ((delegate != null) && (delegate instanceof DelegateWithAttributes)) {
                // The delegate is invoked on the main handler's thread, not on the thread
                // delivering this result.
                SdkInitializer.getMainHandler(initializer).post(new AttributeChangeTask(this, delegate, attributes));
                SessionState.setEligibilityToken(attributes);
            }
        }

    }
}
