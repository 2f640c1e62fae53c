/*
 * Describes one day's trading record: a day number, a closed flag and opening and closing times as
 * strings.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;

public class CBusinessDay implements Serializable
{
	private static final long serialVersionUID = -4235139828323346331L;
	
	private int 	dayId;	// monday, tue, wed...
	/**
	 * CBusinessHour.getTodayBH reads the value 1 as closed.
	 */
	private int 	closed;	// 1	: closed
	private String 	hourFrom;
	private String 	hourTo;
	
	public void 	setDayId(int dayId)	{ this.dayId = dayId; }
	public int 		getDayId() 			{ return dayId;	}
	
	public void 	setClosed(int closed)	{ this.closed = closed;	}
	public int 		getClosed() 			{ return closed; }
	
	public void 	setHourFrom(String hf) 	{ this.hourFrom = hf; }
	public String 	getHourFrom() 			{ return hourFrom;	}
	
	public void 	setHourTo(String ht) 	{ this.hourTo = ht;	}
	public String 	getHourTo() 			{ return hourTo; }
	
	/**
	 * True only when both times are non-null and non-empty. One missing end makes the day count as
	 * having no hours.
	 */
	public boolean isHourAvailable()
	{
		if ( hourFrom != null && hourFrom.length() > 0 &&
				hourTo != null && hourTo.length() > 0 ) {
			return true;
		}
		return false;
	}
}
