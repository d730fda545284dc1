package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.Locale;

public enum EligibilityManager$OPERATOR {

    ATT(CarrierCode.ATT.getCode(), true),
    OTHERS(CarrierCode.OTHERS.getCode(), false),
    VERIZON(CarrierCode.VERIZON.getCode(), true),
    DUMMY(CarrierCode.NONE.getCode(), true);

    private final int eligibilityLogicType;
    private BaseEligibilityVerifier verifier;
    private String mode;
    boolean active;

    private boolean callSetNetworkInfo = true;

    private EligibilityManager$OPERATOR(int eligibilityLogicType, boolean callSetNetworkInfo) {
      this.eligibilityLogicType = eligibilityLogicType;
      this.callSetNetworkInfo = callSetNetworkInfo;
    }

    final void setActive(boolean active) {
      this.active = active;
    }

    final boolean isActive() {
      return active;
    }

    public int getEligibilityLogicType() {
      return eligibilityLogicType;
    }

    public String getMode() {
      return mode;
    }

    public BaseEligibilityVerifier getVerifier() {
      return verifier;
    }

    public void setMode(String mode) {
      if (!TextUtils.isEmpty(mode)) {
        this.mode = mode.toLowerCase(Locale.ENGLISH);
      }
    }

    public void setShouldCallSetNetworkInfo(boolean callSetNetworkInfo) {
      this.callSetNetworkInfo = callSetNetworkInfo;
    }

    public void setVerifier(BaseEligibilityVerifier verifier) {
      this.verifier = verifier;
    }

    public boolean shouldCallSetNetworkInfo() {
      return callSetNetworkInfo;
    }
};
