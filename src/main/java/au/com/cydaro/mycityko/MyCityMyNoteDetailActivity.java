/*
 * Shows one note passed in the intent extra "note": the sender's picture, name and date, and the
 * note text with links made clickable. It also lets the user reply to that sender. onCreate wires
 * the views, and typing in the reply box enables the add button. The add button asks for
 * confirmation, then builds a new CNote and hands it to SendNoteTask, which sends it off the main
 * thread behind a cancellable progress HUD and then reports success or failure. When the note has
 * a positive sequence number and type 1, ReadNoteTask marks it read and sends a local broadcast
 * carrying that sequence number.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;
import au.com.cydaro.mycity.widget.RoundedImageView;

public class MyCityMyNoteDetailActivity extends BaseFragmentActivity {
	/**
	 * Shared with both background tasks, whose doInBackground calls go through mUserManager, so
	 * onCreate must set both fields before either task is started.
	 */
	private CMcDataManager mDataManager;
	private CMcUserManager mUserManager;
	/**
	 * Read once from the intent; the code after the title step uses it without a null check.
	 */
	private CNote mNote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_user_note);

		// Any exception during setup is caught and printed here, so later setup steps, including
		// marking the note read, are skipped.
		try {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionbar = getSupportActionBar();
			if (actionbar != null) {
				actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}

			mDataManager = CMcDataManager.getInstance(getApplicationContext());
			mUserManager = mDataManager.getUserManager();

			Intent intent = getIntent();
			mNote = (CNote) intent.getSerializableExtra("note");
			if (mNote != null)
				setCustomTitle(R.string.Note);

			ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
			if (btnBack != null) {
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}

			RoundedImageView profileImage = (RoundedImageView) findViewById(R.id.user_profile_image);
			if (profileImage != null) {
				// Starts with the bundled profile icon, but a non-empty picture name replaces it
				// with the cached bitmap; if that lookup returns null, no image is set at all.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_icon);

				String strPicture = mNote.getUserPictureName();
				if (strPicture != null && strPicture.length() > 0) {
					bitmap = CMcHelper.getCachedBitmap(this, strPicture);
				}

				if (bitmap != null)
					profileImage.setImageBitmap(CMcHelper.getRoundedBitmap(bitmap));
			}

			TextView tv = (TextView) findViewById(R.id.userid);
			tv.setText(mNote.getUserName());

			tv = (TextView) findViewById(R.id.note_date);
			tv.setText(getNoteDate(mNote.getNoteDate()));

			tv = (TextView) findViewById(R.id.note_text);
			if (tv != null) {
				tv.setText(mNote.getNoteText());
				// Turns email addresses, web URLs, phone numbers and map addresses inside the note
				// text into tappable links.
				Linkify.addLinks(tv, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS
						| Linkify.MAP_ADDRESSES);
			}

			tv = (EditText) findViewById(R.id.note_reply_text);
			// Keeps the add button enabled only while the reply box holds at least one character,
			// so clearing the text disables it again.
			tv.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						Button btn = (Button) findViewById(R.id.btn_note_add);
						btn.setEnabled(s.length() > 0);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			Button btnAdd = (Button) findViewById(R.id.btn_note_add);
			if (btnAdd != null) {
				// Disabled until the watcher sees text, so a reply with no text cannot be
				// confirmed.
				btnAdd.setEnabled(false);
				btnAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The confirmation text is formatted with the sender's user id, the
							// same id the reply will be addressed to.
							String strMsg = String.format(getString(R.string.sendnote_confirm), mNote.getUserId());

							AlertDialog.Builder builder = new AlertDialog.Builder(MyCityMyNoteDetailActivity.this);
							builder.setTitle(getString(R.string.app_name)).setCancelable(true).setMessage(strMsg)
									.setIcon(R.drawable.icon_alert)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											EditText replyView = (EditText) findViewById(R.id.note_reply_text);
											String strNoteText = replyView != null
													? replyView.getText().toString()
													: null;
											// The text is read again when OK is pressed, so an
											// empty or missing reply box sends nothing.
											if (strNoteText == null || strNoteText.length() < 1)
												return;

											// The reply carries only the recipient id and the
											// text; the other fields keep CNote's defaults.
											CNote newNote = new CNote();
											newNote.setUserId(mNote.getUserId());
											newNote.setNoteText(strNoteText);

											new SendNoteTask().execute(newNote);
										}
									});

							builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();

							// The button exists only after show(), which is why the tint is
							// applied after the dialog is shown.
							Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
							if (btn != null) {
								btn.setTextColor(getResources().getColor(R.color.positive_button_color));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			// Mark the note as read on the server
			if (mNote.getNoteSeqno() > 0 && mNote.getNoteType() == 1)
				new ReadNoteTask().execute(mNote.getNoteSeqno());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps the part before the first space and passes it to getBetweenDates with true. For
	 * example, "D T" splits into ["D", "T"] and yields "D", while a value with no space is passed
	 * whole. A null value returns "".
	 */
	private String getNoteDate(String strDateTime) {
		String strRet = "";
		if (strDateTime != null) {
			String strDelim = " ";
			String[] arrDate = strDateTime.split(strDelim, 2);
			String strDate = arrDate.length == 2 ? arrDate[0].toString() : strDateTime;

			strRet = mDataManager.getBetweenDates(strDate, true);
		}

		return strRet;
	}

	/**
	 * Also acts as the HUD's cancel listener, so cancelling the progress display cancels the task.
	 */
	class SendNoteTask extends AsyncTask<CNote, Void, Boolean> implements DialogInterface.OnCancelListener {
		ProgressHUD mProgressHUD;

		@Override
		protected Boolean doInBackground(CNote... params) {
			boolean bRet = false;
			try {
				CNote newNote = params[0];
				if (newNote != null)
					bRet = mUserManager.sendNote(newNote.getUserId(), newNote.getNoteText());
			} catch (Exception ex) {
			}
			return bRet;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling stops the task, removes the HUD and closes the screen; onPostExecute then
			// takes its cancelled branch.
			cancel(true);
			mProgressHUD.dismiss();

			finish();
		}

		protected void onPreExecute() {
			// The HUD is shown on the main thread before doInBackground runs, with this task
			// registered as its cancel listener.
			mProgressHUD = ProgressHUD.show(MyCityMyNoteDetailActivity.this, getString(R.string.LableText_Sending),
					true, true, this);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			// When the task was cancelled, only the HUD is dismissed and no result alert is shown.
			if (isCancelled()) {
				mProgressHUD.dismiss();
				return;
			}

			mProgressHUD.dismiss();

			AlertDialog.Builder builder = null;
			if (bRet) {
				builder = new AlertDialog.Builder(MyCityMyNoteDetailActivity.this);
				builder.setTitle(getString(R.string.app_name)).setCancelable(true)
						.setMessage(getString(R.string.sendnote_success)).setIcon(R.drawable.icon_alert)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// After a successful send, OK closes the screen. On failure, OK
								// only closes the alert, so the user can try again.
								finish();
							}
						});
			} else {
				builder = new AlertDialog.Builder(MyCityMyNoteDetailActivity.this);
				builder.setTitle(getString(R.string.app_name)).setCancelable(true)
						.setMessage(getString(R.string.error_connect_fail)).setIcon(R.drawable.icon_alert)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
			}

			AlertDialog alert = builder.create();
			alert.show();

			Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (btn != null)
				btn.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}

	/**
	 * Marks the note read on the server, then tells local listeners about it.
	 */
	class ReadNoteTask extends AsyncTask<Integer, Void, Boolean> {
		private int noteSeqno = 0;

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// Stored in a field so onPostExecute can put the sequence number in the broadcast.
				noteSeqno = params[0];
				return mUserManager.readNote(noteSeqno);
			} catch (Exception ex) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			// Broadcasts only when the server call returned true. An exception, or a false return,
			// sends nothing.
			if (bRet && noteSeqno > 0) {
				// Receivers must register for this exact action string and match the "message"
				// value to react to the update.
				Intent intent = new Intent("update_user_profile_action");
				intent.putExtra("message", "unreadnotecount-update-event");
				intent.putExtra("note_seqno", noteSeqno);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			}
		}
	}
}
