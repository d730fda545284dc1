/*
 * Event listener that applies a mode and its enabled flag, both captured at construction, to the
 * manager's session state when the update event fires.
 */
package com.meltario.freewaysdk.android;

/**
 * Task for mode update
 */
class DeferredModeUpdate implements EventListener {
    final EligibilityManager manager;
    final String mode;
    final boolean enabled;

    DeferredModeUpdate(EligibilityManager manager, String mode, boolean enabled) {
        this.manager = manager;
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public void onUpdate() {
        manager.setSessionState(mode, enabled);
    }
}
