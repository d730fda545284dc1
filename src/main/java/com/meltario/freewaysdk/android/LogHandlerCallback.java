/*
 * Handler callback that performs FileLogger's writes on the handler's looper thread. Message 100
 * writes one timed entry. Message 101 writes a closing line, closes the streams, clears ready and
 * stops the looper.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.os.Message;

class LogHandlerCallback implements Handler.Callback {

    final FileLogger logger;

    LogHandlerCallback(FileLogger flogger) {
        logger = flogger;
    }

    @Override
    public boolean handleMessage (Message msg) {
        // 100 writes a log entry, 101 ends the logging session
        switch (msg.what)
        {
            case 100: {
                // A new entry cancels any queued end-of-session message, so the session stays open
                // while entries keep arriving.
                logger.writerHandler.removeMessages(101);
                logger.writeEntry((TimedValue) msg.obj);
                break;
            }
            case 101: {
                logger.writeEntry(new TimedValue("******* Logging Session Ends *******", System.currentTimeMillis()));
                logger.closeStreams();
                logger.ready = false;
                // Quitting the looper ends processing on this thread, and messages posted
                // afterwards are not handled.
                logger.writerHandler.getLooper().quit();
            }
            default: {
                break;
            }
        }
        // Returning false lets the Handler's own handleMessage run after this callback as well.
        return false;
    }
}
