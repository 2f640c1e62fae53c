/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android Player API).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /**
     * Unlike the real interface, which also has play, pause and cueVideo, this stub declares only
     * loadVideo.
     */
    void loadVideo(String videoId);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
