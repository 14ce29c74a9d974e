/*
 * Publishes the application context through a volatile static field, which stays null until
 * onCreate runs, for code that holds no Context.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. The host creates it from the manifest, which sets applicationContext.
 */
public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }
}
