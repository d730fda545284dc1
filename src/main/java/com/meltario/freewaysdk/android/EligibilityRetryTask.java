/*
 * Runnable that restarts the eligibility flow. When run, it asks its EligibilityManager to send
 * START_ELIGIBILITY_PROCESS carrying the listener given at construction.
 */
package com.meltario.freewaysdk.android;

class EligibilityRetryTask implements Runnable {
    final EligibilityManager manager;
    private EventListener listener;

    public EligibilityRetryTask(final EligibilityManager manager, final EventListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "EligibilityRetryRunnable. Sending message to identify verifier");
        this.manager.sendMessageWithData(ProcessStep.START_ELIGIBILITY_PROCESS, this.listener);
    }
}
