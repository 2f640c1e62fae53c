/*
 * Stand-in for com.twitter.sdk.android.core.Twitter (Twitter Kit for Android), which no registry
 * here serves. initialize keeps the configuration; nothing is sent to Twitter.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig sConfig;

    public static void initialize(TwitterConfig config) {
        sConfig = config;
    }
}
