/*
 * Shows a short Toast of the message with the application context. VerizonAuthManager posts it to
 * a main-looper Handler.
 */
package com.meltario.freewaysdk.android;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    final VerizonAuthManager owner;
    final String message;

    ToastRunnable(VerizonAuthManager owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(AppContext.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }
}
