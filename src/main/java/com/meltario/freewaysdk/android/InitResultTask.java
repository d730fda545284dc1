/*
 * Runnable that reports the final initialization result. It logs the current timestamp and the
 * elapsed milliseconds, then calls the delegate's afterInitialization with the error code if a
 * delegate is set. It finally logs the result at debug level for NONE and at error level
 * otherwise.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;
import com.meltario.freewaysdk.android.web.SdkInitializer;

public class InitResultTask implements Runnable {
    final SdkInitializer initializer;
    final ErrorCode errorCode;

    public InitResultTask(SdkInitializer initializer, ErrorCode errorCode) {
        super();
        this.initializer = initializer;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        String startMessage = String.format(Utils.decodeString(""), errorCode);
        Logger.debugWithDetail(SdkInitializer.getSdkTag(), "", "" + startMessage);
        long now = System.currentTimeMillis();
        Logger.debugWithDetail(SdkInitializer.getLogTag(), "", " " + now);
        // Elapsed time is the current time minus SdkInitializer's stored init time; for example,
        // an init time of 1000 and a current time of 1750 log 750.
        Logger.debugWithDetail(SdkInitializer.getLogTag(), "", " " + (now - SdkInitializer.getInitTime()));
        Delegate delegate = SdkInitializer.getDelegate(initializer);
        if (delegate != null) {
            delegate.afterInitialization(errorCode);
        }

        String resultMessage = String.format(Utils.decodeString(""), errorCode);
        if (ErrorCode.NONE == errorCode) {
            Logger.debugWithDetail(SdkInitializer.getSdkTag(), "", "" + resultMessage);
        }
        else {
            Logger.errorWithDetail(SdkInitializer.getSdkTag(), "", "" + resultMessage);
        }
    }
}
