package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcConstant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A calendar day picked on a date picker. The month is zero-based, as in Calendar and DatePicker.
 * Out-of-range values roll over: day 35 of a 31-day month is day 4 of the next month, and the
 * getters return the rolled-over day.
 */
public class CDate {
	private final Calendar	calendar = Calendar.getInstance();

	public CDate(int year, int month, int day) {
		setDate(year, month, day);
	}

	public void setDate(int year, int month, int day) {
		calendar.clear();
		calendar.set(year, month, day);		// lenient: rolls over out-of-range days
	}

	public int getYear() { return calendar.get(Calendar.YEAR); }
	public int getMonth() { return calendar.get(Calendar.MONTH); }
	public int getDay() { return calendar.get(Calendar.DAY_OF_MONTH); }

	// midnight of the day, local time
	public Date getDate() { return calendar.getTime(); }
	public long getTimeInMillis() { return calendar.getTimeInMillis(); }

	// The date as the server takes it, e.g. "2024-03-05"
	public String getDateServerFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(getDate());
	}

	// The date in the device's language, long style
	public String getDateString() {
		return DateFormat.getDateInstance(DateFormat.LONG).format(getDate());
	}

	// The date in the app language (ko, en, zh_hans, zh_hant), long style
	public String getDateString(String lang) {
		Locale locale = Locale.ENGLISH;
		if (CMcConstant.APP_LANG_KO.equals(lang))				locale = Locale.KOREAN;
		else if (CMcConstant.APP_LANG_ZH_HANS.equals(lang))		locale = Locale.SIMPLIFIED_CHINESE;
		else if (CMcConstant.APP_LANG_ZH_HANT.equals(lang))		locale = Locale.TRADITIONAL_CHINESE;
		return DateFormat.getDateInstance(DateFormat.LONG, locale).format(getDate());
	}
}
