/*
 * Observer that writes each new Status onto the manager at once, then posts a StatusChangeNotifier
 * to the UI handler with the old and new status, the change arguments and the time of the change.
 */
package com.meltario.freewaysdk.android;

/**
 * Listener class for status change
 */
class EligibilityStatusListener extends ValueObserver {
    final EligibilityManager manager;

    EligibilityStatusListener(EligibilityManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onChanged(ObservableValue observable, Object... args) {
        Status status = (Status) observable.getValue();
        long timestamp = System.currentTimeMillis();
        // The previous status must be read before the next line overwrites the field.
        Status old = manager.status;
        manager.status = status;
        manager.uiHandler.post(new StatusChangeNotifier(this, status, args, old, timestamp));
    }
}
