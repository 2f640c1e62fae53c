/*
 * Lets the signed-in user change email and password. onCreate fills a locked id field and the
 * email field from CMcUserManager's current user. The register button checks that the email, old
 * password and new password are not empty and that both new passwords match, showing a toast and
 * stopping otherwise. A valid form is sent as a fresh CUser to updateUserInfoTask, which calls
 * updateUser on a background thread and records any failure in the shared bError and errorMsg
 * fields. onPostExecute reads those fields and shows either an error alert that keeps the screen
 * open or a success alert that closes it.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;

public class MyCityModifyActivity extends BaseFragmentActivity {
    /**
     * Written by updateUserInfoTask on its background thread and read by onPostExecute on the UI
     * thread. doInBackground resets bError first, so an earlier failure does not carry over.
     */
    private boolean bError = false;
    private String errorMsg;

    private CUser currentUser;
    private CMcUserManager userManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_modify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        setCustomTitle(R.string.modify_user);
        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        if(btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        Button btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(onBtnRegister);

        userManager = CMcUserManager.getInstance(getApplicationContext());
        currentUser = userManager.getCurrentUser();
        String user_id = currentUser.getUserId();
        String user_email = currentUser.getEmail();

        EditText editId =(EditText)findViewById(R.id.edit_id);
        EditText editEmail =(EditText)findViewById(R.id.edit_email);
        editId.setText(user_id);
        // The id field is disabled, so the id sent with the update is always the current user's.
        editId.setEnabled(false);
        editEmail.setText(user_email);
    }

    private void showAlert(String title, String msg, final Boolean closeWin) {
        // Skips the dialog when the activity is already finishing, for example after the progress
        // HUD was cancelled and finish() was called.
        if(isFinishing()) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.icon_alert)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // closeWin is true on success, so OK closes the screen. It is
                                // false on error, which leaves the form open for correction.
                                if(closeWin) finish();
                            }
                        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(okButton != null) {
            okButton.setTextColor(getResources().getColor(R.color.positive_button_color));
        }

    }

    /**
     * The Integer result is 1 when updateUser returns true and 0 otherwise, but onPostExecute
     * chooses its alert by bError, not by this value.
     */
    class updateUserInfoTask extends AsyncTask<CUser, Void, Integer> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        @Override
        protected Integer doInBackground(CUser... params) {
            Integer ret = 0;
            bError = false;
            CUser user = params[0];
            try {
                // A false return with no exception gives ret 0 and is reported as an error.
                if( userManager.updateUser(user)) {
                    ret = 1;
                } else {
                    bError = true;
                    errorMsg = getString(R.string.confirm_userinfo);
                }
            } catch (CMcUserManager.McUserManagerException mume) {
                bError = true;
                errorMsg = mume.getMessage();
            } catch (Exception e) {
                bError = true;
                errorMsg = e.getMessage();
                e.printStackTrace();
            }

            return ret;
        }

        protected void onPreExecute() {
            // The HUD can be cancelled and uses this task as its cancel listener, so backing out
            // of it cancels the task and closes the activity.
            mProgressHUD = ProgressHUD.show(MyCityModifyActivity.this, getString(R.string.progress), true, true, this);
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) asks the task to stop and may interrupt the running updateUser call.
            // The activity then closes without an alert.
            this.cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        protected void onPostExecute(Integer ret) {
            // A task that was cancelled only dismisses the HUD and shows no alert.
            if(isCancelled()) {
                mProgressHUD.dismiss();
                return;
            }
            mProgressHUD.dismiss();
           if(bError)
               showAlert(getString(R.string.app_name), errorMsg, false);
           else {
               String alertTitle = getString(R.string.modify);
               String alertMsg = getString(R.string.update_shop_ok);
               showAlert(alertTitle, alertMsg, true);
           }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    View.OnClickListener onBtnRegister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText editEmail =(EditText)findViewById(R.id.edit_email);
            EditText editOldPass =(EditText)findViewById(R.id.edit_pass_old);
            EditText editPass1 =(EditText)findViewById(R.id.edit_pass_new1);
            EditText editPass2 =(EditText)findViewById(R.id.edit_pass_new2);

            String oldPassword = editOldPass.getText().toString();
            String currentPass = currentUser.getPasswd();
            String mPassword1 = editPass1.getText().toString();
            String mPassword2 = editPass2.getText().toString();

            // The checks run in order and stop at the first failure. An empty email, old password
            // or new password shows confirm_userinfo, and new passwords that differ show
            // different_pass. For example, a filled old password with new "a" and confirm "b"
            // passes the first three checks and stops at the mismatch.
            if(editEmail.length() == 0) {
                Toast.makeText(getBaseContext(), R.string.confirm_userinfo,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if(editOldPass.length() == 0) {
                Toast.makeText(getBaseContext(), R.string.confirm_userinfo,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if(editPass1.length() == 0) {
                Toast.makeText(getBaseContext(), R.string.confirm_userinfo,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!mPassword1.equals(mPassword2)) {
                Toast.makeText(getBaseContext(), R.string.different_pass,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // A fresh CUser carries only the unchanged id, the old password as the current one,
            // the new email and the new password; currentUser itself is not changed here.
            CUser user = new CUser();
            user.setUserId(currentUser.getUserId());
            user.setPasswd(oldPassword);
            user.setEmail(editEmail.getText().toString());
            user.setNewPasswd(mPassword1);

            new updateUserInfoTask().execute(user);
        }
    };
}
