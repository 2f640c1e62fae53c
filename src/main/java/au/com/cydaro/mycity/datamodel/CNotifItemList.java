package au.com.cydaro.mycity.datamodel;

import java.util.ArrayList;

// 공지 날자별 정리를 위한 데이타 모델 (CShop을 여러개 넣은 리스트)
public class CNotifItemList {
    private ArrayList<CShop> itemList = new ArrayList<CShop>();		// 공지사항 리스트
    private String	notifDate;		// 공지사항 표시 날자 

	public ArrayList<CShop> getItemList() {
		return itemList;
	}
	
	public void setItemList(ArrayList<CShop> itemList) {
		this.itemList = itemList;
	}

	public String getNotifDate() { return notifDate; } 
	public void setNotifDate(String notifDate) { this.notifDate = notifDate; }

	public void addNotifItem(CShop notifItem) {
		this.itemList.add(notifItem);
	}
}
