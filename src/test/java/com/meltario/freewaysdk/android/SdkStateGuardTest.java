/*
 * Checks which actions SdkStateGuard permits in each state. The helper sets the guard's static
 * state, then validates one action and expects NONE or INVALID_STATE.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStateGuardTest {

    /**
     * The state is static, so it is reset to UNIITIALIZED after each test; otherwise one test's
     * state would carry into the next.
     */
    @After
    public void resetState() {
        SdkStateGuard.setState(SdkState.UNIITIALIZED);
    }

    private static ErrorCode in(SdkState state, SdkAction action) {
        SdkStateGuard.setState(state);
        return SdkStateGuard.validateAction(action);
    }

    @Test
    public void initializeOnlyWhenUninitialized() {
        // INITIALIZE is accepted only from UNIITIALIZED and is refused while initializing or
        // after.
        assertEquals(ErrorCode.NONE, in(SdkState.UNIITIALIZED, SdkAction.INITIALIZE));
        assertEquals(ErrorCode.INVALID_STATE, in(SdkState.INITIALIZING, SdkAction.INITIALIZE));
        assertEquals(ErrorCode.INVALID_STATE, in(SdkState.INITIALIZED, SdkAction.INITIALIZE));
    }

    @Test
    public void sponsorshipStartsAfterInitAndStopsOnlyWhenStarted() {
        assertEquals(ErrorCode.INVALID_STATE, in(SdkState.INITIALIZING, SdkAction.START_SPONSORSHIP));
        assertEquals(ErrorCode.NONE, in(SdkState.INITIALIZED, SdkAction.START_SPONSORSHIP));
        // Sponsorship can start again after a stop, but not while it is already started.
        assertEquals(ErrorCode.NONE, in(SdkState.STOP_SPONSORSHIP, SdkAction.START_SPONSORSHIP));
        assertEquals(ErrorCode.INVALID_STATE, in(SdkState.START_SPONSORSHIP, SdkAction.START_SPONSORSHIP));
        assertEquals(ErrorCode.NONE, in(SdkState.START_SPONSORSHIP, SdkAction.STOP_SPONSORSHIP));
        assertEquals(ErrorCode.INVALID_STATE, in(SdkState.INITIALIZED, SdkAction.STOP_SPONSORSHIP));
    }

    @Test
    public void settingsNeedInitializationButRegisterDoesNot() {
        // CLOSE is refused before initialization, while REGISTER and UNREGISTER are already
        // allowed then.
        assertEquals(ErrorCode.INVALID_STATE, in(SdkState.UNIITIALIZED, SdkAction.CLOSE));
        assertEquals(ErrorCode.NONE, in(SdkState.INITIALIZED, SdkAction.SET_IP_LIST));
        assertEquals(ErrorCode.NONE, in(SdkState.UNIITIALIZED, SdkAction.REGISTER));
        assertEquals(ErrorCode.NONE, in(SdkState.UNIITIALIZED, SdkAction.UNREGISTER));
    }
}
