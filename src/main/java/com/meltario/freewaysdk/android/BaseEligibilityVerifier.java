/*
 * Runs a subclass-supplied verification task on a repeating single-thread scheduled executor and
 * turns its outcomes into listener callbacks. Subclasses call updateEligibility, which records the
 * result and overrides it to ELIGIBLE while the enabled flag is set and the network is CONNECTED.
 * It then posts an EligibilityNotifier to the handler, so the listener is called on that handler's
 * thread. The timer is started by start or restartTimer and restarted on every registry update. It
 * is stopped by pause or before an on-demand VERIFY_ELIGIBILITY request, and destroy tears
 * everything down.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.ConnectionState;
import com.meltario.freewaysdk.android.utils.Utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseEligibilityVerifier implements EventListener {
    private static final String logTag;
    protected SdkPreferences config;
    VerificationListener listener;
    /**
     * Null when no timer is pending, which is what isScheduled tests; stopTimer clears it only
     * when cancel reports success.
     */
    private ScheduledFuture scheduledTask;
    /**
     * Value last given to the listener, possibly forced to ELIGIBLE; pendingEligibility keeps the
     * raw result of the last unforced update so setEnabled can re-evaluate it.
     */
    VerificationResult eligibility;
    private VerificationResult pendingEligibility;
    private NetworkStateManager networkStateManager;
    private ScheduledThreadPoolExecutor executor;
    private int corePoolSize;
    private final Handler handler;
    private boolean enabled;
    private boolean runImmediately;
    protected EventSource registry;
    protected MessageListener messageListener;

    static {
        logTag = "freeway " + Utils.tagSuffix("");
    }

    protected BaseEligibilityVerifier(final Handler handler, final EventSource registry, final boolean enabled, final MessageListener messageListener) {
        this.corePoolSize = 1;
        this.config = ServiceLocator.getComponent(SdkPreferences.class);
        this.eligibility = VerificationResult.NOT_ELIGIBLE;
        this.pendingEligibility = this.eligibility;
        this.networkStateManager = ServiceLocator.getComponent(NetworkStateManager.class);
        this.executor = new ScheduledThreadPoolExecutor(this.corePoolSize);
        this.handler = handler;
        (this.registry = registry).addListener(this);
        this.enabled = enabled;
        this.messageListener = messageListener;
    }

    private void rescheduleTimer(final boolean b) {
        this.stopTimer();
        this.scheduleTimer(b);
    }

    /**
     * The interval is read in seconds and falls back to the retry delay when zero or negative;
     * with 30, runs happen at 0, 30, 60 s if runImmediately, else at 30, 60, 90 s.
     */
    private void scheduleTimer(final boolean runImmediately) {
        this.runImmediately = runImmediately;
        int interval = this.config.getInt(PreferenceKey.VERIFIER_TIMER);
        if (interval <= 0) {
            interval = TimingConfig.getRetryDelay();
        }
        this.scheduledTask = this.executor.scheduleAtFixedRate(this.createVerificationTask(), runImmediately ? 0L : interval, interval, TimeUnit.SECONDS);
    }

    /**
     * Clears the session flag first; cancel(true) also interrupts a run in progress on the
     * executor thread.
     */
    private void stopTimer() {
        this.setSessionFlag(false);
        if (this.scheduledTask != null && this.scheduledTask.cancel(true)) {
            this.scheduledTask = null;
        }
    }

    protected abstract Runnable createVerificationTask();

    protected final void reportStatus(final EligibilityStatus eligibilityStatus) {
        final EligibilityManager eligibilityManager = ServiceLocator.getComponent(EligibilityManager.class);
        if (eligibilityManager != null) {
            eligibilityManager.applyOperatorInfo(eligibilityStatus);
        }
    }

    /**
     * Example: enabled and CONNECTED turns NOT_ELIGIBLE into ELIGIBLE, while with enabled false
     * the result passes through; forced calls leave pendingEligibility untouched.
     */
    protected final void updateEligibility(final VerificationResult verificationResult, final boolean forced, final ErrorCode... errorCodes) {
        if (!forced) {
            this.pendingEligibility = verificationResult;
        }
        this.eligibility = (this.enabled && this.networkStateManager.getCurrentStatus(AppContext.getAppContext()).getNetworkState() == ConnectionState.CONNECTED) ? VerificationResult.ELIGIBLE : verificationResult;
        // The notifier reads eligibility only when it runs, so if another update lands first the
        // listener sees the newer value.
        this.handler.post(new EligibilityNotifier(this, forced, errorCodes));
    }

    public void setListener(final VerificationListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only on a real change, replaying the stored unforced result as a forced update so the
     * listener sees the new override.
     */
    protected void setEnabled(final boolean b) {
        if (this.enabled != b) {
            this.enabled = b;
            this.updateEligibility(this.pendingEligibility, true);
        }
    }

    protected abstract void onShutdown();

    /**
     * Clears whatever listener is set; the argument is not compared.
     */
    public void removeListener(final VerificationListener verificationListener) {
        this.listener = null;
    }

    protected void setSessionFlag(final boolean nonSponsoredContinued) {
        Session.setNonSponsoredContinued(nonSponsoredContinued);
    }

    protected abstract String getDescription();

    protected void start(final boolean b) {
        this.rescheduleTimer(b);
    }

    @Override
    public void onUpdate() {
        Logger.debugWithDetail(BaseEligibilityVerifier.logTag, "", this.getDescription());
        this.start(this.runImmediately);
    }

    /**
     * True stops the timer and sends a VERIFY_ELIGIBILITY request whose callback runs a fresh
     * verification task; false cancels that request and restarts the timer, without an immediate
     * run, only when none is pending.
     */
    protected void requestVerification(final boolean b) {
        if (b) {
            this.stopTimer();
            RequestManager.getInstance().submitRequest(RequestType.VERIFY_ELIGIBILITY, null, new VerifyEligibilityListener(this));
        } else {
            RequestManager.getInstance().cancelRequest(RequestType.VERIFY_ELIGIBILITY);
            if (!this.isScheduled()) {
                this.start(false);
            }
        }
    }

    protected VerificationResult getEligibility() {
        return this.eligibility;
    }

    protected void restartTimer(final boolean b) {
        this.stopTimer();
        this.scheduleTimer(b);
    }

    /**
     * The request and timer are stopped before the registry link is dropped, so no onUpdate can
     * restart the timer; only then is the executor shut down and the subclass told.
     */
    protected final void destroy() {
        RequestManager.getInstance().cancelRequest(RequestType.VERIFY_ELIGIBILITY);
        this.pause();
        this.registry.removeListener(this);
        this.registry = null;
        this.listener = null;
        this.executor.shutdownNow();
        this.onShutdown();
    }

    protected boolean isScheduled() {
        return this.scheduledTask != null;
    }

    protected void pause() {
        this.stopTimer();
    }
}
