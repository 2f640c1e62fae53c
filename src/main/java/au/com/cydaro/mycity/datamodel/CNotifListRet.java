/*
 * Extends CShopListRet with four counters: total notifications, sent notes, received notes and
 * unread received notes. All start at zero, and setters store each value as given, with no check
 * that unread stays within received.
 */
package au.com.cydaro.mycity.datamodel;

public class CNotifListRet extends CShopListRet {
	private int 	notificationTotalCount;		//	공지 전체 갯수
	
	private int 	sentNoteCount;				//  보낸쪽지 갯수
	private int 	recvNoteCount;				//	받은쪽지 갯수
	private int 	recvUnReadNoteCount;		// 받은쪽지중 안읽은 갯수

	public CNotifListRet(){
		notificationTotalCount = 0;
		sentNoteCount = 0;
		recvNoteCount = 0;
		recvUnReadNoteCount = 0;
	}
   
	public void setNotificationTotalCount(int count){ notificationTotalCount = count; }
	public int getNotificationTotalCount(){ return notificationTotalCount; }	
	
	public void setSentNoteCount(int count){ sentNoteCount = count; }
	public int getSentNoteCount(){ return sentNoteCount; }
	
	public void setRecvNoteCount(int count){ recvNoteCount = count; }
	public int getRecvNoteCount(){ return recvNoteCount; }
	
	public void setRecvUnReadNoteCount(int count){ recvUnReadNoteCount = count; }
	public int getRecvUnReadNoteCount(){ return recvUnReadNoteCount; }	

}
