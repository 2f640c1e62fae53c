/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android
 * Player API): why a player could not start.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /** No YouTube app is installed; the user can install it. */
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }
}
