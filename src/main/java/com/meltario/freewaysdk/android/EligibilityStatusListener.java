package com.meltario.freewaysdk.android;

/**
 * Listener class for status change
 */
class EligibilityStatusListener extends EventListener3 {
    final EligibilityManager manager;

    EligibilityStatusListener(EligibilityManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onChanged(Event event, Object... args) {
        Status status = (Status) event.getValue();
        long timestamp = System.currentTimeMillis();
        Status old = manager.status;
        manager.status = status;
        manager.uiHandler.post(new StatusChangeNotifier(this, status, args, old, timestamp));
    }
}
