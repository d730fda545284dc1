/*
 * Handles start and stop messages for a StatsManager's stats collection. It finds the message kind
 * by using message.what as an index into StatsManager.messageTypes, and it always reports the
 * message as handled.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.os.Message;

class StatsMessageHandler implements Handler.Callback {
    final StatsManager owner;

    StatsMessageHandler(StatsManager statsManager) {
        this.owner = statsManager;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (StatsManager.messageTypes[message.what]) {
            case START_STATS_COLLECTION:
                // The running flag stops a repeated start from restarting the uploader, though the
                // feeds are still uploaded each time.
                if (!this.owner.running) {
                    this.owner.running = true;
                    this.owner.uploader.start();
                }
                this.owner.uploadFeeds(true);
                break;
            case STOP_STATS_COLLECTION:
                this.owner.uploadFeeds(false);
                this.owner.stopServiceNative();
                this.owner.running = false;
                // An arg1 equal to 1 passes true to the uploader's stop.
                this.owner.uploader.stop(message.arg1 == 1);
                break;
        }
        return true;
    }
}
