/*
 * Holds the device push token and push status; status starts at 1 and is reset to 1 whenever a
 * token is set.
 */
package au.com.cydaro.mycity.datamodel;

public class CDevice {
	private String			pushToken;
	private int				pushStatus;		// 디바이스 푸시 받기 상태 (기본 1)


	public CDevice() // constructor
	{
		pushToken = null;
		pushStatus = 1;
	}
	
	public void setPushToken(String token) { 
		pushToken = token; 
		pushStatus = 1;
	} 
	/**
	 * A missing token is returned as "" instead of null.
	 */
	public String getPushToken() { return (pushToken == null? "" : pushToken); }

	public void setPushStatus(int status) {
		pushStatus = status;
	}
	public int getPushStatus() {
		return pushStatus;
	}

}
