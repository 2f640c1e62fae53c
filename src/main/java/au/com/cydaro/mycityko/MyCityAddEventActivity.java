/*
 * Lets a user compose an event for the shop whose id arrives in the launching intent, pick its
 * start and end dates in date-picker dialogs, check the input, and send it to the data manager on
 * a background task. The register button calls addEvent, which builds a CEvent from the text
 * fields and the chosen CDate objects and runs validateEventData. Only if that passes does it
 * start an AddEventTask, which shows a progress HUD, calls dataManager.addEvent off the main
 * thread and ends in an alert. The bError and errorMsg fields are written by the background thread
 * and read afterwards, both in onPostExecute and in the alert's OK handler, which closes the
 * screen only on success. The today field is set in initView and is read by the dialogs and date
 * listeners, so initView has to run before any picker opens.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CDate;
import au.com.cydaro.mycity.datamodel.CEvent;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcShopManager;
import au.com.cydaro.mycity.widget.ProgressHUD;

import java.util.Calendar;
import java.util.Date;

public class MyCityAddEventActivity  extends BaseFragmentActivity {
	/**
	 * Taken from the "shopId" intent extra, with 0 when the extra is missing, and copied onto
	 * every event submitted from this screen.
	 */
	private int shopId;
	
	private Button btnStartDate, btnEndDate;
	/**
	 * Dialog ids passed to showDialog and mapped to dialogs in onCreateDialog.
	 */
	private static final int DIALOG_START_DATE = 0;
	private static final int DIALOG_END_DATE = 1;
	private static final int DIALOG_LOADING = 2;
	/**
	 * startDate and endDate stay null until a date is accepted, and initView sets them back to
	 * null. today is captured in initView and serves as the pickers' initial date and as the lower
	 * bound for both dates.
	 */
	private CDate startDate, endDate, today;
	private CMcDataManager dataManager;
	private String errorMsg;
	/**
	 * Set by the background task and read on the main thread, in onPostExecute and in the alert's
	 * OK handler.
	 */
	private boolean bError = false;
	/**
	 * Runs one submission: the HUD appears in onPreExecute, the server call runs in
	 * doInBackground, and the outcome is shown in onPostExecute. addEvent creates a new instance
	 * for every submission.
	 */
	class AddEventTask extends AsyncTask<CEvent, Void, Integer> implements DialogInterface.OnCancelListener  {
		ProgressHUD mProgressHUD;
		CEvent event = null; 
		@Override
		protected Integer doInBackground(final CEvent... args) {
			// Cleared first so a failure from an earlier attempt does not mark this attempt as
			// failed.
			bError = false;
			event = args[0];
			
			try {
				// The returned number goes back to the caller as "event_no". On any exception the
				// method falls through to return 0 with bError set.
				return dataManager.addEvent(event);
			} catch (CMcShopManager.McShopManagerException e) {
				bError = true;
				errorMsg = e.getMessage();
			} catch (Exception e) {
				bError = true;
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			return 0;
		}
		
		 // Cancel button callback
        @Override
        public void onCancel(DialogInterface arg0) {
                // Cancelling the HUD abandons the request and closes the screen without calling
                // setResult, so the caller receives the default cancelled result.
                this.cancel(true);
                mProgressHUD.dismiss();
        		finish();
        }

		@Override
		protected void onPreExecute() {
			// The HUD is cancelable and gets this task as its cancel listener, so cancelling it
			// runs onCancel.
			mProgressHUD = ProgressHUD.show(MyCityAddEventActivity.this, 
					MyCityAddEventActivity.this.getString(R.string.on_saving), 
					true, true, this);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(final Integer ret) {
			mProgressHUD.dismiss();
			
			if (this.isCancelled())
				return;
			
			// On failure the server's message is shown. Because bError is true, OK only dismisses
			// the alert, and the user can edit the form and try again.
			if (bError) {
				showErrorAlert(getString(R.string.app_name), errorMsg);
				
			} else {
				// The result carries the submitted title, the detail and the number returned by
				// the server. The alert's OK then finishes the screen, because bError is false.
				Intent intent = new Intent();
				intent.putExtra("event_title", event.getTitle()); 
				intent.putExtra("event_detail", event.getDetail());
				intent.putExtra("event_no", ret);
				setResult(RESULT_OK, intent);
				String msg = getString(R.string.app_name);
				String detailMsg = getString(R.string.add_shop_event_ok);
				showErrorAlert(msg, detailMsg);
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_shop_store_eventadd);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		setCustomTitle(R.string.register_event);
		ImageButton btnBack  = setCustomImageButton(R.drawable.btnback, false);
		if(btnBack!=null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		
		Intent theIntent = getIntent();
		// shopId is read before initView, and every later submission uses it.
		shopId = theIntent.getIntExtra("shopId", 0);
		dataManager = CMcDataManager.getInstance(this);
		//set event functions
		btnStartDate = (Button)findViewById(R.id.btn_startdate);
		btnEndDate = (Button)findViewById(R.id.btn_enddate);
		btnStartDate.setOnClickListener(pickDate1);
		btnEndDate.setOnClickListener(pickDate2);
		Button btnRegister = (Button)findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(onBtnRegister);
		Button btnReset = (Button)findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(onBtnReset);
		
		// Has to run after the date buttons are assigned, because it sets their labels and the
		// today field that the dialogs need.
		initView();
	}
	
	/**
	 * Asks for confirmation first, then clears the whole form through initView.
	 */
	View.OnClickListener onBtnReset = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MyCityAddEventActivity.this);
	        builder.setMessage(getString(R.string.confirm_reset))
	               .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   initView();
	                	   dialog.dismiss();
	                   }
	               })
	               .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.cancel();
	                   }
	               });
	        AlertDialog dialog = builder.create();
	        dialog.show();
			
			// The button is looked up after show(), because the dialog creates its buttons at that
			// point.
			Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(b!=null) b.setTextColor(getResources().getColor(R.color.positive_button_color)); 
		}
	};
	
	View.OnClickListener onBtnRegister = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			addEvent();
		}
		
	};
    
    /**
     * Clears the title and detail, puts the placeholder labels back on the date buttons, forgets
     * both chosen dates and re-reads today's date.
     */
    private void initView() 
    {
    	// set empty data
    	EditText edit_text = (EditText)findViewById(R.id.edit_title);
    	edit_text.setText("");
    	edit_text = (EditText)findViewById(R.id.edit_detail);
    	edit_text.setText("");
    	// Lets the detail box scroll inside its scrolling parent. Once the text has more than five
    	// lines, the parent is told not to steal the touch, and it gets it back on ACTION_UP.
    	// Returning false lets the EditText handle the event as usual.
    	edit_text.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
            	String txt = ((EditText)v).getText().toString();
            	
            	if (v.getId() == R.id.edit_detail && txt != null && txt.length() > 1) {
                    
            		// String.split drops trailing empty strings, so trailing blank lines are not
            		// counted. For example, "a\nb\nc\nd\ne\nf" gives 6 lines and turns on the
            		// nested scrolling, while five lines plus a trailing newline gives 5 and does
            		// not.
            		String[] lines = txt.split("\\n");
            		
            		if (lines.length > 5)
            			v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction()&MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                             v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
               }
                return false;
            }
        });
    	
    	// Calendar.MONTH is zero-based, like DatePicker's monthOfYear, so every CDate here is
    	// built with the same month convention.
    	Calendar c = Calendar.getInstance();
    	int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        today = new CDate(year, month, day);
        
    	btnStartDate.setText(R.string.startday);
    	btnEndDate.setText(R.string.endday);
    	startDate = null;
    	endDate = null;
    }
    
    /**
     * Checks in this order: title, start date, end date, date order, then detail. It toasts the
     * first problem only and returns false. A null value and an empty string are treated the same.
     */
    private boolean validateEventData(CEvent event) {
    	// title
    	if (event.getTitle() == null) {
    		Toast.makeText(getBaseContext(), R.string.must_input_title,
 	                Toast.LENGTH_SHORT).show();
    		return false;
    	} else {
    		if (event.getTitle().length() < 1) {
    			Toast.makeText(getBaseContext(), R.string.must_input_title,
    	                Toast.LENGTH_SHORT).show();
        		return false;
    		}
    	}
    	
    	// start date
    	if (event.getSdate() == null) {
    		Toast.makeText(getBaseContext(), R.string.must_input_startdate,
 	                Toast.LENGTH_SHORT).show();
    		return false;
    	} else {
    		if (event.getSdate().length() < 1) {
    			Toast.makeText(getBaseContext(), R.string.must_input_startdate,
    	                Toast.LENGTH_SHORT).show();
        		return false;
    		}
    	}
    	
    	// end date
    	if (event.getEdate() == null) {
    		Toast.makeText(getBaseContext(), R.string.must_input_enddate,
 	                Toast.LENGTH_SHORT).show();
    		return false;
    	} else {
    		if (event.getEdate().length() < 1) {
    			Toast.makeText(getBaseContext(), R.string.must_input_enddate,
    	                Toast.LENGTH_SHORT).show();
        		return false;
    		}
    	}
    	
    	// compare start date with end date
    	if (compareDate(startDate, endDate) <= 0) {
    		Toast.makeText(getBaseContext(), R.string.must_input_invalidate_enddate,
	                Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	
    	// detail
    	if (event.getDetail() == null) {
    		Toast.makeText(getBaseContext(), R.string.must_input_detail,
 	                Toast.LENGTH_SHORT).show();
    		return false;
    	} else {
    		if (event.getDetail().length() < 1) {
    			Toast.makeText(getBaseContext(), R.string.must_input_detail,
    	                Toast.LENGTH_SHORT).show();
        		return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Reads the form, turns the chosen dates into the server date format, builds the event with
     * shopId, and submits it only if validation passes.
     */
    private void addEvent()
    {
    	EditText edit_text = (EditText)findViewById(R.id.edit_title);
    	String title = null, startDateStr = null, endDateStr = null, detail = null;

    	if (edit_text.getText() != null) 
    		title = edit_text.getText().toString();
    	if (startDate != null)
    		startDateStr = startDate.getDateServerFormat();
    	if (endDate != null)
    		endDateStr = endDate.getDateServerFormat();
    	edit_text = (EditText)findViewById(R.id.edit_detail);
    	if (edit_text.getText() != null)
    		detail = edit_text.getText().toString();
    	
    	CEvent event = new CEvent();
    	event.setTitle(title);
    	event.setSdate(startDateStr);
    	event.setEdate(endDateStr);
    	event.setDetail(detail);
    	event.setShopId(shopId);
    	
    	if (validateEventData(event) == false)
    		return;
    	
    	// A new task is created each time, because an AsyncTask can be executed only once.
    	AddEventTask addEventTask = new AddEventTask();
    	addEventTask.execute(event);
    }
    
    /**
     * Used for both error and success messages. OK calls finish only when bError is false, so
     * after a success the activity closes with the RESULT_OK result set in onPostExecute.
     */
    private void showErrorAlert(String title, String msg)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final AlertDialog dlg = builder.setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.icon_alert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(!bError) {
							finish();
						}
					}
                })
                .create();
    	dlg.show();
    	Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
    	if(b!=null) b.setTextColor(getResources().getColor(R.color.positive_button_color));
    }
    private void updateDisplay(Button _btnDate, CDate _date) 
	{
		_btnDate.setText(_date.getDateString());
	}
    
    /**
     * Returns 1 when d1 is on an earlier day than d2, -1 when it is on a later day, and 0
     * otherwise. The gap is rounded to whole days, so a 23- or 25-hour gap across a
     * daylight-saving change still counts as one day. The sign is the reverse of Comparable.
     */
    private int compareDate(CDate d1, CDate d2) {
    	Date date = d1.getDate();
    	Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        // difference of the two dates in seconds
        long timediff = (cal.getTimeInMillis() - d2.getDate().getTime()) / 1000;
        // to get days, we divide the seconds with number of seconds in one day and round
        long daydiff = Math.round(timediff / (24.0*60*60));
        // if daydiff is 0 it means the two dates are same
        if (daydiff == 0) {
            return 0;
        } else {
        	// if daydiff is negative it means the first date (d1) is smaller than
        	// second date (d2). Otherwise the first date (d1) is greater than the 
        	// second one
        	if (daydiff < 0)
        		return 1;
        	else
        		return -1;
        }
    }
        
    /**
     * Accepts any start date from today onward. compareDate(today, tmpdate) < 0 means today is
     * later than the picked day, and that case is rejected.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener1 =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	CDate tmpdate = new CDate(year, monthOfYear, dayOfMonth);
            	if (compareDate(today, tmpdate) < 0)
            	{
            		Toast.makeText(getBaseContext(), R.string.must_input_invalidate_startdate,
        	                Toast.LENGTH_SHORT).show();
            	} else {
                	// An existing startDate object is updated in place instead of being replaced.
                	if (startDate == null)
                		startDate = new CDate(year, monthOfYear, dayOfMonth);
                	else
                		startDate.setDate(year, monthOfYear, dayOfMonth);
                	updateDisplay(btnStartDate, startDate);
            	}
            }
        };
        
    /**
     * The end date must be strictly after today and strictly after startDate when one is set. For
     * example, with today the 5th and start the 7th, picking the 7th compares to 0 and is
     * rejected, while picking the 8th gives 1 and is accepted.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener2 =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	CDate tmpdate = new CDate(year, monthOfYear, dayOfMonth);
            	if (compareDate(today, tmpdate) <= 0)
            	{
            		Toast.makeText(getBaseContext(), R.string.must_input_invalidate_enddate,
        	                Toast.LENGTH_SHORT).show();
            	} else {
	            	if (startDate != null) {
		            	if (compareDate(startDate, tmpdate) <= 0)
		            	{
		            		Toast.makeText(getBaseContext(), R.string.must_input_invalidate_enddate,
		        	                Toast.LENGTH_SHORT).show();
		            		// Returns early so a rejected pick leaves the current endDate and its
		            		// label unchanged.
		            		return;
		            	}
	            	}
	            	if (endDate == null)
	            		endDate = new CDate(year, monthOfYear, dayOfMonth);
	            	else
	            		endDate.setDate(year, monthOfYear, dayOfMonth);
	            	updateDisplay(btnEndDate, endDate);
            	}
            }
        };

    /**
     * Opens the start picker through the activity's managed dialogs; onCreateDialog builds the
     * dialog.
     */
    View.OnClickListener pickDate1 = new View.OnClickListener() {

        public void onClick(View v) {
            showDialog(DIALOG_START_DATE);
        }
    };
    
     View.OnClickListener pickDate2 = new View.OnClickListener() {

        public void onClick(View v) {
            showDialog(DIALOG_END_DATE);
        }
    };

	/**
	 * Managed dialogs are built once per id and then reused by later showDialog calls. So each
	 * picker starts at today only when it is first created. An unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch(id)
		{
		case DIALOG_START_DATE:
			dlg = new DatePickerDialog(this,
            		mDateSetListener1,
            		today.getYear(), today.getMonth(), today.getDay());
			dlg.setTitle(getString(R.string.startday));
			break;
		case DIALOG_END_DATE:
			dlg = new DatePickerDialog(this,
            		mDateSetListener2,
            		today.getYear(), today.getMonth(), today.getDay());
			dlg.setTitle(getString(R.string.endday));
			break;
		case DIALOG_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.on_saving));
	        progressDialog.setIndeterminate(true);
	        // Indeterminate and not cancelable, so this dialog can only be closed from code.
	        progressDialog.setCancelable(false);
	        dlg = progressDialog;
	        break;
		}
		return dlg;
	}
}
