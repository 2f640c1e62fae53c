/*
 * Serializable holder for one e-book entry: its ids, server path, cover and book file names,
 * server and download date strings, a status code and a downloading flag. Setters store values as
 * given, with no checks.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;

public class CEbook implements Serializable{
	/**
	 * Fixed version id, so stored serialized objects stay readable only while the fields remain
	 * compatible; changing it makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -4121228198972400373L;
	private int			    ebookSeqno;		//  이북ID
	private String			userID;			//  자신의 사용자ID
	private String			ebookPathServer;	//  Ebook file path in the server
	private String			title;				//	E-book의 제목
	private String			coverImageFile;				//	표지사진 파일이름
	private String			ebookFile;				//	e-book 파일이름
	/**
	 * Dates are kept as plain strings and never parsed here.
	 */
	private String			ebookDate;		//	Ebook 파일의 변경날자(Server에서)
	private String			ebookDnDate;	//  다운로드된 날자
	private int				status;				// 상태 코드
	
	/**
	 * Starts false and is not marked transient, so it is serialized along with the other fields.
	 */
	private boolean			isDownloading=false;	// 다운로드 상태
    
	
	public int getEbookSeqno() { return ebookSeqno; } 
	public void setEbookSeqno(int ebookSeqno) { this.ebookSeqno = ebookSeqno; }
	
	public String getUserID() { return userID; } 
	public void setUserID(String userID) { this.userID = userID; }
	
	public String getEbookPathServer() { return ebookPathServer; } 
	public void setEbookPathServer(String ebookPathServer) { this.ebookPathServer = ebookPathServer; }
	
	public String getTitle() { return title; } 
	public void setTitle(String title) { this.title = title; }
	
	public String getCoverImageFile() { return coverImageFile; } 
	public void setCoverImageFile(String coverImageFile) { this.coverImageFile = coverImageFile; }
	
	public String getEbookFile() { return ebookFile; } 
	public void setEbookFile(String ebookFile) { this.ebookFile = ebookFile; }
	
	public String getEbookDate() { return ebookDate; } 
	public void setEbookDate(String ebookDate) { this.ebookDate = ebookDate; }
	
	public String getEbookDnDate() { return ebookDnDate; } 
	public void setEbookDnDate(String ebookDnDate) { this.ebookDnDate = ebookDnDate; }
	
	public int getStatus() { return status; } 
	public void setStatus(int status) { this.status = status; }
	
	
	public boolean getIsDownloading() { return isDownloading; }
	public void setIsDownloading(boolean isDownloading) { this.isDownloading = isDownloading; }


}
