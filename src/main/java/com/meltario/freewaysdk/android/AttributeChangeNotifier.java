/*
 * Runnable that delivers one attribute change to the manager's status callback, with a debug log
 * before and after the call. The work happens only when it runs, so whoever posts it chooses the
 * thread the callback runs on.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;

/**
 * Notifier for attribute change event
 */
class AttributeChangeNotifier implements Runnable {
    final EligibilityManager manager;
    final StatusChangeCallback callback;
    final String attribute;

    AttributeChangeNotifier(EligibilityManager manager, StatusChangeCallback callback, String attribute) {
        this.manager = manager;
        this.callback = callback;
        this.attribute = attribute;
    }

    @Override
    public void run() {
        // With no callback registered, the run does nothing, and nothing is logged.
        if (callback != null) {
            String preMessage = String.format(Utils.decodeString(""), attribute);
            Logger.debugWithDetail("freeway " + StatusChangeCallback.class.getSimpleName(), "", "" + preMessage);
            ((StatusChangeWithAttributesCallback) callback).onAttributeChange(attribute);
            String postMessage = String.format(Utils.decodeString(""), attribute);
            Logger.debugWithDetail("freeway " + StatusChangeCallback.class.getSimpleName(), "", "" + postMessage);
        }
    }
}
