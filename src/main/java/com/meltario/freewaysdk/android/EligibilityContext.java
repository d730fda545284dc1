/*
 * Mutable holder that ties a status and listener to an EligibilityManager, with an active flag
 * that starts true.
 */
package com.meltario.freewaysdk.android;

class EligibilityContext {
    EligibilityStatus status;
    final EligibilityManager manager;
    EventListener listener;
    boolean active;

    EligibilityContext(final EligibilityManager manager) {
        this.manager = manager;
        this.active = true;
    }
}
