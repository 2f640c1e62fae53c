package au.com.cydaro.mycity.datamodel;

/**
 * An event added to, or updated on, a shop. Dates are in the server format (yyyy-MM-dd).
 */
public class CEvent {
	private int			eventNo;		//	event id (update)
	private int			shopId;			//	shop the event belongs to
	private String		title;			//	event title
	private String		detail;			//	event text
	private String		sdate;			//	start date
	private String		edate;			//	end date

	public int getEventNo() { return eventNo; }
	public void setEventNo(int eventNo) { this.eventNo = eventNo; }

	public int getShopId() { return shopId; }
	public void setShopId(int shopId) { this.shopId = shopId; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getDetail() { return detail; }
	public void setDetail(String detail) { this.detail = detail; }

	public String getSdate() { return sdate; }
	public void setSdate(String sdate) { this.sdate = sdate; }

	public String getEdate() { return edate; }
	public void setEdate(String edate) { this.edate = edate; }
}
