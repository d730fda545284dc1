/*
 * Builds one int table per enum, each with one slot per constant, indexed by that constant's
 * ordinal. Each slot holds a small case number, starting at 1 in the order the assignments are
 * written. A switch reads table[value.ordinal()] and branches on that number, so the branch it
 * takes does not depend on where a constant sits in its enum's declaration. Slots that are never
 * assigned stay 0, which matches no numbered case and falls to the switch's default. Every table
 * is filled once, in the static initializer, the first time the class is used.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.ConnectionState;

// Ordinal lookup tables used by switch statements over the SDK's enums.
class SwitchMaps {
    /**
     * Sized and filled at declaration, so this array exists before the static block below writes
     * its entries; the other tables are created inside that block.
     */
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$RequestType = new int[RequestType.values().length];
    /**
     * Declared final without an initializer; the static block must assign it exactly once, before
     * any reading code can run.
     */
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$ServerEnvironment;
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$base$NetworkStateManager$NETWORK_STATES;
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$ErrorCode;
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$Status;
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$EligibilityManager$OPERATOR;
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$ProcessStep;
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$CarrierType;
    static final int[] $SwitchMap$com$meltario$freewaysdk$android$InitializationPhase;

    static {
        // If the enum loaded at runtime lacks the named constant, resolving it throws
        // NoSuchFieldError. Catching that leaves the slot at 0 and lets every later entry still be
        // filled, so class initialization does not fail.
        try {
            // Example: whatever ordinal ACCESS_TOKEN has, its slot gets 1 and SET_SESSION's slot
            // gets 3, so a switch on SET_SESSION jumps to its third case.
            $SwitchMap$com$meltario$freewaysdk$android$RequestType[RequestType.ACCESS_TOKEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$RequestType[RequestType.SET_NETWORKINFO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$RequestType[RequestType.SET_SESSION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$RequestType[RequestType.START_ELIGIBILITY_PROCESS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$RequestType[RequestType.ACCESS_TOKEN_AFTER_TIMEOUT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // This table is sized and indexed by EnvironmentMode, so a lookup must pass an
        // EnvironmentMode ordinal; PRODUCTION maps to 1 and SANDBOX to 2.
        $SwitchMap$com$meltario$freewaysdk$android$ServerEnvironment = new int[EnvironmentMode.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ServerEnvironment[EnvironmentMode.PRODUCTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ServerEnvironment[EnvironmentMode.SANDBOX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Indexed by ConnectionState ordinals, with four states mapped 1 to 4; a ConnectionState
        // added later would stay 0 here.
        $SwitchMap$com$meltario$freewaysdk$android$base$NetworkStateManager$NETWORK_STATES = new int[ConnectionState.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$NetworkStateManager$NETWORK_STATES[ConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$NetworkStateManager$NETWORK_STATES[ConnectionState.NOT_CONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$NetworkStateManager$NETWORK_STATES[ConnectionState.NO_CONNECTION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$base$NetworkStateManager$NETWORK_STATES[ConnectionState.CONNECTING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Only seven ErrorCode constants are given numbers; ErrorCode.NONE, which
        // EligibilityFailure uses, gets none, so its slot stays 0 and a switch on it takes the
        // default path.
        $SwitchMap$com$meltario$freewaysdk$android$ErrorCode = new int[ErrorCode.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ErrorCode[ErrorCode.DEVICE_OFFLINE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ErrorCode[ErrorCode.DEVKEY_INVALID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ErrorCode[ErrorCode.INELIGIBLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ErrorCode[ErrorCode.INVALID_ARGUMENT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ErrorCode[ErrorCode.INVALID_STATE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ErrorCode[ErrorCode.SERVER_UNAVAILABLE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ErrorCode[ErrorCode.UNKNOWN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // Eight Status constants are numbered 1 to 8 in the order written; any other Status
        // constant falls to the default branch.
        $SwitchMap$com$meltario$freewaysdk$android$Status = new int[Status.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.ELIGIBLE_FOR_SPONSORSHIP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.SPONSORED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.INELIGIBLE_NO_NETWORK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.INELIGIBLE_UNKNOWN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.SDK_NOT_INITIALIZED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.INELIGIBLE_WIFI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.INELIGIBLE_WWAN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$Status[Status.INELIGIBLE_DEVKEY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Indexed by ordinals of the OPERATOR enum nested in EligibilityManager, which is a
        // separate type from CarrierType even though three constant names match.
        $SwitchMap$com$meltario$freewaysdk$android$EligibilityManager$OPERATOR = new int[EligibilityManager.OPERATOR.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$EligibilityManager$OPERATOR[EligibilityManager.OPERATOR.ATT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$EligibilityManager$OPERATOR[EligibilityManager.OPERATOR.VERIZON.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$EligibilityManager$OPERATOR[EligibilityManager.OPERATOR.OTHERS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$EligibilityManager$OPERATOR[EligibilityManager.OPERATOR.DUMMY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // The largest table: fifteen ProcessStep constants get case numbers 1 to 15, one per step
        // of the eligibility flow's message handling.
        $SwitchMap$com$meltario$freewaysdk$android$ProcessStep = new int[ProcessStep.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.RELEASE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.NO_OPERATOR_FOUND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.SET_SESSION_STATE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.GET_ACCESS_TOKEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.START_ELIGIBILITY_PROCESS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.IDENTIFY_VERIFIER.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.CHECK_ATT_ELIGIBILITY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.CHECK_VERIZON_ELIGIBILITY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.CHECK_OTHER_OPERATOR_ELIGIBILITY.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.HANDLE_INELIGIBLITY.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.START_VERIFIER.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.SEND_AFTER_INITIALIZATION_CALLBACK.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.SEND_OPERATOR_INFO.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.HANDLE_FORCE_ELIGIBLE.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$ProcessStep[ProcessStep.OPERATOR_CONFIG.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        // Unlike the ErrorCode table, this one numbers CarrierType.NONE (case 6), so the NONE that
        // pollOperator returns for an empty queue has its own branch.
        $SwitchMap$com$meltario$freewaysdk$android$CarrierType = new int[CarrierType.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$CarrierType[CarrierType.ATT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$CarrierType[CarrierType.VERIZON.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$CarrierType[CarrierType.OTHERS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$CarrierType[CarrierType.PHONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$CarrierType[CarrierType.MCC_MNC.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$CarrierType[CarrierType.NONE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Indexed by InitializationState ordinals; all three constants listed get numbers 1 to 3.
        $SwitchMap$com$meltario$freewaysdk$android$InitializationPhase = new int[InitializationState.values().length];
        try {
            $SwitchMap$com$meltario$freewaysdk$android$InitializationPhase[InitializationState.AFTER_INITIALIZATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$InitializationPhase[InitializationState.BEFORE_INITIALIZATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freewaysdk$android$InitializationPhase[InitializationState.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
