package com.meltario.freewaysdk.android;

public interface VerificationListener {
    void onEligibilityChanged(VerificationResult p0, boolean p1, ErrorCode... p2);
}
