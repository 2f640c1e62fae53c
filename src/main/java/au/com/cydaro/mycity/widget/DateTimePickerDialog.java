/*
 * Dialog fragment that lets the user pick a date and hands it to a listener along with a start/end
 * flag. The caller sets the listener, the type and the dates before the view is created.
 * onCreateView then applies the stored minimum and initial date to the DatePicker. OK builds a
 * CDate from the picker, calls the listener if one is set and dismisses; Cancel dismisses without
 * a callback.
 */
package au.com.cydaro.mycity.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import au.com.cydaro.mycity.datamodel.CDate;
import au.com.cydaro.mycityko.R;

public class DateTimePickerDialog extends DialogFragment {
	private DateTimePickerDialogListener mDateTimePickerDialogListener;
	private DatePicker mDatePicker;
	private boolean mIsStartDate;
	private CDate mMinDate, mDateTime;
	
	public DateTimePickerDialog() {
		// Set in the constructor so the style is in place before the dialog is created, giving a
		// dialog without a title bar.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = inflater.inflate(R.layout.datetime_picker_dialog, container);
        mDatePicker = (DatePicker)superView.findViewById(R.id.datePicker);
		// Dates given through setDates before the view exists are only stored, so they are applied
		// here when the picker is built.
		if (mMinDate != null)
			mDatePicker.setMinDate(mMinDate.getTimeInMillis());
		if (mDateTime != null)
			mDatePicker.updateDate(mDateTime.getYear(), mDateTime.getMonth(), mDateTime.getDay());
        Button btnCancel = (Button) superView.findViewById(R.id.cancel);
        if (btnCancel != null) {
	        btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
	        	
	        });
        }
        
        Button btnOK = (Button) superView.findViewById(R.id.ok);
        if (btnOK != null) {
        	btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View arg0) {
			        if (mDateTimePickerDialogListener != null) {
			        	// DatePicker reports a zero-based month, and it goes into CDate unchanged.
			        	CDate date = new CDate(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
						mDateTimePickerDialogListener.onFinishDateTimePickerDialog(date, mIsStartDate);
					}
					dismiss();
				}
	        	
	        });
        }
        return superView;
    }
	
	public interface DateTimePickerDialogListener {
		void onFinishDateTimePickerDialog(CDate date, boolean isStartDate);
	}	
	
	public void setDateTimePickerDialogListener(DateTimePickerDialogListener dateTimePickerDialogListener) {
		mDateTimePickerDialogListener = dateTimePickerDialogListener;
	}
	
	public void setType(boolean bStartDate) {
		// The flag is not used inside the dialog; it is only passed back in the listener callback.
		mIsStartDate = bStartDate;
	}
	
	public void setDates(CDate minDate, CDate dateTime) {
		mMinDate = minDate;
		mDateTime = dateTime;
		// Once the picker exists, only the minimum is pushed to it; the new current date is
		// applied only when onCreateView runs again.
		if (mDatePicker != null)
			mDatePicker.setMinDate(mMinDate.getTimeInMillis());
	}
}
