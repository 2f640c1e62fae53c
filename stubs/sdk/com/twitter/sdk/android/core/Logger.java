/*
 * Stand-in for com.twitter.sdk.android.core.Logger (Twitter Kit for Android).
 */
package com.twitter.sdk.android.core;

public interface Logger {
    void d(String tag, String text);
}
