package com.meltario.freewaysdk.android;

import android.app.Application;
import android.content.Context;

/**
 * Global context. Create subclass of this and set this as your
 * application in the android manifest file.
 */
public abstract class AppContext extends Application {
    /**
     * Null until onCreate runs, unless setAppContext is called earlier.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context, which lives as long as the process.
        setAppContext(getApplicationContext());
    }
}
