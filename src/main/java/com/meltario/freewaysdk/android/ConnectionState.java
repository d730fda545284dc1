/*
 * Enumerates connection states, and each constant also carries mutable network details: a mobile
 * flag, a roaming flag, the operator code and name, and a forced flag. Enum constants are
 * singletons, so a value set on one constant is seen by every holder of that constant until it is
 * set again.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

public enum ConnectionState {
    NO_CONNECTION,
    ROAMING,
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED;

    private boolean mobile = false;
    private String operatorCode;
    private String[] mccMnc;
    private boolean forced = false;
    private boolean roaming = false;
    private String operatorName;

    void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    private void setMccMnc(String mccMnc) {
        this.mccMnc = null;
        if (!TextUtils.isEmpty(mccMnc)) {
            this.mccMnc = new String[]{mccMnc.substring(0, 3), mccMnc.substring(3)};
        }
    }

    private void setForced(boolean forced) {
        this.forced = forced;
    }

    void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public boolean isMobile() {
        return mobile;
    }
}
