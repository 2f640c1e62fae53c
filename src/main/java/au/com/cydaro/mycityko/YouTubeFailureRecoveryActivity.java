package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * This YouTube activity encapsulates displaying an error dialog when the YouTube Android API service is
 * not available on a device. Concrete implementations of this class are only responsible for returning an
 * instance of YouTubePlayer.Provider from the getYouTubePlayerProvider method.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener {
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // For user-recoverable failures, offer to open the store page so the user can install or update the
        // required YouTube service.
        if (errorReason.isUserRecoverableError()) {
            String title = getResources().getString(R.string.youtube_download);
            String positiveButtonText = getResources().getString(R.string.youtube_download);
            String message = getResources().getString(R.string.youtube_error);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Uri uri = Uri.parse(getString(R.string.youtube_market_url));
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    // The activity is finished after opening the store page,
                                    // because the player cannot be used until the service is
                                    // installed or updated.
                                    YouTubeFailureRecoveryActivity.this.finish();
                                }
                            }
                    );
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            Button btnOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (btnOK != null) {
                btnOK.setTextColor(getResources().getColor(R.color.positive_button_color));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a recovery result, initialisation is retried with this activity as the listener, so a
        // repeat failure shows the dialog again.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(getString(R.string.my_google_api_key), this);
        }
    }

    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
