/*
 * Lets the user write a note to another user. The CNote passed in the "note" intent extra supplies
 * the recipient's id, name and picture, and the typed text plus that id go into a new CNote that
 * is sent through the user manager. The send action in the options menu first asks for
 * confirmation; confirming starts SendNoteTask, which shows a cancellable ProgressHUD, calls
 * sendNote off the UI thread and reports either success or a connection error in a dialog. A
 * successful send, or cancelling the progress HUD, closes the activity.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;
import au.com.cydaro.mycity.widget.RoundedImageView;

public class MyCitySendNoteActivity extends BaseFragmentActivity {

	private CMcUserManager mUserManager;
	private CMcDataManager mDataManager;
    /**
     * The incoming note, read only for the recipient's user id, display name and picture name.
     */
    private CNote mNote;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.detail_send_note);
                
		// All setup shares one try block, so an exception part-way through skips the remaining
		// steps and is only printed.
		try
		{
	    	Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
	    	if (toolbar != null) {
	    		setSupportActionBar(toolbar);
	    	}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}

		    mDataManager = CMcDataManager.getInstance(getApplicationContext()); 
	        mUserManager = mDataManager.getUserManager();	
	        mNote = (CNote) getIntent().getSerializableExtra("note");
	     
	        if  (mNote != null) {
		        setCustomTitle(R.string.WriteNote);
	        }
	        
		    ImageButton btnx = setCustomImageButton(R.drawable.btnback, false);
		    if (btnx != null) {
			    btnx.setOnClickListener( new View.OnClickListener(){
			        public void onClick(View v) { finish();}
			      });
		    }		    
		    
		    //display user info
	        RoundedImageView profileImageView = (RoundedImageView) findViewById(R.id.user_profile_image);
            if (profileImageView != null) {
		        // Starts from the bundled profile_icon and switches to the cached bitmap only when
		        // a picture name is present; if that lookup yields null, no image is set and the
		        // view keeps its layout default.
		        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.profile_icon);
		        String strImageName = mNote.getUserPictureName();
		        if(strImageName != null && strImageName.length() > 0)
		        	bmp = CMcHelper.getCachedBitmap(this, strImageName);
	
		        if (bmp != null) {
		        	// Rounding is applied to whichever bitmap was chosen, either the default icon
		        	// or the cached picture.
		        	bmp = CMcHelper.getRoundedBitmap(bmp);
		           	profileImageView.setImageBitmap(bmp);
		        }

            }

	        TextView textUserID = (TextView)findViewById(R.id.userid);	
	        textUserID.setText(mNote.getUserName());

            EditText edit_noteText = (EditText) findViewById(R.id.note_text);
            // The keyboard is forced visible only when the note field exists and actually takes
            // focus.
            if (edit_noteText != null && edit_noteText.requestFocus()) {
            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }    
		} catch (Exception e) {
            e.printStackTrace();
        }           
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sendnote_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sendnote:
                
                try {
    		        // Hides the keyboard before the confirmation dialog appears.
    		        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    
                	// The confirmation text is formatted with the recipient's user id, not the
                	// display name shown on screen.
                	String confirmStr = String.format(getString(R.string.sendnote_confirm), mNote.getUserId());                    

    		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		        builder.setTitle(getString(R.string.app_name))
    		                .setCancelable(true)
    		                .setMessage(confirmStr)
    		                .setIcon(R.drawable.icon_alert)
    		                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		                    public void onClick(DialogInterface dialog, int whichButton) {
    		                    	EditText edit_noteText = (EditText) findViewById(R.id.note_text);    		                    	
    		                    	String strNoteText = null;
    		                    	if (edit_noteText != null) {
    		                    		strNoteText = edit_noteText.getText().toString();
    		                    	}
    		                    	// Sends only when the text has at least one character; with
    		                    	// empty text the dialog closes and nothing is sent. The text
    		                    	// is not trimmed, so a single space counts as content.
    		                    	if (strNoteText != null && (strNoteText == null || strNoteText.length() >= 1)) {
    					    			CNote note = new CNote();
	    					    		// The outgoing note carries only the recipient id and the
	    					    		// text, not the other fields of mNote.
	    					    		note.setUserId (mNote.getUserId());
	    					    		note.setNoteText (strNoteText);
	    					    		SendNoteTask StnTask = new SendNoteTask ();
	    					    		StnTask.execute(note);
    		                    	}
    		                     }
    		                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
    		                    public void onClick(DialogInterface dialog, int whichButton) {
    		                        dialog.dismiss();               
    		                    }
    		                });
    		        AlertDialog alert = builder.create();
	                alert.show();
    	            Button btn_ok = alert.getButton(alert.BUTTON_POSITIVE);
    	            if (btn_ok != null) btn_ok.setTextColor(getResources().getColor(R.color.positive_button_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }          
                // Returning true marks the item as handled even if building the dialog threw.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
 
    //sends a note to the user
    class SendNoteTask extends AsyncTask<CNote, Void, Boolean>
    		implements DialogInterface.OnCancelListener {

        /**
         * Created in onPreExecute and dismissed in either onCancel or onPostExecute.
         */
        ProgressHUD mProgressHUD;
        
      @Override
      protected Boolean doInBackground(CNote... noteParams) {
          try{
              CNote note = noteParams[0];
              // Any exception from sendNote becomes false, which onPostExecute reports as
              // error_connect_fail.
              return mUserManager.sendNote(note.getUserId(), note.getNoteText());
          }catch(Exception e){
                return false;
          }
      }
      
      @Override 
      public void onCancel(DialogInterface dialog) {
    	  // Requests interruption of the background call and finishes the activity at once,
    	  // without waiting for a result.
    	  this.cancel(true);
    	  mProgressHUD.dismiss();
    	  MyCitySendNoteActivity.this.finish();
      }

      @Override 
      protected void onPreExecute() { 
    	  // Passes this task as the cancel listener, so cancelling the HUD reaches onCancel above.
    	  mProgressHUD = ProgressHUD.show(MyCitySendNoteActivity.this, getString(R.string.LableText_Sending), true, true, this);  
    	  super.onPreExecute();
      } 
      
      @Override
      protected void onPostExecute(Boolean result) {
          // For a cancelled task, only the HUD is closed and no result dialog is shown.
          if(isCancelled()) {
        	  mProgressHUD.dismiss();
        	  return;
          }
    	  
          mProgressHUD.dismiss();
          
          if (result == true) {
        	    AlertDialog.Builder builder = new AlertDialog.Builder(MyCitySendNoteActivity.this);
		        builder.setTitle(getString(R.string.app_name))
		                .setCancelable(true)
		                .setMessage(getString(R.string.sendnote_success))
		                .setIcon(R.drawable.icon_alert)
		                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	// On success, OK closes the activity; on failure, OK only
		                    	// dismisses the dialog, so the typed text stays available for
		                    	// another try.
		                    	MyCitySendNoteActivity.this.finish();
		                    }
		                });
		        AlertDialog alert = builder.create();
	            alert.show();
	            Button btn_ok = alert.getButton(alert.BUTTON_POSITIVE);
	            if (btn_ok != null) {
	            	btn_ok.setTextColor(getResources().getColor(R.color.positive_button_color));
	            }
	    } else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(MyCitySendNoteActivity.this);
	        builder.setTitle(getString(R.string.app_name))
	                .setCancelable(true)
	                .setMessage(getString(R.string.error_connect_fail))
	                .setIcon(R.drawable.icon_alert)
	                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        dialog.dismiss();               
	                    }
	                });
	        AlertDialog alert = builder.create();
            alert.show();
            // Applies the same positive-button colour used by the other dialogs, after show() has
            // built the button.
            Button btn_ok = alert.getButton(alert.BUTTON_POSITIVE);
            if (btn_ok != null) {
                btn_ok.setTextColor(getResources().getColor(R.color.positive_button_color));
            }
           }
      }
    }

}
