package com.meltario.freewaysdk.android;

class EligibilityRetryTask implements Runnable {
    final EligibilityManager manager;
    private EventListener verifier;

    public EligibilityRetryTask(final EligibilityManager manager, final EventListener verifier) {
        this.manager = manager;
        this.verifier = verifier;
    }

    @Override
    public void run() {
        Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "EligibilityRetryRunnable. Sending message to identify verifier");
        this.manager.sendMessageWithData(ProcessStep.START_ELIGIBILITY_PROCESS, this.verifier);
    }
}
