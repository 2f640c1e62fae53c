/*
 * Shows the about screen with a toolbar back button and three buttons. The version button is
 * labelled with the app version. The contact button opens a chooser for a plain-text email to
 * support. The legal button starts MyCityLegalActivity. The version is read once in onCreate and
 * kept in a field so the contact listener can put it in the subject.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.serverapi.CMcHelper;

public class MyCityAboutActivity extends BaseFragmentActivity {
	private String version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.about);

	    // Toolbar and action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		setCustomTitle(R.string.about);

		ImageButton setBackButton = setCustomImageButton(R.drawable.btnback, false);
		if(setBackButton != null) {
			setBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(final View v) {
					finish();
				}
			});
		}

		version = CMcHelper.getVersion(this);

		Button btn_version = (Button) findViewById (R.id.btn_version);
		// The label is the version string, a space, then the version inside spaced parentheses.
		btn_version.setText(String.format("%s ( %s )", getString(R.string.version), version));

		Button btn_contactus = (Button) findViewById (R.id.btn_contactus);
		btn_contactus.setOnClickListener(onBtnContactUs);

		Button btn_legal = (Button) findViewById (R.id.btn_legal);
		btn_legal.setOnClickListener(onBtnLegal);
	}

	/**
	 * Listener fields are built with the object, before onCreate runs; they only call
	 * getApplicationContext and getString when clicked.
	 */
	View.OnClickListener onBtnLegal = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(getApplicationContext(), MyCityLegalActivity.class);
			startActivity(myIntent);
		}
	};

	View.OnClickListener onBtnContactUs = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String model = Build.FINGERPRINT;

		    Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    emailIntent.setType("text/plain");
		    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
		    // The subject is the title string, the app name, then manufacturer and model in one
		    // bracket pair and the version in a second.
		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_title) + getString(R.string.app_name) + "[" + Build.MANUFACTURER + " " + Build.MODEL + "][" + version + "]");
			emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contactus_email_txt));
		    // ACTION_SEND goes through a chooser with an empty title, so the user picks which app
		    // sends the message.
		    startActivity(Intent.createChooser(emailIntent, ""));
		}
	};

}
