/*
 * Keeps one static SDK state and decides from it whether a requested action may run.
 * validateAction only reads the state, while setState stores any value without checking the
 * transition.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;

/**
 * Purpose of this guard is to allow user action to perform specific
 * functionality. Every state will check appropriate status to allow user
 * action.
 */
public class SdkStateGuard {
    private static SdkState state = SdkState.UNIITIALIZED;
    private static final String TAG = "freeway " + Utils.decode("");

    /**
     * Returns NONE when the action is allowed and INVALID_STATE otherwise; an action matching none
     * of the cases returns null. The action must be non-null for the switch.
     */
    public static ErrorCode validateAction(SdkAction action) {
        ErrorCode errorCode = null;
        if (state != null)
            Logger.debugWithDetail(TAG,
                    "", state.toString());

        switch (action) {
            case INITIALIZE:
                if (state == SdkState.UNIITIALIZED)
                    errorCode = ErrorCode.NONE;
                else
                    errorCode = ErrorCode.INVALID_STATE;
                break;
            case START_SPONSORSHIP:
                // Starting is allowed after initialization or after a stop, so sponsorship can be
                // restarted.
                if (state == SdkState.INITIALIZED
                        || state == SdkState.STOP_SPONSORSHIP)
                    errorCode = ErrorCode.NONE;
                else
                    errorCode = ErrorCode.INVALID_STATE;
                break;
            case STOP_SPONSORSHIP:
                if (state == SdkState.START_SPONSORSHIP)
                    errorCode = ErrorCode.NONE;
                else
                    errorCode = ErrorCode.INVALID_STATE;
                break;
            case SET_IP_LIST:
            case CLOSE:
            case FORCE_ELIGIBLE:
            case FORCE_ROAMING:
                // Relies on enum order: INITIALIZED, START_SPONSORSHIP and STOP_SPONSORSHIP all
                // pass. CLOSE in STOP_SPONSORSHIP (ordinal 4, which is >= 2) is therefore allowed.
                if (state.ordinal() >= SdkState.INITIALIZED.ordinal())
                    errorCode = ErrorCode.NONE;
                else
                    errorCode = ErrorCode.INVALID_STATE;
                break;
            case REGISTER:
            case UNREGISTER:
                // Register and unregister are allowed in every state.
                errorCode = ErrorCode.NONE;
                break;
        }
        return errorCode;
    }

    public static SdkState getState() {
        return state;
    }

    public static void setState(SdkState state) {
        SdkStateGuard.state = state;
    }

    /**
     * Uses the same ordinal rule as the action checks above.
     */
    public static boolean isInitialized() {
        return state.ordinal() >= SdkState.INITIALIZED.ordinal();
    }

}
