/*
 * Lets the user delete their account after confirming in a dialog. The dialog's Delete button
 * calls CMcUserManager.userAccountDelete with mThreadDeleteHandler. That main-looper handler shows
 * a progress HUD on message 1, dismisses it on -1 (error) or 3 (done), and then shows a final
 * alert. The alert's OK button sets RESULT_OK on success or RESULT_CANCELED on error and finishes,
 * so the launching screen learns the outcome. onDestroy drops pending messages, and the handler
 * ignores any that arrive after destruction.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;

public class DeleteAccountActivity extends BaseFragmentActivity {

	private CMcUserManager	mUserManager;
	private Handler mThreadDeleteHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Any setup exception is only logged, which leaves the activity open with whatever was
		// wired before the failure.
		try{
			setContentView(R.layout.user_delete_account);
			mUserManager = CMcUserManager.getInstance(this.getApplicationContext());

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            if(myToolbar != null) {
                setSupportActionBar(myToolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

			// set title
			setCustomTitle(R.string.account_delete);

            ImageButton backButton = setCustomImageButton(R.drawable.btnback, false);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            Button btnDelete = (Button) findViewById(R.id.btn_delete);
            btnDelete.setOnClickListener(onBtnDelete);

            mThreadDeleteHandler = new Handler(Looper.getMainLooper()) {
                // some process (for dialog)
                private ProgressHUD mProgressHUD;

                @Override
                @SuppressWarnings("unchecked")
                public void handleMessage(Message inputMessage) {
                    // Without this check, messages posted by the worker after destruction would
                    // try to show dialogs on a window that no longer exists.
                    if (isDestroyed()) {
                        return;
                    }
                    switch (inputMessage.what) {
                        // error
                        case -1:
                            mProgressHUD.dismiss(); // 멈추고
                            break;
                        // in progress
                        case 1:
                            mProgressHUD = ProgressHUD.show(DeleteAccountActivity.this,
                                    getString(R.string.progress), true, true,
                                    null);
                            break;
                        // done
                        case 3:
                            mProgressHUD.dismiss(); // 멈추고
                            break;
                    }

                    // Either outcome shows a non-cancelable alert whose OK button sets the result
                    // and finishes; a failed delete returns RESULT_CANCELED.
                    if( inputMessage.what == -1 ){
                        String message = getResources().getString(R.string.account_delete_error_msg);
                        String title = getString(R.string.app_name);
                        showErrorAlert(title, message, true);
                    }else if( inputMessage.what == 3 ) {
                        String message = getResources().getString(R.string.account_delete_confirm_msg);
                        String title = getString(R.string.app_name);
                        showErrorAlert(title, message, false);
                    }
                }
            };
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
    public void onDestroy() {
        // Removes queued messages so none are handled after the activity is gone.
        if (mThreadDeleteHandler != null) {
            mThreadDeleteHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks for confirmation first; only the positive button starts the deletion. The negative
     * button just closes the dialog because its listener is null.
     */
    View.OnClickListener		onBtnDelete = new View.OnClickListener() {
		public void onClick(View view) {

			Resources res = DeleteAccountActivity.this.getResources();
			String appTitle = res.getString(R.string.app_name);
			String msgDelete = res.getString(R.string.account_delete_msg);
			String strYes = res.getString(R.string.ButtonTitle_Delete);
			String strNo = res.getString(R.string.cancel);

			AlertDialog.Builder alert = new AlertDialog.Builder(DeleteAccountActivity.this);
			alert.setTitle(appTitle)
					  .setMessage(msgDelete)
					.setIcon(R.drawable.icon_alert)
					.setPositiveButton(strYes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The outcome arrives asynchronously through mThreadDeleteHandler; an
							// exception thrown while starting the call is only logged, and no
							// alert appears.
							try {
								mUserManager.userAccountDelete(mThreadDeleteHandler);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(strNo, null);

			AlertDialog dlg = alert.create();
			dlg.show();
            // getButton returns a button only once the dialog is shown, so the colour is set after
            // show().
            Button btn = (Button) dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) {
                btn.setTextColor(getResources().getColor(R.color.positive_button_color));
            }
		}
	};

    /**
     * Used for both outcomes; bError only selects the result code that is set when OK is pressed.
     */
    private void showErrorAlert(String title, String msg, final boolean bError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeleteAccountActivity.this);
        builder
                .setIcon(R.drawable.icon_alert)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Passing null data means the caller receives only the result code.
                        setResult(bError ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
                        finish();
                    }
                });

        AlertDialog dlg = builder.create();
        dlg.show();
        Button btn = (Button) dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setTextColor(getResources().getColor(R.color.positive_button_color));
        }
    }
}
