package au.com.cydaro.mycityko;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays the YouTube video whose id comes in the "video_id" extra. When the player cannot start,
 * YouTubeFailureRecoveryActivity offers to install the YouTube app.
 */
public class MyCityYoutubePlayerActivity extends YouTubeFailureRecoveryActivity {
    private String mVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycity_youtube_player_activity);

        mVideoId = getIntent().getStringExtra("video_id");

        YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        playerView.initialize(getString(R.string.my_google_api_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player carries on with the video it already had.
        if (!wasRestored && mVideoId != null) {
            player.loadVideo(mVideoId);
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }
}
