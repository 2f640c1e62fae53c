/*
 * Takes an id and an e-mail, sends the reset request through CMcUserManager.resetUserInThread and
 * reports the outcome in an alert. The submit listener trims both fields, refuses an empty e-mail
 * and picks the request type from whether an id was typed. mThreadResetHandler runs on the main
 * looper: it shows a progress HUD for message 1 and removes it before it handles 3 or -1.
 * showAlert then either hands the id back to the caller or leaves the screen open. onDestroy drops
 * queued messages, and the handler skips any message that arrives after destruction.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;

/**
 * Recovers a MyCity account through user_reset_user. With only an e-mail given it asks for the id
 * registered to it (type 1); with an id as well it asks for that account's password to be reset
 * (type 2). The server mails the details and answers with the account's id, which goes back to
 * MyCityLoginActivity as the "userid" extra.
 */
public class ResetUserActivity extends BaseFragmentActivity {
    /**
     * Sent when the id field is empty after trimming. TYPE_RESET_PASSWORD is sent when the field
     * has any text.
     */
    private static final int TYPE_FIND_ID = 1;
    private static final int TYPE_RESET_PASSWORD = 2;

    private CMcUserManager mUserManager;
    private Handler mThreadResetHandler;
    private ProgressHUD mProgressHUD;
    /**
     * Trimmed id from the last submit, or "" when only an e-mail was given. The done message falls
     * back to it when the answer carries no id.
     */
    private String mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_user_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Setting only this flag clears the other display options, so the bar shows just its
            // custom view.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        setCustomTitle(R.string.reset_user_title);

        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No result is set here, so the caller gets RESULT_CANCELED.
                    finish();
                }
            });
        }

        mUserManager = CMcDataManager.getInstance(getApplicationContext()).getUserManager();

        // 1: request sent, 3: done (obj: the account's id), -1: error (obj: server message or null)
        mThreadResetHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // A message can still arrive after the activity is destroyed. Showing a HUD or
                // dialog for it is skipped.
                if (isDestroyed()) {
                    return;
                }
                if (inputMessage.what == 1) {
                    // Kept in a field so that the later 3 or -1 message can dismiss it.
                    mProgressHUD = ProgressHUD.show(ResetUserActivity.this,
                            getString(R.string.reset_user_sending), true, false, null);
                    return;
                }
                // Every message other than 1 first closes the HUD. The null check covers an answer
                // that comes with no 1 before it, and any code other than 3 or -1 only closes the
                // HUD.
                if (mProgressHUD != null) {
                    mProgressHUD.dismiss();
                    mProgressHUD = null;
                }
                if (inputMessage.what == 3) {
                    String userId = (String) inputMessage.obj;
                    // Example: a find-id request with no id in the answer sends mUserId, which is
                    // "". That value is non-null, so showAlert still treats it as success and
                    // returns "" to the caller.
                    if (userId == null || userId.length() == 0)
                        userId = mUserId;
                    showAlert(getString(R.string.reset_user_done), userId);
                } else if (inputMessage.what == -1) {
                    String errMsg = (String) inputMessage.obj;
                    // A failure without a server message falls back to the generic connection
                    // error. The null user id keeps the screen open.
                    if (errMsg == null)
                        errMsg = getString(R.string.error_connect_fail);
                    showAlert(errMsg, null);
                }
            }
        };

        Button btnSubmit = (Button) findViewById(R.id.btn_reset_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editId = (EditText) findViewById(R.id.edit_id);
                EditText editEmail = (EditText) findViewById(R.id.edit_email);
                mUserId = editId.getText().toString().trim();
                String email = editEmail.getText().toString().trim();
                // Only the e-mail is required. The error shows inline on that field, and nothing
                // is sent.
                if (email.length() == 0) {
                    editEmail.setError(getString(R.string.reset_user_email_hint));
                    return;
                }
                try {
                    // Example: an id of "  ab " trims to "ab" and gives type 2. An id of "   "
                    // trims to "" and gives type 1.
                    mUserManager.resetUserInThread(mThreadResetHandler, mUserId, email,
                            mUserId.length() > 0 ? TYPE_RESET_PASSWORD : TYPE_FIND_ID);
                } catch (Exception e) {
                    // If the request cannot be started, the exception is only printed, and nothing
                    // on screen changes.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mThreadResetHandler != null) {
            mThreadResetHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * With a user id the alert reports success: OK returns the id to the login screen and closes
     * this one. Without, it reports an error and the screen stays open.
     */
    private void showAlert(String msg, final String userId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Any non-null id counts as success, an empty one included.
                        if (userId != null) {
                            Intent intent = new Intent();
                            intent.putExtra("userid", userId);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's buttons exist only after show(), so the colour is set after it.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setTextColor(getResources().getColor(R.color.positive_button_color));
        }
    }
}
