/*
 * Stand-in for com.google.android.youtube.player.YouTubeBaseActivity (YouTube Android Player
 * API), which no registry here serves: the activity a YouTubePlayerView lives in.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
