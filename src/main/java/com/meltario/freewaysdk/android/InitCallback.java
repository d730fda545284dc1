package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.event.MetricsHandler;
import com.meltario.freewaysdk.android.utils.Utils;
import com.meltario.freewaysdk.android.web.SdkInitializer;

public class InitCallback implements EligibilityCallback {
    final SdkInitializer initializer;
    final String appKey;
    final String appSecret;

    public InitCallback(SdkInitializer initializer, String appKey, String appSecret) {
        this.initializer = initializer;
        this.appKey = appKey;
        this.appSecret = appSecret;

    }

    @Override
    public void onComplete() {
        SdkInitializer.setSdkInitiated(initializer, true);
        SdkStateGuard.setState(SdkState.INITIALIZED);
        (((MetricsHandler) ServiceLocator.getComponent(MetricsHandler.class))).startEventUploadTimer();
        if (SdkInitializer.getConfigProperties(initializer) != null) {
            String configKey = Utils.decodeString("");
            if (SdkInitializer.getConfigProperties(initializer).containsKey(configKey)) {
                boolean forceEligible = false;
                String configValue = (String) SdkInitializer.getConfigProperties(initializer).get(configKey);
                if (!TextUtils.isEmpty(configValue)) {
                    forceEligible = Boolean.parseBoolean(configValue);
                }

                if (forceEligible) {
                    forceEligible = SdkInitializer.getSessionManager(initializer).setForceEligible(forceEligible);
                    Logger.debugWithDetail(SdkInitializer.getLogTag(), "", "Set force eligible from config file success? " + forceEligible);
                }
            }
        }

        SdkInitializer.getWorkerHandler(initializer).sendMessage(SdkInitializer.getWorkerHandler(initializer).obtainMessage(ProcessStep.RELEASE.ordinal()));
        String userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.USER_ID);
        if (TextUtils.isEmpty(userId)) {
            userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.GENERATED_USER_ID);
        }

        SdkInitializer.getInitReporter(initializer).reportInitResult(SdkInitializer.getContext(initializer), appKey, userId, appSecret, SdkInitializer.getInitStartTime(), System.currentTimeMillis(), ErrorCode.NONE);
        SdkInitializer.notifyInitResult(initializer, ErrorCode.NONE);
    }

    @Override
    public void onError(ErrorCode errorCode) {
        SdkStateGuard.setState(SdkState.UNIITIALIZED);
        SdkInitializer.setSdkInitiated(initializer, true);
        SdkInitializer.getSessionManager(initializer).setStatus((Status) null);
        SdkInitializer.getWorkerHandler(initializer).sendMessage(SdkInitializer.getWorkerHandler(initializer).obtainMessage(ProcessStep.RELEASE.ordinal()));
        String userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.USER_ID);
        if (TextUtils.isEmpty(userId)) {
            userId = SdkInitializer.getPreferences(initializer).getString(PreferenceKey.GENERATED_USER_ID);
        }

        SdkInitializer.getInitReporter(initializer).reportInitResult(SdkInitializer.getContext(initializer), appKey, userId, appSecret, SdkInitializer.getInitStartTime(), System.currentTimeMillis(), errorCode);
        SdkInitializer.notifyInitResult(initializer, errorCode);
    }

    @Override
    public void onResult(String attributes) {
        if (SessionState.checkEligibility(attributes)) {
            Delegate delegate = SdkInitializer.getDelegate(initializer);
            if ((delegate != null) && (delegate instanceof DelegateWithAttributes)) {
                SdkInitializer.getMainHandler(initializer).post(new AttributeChangeTask(this, delegate, attributes));
                SessionState.setEligibilityToken(attributes);
            }
        }

    }
}
