/*
 * Stand-in for com.pushwoosh.internal.platform.AndroidPlatformModule (Pushwoosh SDK), which no
 * registry here serves. The SDK learns the application context as the app starts; the stand-in
 * asks the framework for the running application each time it is needed (a test run starts a new
 * application for every test), keeping the last one it got.
 */
package com.pushwoosh.internal.platform;

import android.content.Context;

public class AndroidPlatformModule {
    private static Context sContext;

    public static Context getApplicationContext() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application != null)
                sContext = application.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sContext;
    }
}
