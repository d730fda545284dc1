/*
 * Runnable that hands a changed attribute string to the integrator's delegate, logging before and
 * after the call; InitCallback.onResult posts it on the main handler.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;
import com.meltario.freewaysdk.android.web.SdkInitializer;

class AttributeChangeTask implements Runnable {
    final InitCallback initCallback;
    final Delegate delegate;
    final String attributeValue;

    AttributeChangeTask(InitCallback initCallback, Delegate delegate, String attributeValue) {
        this.initCallback = initCallback;
        this.delegate = delegate;
        this.attributeValue = attributeValue;

    }

    @Override
    public void run() {
        // The cast below depends on InitCallback posting this task only when the delegate is a
        // DelegateWithAttributes; a null delegate makes run do nothing.
        if (delegate != null) {
            String beforeMessage = String.format(Utils.decodeString(""), attributeValue);
            Logger.debugWithDetail(SdkInitializer.getSdkTag(), "", "" + beforeMessage);
            ((DelegateWithAttributes) delegate).onAttributeChange(attributeValue);
            String afterMessage = String.format(Utils.decodeString(""), attributeValue);
            Logger.debugWithDetail(SdkInitializer.getSdkTag(), "", "" + afterMessage);
        }
    }
}
