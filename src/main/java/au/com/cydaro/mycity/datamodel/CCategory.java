/*
 * Models one category node of a tree: localized names, icon names, display settings, feature flags
 * and a list of child categories. getName picks the name for a language code with fixed fallbacks.
 * compareTo and the recursive sort order children by displayOrder. getChildren(country, lang)
 * returns a new list with the children for one country moved to the front. getTabCategory builds a
 * separate category from one tab entry, taking type and flags from the tab and names and thumbnail
 * from this category.
 */
package au.com.cydaro.mycity.datamodel;

import android.graphics.Bitmap;

import au.com.cydaro.mycity.serverapi.CMcConstant;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Natural ordering compares displayOrder only, so two categories with different ids but the same
 * display order compare as equal.
 */
public class CCategory implements Comparable<Object>{
	private int	 		categoryId;
	private String		nameKo;	 			// 한글카테고리명 
	private String		nameZhHans;			// 중국카테고리명
	private String		nameZhHant;			// 중국카테고리명
	private String		nameLocal;			// 현지카테고리명
	private int			categoryType;		// 카테고리 종류
	private int 		parentCategoryId;	// 상위 카테고리ID
	private int			displayOrder;		// 표시 순서
	private String		iconName;	 		// 아이콘 이름 	
	private String		iconName2x;			// 아이콘 이름 retina
	private String		iconName_ipad; 		// 아이콘 이름 for ipad	
	private String		iconName2xIpad;		// 아이콘 이름 retina for ipad
	private String      subName;			// Dual Name
	private String      targetCountry;		// 대상국가
	private String      dispCountry;		// 표시 국가
	private int         dispLocation;		// 리스트 표시위치
	private String      website;			// Website URL
	private int			actionType = 0;		// 실행버튼 클릭시 동작타입
	/**
	 * Stays null until setTabList is called; getTabCategory checks for null before reading it.
	 */
	private ArrayList<CTab> tabList;		// 탭 목록
	private boolean		canAdd = false;			// 추가가능여부		: true: 가능, false:불가능(기본)
	private boolean		canNote = false;		// 문자(쪽지)전송가능여부	: true: 가능, false:불가능(기본)
	private boolean		canRate = false;		// 평가가능여부		: true: 가능, false:불가능(기본)
	private boolean 	canComment = false;		// 코멘트가능여부		: true: 가능, false:불가능(기본)
	private int 		listType = 0;			// 리스트 종류 (기본 0)

	/**
	 * Starts as an empty list rather than null, so sort and getChildren work on a fresh instance;
	 * setChildren replaces it with the caller's own list object.
	 */
	private ArrayList<CCategory> children = new ArrayList<CCategory>();
	private Bitmap		thumbnail;

	
	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getNameKo() {
		return nameKo;
	}

	public String getNameZhHans() {
		return nameZhHans;
	}

	public String getNameZhHant() {
		return nameZhHant;
	}

	public String getNameLocal() {
		return nameLocal;
	}

	// 언어별 이름, 없으면 다른 이름으로 대체
	public String getName(String country)
	{
		// country must not be null, since equals is called on it. Each branch tries the requested
		// language first, then falls back in a fixed order, treating null and empty strings alike
		// as missing. Example: for APP_LANG_EN with nameLocal "" and nameKo set, the nameLocal
		// test fails and nameKo is returned.
		if ( country.equals(CMcConstant.APP_LANG_KO))		// 한국어
		{	
			if ( nameKo != null && nameKo.length() > 0 ) 	return nameKo;
			if ( nameLocal != null && nameLocal.length() > 0 ) 	return nameLocal;
			if ( nameZhHant != null && nameZhHant.length() > 0 ) 	return nameZhHant;
			if ( nameZhHans != null && nameZhHans.length() > 0 ) 	return nameZhHans;
			
		}
		else if ( country.equals(CMcConstant.APP_LANG_ZH_HANS))		// SC
		{	
			if ( nameZhHans != null && nameZhHans.length() > 0 ) 	return nameZhHans;
			if ( nameLocal != null && nameLocal.length() > 0 ) 	return nameLocal;
			if ( nameZhHant != null && nameZhHant.length() > 0 ) 	return nameZhHant;
			if ( nameKo != null && nameKo.length() > 0 ) 	return nameKo;
		}
		else if ( country.equals(CMcConstant.APP_LANG_ZH_HANT))		// TC
		{	
			if ( nameZhHant != null && nameZhHant.length() > 0 ) 	return nameZhHant;
			if ( nameLocal != null && nameLocal.length() > 0 ) 	return nameLocal;
			if ( nameZhHans != null && nameZhHans.length() > 0 ) 	return nameZhHans;
			if ( nameKo != null && nameKo.length() > 0 ) 	return nameKo;
		}
		else if ( country.equals(CMcConstant.APP_LANG_EN))		// EN
		{	
			if ( nameLocal != null && nameLocal.length() > 0 ) 	return nameLocal;
			if ( nameKo != null && nameKo.length() > 0 ) 	return nameKo;
			if ( nameZhHant != null && nameZhHant.length() > 0 ) 	return nameZhHant;
			if ( nameZhHans != null && nameZhHans.length() > 0 ) 	return nameZhHans;
		}
		
		// Reached when the code matches none of the four language constants, or when every
		// candidate name is null or empty.
		return "";
	}

	public void setNameZhHans(String nameZhHans) {
		this.nameZhHans = nameZhHans;
	}

	public void setNameZhHant(String nameZhHant) {
		this.nameZhHant = nameZhHant;
	}

	public void setNameKo(String nameKo) {
		this.nameKo = nameKo;
	}

	public void setNameLocal(String nameLocal) {
		this.nameLocal = nameLocal;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public int getParentCategoryId() {
		return parentCategoryId;
	}

	public void setParentCategoryId(int parentCategoryId) {
		this.parentCategoryId = parentCategoryId;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName2x() {
		return iconName2x;
	}

	public void setIconName2x(String iconName2x) {
		this.iconName2x = iconName2x;
	}

	public String getIconName_ipad() {
		return iconName_ipad;
	}

	public void setIconName_ipad(String iconName_ipad) {
		this.iconName_ipad = iconName_ipad;
	}

	public String getIconName2xIpad() {
		return iconName2xIpad;
	}

	public void setIconName2xIpad(String iconName2xIpad) {
		this.iconName2xIpad = iconName2xIpad;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	public ArrayList<CCategory> getChildren() {
		return children;
	}
	
	// 국가별 카테고리 정렬
		public ArrayList<CCategory> getChildren(String country, String lang)
		{
			// Builds a new list, so the stored children keep their order. Every child's
			// targetCountry must be non-null, since equals is called on it. Example: children
			// [A(AU), B(KR), C(AU)] with country AU gives [A, C, B].
			ArrayList<CCategory> retList = new ArrayList<CCategory>();
			ArrayList<CCategory> tmpList = new ArrayList<CCategory>();
			CCategory	category;
			
			for ( int ii = 0; ii < children.size(); ii++ )		// 현재국가면 먼저 넣고
			{
				category = children.get(ii);
				if ( category.getTargetCountry().equals(country) )
				{
					retList.add(category);
				}
				else		// 나머지는 임시버퍼에 넣어둠
				{
					tmpList.add(category);
				}
			}

			// Non-matching children are appended in their original order, so both groups keep the
			// order they had in children.
			for ( int ii = 0; ii < tmpList.size(); ii++ )		// 나머지 넣고
			{
				category = tmpList.get(ii);
				retList.add(category);
			}
			
			return retList;
		}

	public void setChildren(ArrayList<CCategory> children) {
		this.children = children;
	}

	@Override
	public int compareTo(Object arg0) {
		// Throws ClassCastException if the argument is not a CCategory. The explicit comparisons
		// return only -1, 0 or 1.
		CCategory category = (CCategory)arg0;
		
		if ( displayOrder > category.getDisplayOrder() )
			return 1;
		else if ( displayOrder < category.getDisplayOrder() )
			return -1;
		else
			return 0;
	}
	
	// 모든 서브카테고리를 표시순서로 정렬
	public void sort() {
		// Collections.sort is stable, so children with equal displayOrder keep their existing
		// relative order.
		Collections.sort(children);
		
		// 서브카테고리 정렬
		for ( CCategory category : children){
			// Recurses once per level of the tree, so every descendant ends up sorted; the child
			// links must not form a cycle.
			category.sort();
		}
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean getCanAdd() {
		return canAdd;
	}
	public boolean getCanNote() {
		return canNote;
	}

	public void setCanAdd(boolean canAdd) {
		this.canAdd = canAdd;
	}
	
	public void setCanNote(boolean canNote) {
		this.canNote = canNote;
	}
	
	
	public String getTargetCountry() {
		return targetCountry;
	}

	public void setTargetCountry(String targetCountry) {
		this.targetCountry = targetCountry;
	}
	
	public String getDispCountry() {
		return dispCountry;
	}

	public void setDispCountry(String dispCountry) {
		this.dispCountry = dispCountry;
	}
	
	public int getDispLocation() {
		return dispLocation;
	}

	public void setDispLocation(int dispLocation) {
		this.dispLocation = dispLocation;
	}
	
	public String getSubName() {
		// Returns "" instead of null, so callers can use the result directly.
		if ( subName == null )	return "";
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}
	
	
	public String getWebsite() {
		// A null value, or one of three characters or fewer, counts as no website; for example
		// "abc" gives "".
		if ( website == null || website.length() <= 3 ) return "";
		
		if ( !website.contains("mms://") && !website.contains("http://") && !website.contains("https://") )
		{
			website = "http://"+website;
		}

		return this.website;
	}

	
	public void setWebsite(String website) {
		this.website = website;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
	
	public int getListType() {
		return listType;
	}
	
	public void setListType(int listType) {
		this.listType = listType;
	}

	public void setCanRate(boolean canRate){
		this.canRate = canRate;
	}
	
	public boolean canRate(){
		return this.canRate;
	}
	public void setCanComment(boolean canComment){
		this.canComment = canComment;
	}
	
	public boolean canComment(){
		return this.canComment;
	}
	
	
	// method 0: 없음, 1:레이팅(rating bar), 2: 코멘트 10: 둘다
	public int getRateCommentType(){
		// Example: canRate true and canComment false gives 1; both true gives 10; neither gives 0.
		int method = 0;
		if ( canRate && canComment ){
			method = 10;
		} else if ( canRate ){
			method = 1;
		} else if ( canComment ){
			method = 2;
		}
		return method;
	}
	
	
	public boolean isRateCommentAvailable(){
		// True exactly when getRateCommentType would return a non-zero value.
		if ( canRate || canComment ) return true;
		else return false;
	}
	
	public ArrayList<CTab> getTabList() {
		return tabList;
	}

	public void setTabList(ArrayList<CTab> tabList) {
		this.tabList = tabList;
	}	
	
	public boolean isDirectoryCategory() {
		// Matches the stores category itself and its direct children only; deeper descendants do
		// not match.
		if ( categoryId == CMcConstant.CATEGORY_STORES || parentCategoryId == CMcConstant.CATEGORY_STORES ) return true;
		else return false;
	}
	
	public CCategory getTabCategory(int tabCategoryId){
		// Returns null when the tab list is null or empty, when the id is zero or negative, or
		// when no tab has that id.
		if ( tabList != null && tabList.size() > 0 && tabCategoryId > 0 ){
			for ( CTab tab : tabList ){
				// The first tab with a matching id wins; later duplicates are ignored.
				if ( tab.getOCategoryId() == tabCategoryId ){
					// The new category starts with default values and an empty children list; only
					// the fields set below are filled in.
					CCategory category = new CCategory();
					//default
					category.setParentCategoryId(categoryId);
					
					category.setCategoryId(tabCategoryId);
					category.setCategoryType(tab.getOCType());
					category.setActionType(tab.getOCAcitonType());
					// Any non-zero tab flag value turns the matching permission on; only 0 turns
					// it off.
					if(tab.getOCCanAdd() == 0) category.setCanAdd(false);
					else category.setCanAdd(true);
					if(tab.getOCCanNote() == 0) category.setCanNote(false);
					else category.setCanNote(true);
					if(tab.getOCCanRate() == 0) category.setCanRate(false);
					else category.setCanRate(true);
					if(tab.getOCCanReview() == 0) category.setCanComment(false);
					else category.setCanComment(true);
					// Names and the thumbnail come from this category, not from the tab; the
					// Bitmap reference is shared, while icons and website are left unset.
					category.setNameKo(nameKo);
					category.setNameLocal(nameLocal);
					category.setNameZhHans(this.nameZhHans);
					category.setNameZhHant(this.nameZhHant);
					category.setThumbnail(thumbnail);
					return category;
				}
			}
		}
		return null;
	}
}
