/*
 * Edits an existing shop event. onCreate reads the shop id, event number, title and detail from
 * the launching intent and fills two text fields. The register button builds a CEvent from the
 * fields, validates it and sends it to the data manager on a background task. The task records
 * failure in the shared bError and errorMsg fields, and both onPostExecute and the result dialog's
 * OK button read them: on success the caller gets RESULT_OK with the new title and detail and OK
 * closes the screen, while on failure OK only closes the dialog.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CEvent;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcShopManager;
import au.com.cydaro.mycity.widget.ProgressHUD;

public class MyCityUpdateEventActivity extends BaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_shop_store_eventupdate);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (null != toolbar) {
			setSupportActionBar(toolbar);
		}
		ActionBar myActionBar = getSupportActionBar();
		if (null != myActionBar) {
			myActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		setCustomTitle(R.string.edit_event);
		ImageButton imageButton = setCustomImageButton(R.drawable.btnback,
				false);
		if (imageButton != null) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		Intent intent = getIntent();
		// Missing extras give 0 for the two ids and null for the title and detail.
		shopId = intent.getIntExtra("shopId", 0);
		eventTitle = intent.getStringExtra("event_title");
		eventDetail = intent.getStringExtra("event_detail");
		eventNo = intent.getIntExtra("event_no", 0);

		EditText etextTitle = (EditText) findViewById(R.id.edit_title);
		etextTitle.setText(eventTitle);
		EditText etextDetail = (EditText) findViewById(R.id.edit_detail);
		etextDetail.setText(eventDetail);
		// Let a long detail text scroll inside the field instead of the parent
		etextDetail.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The parent stops intercepting only when the text has more than five lines, so
				// the field can scroll itself. For example, "a\nb\nc\nd\ne\nf" splits into 6
				// pieces. Trailing empty pieces are dropped by split, so trailing newlines don't
				// count.
				String text = ((EditText) v).getText().toString();
				int id = v.getId();
				if (id == R.id.edit_detail && text != null && text.length() > 1) {
					int count = text.split("\\n").length;
					if (count > 5) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
					}
					// On finger-up the parent gets touch events back. Returning false leaves
					// normal editing behaviour to the EditText.
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						v.getParent()
								.requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}

		});
		mManager = CMcDataManager.getInstance(this);
		Button btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(onBtnRegister);
		Button btnReset = (Button) findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(onBtnReset);
		initView();
	}

	/**
	 * Asks for confirmation before throwing away edits.
	 */
	View.OnClickListener onBtnReset = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MyCityUpdateEventActivity.this);
			builder.setMessage(
					MyCityUpdateEventActivity.this
							.getString(R.string.confirm_reset))
					.setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg,
										int which) {
									// Restores the values that came with the intent, not the last
									// saved ones.
									initView();
									dlg.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

			// getButton returns the button only after show(), so the colour is applied here rather
			// than on the builder.
			Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (nbutton != null) {
				nbutton.setTextColor(getResources().getColor(R.color.positive_button_color));
			}
		}
	};

	/**
	 * Restores both fields from the intent values. It is used at creation and by the reset dialog.
	 */
	private void initView() {
		EditText etextTitle = (EditText) findViewById(R.id.edit_title);
		etextTitle.setText(eventTitle);
		EditText etextDetail = (EditText) findViewById(R.id.edit_detail);
		etextDetail.setText(eventDetail);
	}

	/**
	 * The checks run in order: title null, title empty, detail null, detail empty. The first
	 * failure shows its toast and returns false, so only one message appears. Whitespace-only text
	 * passes because only the length is tested.
	 */
	private boolean validateEventData(CEvent event) {
		if (event.getTitle() == null) {
			Toast.makeText(getBaseContext(), R.string.must_input_title, 0)
					.show();
			return false;
		}
		if (event.getTitle().length() < 1) {
			Toast.makeText(getBaseContext(), R.string.must_input_title, 0)
					.show();
			return false;

		}
		if (event.getDetail() == null) {
			Toast.makeText(getBaseContext(), R.string.must_input_detail,
					Toast.LENGTH_SHORT).show();
			return false;

		}
		if (event.getDetail().length() < 1) {
			Toast.makeText(getBaseContext(), R.string.must_input_detail,
					Toast.LENGTH_SHORT).show();
			return false;

		}
		return true;
	}

	View.OnClickListener onBtnRegister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateEvent();
		}
	};

	private void updateEvent() {
		EditText edtTitle = (EditText) findViewById(R.id.edit_title);
		EditText edtDetail = (EditText) findViewById(R.id.edit_detail);
		String strTitle = null;
		String strDetail = null;
		if (edtTitle.getText() != null) {
			strTitle = edtTitle.getText().toString();
		}
		if (edtDetail.getText() != null) {
			strDetail = edtDetail.getText().toString();
		}
		CEvent event = new CEvent();
		event.setTitle(strTitle);
		event.setDetail(strDetail);
		// shopId and eventNo come unchanged from the intent; they identify which event the server
		// updates.
		event.setShopId(shopId);
		event.setEventNo(eventNo);
		// Invalid input starts no task, so no progress dialog appears.
		if (validateEventData(event) == false)
			return;
		UpdateEventTask mTask = new UpdateEventTask();
		mTask.execute(event);
	}

	class UpdateEventTask extends AsyncTask<CEvent, Void, Integer> implements
			DialogInterface.OnCancelListener {
		CEvent event = null;
		ProgressHUD mProgressHUD;

		@Override
		protected Integer doInBackground(CEvent... params) {
			// Stays 0 if the call throws. onPostExecute decides by bError, not by this value.
			Integer retVal = 0;
			// Cleared at the start of each run so an earlier failure does not mark this attempt as
			// failed.
			bError = false;
			event = params[0];
			try {
				retVal = mManager.updateEvent(event);
			} catch (CMcShopManager.McShopManagerException e) {
				bError = true;
				errorMsg = e.getMessage();
			} catch (Exception e) {
				bError = true;
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			return retVal;
		}

		@Override
		public void onCancel(DialogInterface arg0) {
			cancel(true);
			mProgressHUD.dismiss();
			finish();
		}

		@Override
		protected void onPreExecute() {
			// Create a ProgressHUD
			mProgressHUD = ProgressHUD
					.show(MyCityUpdateEventActivity.this,
							getString(R.string.on_saving), true, true, this);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismiss ProgressHUD
			mProgressHUD.dismiss();

			if (isCancelled()) {
				return;
			}

			if (bError == true) {
				showErrorAlert(getString(R.string.app_name), errorMsg);
			} else {
				// Sends the edited title and detail back to the activity that started this one.
				Intent data = new Intent();
				data.putExtra("event_title", event.getTitle());
				data.putExtra("event_detail", event.getDetail());
				setResult(RESULT_OK, data);

				String strTitle = getString(R.string.app_name);
				String strMsg = getString(R.string.update_shop_ok);
				// The success message also goes through showErrorAlert; because bError is false,
				// its OK button finishes the activity.
				showErrorAlert(strTitle, strMsg);
			}
		}
	}

	private void showErrorAlert(String title, String msg) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(title)
				.setMessage(msg)
				.setIcon(R.drawable.icon_alert)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// bError is read when the button is pressed, so it reflects the
								// most recent task.
								if (bError == false) {
									finish();
								}
							}
						});

		AlertDialog alert = alt_bld.create();
		alert.show();
		Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		if (nbutton != null) {
			nbutton.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}

	private CMcDataManager mManager;
	private boolean bError = false;
	private String errorMsg;
	private int shopId;
	private String eventTitle;
	private String eventDetail;
	private int eventNo;
}
