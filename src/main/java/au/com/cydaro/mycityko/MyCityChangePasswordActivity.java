/*
 * Lets a logged-in user change their password. A button click reads and trims the old, new and
 * confirmation fields and shows a toast for the first check that fails. Otherwise it starts
 * ChangePasswordTask with a new CUser carrying the current user's id and email plus the old and
 * new passwords. The task calls updateUser off the main thread behind a progress HUD and records
 * any failure in the activity's bError and errorMsg fields. It then shows an alert that keeps the
 * screen open on error or closes it on success.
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

public class MyCityChangePasswordActivity extends BaseFragmentActivity {
	private CMcUserManager userManager;
	private String errorMsg;
	private boolean bError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      	userManager = CMcUserManager.getInstance(getApplicationContext());

        setContentView(R.layout.user_change_pwd);
		
		// Set up the action bar
		Toolbar toolbar =  findViewById(R.id.toolbar);
		if(toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  

	  	setCustomTitle(R.string.ChangePassword);

		ImageButton mBtnBack =  setCustomImageButton(R.drawable.btnback, false);
		if (mBtnBack != null) {
			mBtnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		Button btnChangePassword =  findViewById(R.id.btn_change_password);
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText edit_old_password =  findViewById(R.id.edit_old_password);
				EditText edit_password1 =  findViewById(R.id.edit_password1);
				EditText edit_password2 =  findViewById(R.id.edit_password2);
				String oldPaswd = edit_old_password.getText().toString();
				String newPaswd = edit_password1.getText().toString();
				String confPaswd = edit_password2.getText().toString();
					  
				// After trimming, a field holding only spaces counts as empty, and leading or
				// trailing spaces never become part of a password.
				oldPaswd = oldPaswd.trim();
				newPaswd = newPaswd.trim();
				confPaswd = confPaswd.trim();

				if (newPaswd.length() <= 0 || oldPaswd.length() <= 0) {
					Toast toast = Toast.makeText(getBaseContext(), R.string.empty_pass, Toast.LENGTH_SHORT);
					toast.show();
				} else if (confPaswd.length() <= 0) {
					Toast toast = Toast.makeText(getBaseContext(), R.string.empty_pass2, Toast.LENGTH_SHORT);
					toast.show();
				} else if (newPaswd.equals(confPaswd) == false) {
					Toast toast = Toast.makeText(getBaseContext(), R.string.different_pass, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// Nothing happens when no user is logged in. A new CUser is filled instead of
					// changing the current one, so updateUser receives only the id, email and the
					// two passwords.
					CUser user = userManager.getCurrentUser();
					if (user != null && userManager.isLoggedIn()) {
						CUser user2 = new CUser();
						user2.setUserId(user.getUserId());
						user2.setEmail(user.getEmail());
						user2.setPasswd(oldPaswd);
						user2.setNewPasswd(newPaswd);
						new ChangePasswordTask().execute(user2);
					}
				}
			}
		});
    }
	
	class ChangePasswordTask extends AsyncTask<CUser, Void, Integer> implements DialogInterface.OnCancelListener {
	    ProgressHUD mProgressHUD;

		/**
		 * Returns 1 only when updateUser reports true. Exceptions are caught and written to bError
		 * and errorMsg, and onPostExecute reads those on the main thread to choose the alert; it
		 * does not use the returned value.
		 */
		@Override
		protected Integer doInBackground(CUser... params) {
			bError = false;
			CUser user = params[0];
			int ret = 0;
			try {
				if (userManager.updateUser(user) == true)
					ret = 1;
				else {
					bError = true;
					errorMsg = getString(R.string.confirm_userinfo);
				}
			} catch(CMcUserManager.McUserManagerException McException) {
				bError = true;
				errorMsg = McException.getMessage();
			} catch (Exception e) {
				bError = true;
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			return ret;
		}
	  
		@Override
		protected void onPreExecute() {
			mProgressHUD = ProgressHUD.show(MyCityChangePasswordActivity.this, getString(R.string.progress), true, true, this);
			super.onPreExecute();
		}
	  
		/**
		 * When the HUD is cancelled, the task is asked to stop, the HUD is dismissed and the
		 * screen closes.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
			mProgressHUD.dismiss();
			finish();
		}
	  
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (this.isCancelled()) {
				mProgressHUD.dismiss();
				return;
			}
	  
			// An error shows its message under the app name and leaves the screen open for another
			// try. Success shows the update message and finishes the activity when OK is pressed.
			mProgressHUD.dismiss();
			if (bError) {
				String title = getString(R.string.app_name);
				showAlert(title, errorMsg, false);
			} else {
				String title = getString(R.string.modify);
				String msg = getString(R.string.update_shop_ok);
				showAlert(title, msg, true);
			}
		}
	}
	
    /**
     * Builds and shows an alert with one OK button, and closeWin decides whether OK also finishes
     * the activity. The button is recoloured only after show(), because AlertDialog creates its
     * buttons when the dialog is shown.
     */
    private void showAlert(String title, String msg, final Boolean closeWin) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(MyCityChangePasswordActivity.this);
		
		alert.setTitle(title).setMessage(msg)
		.setIcon(R.drawable.icon_alert)
		.setPositiveButton(R.string.ok, 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (closeWin)
					finish();
			}
		});
		
		AlertDialog dlg = alert.create();
		dlg.show();
		
		Button theButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		if (theButton != null)
			theButton.setTextColor(getResources().getColor(R.color.positive_button_color));
	}
}
