/*
 * Stand-in for com.google.android.youtube.player.YouTubeIntents (YouTube Android Player API):
 * intents for the YouTube app, and whether the device has an app that takes them.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {

    public static Intent createUserIntent(Context context, String userId) {
        return youTubeIntent(Uri.parse("https://www.youtube.com/user/" + userId));
    }

    public static Intent createOpenPlaylistIntent(Context context, String playlistId) {
        return youTubeIntent(Uri.parse("https://www.youtube.com/playlist?list=" + playlistId));
    }

    public static boolean canResolveUserIntent(Context context) {
        return canResolve(context, createUserIntent(context, ""));
    }

    public static boolean canResolveOpenPlaylistIntent(Context context) {
        return canResolve(context, createOpenPlaylistIntent(context, ""));
    }

    private static Intent youTubeIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(YouTubePlayerView.YOUTUBE_PACKAGE);
        return intent;
    }

    private static boolean canResolve(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
