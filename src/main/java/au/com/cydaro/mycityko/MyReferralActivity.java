/*
 * Shows the signed-in user's own referral code and points, lets them copy or share a referral
 * link, and lets them enter another person's code. onCreate sets up the toolbar, two main-looper
 * handlers and the button listeners, then calls getMyReferral, which asks the user manager for the
 * data. The reply comes back as a message with what -1 for failure or 3 for success, and
 * updateReferralInfo renders it. Registering an entered code follows the same path through the
 * second handler, with a cancellable progress HUD shown meanwhile. updateReferralInfo stores
 * mReferral_code and mReferral_link, which the copy and share buttons read; those buttons start
 * disabled and are enabled only once a valid code is rendered.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CReferralInfo;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;

/**
 * Implements OnCancelListener so the activity itself can be passed as the progress HUD's cancel
 * listener.
 */
public class MyReferralActivity extends BaseFragmentActivity implements DialogInterface.OnCancelListener {
	
	// Required length of a referral code
	private static int mReferralCodeLength = 6;
	
	// Controls
	private ProgressBar mProgress;

	// Threads
	private Handler mGetReferralThreadHandler;
	/**
	 * Receives the outcome of registerReferralCode and runs on the main looper, so its view and
	 * dialog work happens on the UI thread.
	 */
	private Handler mRegisterReferralThreadHandler;
	
	// Utilities
	private CMcUserManager mUserManager;
	private CMcDataManager mDataManager;
	/**
	 * Last fetched own code; the value "error" (any case) marks the failure placeholder.
	 */
	private String mReferral_code;
	/**
	 * Link supplied by the server; getReferralLink builds one from the displayed code when this is
	 * empty.
	 */
	private String mReferral_link;
	/**
	 * Shown while a registration request runs; dismissed by the register handler, by onCancel, or
	 * by the add listener's catch block.
	 */
	private ProgressHUD mProgressHUD;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_referral_code);
		
		// Any exception during setup is only logged, so views after the failing step may be left
		// without listeners and the fetch may never start.
		try {
		
			// Setup the initial screen layout
			Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
			if (toolbar != null) {
				this.setSupportActionBar(toolbar);
			}
			
			ActionBar actionBar = this.getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
		
			this.setCustomTitle(R.string.referral_code);
			
			ImageButton backButton = this.setCustomImageButton(R.drawable.btnback, false);
			if(backButton != null) {
				backButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View arg0) {
	    				finish();
	    			}
	    		});
			}

			mDataManager = CMcDataManager.getInstance(this.getApplicationContext());
			mUserManager = mDataManager.getUserManager();

			// Only what codes -1 and 3 are acted on; a message with any other code changes
			// nothing.
			mGetReferralThreadHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
					
					// hide progress bar (-1: failed, 3: success)
					if(inputMessage.what == -1 || inputMessage.what == 3) {
						if(mProgress != null) {
							
							mProgress.setVisibility(View.INVISIBLE);
						}
					}
					
					if(inputMessage.what == -1) {
						
						Toast.makeText(getApplicationContext(), getString(R.string.error_connect_fail), Toast.LENGTH_LONG).show();
						
						// On failure a placeholder with code "error" and point -1 is rendered, so
						// updateReferralInfo shows its error texts and disables copy and share.
						CReferralInfo ci = new CReferralInfo();
						ci.setReferralCode("error");
						ci.setReferralPoint(-1);
						
						updateReferralInfo(ci);
					}
					else if (inputMessage.what == 3) {
						
						CReferralInfo ci = (CReferralInfo)inputMessage.obj;
					
						// A success message without an object hides the spinner but leaves the
						// rest of the screen unchanged.
						if(ci != null) {
							
							updateReferralInfo(ci);
						}
					}
					
					return;
				}
			};

			mRegisterReferralThreadHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
					// Drops replies that arrive after the activity is destroyed, so no views are
					// touched and no dialog is shown for a dead window.
					if (isDestroyed()) {
						return;
					}
					
					// hide progress bar (-1: failed, 3: success)
					if(inputMessage.what == -1 || inputMessage.what == 3) {
						if(mProgressHUD != null) {
							mProgressHUD.dismiss();
						}
					}
					
					if(inputMessage.what == -1) {
						
						String message = (String)inputMessage.obj;
						// A null or empty server message falls back to the generic connection
						// error text.
						if (message == null || (message != null && message.length() < 1)) {
							message = getString(R.string.error_connect_fail);
						}

						String title = getString(R.string.app_name);
						
						showAlert(title, message);
					}
					else if (inputMessage.what == 3) {
						
						// After a successful registration the field is locked, the add button is
						// removed and the hint text is replaced, so the same code cannot be
						// submitted again.
						EditText edittext_rcode = (EditText)findViewById(R.id.referralcode_edittext_id);
						edittext_rcode.setEnabled(false);
						
						Button btn_radd = (Button)findViewById(R.id.btn_referral_add);
						btn_radd.setVisibility(View.GONE);
						
						TextView rcode_add_tview = (TextView)findViewById(R.id.referralcode_enter_textview_id);
						String s = getString(R.string.referral_code_entered_info);
						rcode_add_tview.setText(Html.fromHtml(s));
						
						String title = getString(R.string.app_name);
						String message = getString(R.string.referral_code_registered);
						showAlert(title, message);
					}

					return;
				}
			};
		
			EditText edittext = (EditText)findViewById(R.id.referralcode_edittext_id);
			edittext.addTextChangedListener(new TextWatcher() {
				
				public void afterTextChanged(Editable s) {
				   
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				   
				}
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					String referral_code = s.toString();
					if(referral_code == null) {
						referral_code = "";
					}

					boolean enable = false;
					// Enables the add button when the inserted chunk or the whole text is exactly
					// six characters; typing the sixth character gives length 6, and pasting six
					// characters matches through count even if the field already held text.
					if(count == mReferralCodeLength || referral_code.length() == mReferralCodeLength) {
						enable = true;
					}
					
					Button b = (Button)findViewById(R.id.btn_referral_add);
					if (b != null) {
						b.setEnabled(enable);
					}
				}
			});

			Button button_copy = (Button)findViewById(R.id.btn_referral_copy);
			if(button_copy != null) {
				// Starts disabled; updateReferralInfo enables it once a valid code is received.
				button_copy.setEnabled(false);
				button_copy.setOnClickListener(v -> {
					
					try {

						String referral_link = getReferralLink();
						
						// A link of zero or one character counts as absent, so nothing is copied
						// and no toast appears.
						if(referral_link != null && referral_link.length() > 1) {
							
							// put clipboard
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("referral_link", referral_link);
							clipboard.setPrimaryClip(clip);
							
							String notice = getString(R.string.copied_to_clipboard);
							Toast.makeText(getApplicationContext(), notice, Toast.LENGTH_LONG).show();
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}

					return;
				});
			}

			Button button_share = (Button)findViewById(R.id.btn_referral_share);
			if(button_share != null) {
				button_share.setEnabled(false);
				button_share.setOnClickListener(v -> {
					
					try {

						String referral_link = getReferralLink();
						
						if(referral_link != null && referral_link.length() > 1) {
							
							// Sharing ...
						    Intent sendIntent = new Intent();
						    sendIntent.setAction(Intent.ACTION_SEND);
						    // The title extra carries the sharing info text, and the link goes in
						    // as plain text.
						    sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.referral_sharing_info));
						    sendIntent.putExtra(Intent.EXTRA_TEXT, referral_link);
						    sendIntent.setType("text/plain");
						    
							// A chooser with no title lets the user pick the target app.
							startActivity(Intent.createChooser(sendIntent, null));
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}

					return;
				});

			}

			Button button_add = (Button)findViewById(R.id.btn_referral_add);
			button_add.setOnClickListener(v -> {
				try {

					if(mUserManager != null && mRegisterReferralThreadHandler != null) {
						
						// The HUD is cancellable with this activity as listener; cancelling only
						// dismisses it, and the request's reply still reaches the handler.
						mProgressHUD = ProgressHUD.show(MyReferralActivity.this, getString(R.string.progress), true, true, MyReferralActivity.this);
						
						String referral_code = "";
						if(edittext.getText() != null) {
							referral_code = edittext.getText().toString();
						}

						// The campaign code comes from the "referral_code_key" preferences and is
						// "" when none is stored; it is sent with the entered code.
						SharedPreferences setting = getSharedPreferences("referral_code_key", 0);
						String campaign_code = setting.getString("utm_campaign", "");

						mUserManager.registerReferralCode(mRegisterReferralThreadHandler, referral_code, campaign_code);
					}
				}
				catch(Exception e) {
					if (mProgressHUD != null) {
						mProgressHUD.dismiss();
					}
					
					showAlert(getString(R.string.app_name), getString(R.string.error_connect_fail));
					e.printStackTrace();
				}
				return;
			});

			// Called last, after both handlers exist, because getMyReferral does nothing while the
			// fetch handler is null.
			this.getMyReferral();
		}
		catch (Exception e) {
			Log.d(CMcConstant.TAG, e.getMessage());
		}
	}
	
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    }

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
		// Progress bar canceled by user
		if(mProgressHUD != null) {
			
			mProgressHUD.dismiss();
		}
	}
	
	/**
	 * Prefers the server link; when it is empty, builds "<referral_sharing_link>/<shown code>"
	 * from the code text view, e.g. a shown code ABC123 becomes the base link followed by
	 * "/ABC123".
	 */
	private String getReferralLink() {
		
		String referral_link = mReferral_link;
		if(referral_link.length() < 1) {
			
			TextView tv = (TextView)findViewById(R.id.referralcode_textview_id);
			if(tv != null && tv.getText() != null) {
				String referral_code = tv.getText().toString();
				referral_link = String.format("%s/%s", getString(R.string.referral_sharing_link), referral_code);
			}
		}
		
		return referral_link;
	}
	
	/**
	 * Shows the spinner and starts the fetch; the fetch handler hides the spinner on reply, while
	 * the catch block hides it here and shows a connection-error toast.
	 */
	private void getMyReferral() {

		try {
			
			if(mUserManager != null && mGetReferralThreadHandler != null) {
				
				mProgress = findViewById(R.id.loading_spinner);
				if (mProgress != null) {
					mProgress.setVisibility(View.VISIBLE);
				}

				mUserManager.getMyReferral(mGetReferralThreadHandler);
			}
		}
		catch(Exception e) {
			// hide progress bar
			if(mProgress != null) {
				mProgress.setVisibility(View.INVISIBLE);
			}
			
			Toast.makeText(getApplicationContext(), getString(R.string.error_connect_fail), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * A code counts as valid when it is non-null and not "error" in any case; that choice drives
	 * the button states and which texts are shown.
	 */
	private void updateReferralInfo(CReferralInfo ci) {
		
		try {
			
			mReferral_code = ci.getReferralCode();
			mReferral_link = ci.getReferralLink();
			
			boolean is_error = false;
			
			Button btn_rcode = (Button)findViewById(R.id.btn_referral_copy);
			if(mReferral_code != null && !(mReferral_code != null && mReferral_code.equalsIgnoreCase("error"))) {
			
				if(btn_rcode != null) {
					btn_rcode.setEnabled(true);
				}

				Button btn_rshare = (Button)findViewById(R.id.btn_referral_share);
				if(btn_rshare != null) {
					btn_rshare.setEnabled(true);
				}
			}
			else {
				
				is_error = true;

				if(btn_rcode != null) {
					btn_rcode.setEnabled(false);
				}

				Button btn_rshare = (Button)findViewById(R.id.btn_referral_share);
				if(btn_rshare != null) {
					btn_rshare.setEnabled(false);
				}
			}
			
			TextView tview = (TextView)findViewById(R.id.referralname_info_textview_id);
			if (tview != null) {
				
				String name = mUserManager.getCurrentUser().getUserName();
				
				// The blue colour is passed to the HTML string template as the decimal string of
				// its int value.
				String color_str = String.format("%d", getResources().getColor(R.color.blue));
				String s = String.format(getString(R.string.referral_name_info), name, color_str);
				
				if(is_error) {
					// On error the name text uses only the name, without the colour argument.
					s = String.format(getString(R.string.referral_name_info_error), name);
				}
				
				tview.setText(Html.fromHtml(s));
			}
			
			tview = (TextView)findViewById(R.id.referralcode_info_textview_id);
			if (tview != null) {
				
				int referral_point = ci.getReferralPoint();
				
				// Points get a "p" suffix, e.g. 150 becomes "150p"; the error placeholder's -1 is
				// never shown because the error text replaces it.
				String point_str = String.format("%dp", referral_point);
				String s = String.format(getString(R.string.referral_code_info), point_str);
				if(is_error) {
					s = getString(R.string.referral_code_info_error);
					// The error text is rendered from HTML and its links are made clickable by the
					// link movement method.
					tview.setMovementMethod(LinkMovementMethod.getInstance());
				}
				
				tview.setText(Html.fromHtml(s));
			}

			tview = (TextView)findViewById(R.id.referralcode_textview_id);
			// On error the code text view keeps its previous content, which getReferralLink may
			// still read.
			if (tview != null && is_error == false) {
				
				tview.setText(mReferral_code);
			}

			EditText edittext_rcode = (EditText)findViewById(R.id.referralcode_edittext_id);
			Button btn_radd = (Button)findViewById(R.id.btn_referral_add);
			
			String color_str = String.format("%d", getResources().getColor(R.color.blue));
			String s = String.format(getString(R.string.referral_code_enter_info), color_str);
			
			String referral_rcv_code = ci.getReferralRecvCode();
			
			// A received code longer than one character means one is already registered: the field
			// shows it locked and the add button is hidden. Otherwise the field is editable and
			// the add button is visible but disabled until the watcher sees six characters.
			if (referral_rcv_code.length() > 1) {
				
				color_str = String.format("%d", getResources().getColor(R.color.blue));
				s = String.format(getString(R.string.referral_code_entered_info), color_str);
				
				edittext_rcode.setText(referral_rcv_code);
				edittext_rcode.setEnabled(false);
				
				btn_radd.setVisibility(View.GONE);

			} else {
				
				edittext_rcode.setEnabled(true);
				
				btn_radd.setVisibility(View.VISIBLE);
				btn_radd.setEnabled(false);
			}
				
			TextView rcode_add_tview = (TextView)findViewById(R.id.referralcode_enter_textview_id);
			if (rcode_add_tview != null) {
				rcode_add_tview.setText(Html.fromHtml(s));
			}
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a dialog with a single OK button that just closes it.
	 */
	private void showAlert(String title, String message) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title).setMessage(message).setIcon(R.drawable.icon_alert).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			// click ok
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
	
		AlertDialog alert = dialog.create();
		alert.show();
		
		// The positive button is recoloured only after show(), because AlertDialog creates its
		// buttons when the dialog is shown.
		Button btnPos = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (btnPos != null) {
			btnPos.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}
}
