/*
 * Holds a list of per-day trading records and builds a display summary for a single day.
 * getTodayBH resolves the day, using getNumberForDay for today when given 0. It then scans every
 * record with that day number and turns each "HH:mm" range into short 12-hour text. Several ranges
 * are joined with commas. The result is returned under the keys bh_string, bh_open and bh_day, or
 * as an empty map when nothing matches.
 */
package au.com.cydaro.mycity.datamodel;

import android.annotation.SuppressLint;
import android.content.Context;

import au.com.cydaro.mycityko.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CBusinessHour implements Serializable
{
	private static final long serialVersionUID = -4290131838726329231L;
	/**
	 * Not serialized. It is used only to fetch the 24-hour label string.
	 */
	private transient Context context;
	
	private int							phType;		// defaults to 9
	private ArrayList<CBusinessDay> 	dayArray;	// monday, wed, thursday hours...
	
	public CBusinessHour(Context ctx)
	{
		super();
		this.context = ctx;
		
		phType 		= 9;
		dayArray 	= new ArrayList<CBusinessDay>();
	}
	
	public int getPhType() { return phType; }
	public void setPhType(int type) { this.phType = type; }
	
	public ArrayList<CBusinessDay> getBhDay() { return dayArray; }
	public void setBhDay(ArrayList<CBusinessDay> dayArray) { this.dayArray = dayArray; }
	public void addDay(CBusinessDay bhDay) { dayArray.add(bhDay); }
	
	public boolean isBusinessHourAvailable()
	{
		if ( dayArray.size() > 0 ) return true;
		
		return false;
	}
	
	/**
	 * Matching is by case-insensitive substring, tried from Monday to Sunday, and the first match
	 * wins. "Thursday" gives 4. Null, a name shorter than 2 characters, or an unrecognised name
	 * gives 0.
	 */
	public int getNumberForDay(String dayName)
	{
		if ( dayName == null || dayName.length() < 2) return 0;
		
		int day_id = 0;
		if ( dayName.toLowerCase().contains("mon") ) 		day_id = 1;
		else if ( dayName.toLowerCase().contains("tue") ) 	day_id = 2;
		else if ( dayName.toLowerCase().contains("wed") ) 	day_id = 3;
		else if ( dayName.toLowerCase().contains("thu") ) 	day_id = 4;
		else if ( dayName.toLowerCase().contains("fri") ) 	day_id = 5;
		else if ( dayName.toLowerCase().contains("sat") ) 	day_id = 6;
		else if ( dayName.toLowerCase().contains("sun") ) 	day_id = 7;
		
		return day_id;
	}
	
	// sunday => 7
	public int getNumberForDay() 
	{
		int day_id = 0;
		Calendar calendar = Calendar.getInstance();
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		switch ( dayOfWeek )
		{
			case Calendar.SUNDAY 	: day_id =	7;	break;
			case Calendar.MONDAY 	: day_id =	1;	break;
			case Calendar.TUESDAY	: day_id = 	2;	break;
			case Calendar.WEDNESDAY	: day_id =	3;	break;
			case Calendar.THURSDAY	: day_id =	4;	break;
			case Calendar.FRIDAY 	: day_id =	5;	break;
			case Calendar.SATURDAY 	: day_id = 	6;	break;
		}
			
		return(day_id);
	}
	
	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	public Map<String, String> getTodayBH(int dayId)
	{
		/*
		 *	get today's business hour and returns Dictionary	
				 - boolean		: yes for open today and get string
				 				  no for closed today no string
				 - string that open hours of the day
		 */
		
		Map<String, String> bhDictionary = new HashMap<String, String>();
		
		if ( dayId == 0 ) dayId = getNumberForDay();
		
		boolean dayMatch = false;
		// Starts as "no" and becomes "yes" once any range on the day parses. A later closed entry
		// does not turn it back.
		String bhOpen = "no";
		
		String bhString = new String();
		SimpleDateFormat dfTime 	= new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		// Locale.ENGLISH fixes the AM/PM markers for the lowercasing and the ":00" stripping
		// below.
		SimpleDateFormat dfAMPM		= new SimpleDateFormat("hh:mma", Locale.ENGLISH);
		
		for ( CBusinessDay bhDay : dayArray )
		{
			if ( bhDay.getDayId() == dayId )
			{
				if ( bhDay.isHourAvailable() == true )
				{
					String dayFrom 	= bhDay.getHourFrom();
					String dayTo	= bhDay.getHourTo();
					
					try {
						Date dayFrom2 	= dfTime.parse(dayFrom);
						Date dayTo2 	= dfTime.parse(dayTo);
						String dayFrom3 = dfAMPM.format(dayFrom2);
						String dayTo3 	= dfAMPM.format(dayTo2);
						
						bhOpen = "yes";
						
						// Trace: "09:00" becomes "09:00AM", then "9:00am", then "9am". "17:30"
						// becomes "05:30PM", then "5:30pm". "22:00" becomes "10PM", then "10pm".
						if ( dayFrom3.length() > 1 && dayFrom3.startsWith("0") == true ) {
							dayFrom3 = dayFrom3.substring(1).toLowerCase();
						}
						if ( dayFrom3.length() > 1 )
						{
							dayFrom3 = dayFrom3.replace(":00","");
						}
						if ( dayTo3.length() > 1 && dayTo3.startsWith("0") == true ) {
							dayTo3 = dayTo3.substring(1).toLowerCase();
						}
						if ( dayTo3.length() > 1 )
						{
							dayTo3 = dayTo3.replace(":00","");
						}
						
						dayFrom3 = dayFrom3.toLowerCase();
						dayTo3   = dayTo3.toLowerCase();
						
						
						String token = "";
						// A ", " separator is added only once bhString already holds text, so the
						// first range has no leading comma.
						if ( bhString.length() > 3 ) token = ", ";
						// Equal times, such as "00:00" to "00:00", are shown as the 24-hour label
						// instead of a range.
						if ( dayFrom2.equals(dayTo2) ) {
							bhString = bhString + String.format("%s%s",token, context.getString(R.string.BH_24Hours));
						}
						else {
							bhString = bhString + String.format("%s%s - %s",token, dayFrom3, dayTo3);
						}
					} 
					catch (ParseException e) {
						e.printStackTrace();
						// An unparseable entry is skipped before dayMatch is set. A day whose only
						// entries fail to parse returns an empty map.
						continue;
					}
				}
				else if ( bhDay.getClosed() == 1 ) {
					// A closed entry keeps an earlier "yes" and otherwise leaves "no". It still
					// counts as a match, so a map with an empty bh_string can come back.
					bhOpen = "yes".equals(bhOpen) ? "yes" : "no";
				}
				else {
					// neither hours nor closed: not counted as a match
					continue;
				}
				
				dayMatch = true;
			}
		}
		
		// With no matching record the result is an empty map, never null.
		if ( dayMatch == true )
		{
			String strDay = String.format("%d", dayId);
			
			bhDictionary.put("bh_string", 	bhString);
			bhDictionary.put("bh_open", 	bhOpen);
			bhDictionary.put("bh_day", 		strDay);
		}
		
		return(bhDictionary);
	}
}
