/*
 * Keeps per-action tallies for one ad: add() maps a one-letter action code to one of five
 * counters, and seqNo is stored next to them for the caller to set.
 */
package au.com.cydaro.mycity.datamodel;

public class CAdItem 
{
	public static final String ACTION_DISP 		= "D";
	public static final String ACTION_CLICK 	= "C";
	public static final String ACTION_CALL		= "A";
	public static final String ACTION_EMAIL		= "E";
	public static final String ACTION_URL		= "U";
	
	private int seqNo;
	private int actionDisp;
	private int actionClick;
	private int actionCall;
	private int actionEmail;
	private int actionUrl;
	
	public CAdItem()
	{
		super();
		actionDisp 		= 0;
		actionClick 	= 0;
		actionCall 		= 0;
		actionEmail 	= 0;
		actionUrl 		= 0;
	}
	
	public int getSeqNo()
	{
		return seqNo;
	}
	
	public int getActionDisp()
	{
		return actionDisp;
	}
	
	public int getActionClick()
	{
		return actionClick;
	}
	
	public int getActionCall()
	{
		return actionCall;
	}
	
	public int getActionEmail()
	{
		return actionEmail;
	}
	
	public int getActionUrl()
	{
		return actionUrl;
	}
	
	public void setSeqNo(int no)
	{
		this.seqNo = no;
	}
	
	/**
	 * Codes are matched with equals against the ACTION_ constants, so they are case-sensitive. Any
	 * other code changes nothing. A null code throws NullPointerException, because equals is
	 * called on it. The counters are plain ints with no overflow check.
	 */
	public void add(String actionType)
	{
		if ( actionType.equals(CAdItem.ACTION_DISP) ) {
			actionDisp++;
		}
		else if ( actionType.equals(CAdItem.ACTION_CLICK) ) {
			actionClick++;
		}
		else if ( actionType.equals(CAdItem.ACTION_CALL) ) {
			actionCall++;
		}
		else if ( actionType.equals(CAdItem.ACTION_EMAIL) ) {
			actionEmail++;
		}
		else if ( actionType.equals(CAdItem.ACTION_URL) ) {
			actionUrl++;
		}
	}
}
