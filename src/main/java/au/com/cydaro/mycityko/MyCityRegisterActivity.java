/*
 * Runs the account registration screen. It takes an ID, an email and two password fields, lets the
 * user ask the server whether the ID is free, and then submits a CUser built from the form plus a
 * stored push token and referral and validation codes. Both server calls run in AsyncTask
 * subclasses; registration's doInBackground resets and fills the bError and errorMsg fields on
 * the worker thread, and onPostExecute on the UI thread chooses between an error dialog and a
 * success dialog, the ID check from its own result and registration from those fields. After a
 * successful registration, dismissing the dialog closes the
 * activity with RESULT_OK.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

public class MyCityRegisterActivity extends BaseFragmentActivity {

	private CMcUserManager mUserManager;
    /**
     * Holds the outcome of whichever background task ran last; each doInBackground resets it
     * first, so an earlier failure does not carry over into the next result.
     */
    private boolean bError = false;
    private String errorMsg;
    /**
     * Becomes true only after an ID check completes without error, and every edit of the ID field
     * clears it again.
     */
    private boolean id_checked = false;
 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user_register);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
	        setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
        
	    setCustomTitle(R.string.register_user);		
	    // The back button only finishes the activity, so no result is set on that path.
	    ImageButton btnx = setCustomImageButton(R.drawable.btnback, false);
	    if (btnx != null) {
		    btnx.setOnClickListener( new View.OnClickListener(){
		        public void onClick(View v) {
		    	  finish();
		        }
		      });
	    }
	
		final Button btnIDcheck = (Button) findViewById(R.id.btn_idcheck);
		Button btnRegister = (Button) findViewById(R.id.btn_register);
		
		// Starts disabled because the ID field starts empty; the text watcher below enables it
		// once the text reaches three characters.
		btnIDcheck.setEnabled(false);		
		btnIDcheck.setOnClickListener(onBtnIDcheck);
		btnRegister.setOnClickListener(onBtnRegister);
		
		TextWatcher tw = new TextWatcher() {
	        public void afterTextChanged(Editable s) { }
	        public void beforeTextChanged(CharSequence s, 
	                     int start, int count, int after) {
	        }
	        public void onTextChanged(CharSequence s,
	                     int start, int before, int count) {
	        	// Any edit invalidates an earlier check, because the checked value no longer
	        	// matches the field.
	        	id_checked = false;
	        	// The length is counted before any trimming, so "ab " (two letters and a space)
	        	// already enables the button.
	        	if (s.toString().length() < 3)
	        		btnIDcheck.setEnabled(false);
	        	else
	        		btnIDcheck.setEnabled(true);
	        }
	    };
	    EditText edit_id = (EditText) findViewById(R.id.edit_id);
	    edit_id.addTextChangedListener(tw);
	    // setMaxEms limits the field's width in ems, not how many characters can be typed.
	    edit_id.setMaxEms(15);
		
		// get the user manager
        mUserManager = CMcUserManager.getInstance(getApplicationContext());
    }

    // check that the user id is unique
    View.OnClickListener onBtnIDcheck = new View.OnClickListener() {
    	public void onClick(View v) {
    		EditText edit_id = (EditText)findViewById(R.id.edit_id); 
    		String strUserId = edit_id.getText().toString();
    		checkUserIdTask checkTask = new checkUserIdTask();
    		// Sends the raw field text, while registration trims the ID before using it.
    		checkTask.execute(strUserId);
    	}
  	};
  	
 
  	// register a new user
    View.OnClickListener onBtnRegister = new View.OnClickListener() {
    	public void onClick(View v) {
    		EditText edit_id = (EditText)findViewById(R.id.edit_id);
    		EditText edit_email = (EditText)findViewById(R.id.edit_email);
    		EditText edit_pass1 = (EditText)findViewById(R.id.edit_pass1);
    		EditText edit_pass2 = (EditText)findViewById(R.id.edit_pass2);
    		
    		String strUserId = edit_id.getText().toString();
    		String strEmail = edit_email.getText().toString();
    		String strPasswd1 = edit_pass1.getText().toString();
    		String strPasswd2 = edit_pass2.getText().toString();
    		
    		// Trimming happens before validation, so a password made only of spaces counts as
    		// empty, and leading or trailing spaces are never stored.
    		strUserId = strUserId.trim();
    		strEmail = strEmail.trim();
    		strPasswd1 = strPasswd1.trim();
    		strPasswd2 = strPasswd2.trim();
    		
    		// The checks run in order and only the first failure shows a toast; for example, an
    		// empty email with mismatched passwords reports only the empty email.
    		if (strUserId.length() <= 0)  //id check
    		{
                Toast.makeText(getBaseContext(), R.string.empty_id, Toast.LENGTH_SHORT).show();		                
    		}
    		else if (strEmail.length() <= 0)  //email check
    		{
                Toast.makeText(getBaseContext(), R.string.empty_email, Toast.LENGTH_SHORT).show();		                
    		}
    		else if (strPasswd1.length() <= 0)  //password check
    		{
                Toast.makeText(getBaseContext(), R.string.empty_pass, Toast.LENGTH_SHORT).show();		                
    		}
    		else if (strPasswd2.length() <= 0)  //password check
    		{
    			Toast.makeText(getBaseContext(), R.string.empty_pass2, Toast.LENGTH_SHORT).show();
    		}
    		else if (strPasswd1.equals(strPasswd2) != true)  //password check
    		{    			
    			Toast.makeText(getBaseContext(), R.string.different_pass, Toast.LENGTH_SHORT).show();		                
    		}
    		else if (strPasswd1.length() < 4)
    		{    			
    			Toast.makeText(getBaseContext(), R.string.confirm_userinfo, Toast.LENGTH_SHORT).show();
    		}
    		else
    		{    			
	    		CUser user = new CUser();
	    		user.setUserId(strUserId);
	    		user.setEmail(strEmail);
	    		user.setPasswd(strPasswd1);
	    		user.setType(1);
	    		
	    		//attach the push token to the user
	    		CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
	            String push_token = dataManager.getPushToken();
	            // A token of one character or less is treated as absent and is not attached.
	            if(push_token.length() > 1)
	            	user.setPushToken(push_token);

	    		//attach the saved referral and validation codes
	            SharedPreferences prefs = getSharedPreferences("referral_code_key", Context.MODE_PRIVATE);
	            
	            // utm_content takes precedence, and referralcode_enter is used only when
	            // utm_content is missing or empty; with "" as the default, a missing key behaves
	            // like an empty value.
	            String partsource = prefs.getString("utm_content", "");
	            if(partsource != null && partsource.length() > 0)
	            	user.setReferralCode(partsource);
	            else {
	            	String strCode = prefs.getString("referralcode_enter", "");
	            	if(strCode != null && strCode.length() > 0)
	            		user.setReferralCode(strCode);
	            }
	            
	            // The validation code is attached independently of which referral source was used.
	            String validationcode = prefs.getString("utm_campaign", "");
	            if(validationcode != null && validationcode.length() > 0)
	            	user.setValidateCode(validationcode);
	            
	            
	    		registerUserTask registerTask = new registerUserTask();
	    		registerTask.execute(user);
    		}
    	}
  	};

    //check the validation of UserID
    class checkUserIdTask extends AsyncTask<String, Void, Integer> {
      private String mErrorMsg;
      /**
       * Returns 1 when checkUserId answers true, 0 otherwise and -1 when the call fails;
       * onPostExecute chooses its dialog from this value and mErrorMsg, leaving bError and
       * errorMsg to registration.
       */
      protected Integer doInBackground(String... strUserId) {
          int nRet = 0;
          String strID = strUserId[0];
          try {       	  
              if (mUserManager.checkUserId(strID) == true)
            	  nRet = 1;
          } catch (CMcUserManager.McUserManagerException e) {
         	 // Both catch branches record the message for the dialog; only the generic branch also
         	 // prints the stack trace.
         	 nRet = -1;
         	 mErrorMsg = e.getMessage();

         } catch (Exception e) {
         	 nRet = -1;
         	 mErrorMsg = e.getMessage();
             e.printStackTrace();
         }
          return nRet;
      }

      protected void onProgressUpdate(Void... unused) {
      }

      protected void onPostExecute(Integer nRet) {
    	  // Hides the progress bar shown in onPreExecute on both the error and the success path.
    	  findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);    	 
          if (nRet < 0) {
        	  showErrorAlert(getString(R.string.app_name), mErrorMsg, false);
          }
          else {
	          showErrorAlert(getString(R.string.app_name), getString(R.string.idcheck_ok), false);
	          id_checked = true;
          }
      }

      /**
       * Runs on the UI thread before doInBackground starts, so the progress bar is visible for the
       * whole server call.
       */
      protected void onPreExecute() {
     	  findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
      }
    }

    //register a new user
    class registerUserTask extends AsyncTask<CUser, Void, Integer> {
      /**
       * Reports failure through bError and errorMsg, which only this task writes; the returned
       * value is not read in onPostExecute.
       */
      protected Integer doInBackground(CUser... params) {

    	  bError = false;
    	          
          int nRet = 0;
          CUser user = params[0];

          try {
             if (mUserManager.registerUser(user) == true)
              nRet = 1;
             else {
              bError = true;
              errorMsg = getString(R.string.confirm_userinfo);
             }
          } catch (CMcUserManager.McUserManagerException e) {
        	 bError = true;
        	 errorMsg = e.getMessage();

        } catch (Exception e) {
        	 bError = true;
        	 errorMsg = e.getMessage();
            e.printStackTrace();
        }
          return nRet;
      }

      protected void onProgressUpdate(Void... unused) {
      }

      protected void onPostExecute(Integer nRet) {
    	  findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);     	 
          if (bError == true) {
        	  showErrorAlert(getString(R.string.app_name), errorMsg, false);
          }
          else {
	          // Passes true so that pressing OK finishes the activity with RESULT_OK, whereas
	          // error dialogs leave the form open for correction.
	          showErrorAlert(getString(R.string.app_name), getString(R.string.register_ok), true);
          }
      }

      protected void onPreExecute() {
     	  findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
      }
    }

    /**
     * Shows a single-button dialog and is used for errors and successes alike. It does nothing
     * while the activity is finishing, so a task that completes after the screen closes shows no
     * dialog.
     */
    private void showErrorAlert(String title, String message, final Boolean closeWin) {
        if (!isFinishing()){
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle(title)
	      .setMessage(message)
	      .setIcon(R.drawable.icon_alert)
	      .setPositiveButton(R.string.ok,
	          new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	  dialog.dismiss();
	        	  // Only success dialogs that ask for it close the window; otherwise OK just
	        	  // dismisses the dialog.
	        	  if(closeWin) {
		      		  setResult(RESULT_OK, null);
		              finish();
	        	  }
	          }
	      });
	      AlertDialog alert = builder.create();
	      alert.show();
	      // The button is fetched after show(), once the dialog has built its views, so the colour
	      // can be applied to it.
	      Button btn_ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
	      if (btn_ok != null) {
	    	  btn_ok.setTextColor(getResources().getColor(R.color.positive_button_color));
	      }
        }
    }
}
