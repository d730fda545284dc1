/*
 * Handler.Callback for the SDK worker thread that maps each message's what, a ProcessStep ordinal,
 * to an action. START unpacks InitParams and runs initialize. STOP halts eligibility and queues
 * RELEASE. RELEASE empties the queue and quits the worker looper.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.os.Message;

import com.meltario.freewaysdk.android.web.SdkInitializer;

public class SdkMessageHandler implements Handler.Callback {
    final SdkInitializer initializer;

    public SdkMessageHandler(SdkInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public boolean handleMessage(Message message) {
        // message.what must be a valid index into getProcessSteps(); an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        switch(SdkInitializer.getProcessSteps()[message.what]) {
            case STOP: {
                SdkInitializer.getEligibilityManager(initializer).stopEligibility(null);
                SdkInitializer.getWorkerHandler(initializer).sendEmptyMessage(ProcessStep.RELEASE.ordinal());
                break;
            }
            case RELEASE: {
                // Pending messages are removed before the looper quits, so anything posted after
                // RELEASE is discarded.
                SdkInitializer.getWorkerHandler(initializer).removeCallbacksAndMessages(null);
                SdkInitializer.getWorkerHandler(initializer).getLooper().quit();
                break;
            }
            case START: {
                InitParams params = (InitParams) message.obj;
                this.initializer.initialize(params.developerKey, params.userId, params.sponsorId);
                break;
            }
            default:
                break;
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }
}
