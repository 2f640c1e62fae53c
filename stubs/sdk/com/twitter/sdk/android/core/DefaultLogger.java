/*
 * Stand-in for com.twitter.sdk.android.core.DefaultLogger (Twitter Kit for Android): writes to
 * android.util.Log at or above the level it is given.
 */
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger implements Logger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void d(String tag, String text) {
        if (logLevel <= Log.DEBUG)
            Log.d(tag, text);
    }
}
