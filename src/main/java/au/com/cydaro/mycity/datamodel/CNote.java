/*
 * Serializable record for one note (message): sender and recipient ids, display name, local and
 * server picture paths, date, read marker and type. getUserName falls back to the sender id when
 * no name is set, and getUserPictureName derives the picture file name from the server path.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;

public class CNote implements Serializable{
	/**
	 * Fixed version id keeps serialized notes compatible while the fields stay compatible.
	 */
	private static final long serialVersionUID = -4401605982301793187L;
	private int 		noteSeqno;		//  쪽지ID
	private String		noteTitle;		//	쪽지 제목
	private String		noteText;		//	쪽지 내용
	
	private String		userId;			//	보낸사람 ID
	private String		r_userId;		//	받을사람 ID
	private String		userName;		//	사용자 이름
	private String 		pictureLocal;	//  자신의 사진(Local)
	private String 		pictureServer;	//	자신의 사진(Server path)
	private String		noteDate;		//	전송날자
	/**
	 * The read marker is kept as a string, not a boolean; this class never interprets it.
	 */
	private String  	recvRead;		//  받은함에서 읽음여부
	private int 		noteType;		//  쪽지 종류
	
    
	public void setNoteSeqno(int seqno) { noteSeqno = seqno; }
	public int getNoteSeqno() { return noteSeqno; }
	
	public void setNoteTitle(String title) { noteTitle = title; }
	public String getNoteTitle() { return noteTitle; }
	
	public void setNoteText(String text) { noteText = text; }
	public String getNoteText() { return noteText; }
	
	public void setUserId(String sendUserID) { userId = sendUserID; }
	public String getUserId() { return userId; }
	
	public void setRecvUserId(String recvUserID) { r_userId = recvUserID; }
	public String getRecvUserId() { return r_userId; }
	
	public void setUserName(String userName) { this.userName = userName; }
	public String getUserName() { 
		// A null or empty name falls back to userId, which may itself be null.
		if ( userName != null && userName.length() > 0 ) return userName; 
		else return userId; 
	}
	
	public void setPictureLocal(String picture) { this.pictureLocal = picture; }
	public String getPictureLocal() { return pictureLocal; }
	
	public void setPictureServer(String picture) { this.pictureServer = picture; }
	public String getPictureServer() { return pictureServer; }
	public String getUserPictureName() { 
		String fileName = null;
		if ( pictureServer != null && pictureServer.length() > 0 ) {
			// lastIndexOf returns -1 when there is no slash, so +1 gives 0 and the whole string is
			// returned; "img/a/p.jpg" gives "p.jpg". A null or empty path gives null.
			fileName = pictureServer.substring(pictureServer.lastIndexOf('/') + 1);
		}
		return fileName; 
	}
	
	public void setNoteDate(String noteDate) { this.noteDate = noteDate; }
	public String getNoteDate() { return noteDate; }
	
	public void setRecvRead(String recvRead) { this.recvRead = recvRead; }
	public String getRecvRead() { return recvRead; }
	
	public void setNoteType(int noteType) { this.noteType = noteType; }
	public int getNoteType() { return noteType; }


}
