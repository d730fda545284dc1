/*
 * Callback interface with one method for informational strings and one for warnings.
 */
package com.meltario.freewaysdk.android;

public interface MessageListener {
    void onInfo(String appMode);

    void onWarning(String attributes);
}
