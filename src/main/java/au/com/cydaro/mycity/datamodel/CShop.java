/*
 * Holds one listing record (store, ad, event, real-estate or group-coupon item) as a Serializable
 * bean whose text fields keep separate Korean, simplified Chinese, traditional Chinese and local
 * copies. The language-aware getters fall back across those copies in a fixed order per language.
 * They also ask the shared CMcDataManager whether the store or review is blocked or reported
 * before returning text or images. getLayoutType turns adType, storeType, storeId, actionType and
 * the child shopList into a layout code, which isCountableLayout then classifies. setImages may
 * prepend a video thumbnail entry to the image list, which getLargeImage and getImageCount then
 * read by image type.
 */
package au.com.cydaro.mycity.datamodel;

import android.net.Uri;

import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycityko.R;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable model for a store, listing, event or ad item. The transient fields (business hours,
 * child shop list, images, attached file URI) are not written out, so they are null after
 * deserialization. The data manager is not written out either and is fetched again on read.
 */
public class CShop implements Serializable {

	/**
	 * Must stay fixed for previously serialized instances to load; changing it makes reading old
	 * streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1123328768972400373L;

	// Name
	private String nameZhHans = "";
	private String nameZhHant = "";
	private String nameKo = "";
	/**
	 * Filled by setName for APP_LANG_EN and returned by getName when no language branch produces a
	 * value, so it acts as the default name.
	 */
	private String nameLocal = "";
	private String nameTitle = "";

	// Comment
	private String nameCmt = "";
	/**
	 * Together with reviewUserId, copied into a CUGCRestrictedData by getNameCmt(CMcDataManager)
	 * to decide whether the comment text is replaced.
	 */
	private int reviewId;
	private String reviewUserId;

	// Title
	private String titleZhHans = "";
	private String titleZhHant = "";
	private String titleKo = "";
	/**
	 * Written by setTitle for APP_LANG_EN and returned directly by getTitle for any language code
	 * outside the four known ones.
	 */
	private String titleLocal = "";

	private int storeId;
	private int storeType;
	/**
	 * One of the inputs to getLayoutType, where values 4, 5, 6, 9 and 10 select distinct branches
	 * and every other value takes the last branch.
	 */
	private int adType;
	private String creationDate;
	private String notifDate;
	private int rootCategoryId;
	private int categoryId;
	private int subCategoryId;
	private int tabId;
	private String userid;

	// Location
	private double latitude;
	private double longitude;
	private String countryCode;
	private String country;
	private String administrativeArea;
	private String locality;
	private String postalCode;
	private String streetName;
	private String streetNumber;
	private String subThoroughfare;

	private String subCategoryName;
	private float rating;
	private int reviewCount;

	private int visitCount;

	// Contact
	private String phone;
	private String mobile;
	private String email;
	private String webSite;
	private String videoLink;

	private String localeCode;
	private String imageName;
	private String imageDownloadUrl;

	// Real Estate Related
	private String admin_name;
	private String re_price;
	private String property_type;
	private int property_status;
	private int room_cnt;
	private int bath_cnt;
	private int garage_cnt;
	private String available_date;

	// Attached File Related
	private String fileTitle;
	private String filePath;
	private String fileName;
	private transient Uri fileUri;

	// News Type Related
	private String newsTypeName;
	private String newsTypeLeftColor;
	private String newsTypeBGColor;
	/**
	 * Read by isBusinessHourAvailable, which returns false while this is null, including after
	 * deserialization.
	 */
	private transient CBusinessHour businessHour;

	// Group Coupon
	private String retailPrice;
	private String salePrice;
	private int groupPurchase;
	private int groupTotalCount;
	private int groupPurchasedCount;
	private String startDate;
	private String endDate;

	// Event
	private int eventNo;
	private String eventTitleZhHans = "";
	private String eventTitleZhHant = "";
	private String eventTitleKo = "";
	private String eventTitleLocal = "";
	private String eventDetailZhHans = "";
	private String eventDetailZhHant = "";
	private String eventDetailKo = "";
	private String eventDetailLocal = "";
	private String eventUrl;

	// Shop List
	private transient ArrayList<CShop> shopList;
	private int groupItemX;

	// Image List
	private transient ArrayList<CShopImage> images;

	// AD
	private int adRefreshRate;

	// Collect/Like Status
	private int likeCount;
	private boolean likeStatus;
	private boolean collectStatus;

	// Poll Info
	private CPoll poll;

	// Local Data Manager
	private transient CMcDataManager mDataManager = CMcDataManager.getInstance(AndroidPlatformModule.getApplicationContext());

	// Video
	private boolean videoAvailable = false;

	/**
	 * Only consulted by getLayoutType when adType is 9 and storeType is 800, where a value of 4
	 * gives layout 4 and anything else gives 3.
	 */
	private int actionType;

	/**
	 * Field initializers run here, so every constructed instance starts with empty language
	 * strings and a data manager fetched from the application context.
	 */
	public CShop() {

	}

	/**
	 * Deserialization does not run this class's field initializers, so the data manager would stay
	 * null without the reassignment below; defaultReadObject must come first to consume the
	 * non-transient fields from the stream in order.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Restores the manager used by getName, getTitle and getLargeImage for their
		// blocked-content checks; without it those checks are skipped because each guards on a
		// null manager.
		mDataManager = CMcDataManager.getInstance(AndroidPlatformModule.getApplicationContext());
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getSubCategoryId() {
		return subCategoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setSubCategoryId(int subCategoryId) {
		this.subCategoryId = subCategoryId;
	}

	public int getRootCategoryId() {
		return rootCategoryId;
	}

	public void setRootCategoryId(int rootCategoryId) {
		this.rootCategoryId = rootCategoryId;
	}

	public int getTabId() {
		return tabId;
	}

	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Treats a coordinate of exactly 0 on either axis as unset, so both latitude and longitude
	 * must be non-zero for true.
	 */
	public boolean isValidLocation() {
		if(latitude != 0 && longitude != 0) {
			return true;
		}

		return false;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setSubCategoryName(String subname) {
		this.subCategoryName = subname;
	}

	public String getSubCategoryName() {
		return this.subCategoryName;
	}

	/**
	 * Stores the value in exactly one language slot chosen by currentLang; an unknown code stores
	 * nothing, and a null code throws NullPointerException because equals is called on it.
	 */
	public void setName(String name, String currentLang) {
		// Set Language Specific Name
		if(currentLang.equals(CMcConstant.APP_LANG_KO)) {
			nameKo = name;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
			nameZhHans = name;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
			nameZhHant = name;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_EN)) {
			nameLocal = name;
		}
	}

	/**
	 * Returns the blocked-content string when the data manager reports one for storeId, otherwise
	 * the first non-empty name in the fallback order for parentLang. When every candidate is
	 * empty, or parentLang is unknown or null (the NullPointerException is caught), it falls
	 * through to nameLocal, which may be "".
	 */
	public String getName(String parentLang) {
		try {
			// Starts empty so that, when the manager is null, the length check below fails and
			// normal name resolution continues.
			String blockedUGCString = "";

			// A blocked store/business profile shows the blocked text instead of its name
			if (mDataManager != null) {
				// The manager's answer may be null; the next condition accepts null as well as ""
				// as not blocked.
				blockedUGCString = mDataManager.getBlockedUGCString(storeId);
			}

			if (blockedUGCString != null && blockedUGCString.length() > 0) {
				return blockedUGCString;
			}

			// Each language tries its own slot first, then the local name, then the remaining
			// slots; for example with parentLang KO, nameKo "" and nameLocal "Cafe", the result is
			// "Cafe".
			if (parentLang.equals(CMcConstant.APP_LANG_KO)) {
				if (nameKo.length() > 0) {
					return nameKo;
				} else if (nameLocal.length() > 0) {
					return nameLocal;
				} else if (nameZhHant.length() > 0) {
					return nameZhHant;
				} else if (nameZhHans.length() > 0) {
					return nameZhHans;
				}

			} else if (parentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
				if (nameZhHans.length() > 0) {
					return nameZhHans;
				} else if (nameLocal.length() > 0) {
					return nameLocal;
				} else if (nameZhHant.length() > 0) {
					return nameZhHant;
				} else if (nameKo.length() > 0) {
					return nameKo;
				}

			} else if (parentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
				if (nameZhHant.length() > 0) {
					return nameZhHant;
				} else if (nameLocal.length() > 0) {
					return nameLocal;
				} else if (nameZhHans.length() > 0) {
					return nameZhHans;
				} else if (nameKo.length() > 0) {
					return nameKo;
				}

			} else if (parentLang.equals(CMcConstant.APP_LANG_EN)) {
				if (nameLocal.length() > 0) {
					return nameLocal;
				} else if (nameKo.length() > 0) {
					return nameKo;
				} else if (nameZhHant.length() > 0) {
					return nameZhHant;
				} else if (nameZhHans.length() > 0) {
					return nameZhHans;
				}
			}
		} catch(Exception e) {
			// Any exception, including a null parentLang, ends here and the method returns
			// nameLocal instead of failing.
			e.printStackTrace();
		}

		// Return Default Name
		return nameLocal;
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

	public void setNameTitle(String nameTitle) {
		this.nameTitle = nameTitle;
	}

	public void setNameCmt(String nameCmt) {
		this.nameCmt = nameCmt;
	}

	public void setReviewId(int reviewId) {
		this.reviewId = reviewId;
	}

	public void setReviewUserId(String reviewUserId) {
		this.reviewUserId = reviewUserId;
	}

	/**
	 * Unlike getName, a blocked store yields null rather than a replacement string, and a known
	 * language with all four titles empty also yields null. Callers must therefore handle null,
	 * while an unknown language returns titleLocal as is.
	 */
	public String getTitle(String parentLang) {
		try {
			// A blocked store/business profile has no title
			if (mDataManager != null && mDataManager.isBlockedUGC(storeId)) {
				return null;
			}

			if (parentLang.equals(CMcConstant.APP_LANG_KO)) {
				if (titleKo.length() > 0) {
					return titleKo;
				} else if (titleLocal.length() > 0) {
					return titleLocal;
				} else if (titleZhHant.length() > 0) {
					return titleZhHant;
				} else if (titleZhHans.length() > 0) {
					return titleZhHans;
				}

			} else if (parentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
				if (titleZhHans.length() > 0) {
					return titleZhHans;
				} else if (titleLocal.length() > 0) {
					return titleLocal;
				} else if (titleZhHant.length() > 0) {
					return titleZhHant;
				} else if (titleKo.length() > 0) {
					return titleKo;
				}

			} else if (parentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
				if (titleZhHant.length() > 0) {
					return titleZhHant;
				} else if (titleLocal.length() > 0) {
					return titleLocal;
				} else if (titleZhHans.length() > 0) {
					return titleZhHans;
				} else if (titleKo.length() > 0) {
					return titleKo;
				}

			} else if (parentLang.equals(CMcConstant.APP_LANG_EN)) {
				if (titleLocal.length() > 0) {
					return titleLocal;
				} else if (titleKo.length() > 0) {
					return titleKo;
				} else if (titleZhHant.length() > 0) {
					return titleZhHant;
				} else if (titleZhHans.length() > 0) {
					return titleZhHans;
				}
			} else {
				// Only reached for a non-null code that matches none of the four constants; a null
				// code throws inside the first equals and is caught, giving null.
				return titleLocal;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when every title slot for a known language is empty or an exception was caught.
		return null;
	}

	/**
	 * Same slot selection as setName: exactly one slot changes for a known code and none for an
	 * unknown one.
	 */
	public void setTitle(String title, String currentLang) {
		// Set Language Specific Title
		if(currentLang.equals(CMcConstant.APP_LANG_KO)) {
			titleKo = title;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
			titleZhHans = title;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
			titleZhHant = title;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_EN)) {
			titleLocal = title;
		}
	}

	public void setTitleZhHans(String titleZhHans) {
		this.titleZhHans = titleZhHans;
	}

	public void setTitleZhHant(String titleZhHant) {
		this.titleZhHant = titleZhHant;
	}

	public void setTitleKo(String titleKo) {
		this.titleKo = titleKo;
	}

	public void setTitleLocal(String titleLocal) {
		this.titleLocal = titleLocal;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Values of three characters or fewer, and null, are reported as "", so for example "123"
	 * reads back empty while "0412" is returned unchanged.
	 */
	public String getPhone() {
		if(phone == null || phone.length() <= 3) {
			return "";
		}

		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		if(mobile == null || mobile.length() <= 3) {
			return "";
		}

		return this.mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		if(email == null || email.length() <= 3) {
			return "";
		}

		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebSite() {
		if(webSite == null || webSite.length() <= 3) {
			return "";
		}

		// contains rather than startsWith is used, so a scheme anywhere in the string suppresses
		// the prefix.
		if(!webSite.contains("mms://") && !webSite.contains("http://") && !webSite.contains("https://")){
			webSite = "http://" + webSite;
		}

		return this.webSite;
	}

	public void setWebSite(String webSite) {
		this.webSite = webSite;
	}

	/**
	 * Same three-character minimum and in-place scheme prefixing as getWebSite; setImages and
	 * isValidVideoFieldAvailable read the video link through this getter, so they see the prefixed
	 * form.
	 */
	public String getVideoLink() {
		if(videoLink == null || videoLink.length() <= 3) {
			return "";
		}

		if(!videoLink.contains("mms://") && !videoLink.contains("http://") && !videoLink.contains("https://")){
			videoLink = "http://" + videoLink;
		}

		return this.videoLink;
	}

	public void setVideoLink(String videoLink) {
		this.videoLink = videoLink;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getAdministrativeArea() {
		return administrativeArea;
	}

	public void setAdministrativeArea(String administrativeArea) {
		this.administrativeArea = administrativeArea;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Null is mapped to "" here, while an empty string passes through unchanged.
	 */
	public String getAdminName() {
		if(admin_name == null) {
			return "";
		}

		return admin_name;
	}

	public void setAdminName(String name) {
		this.admin_name = name;
	}

	public String getRealEstatePrice() {
		return re_price;
	}

	public void setRealEstatePrice(String price) {
		this.re_price = price;
	}

	public String getPropertyType() {
		return property_type;
	}

	public void setPropertyType(String type) {
		this.property_type = type;
	}

	public int getPropertyStatus() {
		return property_status;
	}

	public void setPropertyStatus(int status) {
		this.property_status = status;
	}

	public int getRoomCnt() {
		return room_cnt;
	}

	public void setRoomCnt(int cnt) {
		this.room_cnt = cnt;
	}

	public int getBathCnt() {
		return bath_cnt;
	}

	public void setBathCnt(int cnt) {
		this.bath_cnt = cnt;
	}

	public int getGarageCnt() {
		return garage_cnt;
	}

	public void setGarageCnt(int cnt) {
		this.garage_cnt = cnt;
	}

	public String getAvailableDate() {
		return available_date;
	}

	public void setAvailableDate(String date) {
		this.available_date = date;
	}

	public String getAttachedFileTitle() {
		return fileTitle;
	}

	public void setAttachedFileTitle(String title) {
		this.fileTitle = title;
	}

	public String getAttachedFilePath() {
		return filePath;
	}

	public void setAttachedFilePath(String path) {
		this.filePath = path;
	}

	public Uri getAttachedFileUri() {
		return fileUri;
	}

	public void setAttachedFileUri(Uri uri) {
		this.fileUri = uri;
	}

	public String getAttachedFileName() {
		return fileName;
	}

	public void setAttachedFileName(String fname) {
		this.fileName = fname;
	}

	/**
	 * Both the path and the file name need at least two characters; a one-character value counts
	 * as no attachment.
	 */
	public boolean isAvailableAttachedFile() {
		if(filePath != null && filePath.length() > 1 && fileName != null && fileName.length() > 1) {
			return true;
		}

		return false;
	}

	/**
	 * All three news-type strings must be non-null and non-empty before the news type is treated
	 * as present.
	 */
	public boolean isNewsTypeAvailable() {
		if(newsTypeName != null && newsTypeName.length() > 0 && newsTypeLeftColor != null && newsTypeLeftColor.length() > 0 && newsTypeBGColor != null && newsTypeBGColor.length() > 0) {
			return true;
		}

		return false;
	}

	public String getNewsTypeName() {
		return newsTypeName;
	}

	public void setNewsTypeName(String newsTypeName) {
		this.newsTypeName = newsTypeName;
	}

	public String getNewsTypeLeftColor() {
		return newsTypeLeftColor;
	}

	public void setNewsTypeLeftColor(String newsTypeLeftColor) {
		this.newsTypeLeftColor = newsTypeLeftColor;
	}

	public String getNewsTypeBGColor() {
		return newsTypeBGColor;
	}

	public void setNewsTypeBGColor(String newsTypeBGColor) {
		this.newsTypeBGColor = newsTypeBGColor;
	}

	public void setBusinessHour(CBusinessHour businessHour) {
		this.businessHour = businessHour;
	}

	public CBusinessHour getBusinessHour() {
		return businessHour;
	}

	/**
	 * Delegates to the business-hour object and returns false whenever none is attached.
	 */
	public boolean isBusinessHourAvailable() {
		if(businessHour != null && businessHour.isBusinessHourAvailable()) {
			return true;
		}

		return false;
	}

	public String getRetailPrice() {
		return retailPrice;
	}

	/**
	 * The value is only validated, not normalised: "12.50" is stored as "12.50", while "abc" or
	 * null (parseFloat throws on both) is stored as "0".
	 */
	public void setRetailPrice(String retailPrice) {
		try {
			// The parsed result is discarded; the call exists only so an unparsable value jumps to
			// the catch.
			Float.parseFloat(retailPrice);
			this.retailPrice = retailPrice;
		} catch(Exception e) {
			this.retailPrice = "0";
		}
	}

	public String getSalePrice() {
		return salePrice;
	}

	/**
	 * Same validation as setRetailPrice: a parsable string is kept verbatim, anything else becomes
	 * "0".
	 */
	public void setSalePrice(String salePrice) {
		try {
			Float.parseFloat(salePrice);
			this.salePrice = salePrice;
		} catch(Exception e) {
			this.salePrice = "0";
		}
	}

	public int getGroupPurchase() {
		return groupPurchase;
	}

	public void setGroupPurchase(int groupPurchase) {
		this.groupPurchase = groupPurchase;
	}

	public int getGroupTotalCount() {
		return groupTotalCount;
	}

	public void setGroupTotalCount(int groupTotalCount) {
		this.groupTotalCount = groupTotalCount;
	}

	public int getGroupPurchasedCount() {
		return groupPurchasedCount;
	}

	public void setGroupPurchasedCount(int groupPurchasedCount) {
		this.groupPurchasedCount = groupPurchasedCount;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getEventNo() {
		return eventNo;
	}

	public void setEventNo(int eventNo) {
		this.eventNo = eventNo;
	}

	/**
	 * Same per-language fallback order as getTitle, but there is no try block and no blocked
	 * check, so a null parentLang throws NullPointerException to the caller.
	 */
	public String getEventTitle(String parentLang) {
		if(parentLang.equals(CMcConstant.APP_LANG_KO)) {
			if (eventTitleKo.length() > 0) {
				return eventTitleKo;
			} else if (eventTitleLocal.length() > 0) {
				return eventTitleLocal;
			} else if (eventTitleZhHant.length() > 0) {
				return eventTitleZhHant;
			} else if (eventTitleZhHans.length() > 0) {
				return eventTitleZhHans;
			}

		} else if(parentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
			if (eventTitleZhHans.length() > 0) {
				return eventTitleZhHans;
			} else if (eventTitleLocal.length() > 0) {
				return eventTitleLocal;
			} else if (eventTitleZhHant.length() > 0) {
				return eventTitleZhHant;
			} else if (eventTitleKo.length() > 0) {
				return eventTitleKo;
			}

		} else if(parentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
			if (eventTitleZhHant.length() > 0) {
				return eventTitleZhHant;
			} else if (eventTitleLocal.length() > 0) {
				return eventTitleLocal;
			} else if (eventTitleZhHans.length() > 0) {
				return eventTitleZhHans;
			} else if (eventTitleKo.length() > 0) {
				return eventTitleKo;
			}

		} else if(parentLang.equals(CMcConstant.APP_LANG_EN)) {
			if (eventTitleLocal.length() > 0) {
				return eventTitleLocal;
			} else if (eventTitleKo.length() > 0) {
				return eventTitleKo;
			} else if (eventTitleZhHant.length() > 0) {
				return eventTitleZhHant;
			} else if (eventTitleZhHans.length() > 0) {
				return eventTitleZhHans;
			}
		} else {
			// Any non-null code outside the four constants returns the local event title, which
			// may be "".
			return eventTitleLocal;
		}

		// A known language whose four event titles are all empty ends here with null.
		return null;
	}

	public void setEventTitle(String title, String currentLang) {
		// Set Language Specific Event Title
		if(currentLang.equals(CMcConstant.APP_LANG_KO)) {
			eventTitleKo = title;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
			eventTitleZhHans = title;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
			eventTitleZhHant = title;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_EN)) {
			eventTitleLocal = title;
		}
	}

	public void setEventTitleZhHans(String eventTitleZhHans) {
		this.eventTitleZhHans = eventTitleZhHans;
	}

	public void setEventTitleZhHant(String eventTitleZhHant) {
		this.eventTitleZhHant = eventTitleZhHant;
	}

	public void setEventTitleKo(String eventTitleKo) {
		this.eventTitleKo = eventTitleKo;
	}

	public void setEventTitleLocal(String eventTitleLocal) {
		this.eventTitleLocal = eventTitleLocal;
	}

	public String getEventUrl() {
		return eventUrl;
	}

	public void setEventUrl(String eventUrl) {
		this.eventUrl = eventUrl;
	}

	/**
	 * Mirrors getEventTitle for the detail text: own language first, then local, then the others;
	 * unknown codes return eventDetailLocal and a known code with all slots empty returns null.
	 */
	public String getEventDetail(String parentLang) {
		if(parentLang.equals(CMcConstant.APP_LANG_KO)) {
			if (eventDetailKo.length() > 0) {
				return eventDetailKo;
			} else if (eventDetailLocal.length() > 0) {
				return eventDetailLocal;
			} else if (eventDetailZhHant.length() > 0) {
				return eventDetailZhHant;
			} else if (eventDetailZhHans.length() > 0) {
				return eventDetailZhHans;
			}

		} else if(parentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
			if (eventDetailZhHans.length() > 0) {
				return eventDetailZhHans;
			} else if (eventDetailLocal.length() > 0) {
				return eventDetailLocal;
			} else if (eventDetailZhHant.length() > 0) {
				return eventDetailZhHant;
			} else if (eventDetailKo.length() > 0) {
				return eventDetailKo;
			}

		} else if(parentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
			if (eventDetailZhHant.length() > 0) {
				return eventDetailZhHant;
			} else if (eventDetailLocal.length() > 0) {
				return eventDetailLocal;
			} else if (eventDetailZhHans.length() > 0) {
				return eventDetailZhHans;
			} else if (eventDetailKo.length() > 0) {
				return eventDetailKo;
			}

		} else if(parentLang.equals(CMcConstant.APP_LANG_EN)) {
			if (eventDetailLocal.length() > 0) {
				return eventDetailLocal;
			} else if (eventDetailKo.length() > 0) {
				return eventDetailKo;
			} else if (eventDetailZhHant.length() > 0) {
				return eventDetailZhHant;
			} else if (eventDetailZhHans.length() > 0) {
				return eventDetailZhHans;
			}
		} else {
			return eventDetailLocal;
		}

		return null;
	}

	public void setEventDetail(String detail, String currentLang) {
		// Set Language Specific Event Detail
		if(currentLang.equals(CMcConstant.APP_LANG_KO)) {
			eventDetailKo = detail;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
			eventDetailZhHans = detail;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
			eventDetailZhHant = detail;
		}
		if(currentLang.equals(CMcConstant.APP_LANG_EN)) {
			eventDetailLocal = detail;
		}
	}

	public void setEventDetailZhHans(String eventDetailZhHans) {
		this.eventDetailZhHans = eventDetailZhHans;
	}

	public void setEventDetailZhHant(String eventDetailZhHant) {
		this.eventDetailZhHant = eventDetailZhHant;
	}

	public void setEventDetailKo(String eventDetailKo) {
		this.eventDetailKo = eventDetailKo;
	}

	public void setEventDetailLocal(String eventDetailLocal) {
		this.eventDetailLocal = eventDetailLocal;
	}

	public int getStoreType() {
		return storeType;
	}

	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	public int getAdType() {
		return adType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public String getReviewCountText() {
		return CMcHelper.formatNumberWithoutRounding(reviewCount);
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getNotifDate() {
		return notifDate;
	}

	public void setNotifDate(String notifDate) {
		this.notifDate = notifDate;
	}

	public int getAdRefreshRate() {
		return adRefreshRate;
	}

	public void setAdRefreshRate(int adRefreshRate) {
		this.adRefreshRate = adRefreshRate;
	}

	/**
	 * Picks the image to show as the main picture. It prefers a type-0 entry, falls back to a
	 * leading type-100 entry, and builds a fresh CShopImage from imageDownloadUrl when the list
	 * yields nothing. The result is null only when the store is blocked, or when there is no
	 * usable list entry and no download URL.
	 */
	public CShopImage getLargeImage() {
		// A blocked shop/business profile shows no image
		if (mDataManager != null && mDataManager.isBlockedUGC(storeId)) {
			return null;
		}

		CShopImage returnValue = null;
		// A null or empty list skips straight to the download-URL fallback.
		if(images != null && !images.isEmpty()) {
			returnValue = images.get(0);

			// In case, it's a video
			if(returnValue.getImageType() == 100) {
				if(images.size() > 1) {
					returnValue = images.get(1);

					// In case, second one isn't an image either
					if(returnValue.getImageType() != 0) {
						returnValue = images.get(0);
					}
				}
			} else if(returnValue.getImageType() == 0) {
			} else {
				// A first entry of any type besides 0 or 100 is discarded, which sends control to
				// the download-URL fallback below.
				returnValue = null;
			}
		}

		// Without a usable image in the list, build one from the image download url
		if(returnValue == null) {
			// Only used when the list produced nothing; an empty or null URL leaves the result
			// null.
			String imageUrl = getImageDownloadUrl();
			if(imageUrl != null && imageUrl.length() > 0) {
				returnValue = new CShopImage();
				int imageType = 0;
				// videoAvailable is set by setImages or setVideoAvailable and is serialized, so it
				// decides whether the built entry is marked as type 100.
				if(videoAvailable) {
					imageType = 100;
				}
				returnValue.setImageType(imageType);
				try {
					String imageNameStr = getImageName();
					if(imageNameStr == null || imageNameStr != null && imageNameStr.length() == 0) {
						if(imageType == 100) {
							imageNameStr = CMcHelper.extractVideoIdFromUrl(imageUrl);
						} else {
							// If the URL has no slash, lastIndexOf returns -1 and the whole URL
							// becomes the name.
							imageNameStr = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
						}
					}

					returnValue.setImageName(imageNameStr);
				} catch(Exception e) {
					e.printStackTrace();
				}

				// Set outside the try so the download path is recorded even when deriving the name
				// threw.
				returnValue.setImageDownloadPath(imageUrl);
			}
		}

		return returnValue;
	}

	public ArrayList<CShop> getShopList() {
		return shopList;
	}

	public void setShopList(ArrayList<CShop> list) {
		this.shopList = list;
	}

	public int getGroupItemX() {
		return groupItemX;
	}

	public void setGroupItemX(int groupItemX) {
		this.groupItemX = groupItemX;
	}

	public ArrayList<CShopImage> getImages() {
		return images;
	}

	// Count only Images (Excluding Videos)
	public int getImageCount() {
		int imageCount = 0;
		if(images != null && !images.isEmpty()) {
			for(CShopImage shopImage : images) {
				// Only entries of type 0 count, so a list of [type 100, type 0, type 0] gives 2.
				if(shopImage.getImageType() == 0) {
					++imageCount;
				}
			}
		}

		return imageCount;
	}

	/**
	 * May insert a generated type-100 thumbnail entry at index 0 of the given list before storing
	 * it. The list passed in is itself modified and kept, not a copy. The loop below iterates it,
	 * so it must be non-null whenever either link validates.
	 */
	public void setImages(ArrayList<CShopImage> images) {
		String videoLink = getVideoLink();
		boolean isVideoLinkValid = CMcHelper.isValidVideoLink(videoLink);
		boolean isWebVideoLinkValid = CMcHelper.isValidVideoLink(webSite);
		if(isVideoLinkValid || isWebVideoLinkValid) {

			// If no videoLink is valid, let's use the webSite link instead
			if(!isVideoLinkValid && isWebVideoLinkValid) {
				// The website link replaces the video link only when the dedicated video link
				// fails validation and the website passes.
				videoLink = webSite;

				// When both are invalid links
			} else if(!isVideoLinkValid && !isWebVideoLinkValid) {
				videoLink = "";
			}

			boolean hasVideoImage = false;
			for(CShopImage shopImage : images) {
				String imageUrl = shopImage.getImageUrl();
				// A case-insensitive exact match on any entry's image URL means the video already
				// has an entry, so nothing is added.
				if(imageUrl != null && imageUrl.equalsIgnoreCase(videoLink)) {
					hasVideoImage = true;
					break;
				}
			}

			if(!hasVideoImage) {
				// A null id means no thumbnail can be built; the list is then stored unchanged and
				// videoAvailable is left as it was.
				String videoId = CMcHelper.extractVideoIdFromUrl(videoLink);
				if(videoId != null) {
					CShopImage videoImage = new CShopImage();
					videoImage.setImageType(100);
					// The entry name is the video id plus ".jpg", and the download path points at
					// the public YouTube high-quality thumbnail for that id.
					videoImage.setImageName(String.format("%s.jpg", videoId));
					videoImage.setImageDownloadPath(String.format("http://img.youtube.com/vi/%s/hqdefault.jpg", videoId));
					videoAvailable = true;
					// Placing the entry first is what lets getLargeImage detect a leading type-100
					// entry and look at index 1 for a still image.
					images.add(0, videoImage);
				}
			}
		}

		// Stored after any insertion, so getImages, getImageCount and getLargeImage all see the
		// generated entry.
		this.images = images;
	}

	public void setVideoAvailable(boolean videoAvailable) {
		this.videoAvailable = videoAvailable;
	}

	public boolean isVideoAvailable() {
		return videoAvailable;
	}

	/**
	 * Returns true when either the website field or the prefixed video link passes
	 * CMcHelper.isValidVideoLink, and false only when both fail.
	 */
	public boolean isValidVideoFieldAvailable() {
		boolean isVideoLinkValid = CMcHelper.isValidVideoLink(getVideoLink());
		boolean isWebVideoLinkValid = CMcHelper.isValidVideoLink(webSite);
		if(!isWebVideoLinkValid) {
			if(!isVideoLinkValid) {
				return false;
			} else {
				return isVideoLinkValid;
			}
		}

		return isWebVideoLinkValid;
	}

	public String getNameZhHans() {
		return nameZhHans;
	}

	public String getNameZhHant() {
		return nameZhHant;
	}

	public String getNameKo() {
		return nameKo;
	}

	public String getNameLocal() {
		return nameLocal;
	}

	public String getNameCmt() {
		return nameCmt;
	}

	/**
	 * Returns the raw comment unless the manager reports the review's author as blocked or the
	 * review as reported. Those cases return the matching localised status string, and the blocked
	 * check takes precedence. A null manager or any other exception is caught and leaves the raw
	 * comment.
	 */
	public String getNameCmt(CMcDataManager mDataManager) {
		String returnNameCmt = nameCmt;
		try {
			// If UGC contents is blocked or reported
			CUGCRestrictedData ugcRestrictedData = new CUGCRestrictedData();
			// The review id is always set, while the user id is only attached when non-empty, so
			// an anonymous review is matched by id alone.
			ugcRestrictedData.setReviewSeqno(reviewId);
			if (reviewUserId != null && reviewUserId.length() > 0) {
				ugcRestrictedData.setBlockedUserId(reviewUserId);
			}

			// Checked before the reported test so a review that is both blocked and reported shows
			// the blocked status.
			if (mDataManager.isBlockedUserIdUGC(ugcRestrictedData)) {
				returnNameCmt = mDataManager.getString(R.string.ugc_review_blocked_status);
			} else {
				if (mDataManager.isReportedUGC(ugcRestrictedData)) {
					returnNameCmt = mDataManager.getString(R.string.ugc_review_reported_status);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnNameCmt;
	}

	public String getNameTitle() {
		return nameTitle;
	}

	public String getTitleZhHans() {
		return titleZhHans;
	}

	public String getTitleZhHant() {
		return titleZhHant;
	}

	public String getTitleKo() {
		return titleKo;
	}

	public String getTitleLocal() {
		return titleLocal;
	}

	public String getSubThoroughfare() {
		return subThoroughfare;
	}

	public void setSubThoroughfare(String subThoroughfare) {
		this.subThoroughfare = subThoroughfare;
	}

	public String getImageDownloadUrl() {
		return imageDownloadUrl;
	}

	public void setImageDownloadUrl(String imageDownloadUrl) {
		this.imageDownloadUrl = imageDownloadUrl;
	}

	/**
	 * postalCode, streetNumber and subThoroughfare are not required. Length minimums differ per
	 * field: countryCode at least 1, country, administrativeArea and locality at least 2, and
	 * streetName at least 3.
	 */
	public boolean isValidFullAddress() {
		if (countryCode != null && countryCode.length() > 0 && country != null && country.length() > 1 && administrativeArea != null && administrativeArea.length() > 1 && locality != null && locality.length() > 1 && streetName != null && streetName.length() > 2) {
			return true;
		}

		return false;
	}

	/**
	 * Builds a one-line address from the non-empty parts, trimmed at the end. Codes "kr" and "jp"
	 * order it from area down to street number, separated by spaces. Any other code orders it from
	 * street number up to area, with ", " before subThoroughfare, locality and area. For example,
	 * "12", "Main St", "Sydney", "NSW" gives "12 Main St, Sydney, NSW".
	 */
	public String getAddressLine(String languageCode) {
		StringBuilder returnValue = new StringBuilder();
		// These literals are compared directly and are distinct from the CMcConstant language
		// constants used elsewhere, so a null code throws here.
		if (languageCode.equals("kr") || languageCode.equals("jp")) {
			if (administrativeArea != null && administrativeArea.length() > 0) {
				returnValue.append(administrativeArea);
			}

			if (locality != null && locality.length() > 0) {
				if (administrativeArea != null && administrativeArea.length() > 0) {
					returnValue.append(" ");
				}

				// The second separator check only fires when the builder already has text that
				// does not end in a space. For example, an empty administrativeArea with "Gangnam"
				// adds nothing before it, while "Seoul" plus " " is not followed by a second
				// space.
				int lastPosition = returnValue.lastIndexOf(" ");
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(" ");
				}

				returnValue.append(locality);
			}

			if (subThoroughfare != null && subThoroughfare.length() > 0) {
				if (locality != null && locality.length() > 0) {
					returnValue.append(" ");
				}

				int lastPosition = returnValue.lastIndexOf(" ");
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(" ");
				}

				returnValue.append(subThoroughfare);
			}

			if (streetName != null && streetName.length() > 0) {
				if (subThoroughfare != null && subThoroughfare.length() > 0) {
					returnValue.append(" ");
				}

				int lastPosition = returnValue.lastIndexOf(" ");
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(" ");
				}

				returnValue.append(streetName);
			}

			if (streetNumber != null && streetNumber.length() > 0) {
				if (streetName != null && streetName.length() > 0) {
					returnValue.append(" ");
				}

				int lastPosition = returnValue.lastIndexOf(" ");
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(" ");
				}

				returnValue.append(streetNumber);
			}
		} else {
			// Street number goes first here, and each later part adds a separator only if the text
			// so far does not already end in a space.
			if (streetNumber != null && streetNumber.length() > 0) {
				returnValue.append(streetNumber);
			}

			if (streetName != null && streetName.length() > 0) {
				if (streetNumber != null && streetNumber.length() > 0) {
					returnValue.append(" ");
				}

				int lastPosition = returnValue.lastIndexOf(" ");
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(" ");
				}

				returnValue.append(streetName);
			}

			if (subThoroughfare != null && subThoroughfare.length() > 0) {
				if (streetName != null && streetName.length() > 0) {
					returnValue.append(", ");
				}

				// With streetNumber "12" and no streetName, the builder holds "12" with no space,
				// so lastIndexOf returns -1 and ", " is added, giving "12, Unit 3".
				int lastPosition = returnValue.lastIndexOf(" ");
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(", ");
				}

				returnValue.append(subThoroughfare);
			}

			if (locality != null && locality.length() > 0) {
				if (subThoroughfare != null && subThoroughfare.length() > 0) {
					returnValue.append(", ");
				}

				int lastPosition = returnValue.lastIndexOf(" ");
				// If subThoroughfare was empty but "12 Main St" is present, the last space is not
				// at the end, so ", " is added before the locality.
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(", ");
				}

				returnValue.append(locality);
			}

			if (administrativeArea != null && administrativeArea.length() > 0) {
				if (locality != null && locality.length() > 0) {
					returnValue.append(", ");
				}

				int lastPosition = returnValue.lastIndexOf(" ");
				if (returnValue.length() > 0 && (lastPosition == -1 || lastPosition < returnValue.length() - 1)) {
					returnValue.append(", ");
				}

				returnValue.append(administrativeArea);
			}
		}

		// trim removes any separator left at either end, such as a trailing ", " when later parts
		// were empty.
		return returnValue.toString().trim();
	}

	public int getLikeCount() {
		return likeCount;
	}

	public String getLikeCountText() {
		return CMcHelper.formatNumberWithoutRounding(likeCount);
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public boolean getLikeStatus() {
		return likeStatus;
	}

	public void setLikeStatus(boolean likeStatus) {
		this.likeStatus = likeStatus;
	}

	public boolean getCollectStatus() {
		return collectStatus;
	}

	public void setCollectStatus(boolean collectStatus) {
		this.collectStatus = collectStatus;
	}

	public CPoll getPoll() {
		return poll;
	}

	public void setPoll(CPoll poll) {
		this.poll = poll;
	}

	/**
	 * Layout codes 1, 2, 7, 8, 9 and 10 count as not countable and every other code, including -1,
	 * counts as countable. For example, adType 3 with storeType 710 gives layout 10 and so returns
	 * false.
	 */
	public boolean isCountableLayout() {
		int layoutType = getLayoutType();
		if(layoutType == 10
		|| layoutType == 2
		|| layoutType == 1
		|| layoutType == 7
		|| layoutType == 8
		|| layoutType == 9
		) {
			return false;
		}

		return true;
	}

	/**
	 * Starts from layout 1 and overrides it by branch. storeId -1 gives -1, adType 4, 5, 6 and 10
	 * map directly to 5, 13, 12 and 6, and adType 9 branches on storeType. Any other adType gives
	 * 10 for storeType 710 and 2 otherwise.
	 */
	public int getLayoutType() {
		int layoutType = 1;
		// Checked before adType, so an item with storeId -1 is -1 whatever its other fields hold.
		if (storeId == -1) {
			layoutType = -1;
		} else {
			if (adType == 4) {
				layoutType = 5;
			} else if (adType == 5) {
				layoutType = 13;
			} else if (adType == 6) {
				layoutType = 12;
			} else if (adType == 10) {
				layoutType = 6;
			} else {
				if(adType == 9) {
					if(storeType == 710) {
						layoutType = 10;
					} else {
						// For storeType 700 the default 1 is kept unless shopList holds exactly
						// one item; that item's adType then decides: 10 gives 6, 9 gives 1,
						// anything else gives 2.
						if (storeType == 700) {

							// If it's only one item in the array, let's determine the layout based on the array item
							if (shopList != null && shopList.size() == 1) {
								// Reads only the child's adType, not its computed layout, so a
								// child's own storeType has no effect here.
								CShop item = shopList.get(0);

								if (item.getAdType() == 10) {
									layoutType = 6;
								} else if (item.getAdType() == 9) {
									layoutType = 1;
								} else {
									layoutType = 2;
								}
							}
						} else if (storeType == 720) {
							layoutType = 7;
						} else if (storeType == 730) {
							layoutType = 8;
						} else if (storeType == 740) {
							layoutType = 9;
						} else if (storeType == 5) {
							layoutType = 11;
						} else {
							// Every adType-9 item whose storeType matches none of the listed
							// values ends up with layout 3, the same as storeType 800 without
							// actionType 4.
							if (storeType == 800) {
								if (actionType == 4) {
									layoutType = 4;
								} else {
									layoutType = 3;
								}
							} else {
								layoutType = 3;
							}
						}
					}
				} else {
					// Reached for every adType not handled above, such as 0 or 3, where only
					// storeType 710 changes the result from 2.
					if(storeType == 710) {
						layoutType = 10;
					} else {
						layoutType = 2;
					}
				}
			}
		}

		return layoutType;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
}
