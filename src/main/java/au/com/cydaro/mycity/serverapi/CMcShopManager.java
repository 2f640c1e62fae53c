/*
 * Talks to the listing server through McHttpApi: each public method builds an ordered McHttpParam
 * list, sends one request, checks the returned XML for an r_code node whose text "0" means
 * success, and turns each istore element into a CShop through the recursive parseShop. Most list
 * queries and the two poll calls run on a new thread and report to an Android Handler: message 1
 * before the request, 3 with the result on success, -1 on failure. Write calls (shops, personal
 * ads, events, photos, reviews, uploads) block the caller and throw McShopManagerException with
 * the localized server message. Every list response first stores the three image base paths in
 * shared fields, and parseShop reads them to build download URLs, so the update and the parse run
 * together while holding the manager's lock. The language held by the manager is passed to each
 * McHttpApi except in the shop and ad writes, which take it as an argument.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import au.com.cydaro.mycity.datamodel.CBusinessDay;
import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CEvent;
import au.com.cydaro.mycity.datamodel.CNotifListRet;
import au.com.cydaro.mycity.datamodel.CPoll;
import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.datamodel.CReviewResult;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycityko.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no connection or cache beyond the last image base paths and the handler references; each
 * request creates its own McHttpApi and parameter list. A single instance can serve several
 * workers at once because the shared path fields are only written and read inside
 * synchronized(this) blocks during parsing.
 */
public class CMcShopManager {
	/**
	 * Used to read the filter period strings, to build CBusinessHour objects, to find the cache
	 * directory for copied upload files, and for archive uploads, so it must outlive every worker
	 * this manager starts.
	 */
	private Context mContext = null;
	/**
	 * Read when a McHttpApi is built and when a localized error text is fetched with
	 * getResultMessage; workers read it inside run, so a setCurrentLang call made before a worker
	 * starts also changes that worker's request.
	 */
	private String mCurrentLang = null;

	/**
	 * Base prefix from the image_path node of the latest parsed list response; parseShop prepends
	 * it to the istore image_name, to poll answer images and to most gallery image names, so it
	 * must be set before parseShop runs for the same response.
	 */
	private String mImagePath = null;
	/**
	 * Taken from s_image_path and replaced by mImagePath when that node's text is empty; parseShop
	 * uses it only for gallery images of shops whose store type is 1.
	 */
	private String mStoreImagePath = null;
	/**
	 * Taken from ad_image_path; parseShop uses it as the prefix for gallery images whose i_type is
	 * 10.
	 */
	private String mAdImagePath = null;

	/**
	 * Each InThread method stores its handler here. The workers that share mItemListHandler keep
	 * the reference taken at call time; the others read the field back only when they start
	 * running. If a second call reuses such a field before the first worker starts, both
	 * workers post to the newer handler.
	 */
	private WeakReference<Handler> mItemListHandler = null;
	/**
	 * Read back by the homeListInThread worker when it starts, so two quick calls can both report
	 * to the second caller's handler.
	 */
	private WeakReference<Handler> mHomeListHandler = null;
	/**
	 * Used only by getCmtListInThread; the worker dereferences the field, not a captured copy.
	 */
	private WeakReference<Handler> mCmtListHandler = null;
	/**
	 * Used only by getGroupListInThread, read when its worker starts.
	 */
	private WeakReference<Handler> mGroupItemListHandler = null;
	private WeakReference<Handler> mSearchListHandler = null;
	/**
	 * Shared by the two notification list calls: getNotifListInThread uses this one and
	 * getNotifItemListInThread uses the next field, so those two calls do not overwrite each
	 * other's handler.
	 */
	private WeakReference<Handler> mNotifListHandler = null;
	private WeakReference<Handler> mNotifItemListHandler = null;
	/**
	 * Shared by addPoll and resultPoll, so a poll result request started right after an addPoll
	 * call can make both workers post to the resultPoll caller's handler.
	 */
	private WeakReference<Handler> mPollHandler = null;
	/**
	 * Used only by detailAdvInThread, read when its worker starts.
	 */
	private WeakReference<Handler> mDetailAdvHandler = null;

	/**
	 * Only stores the context and language; no request is made until a list or write method is
	 * called.
	 */
	public CMcShopManager(Context context, String lang) {
		mContext = context;
		mCurrentLang = lang;
	}

	
	public String getCurrentLang() {
		return mCurrentLang;
	}
	/**
	 * Takes effect for requests whose McHttpApi is built afterwards, including workers already
	 * started but not yet running.
	 */
	public void setCurrentLang(String currentLang) {
		this.mCurrentLang = currentLang;
	}

	/**
	 * Inner (non-static) class, so each instance is tied to an enclosing manager; the message is
	 * normally the localized text from getResultMessage for a non-zero r_code.
	 */
	public class McShopManagerException extends Exception {

		private static final long serialVersionUID = -986023788127401752L;
		/**
		 * Stays 0 unless setErrorCode is called; within this class only userCommentReview sets it,
		 * from the numeric r_code.
		 */
		private int errorCode = 0;

		public McShopManagerException(String message) {
			super(message);
		}
		/**
		 * Fallback message when no server text is available; no method shown here uses this
		 * constructor.
		 */
		public McShopManagerException() {
			this("McShopManagerException Error.");
		}

		public void setErrorCode(int code) {
			this.errorCode = code;
		}
		public int getErrorCode() {
			return errorCode;
		}

	};

	/**
	 * Starts one worker and returns at once. The worker turns the filter map into request
	 * parameters with defaults for missing keys, posts 1, calls getFilterShopList, and on r_code
	 * "0" posts 3 with a CShopListRet holding the shops, the optional tab list, total, event and
	 * sub-list counts. A non-zero r_code or any exception inside the try posts -1 with no text; a
	 * response without r_code posts nothing after 1.
	 */
	public void getFilterShopListInThread(Handler handler, final String ver, final HashMap<String, String> filterHashMap,
			final String userid, final int subCateId, final int tabId, final int startNo, final int limit, final String countryCode) throws McShopManagerException, Exception {
		mItemListHandler = new WeakReference<Handler>(handler);
		final WeakReference<Handler> handlerRef = mItemListHandler;
		
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				// The handler is resolved once at the start of run and used for every message of
				// this request.
				Handler handler = handlerRef.get();
				// The map must hold a numeric "cid": this parse sits before the try block, so a
				// missing or non-numeric value ends the worker with an exception and the handler
				// receives no message at all.
				int categoryId = Integer.parseInt(filterHashMap.get("cid"));
				String lat = filterHashMap.get("lat");
				String lng = filterHashMap.get("lng");
				String f_st = filterHashMap.get("state");
				String f_sb = filterHashMap.get("suburb");
				String f_kw = filterHashMap.get("keyword");
				String f_sort = filterHashMap.get("sort");
				// The period is matched against localized resource strings, so the map carries the
				// displayed text of the chosen period; matches give 1, 2, 4 or 8, and a missing or
				// unmatched value gives 0. For example, text equal to filter_period_1month gives
				// f_pi 4.
				String pi = filterHashMap.get("period");
				if(pi == null) pi = "";
				int f_pi = 0;
				if(pi.equals(mContext.getString(R.string.filter_period_1week)))
					f_pi = 1;
				else if(pi.equals(mContext.getString(R.string.filter_period_2week)))
					f_pi = 2;
				else if(pi.equals(mContext.getString(R.string.filter_period_1month)))
					f_pi = 4;
				else if(pi.equals(mContext.getString(R.string.filter_period_2month)))
					f_pi = 8;
								
				String r_tid = filterHashMap.get("r_tid");
				String f_pt = filterHashMap.get("f_pt");
				// Missing rent bounds become empty strings, and each buy bound falls back to the
				// rent bound: a map with rent_min "300" and no buy_min sends f_pmin "300"; with
				// neither key f_pmin is sent empty.
				String rent_min = filterHashMap.get("rent_min");
				if(rent_min == null) rent_min = "";
				String buy_min = filterHashMap.get("buy_min");
				if(buy_min == null) buy_min = rent_min;
				String rent_max = filterHashMap.get("rent_max");
				if(rent_max == null) rent_max = "";
				String buy_max = filterHashMap.get("buy_max");
				if(buy_max == null) buy_max = rent_max;
				String f_rm = filterHashMap.get("f_rm");
				String f_bath = filterHashMap.get("f_bath");
				String f_gg = filterHashMap.get("f_gg");
				
				// One category number is used for cate_no, to stamp every parsed tab and to fill
				// in the root category of shops that arrive without one.
				int cateNo = categoryId;

		    	// A fresh client per request, built with the language current when the worker
		    	// runs.
		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("ver", ver));
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("userid", userid));
		    	
		    	// A missing location is sent as empty my_lat and my_lng values rather than zeros.
		    	if(lat == null)
		    		lat = "";
		    	messageParam.add(new McHttpParam("my_lat", lat));
		    	if(lng == null)
		    		lng = "";
		    	messageParam.add(new McHttpParam("my_lng", lng));
		    	
		    	// Sub-category and tab numbers are sent as given, including zero.
		    	messageParam.add(new McHttpParam("cate_no", String.valueOf(cateNo)));
		    	messageParam.add(new McHttpParam("subcate_no", String.valueOf(subCateId)));
				messageParam.add(new McHttpParam("tab_no", String.valueOf(tabId)));
		    	
		    	if(f_st == null)
		    		f_st = "";
		    	messageParam.add(new McHttpParam("f_st", f_st));
		    	
		    	if(f_sb == null)
		    		f_sb = "";
		    	messageParam.add(new McHttpParam("f_sb", f_sb));

				if(f_kw == null)
					f_kw = "";
				messageParam.add(new McHttpParam("f_kw", f_kw));

				messageParam.add(new McHttpParam("f_pi", String.valueOf(f_pi)));
				
				// Defaults for absent filter keys: sort, r_tid, f_pt, f_rm and f_bath become "0",
				// while f_gg below becomes "-1".
				if(f_sort == null)
		    		f_sort = "0";
		    	messageParam.add(new McHttpParam("f_sort", f_sort));
		    	
		    	if(r_tid == null) r_tid = "0";
		    	messageParam.add(new McHttpParam("r_tid", r_tid));
		    	
		    	if(f_pt == null) f_pt = "0";
		    	messageParam.add(new McHttpParam("f_pt", f_pt));
		    	messageParam.add(new McHttpParam("f_pmin", buy_min == null ? "0" : buy_min));
		    	messageParam.add(new McHttpParam("f_pmax", buy_max == null ? "0" : buy_max));
		    	
		    	if(f_rm == null) f_rm = "0";
		    	messageParam.add(new McHttpParam("f_rm", f_rm));
		    	if(f_bath == null) f_bath = "0";
		    	messageParam.add(new McHttpParam("f_bath", f_bath));
		    	if(f_gg == null) f_gg = "-1";
		    	messageParam.add(new McHttpParam("f_gg", f_gg));
										
		    	// Paging window: the server returns up to limit items starting at start_no, and
		    	// total_count in the response gives the full size for further pages.
		    	messageParam.add(new McHttpParam("start_no",String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
		    	// The country code is sent unchanged; a null value is passed on to McHttpParam as
		    	// it is.
		    	messageParam.add(new McHttpParam("cc", countryCode));

		    	CShopListRet shopListRet = new CShopListRet();
		    	ArrayList<CShop> shopList = new ArrayList<CShop>();
				try {
					
					// Posted before the blocking request so the UI can show progress while this
					// thread waits for the server.
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getFilterShopList(messageParam);
			    	// Only the presence and text of r_code decide success; the rest of the
			    	// document is read only when it is "0".
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){		
						String r_code = node.getNodeValue();					
			
						if(r_code.equalsIgnoreCase("0")){
							// parsing data process							
			
							// get tabs if posible
							NodeList listTabs = document.getElementsByTagName("ic_tabs");
							// Tabs are optional: only the first ic_tabs element is read, each
							// ic_tab becomes a CTab through parseTab, and the list is set on the
							// result only when at least one tab was parsed.
							if(listTabs.getLength() > 0){
								Element icTabs = (Element)listTabs.item(0);
								NodeList listTab = icTabs.getElementsByTagName("ic_tab");
								if(listTab.getLength() > 0){
									ArrayList<CTab> listTabArray = new ArrayList<CTab>(); 
									for(int i=0; i<listTab.getLength(); i++){
										Node tab = listTab.item(i);
										CTab tabObj = parseTab(tab);
										tabObj.setCategoryId(cateNo);
										listTabArray.add(tabObj);
									}
									if(listTabArray.size() > 0){
										shopListRet.setTabList(listTabArray);
									}
								}
							}

							Node istores = document.getElementsByTagName("istores").item(0);
							// The first istores element and its total_count attribute are
							// required: if either is missing or total_count is not numeric, the
							// exception reaches the catch below and the handler gets -1.
							// event_count and st_count default to 0.
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							Node eventCountNode = attrMap.getNamedItem("event_count");
							int eventCount = 0;
							if(eventCountNode != null){
								eventCount = Integer.parseInt(eventCountNode.getNodeValue());							
							}
							
							Node subListCount = attrMap.getNamedItem("st_count");
							int subCount = 0;
							if(subListCount != null){
							    subCount = Integer.parseInt(subListCount.getNodeValue());
							}
							
							// The lock covers both the path update and the shop parse, because
							// parseShop reads the path fields; without it another worker could
							// swap in its own paths between these two steps and the shops would
							// get the other response's image URLs.
							synchronized (CMcShopManager.this) {
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							// An empty s_image_path makes store images use the general image path.
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;						
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
			
							// Only istore elements returned by getChildrenByTagName for the
							// istores element become list entries; items nested inside a group are
							// handled by parseShop itself.
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
									CShop item = parseShop(node);
									// parseShop leaves the root category at 0 when r_cid is empty
									// or absent; here such shops take the requested category, for
									// example a shop without r_cid in a cid 12 query gets root
									// category 12.
									if(item.getRootCategoryId() == 0)
										item.setRootCategoryId(cateNo);
									shopList.add(item);
								}
							}
							}
			
							Log.d("getShopList","end of parsing");
			
							// Result fields: the parsed shops of this page, the server's total,
							// and the event and sub-list counts read above.
							shopListRet.setShopList(shopList);
							shopListRet.setCount(totalCount);
							shopListRet.setEventCount(eventCount);
							shopListRet.setSubListCount(subCount);
			
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();						
			
			
						}
						else{
							// Unlike getSearchListInThread, the failure message carries no server
							// text.
							Log.d("requestGet","r_code ="+r_code);	
							handler.obtainMessage(-1).sendToTarget();						
						}
					}
				}
				catch(Exception e) {
					// Any failure after message 1, including XML shape and number format errors,
					// is reported as -1.
					e.printStackTrace();
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		// The thread is not kept, so it cannot be joined or cancelled; its result arrives only
		// through the handler.
		thr.start();
	}
	
	/**
	 * Same worker and message protocol as the filtered list, but for the signed-in user's board:
	 * credentials and location are sent, tabs and the sub-list count are not read, and parsed
	 * shops keep the root category parseShop gave them.
	 */
	public void getMyBoardListInThread(Handler handler, final String ver, final Location currentLocation,
			final CUser user, final int boardType, final int startNo, final int limit, final String countryCode) throws McShopManagerException, Exception {
		mItemListHandler = new WeakReference<Handler>(handler);
		final WeakReference<Handler> handlerRef = mItemListHandler;
		
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				Handler handler = handlerRef.get();

				String tab_type = "p";
				// boardType 2 sends type "s"; any other value, such as 1, sends "p".
				if(boardType == 2)
					tab_type = "s";
								
		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	// user and currentLocation are read before the try block, so a null value ends the
		    	// worker with an exception and no handler message.
		    	messageParam.add(new McHttpParam("userid", user.getUserId()));
		    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
		    	
		    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
		    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
			   	messageParam.add(new McHttpParam("type", tab_type));
		    	messageParam.add(new McHttpParam("start_no",String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
		    	messageParam.add(new McHttpParam("cc", countryCode));

		    	CShopListRet shopListRet = new CShopListRet();
		    	ArrayList<CShop> shopList = new ArrayList<CShop>();
				try {
					
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getMyBoardList(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){		
						String r_code = node.getNodeValue();					
			
						if(r_code.equalsIgnoreCase("0")){
							// parsing data process									

							Node istores = document.getElementsByTagName("istores").item(0);
							// As in the filtered list, the first istores element and a numeric
							// total_count are required; a missing event_count leaves 0.
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							Node eventCountNode = attrMap.getNamedItem("event_count");
							int eventCount = 0;
							if(eventCountNode != null){
								eventCount = Integer.parseInt(eventCountNode.getNodeValue());							
							}
														
							synchronized (CMcShopManager.this) {
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;						
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
			
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
									CShop item = parseShop(node);
									shopList.add(item);
								}
							}
							}
			
							Log.d("getShopList","end of parsing");
			
							shopListRet.setShopList(shopList);
							shopListRet.setCount(totalCount);
							shopListRet.setEventCount(eventCount);
			
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();						
			
			
						}
						else{
							Log.d("requestGet","r_code ="+r_code);	
							handler.obtainMessage(-1).sendToTarget();						
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
	}

	
	/**
	 * Blocks the caller until the request returns and gives back a CShopListRet with the parsed
	 * shops, total and event count. If the response has no r_code, the empty result is returned
	 * without an error; a non-zero r_code throws McShopManagerException with the server message;
	 * every exception is logged and rethrown.
	 */
	public CShopListRet getShopItem(Location currentLocation, String ver, String userid, int cateNo, int itemNo, final String countryCode) throws McShopManagerException, Exception {

		McHttpApi webAPI = new McHttpApi(mCurrentLang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	messageParam.add(new McHttpParam("ver", ver));
    	messageParam.add(new McHttpParam("d_type", "android"));
    	messageParam.add(new McHttpParam("userid", userid));
    	// currentLocation must be non-null; this line runs outside the try block.
    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
    	messageParam.add(new McHttpParam("cate_no", String.valueOf(cateNo)));
    	messageParam.add(new McHttpParam("item_no", String.valueOf(itemNo)));
    	messageParam.add(new McHttpParam("cc", countryCode));

    	CShopListRet shopListRet = new CShopListRet();
    	ArrayList<CShop> shopList = new ArrayList<CShop>();

    	try{
	    	Document document = webAPI.getShopItem(messageParam);
	    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");

				if(node != null){
					String r_code = node.getNodeValue();

					if(r_code.equalsIgnoreCase("0")){
						// parsing data process

						Node istores = document.getElementsByTagName("istores").item(0);
						NamedNodeMap attrMap = istores.getAttributes();
						Node totalCountNode = attrMap.getNamedItem("total_count");
						int totalCount = Integer.parseInt(totalCountNode.getNodeValue());

						Node eventCountNode = attrMap.getNamedItem("event_count");
						int eventCount = 0;
						if(eventCountNode != null){
							eventCount = Integer.parseInt(eventCountNode.getNodeValue());
						}

						// Locks the manager for the same reason as the threaded lists: the path
						// fields and the shops parsed from them must come from this one response.
						synchronized (CMcShopManager.this) {
						mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
						mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
						if(mStoreImagePath.length() == 0)
							mStoreImagePath = mImagePath;
						mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");

						List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");

						for(int i=0; i<listItem.size(); i++){
							node = (Node)listItem.get(i);
							if(node != null){
								CShop item = parseShop(node);
								// Shops without a root category take the requested cateNo, as in
								// the filtered list.
								if(item.getRootCategoryId() == 0)
									item.setRootCategoryId(cateNo);
								shopList.add(item);
							}
						}
						}

						Log.d("getShopItem","end of parsing");

						shopListRet.setShopList(shopList);
						shopListRet.setCount(totalCount);
						shopListRet.setEventCount(eventCount);

		    		}
					else{
						Log.d("requestGet","r_code ="+r_code);
			    		// The server message, localized by the current language, becomes the
			    		// exception text the caller can show.
			    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
			    		throw new McShopManagerException(error);
					}
				}
    	}
    	catch(Exception e) {
    		Log.e("getShopItem", e.getMessage(),e);
    		throw e;
    	}

    	return shopListRet;

	}
	
	/**
	 * Search worker with the same 1, 3 and -1 messages. The cate_no parameter depends on
	 * searchType: main sends "0", category sends the category's id, directory main sends "500",
	 * and any other type sends no cate_no. cate is read only in the category case. This method
	 * declares no checked exceptions.
	 */
	public void getSearchListInThread(Handler handler, final Location currentLocation, final CCategory cate, 
			final String shopName, final int searchType, final int s_type, final int s_range, final int s_sort,
			final int startNo, final int limit, final String countryCode) {
		
		mSearchListHandler = new WeakReference<Handler>(handler);
				
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {	
				Handler handler = mSearchListHandler.get();
		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("cc", countryCode));
		    	
		    	// currentLocation is read inside run but before the try block, so a null location
		    	// ends the worker without any handler message.
		    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
		    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
		    	
		    	if(searchType == CMcConstant.SEARCH_TYPE_MAIN)
		    		messageParam.add(new McHttpParam("cate_no", "0"));
		    	else if(searchType == CMcConstant.SEARCH_TYPE_CATEGORY)
		    		messageParam.add(new McHttpParam("cate_no", String.valueOf(cate.getCategoryId())));
		    	else if(searchType == CMcConstant.SEARCH_TYPE_DIRECTORY_MAIN)
		    		messageParam.add(new McHttpParam("cate_no", "500")); // default value for Directory
		    	    	
		    	messageParam.add(new McHttpParam("start_no", String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
				// The shop name is passed without URLEncoder, unlike the text fields of the write
				// methods.
				messageParam.add(new McHttpParam("shop_name", shopName));
				messageParam.add(new McHttpParam("s_type", String.valueOf(s_type)));
				messageParam.add(new McHttpParam("s_range", String.valueOf(s_range)));
				messageParam.add(new McHttpParam("s_sort", String.valueOf(s_sort)));

		    	CShopListRet shopListRet = new CShopListRet();
		    	ArrayList<CShop> shopList = new ArrayList<CShop>();
				try {
					
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getSearchShop(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
						if(r_code.equalsIgnoreCase("0")){
							// The whole parse, including the istores lookup and the success
							// message, runs under the manager's lock.
							synchronized (CMcShopManager.this) {
							// parsing data process
			
							Node istores = document.getElementsByTagName("istores").item(0);
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
			
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
									CShop item = parseShop(node);
									shopList.add(item);
								}
							}
							shopListRet.setShopList(shopList);
							shopListRet.setCount(totalCount);
			
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();
							}
						}
						else {
							Log.d("requestGet","r_code ="+r_code);
				    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
							Message msg = handler.obtainMessage(-1);
							msg.obj = error;
							msg.sendToTarget();
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
	}
	
	/**
	 * Comment list worker for one category with the shared 1, 3 and -1 protocol; the result
	 * carries the parsed items, total and event count, and errors are logged with Log.e before -1
	 * is posted without text.
	 */
	public void getCmtListInThread(Handler handler, final Location currentLocation, final String userid,
			final int cateNo, final int startNo, final int limit, final String countryCode) throws McShopManagerException, Exception {

		mCmtListHandler = new WeakReference<Handler>(handler);

		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads the field when the worker starts; it is not a copy taken at call time.
				Handler handler = mCmtListHandler.get();

		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("userid", userid));
		    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
		    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
		    	messageParam.add(new McHttpParam("cate_no", String.valueOf(cateNo)));
		    	messageParam.add(new McHttpParam("start_no", String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
		    	messageParam.add(new McHttpParam("cc", countryCode));

		    	CShopListRet shopListRet = new CShopListRet();
		    	ArrayList<CShop> cmtList = new ArrayList<CShop>();
				try {

					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getCmtItemList(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");

					if(node != null){
						String r_code = node.getNodeValue();

						if(r_code.equalsIgnoreCase("0")){

							Node istores = document.getElementsByTagName("istores").item(0);
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());

							Node eventCountNode = attrMap.getNamedItem("event_count");
							int eventCount = 0;
							if(eventCountNode != null){
								eventCount = Integer.parseInt(eventCountNode.getNodeValue());
							}
							// The image paths are stored before the items are parsed because
							// parseShop builds image URLs from them.
							synchronized (CMcShopManager.this) {

							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");

							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");

							for(int i=0; i<listItem.size(); i++){

								node = (Node)listItem.get(i);
								if(node != null){

									CShop item = parseShop(node);
									if(item != null) {
										cmtList.add(item);
									}
								}
							}
							}
							shopListRet.setShopList(cmtList);
							shopListRet.setCount(totalCount);
							shopListRet.setEventCount(eventCount);

							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();
						}
						else {
							handler.obtainMessage(-1).sendToTarget();
						}
					}
				}
				catch(Exception e) {
					Log.e("getShopList", e.getMessage(),e);
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();

	}

	/**
	 * Group item list worker: b_item_no, item_no and type narrow the request, and the result
	 * carries the parsed items, total and event count. Message codes follow the other list
	 * workers.
	 */
	public void getGroupListInThread(Handler handler, final Location currentLocation, final String userid,
			final int cateNo, final int b_itemNo, final int itemNo, final String type, final int startNo, final int limit, final String countryCode) throws McShopManagerException, Exception {
		mGroupItemListHandler = new WeakReference<Handler>(handler);
		
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {	
				Handler handler = mGroupItemListHandler.get();
		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("userid", userid));
		    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
		    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
		    	messageParam.add(new McHttpParam("cate_no", String.valueOf(cateNo)));
		    	messageParam.add(new McHttpParam("b_item_no", String.valueOf(b_itemNo)));
		    	messageParam.add(new McHttpParam("item_no", String.valueOf(itemNo)));
		    	messageParam.add(new McHttpParam("type", type));
		    	messageParam.add(new McHttpParam("start_no", String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
		    	messageParam.add(new McHttpParam("cc", countryCode));

		    	CShopListRet shopListRet = new CShopListRet();
		    	ArrayList<CShop> cmtList = new ArrayList<CShop>();
				try {
					
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getGroupItemList(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
			
						if(r_code.equalsIgnoreCase("0")){
							// parsing data process									

							Node istores = document.getElementsByTagName("istores").item(0);
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							Node eventCountNode = attrMap.getNamedItem("event_count");
							int eventCount = 0;
							if(eventCountNode != null){
								eventCount = Integer.parseInt(eventCountNode.getNodeValue());							
							}
							
							synchronized (CMcShopManager.this) {
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;						
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
			
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
									CShop item = parseShop(node);
									if(item != null)
										cmtList.add(item);
								}
							}
							}
							shopListRet.setShopList(cmtList);
							shopListRet.setCount(totalCount);
							shopListRet.setEventCount(eventCount);
			
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();
						}
						else {
							handler.obtainMessage(-1).sendToTarget();
						}
					}
				}
				catch(Exception e) {
					Log.e("getShopList", e.getMessage(),e);
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
	}
	
	/**
	 * Notification list worker. Besides the shops, total and event count, the result is a
	 * CNotifListRet carrying four counters read from the document.
	 */
	public void getNotifListInThread(Handler handler, final Location currentLocation, final String userid,
			final int startNo, final int limit, final String countryCode) throws McShopManagerException, Exception {
		mNotifListHandler = new WeakReference<Handler>(handler);
		
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {	
				Handler handler = mNotifListHandler.get();
		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("userid", userid));
		    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
		    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
			   	messageParam.add(new McHttpParam("start_no", String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
		    	messageParam.add(new McHttpParam("cc", countryCode));

		    	CNotifListRet notifListRet = new CNotifListRet();
		    	ArrayList<CShop> notifList = new ArrayList<CShop>();
				try {
					
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getNotifList(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
			
						if(r_code.equalsIgnoreCase("0")){
							// parsing data process									

							Node istores = document.getElementsByTagName("istores").item(0);
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							Node eventCountNode = attrMap.getNamedItem("event_count");
							int eventCount = 0;
							if(eventCountNode != null){
								eventCount = Integer.parseInt(eventCountNode.getNodeValue());							
							}
							
							synchronized (CMcShopManager.this) {
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;						
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
							
							// Each counter is set only when its node has non-empty text, so absent
							// counters keep CNotifListRet's defaults; a non-numeric value throws
							// and ends in -1.
							String count = CMcXMLHelper.getSingleNodeValue(document, "nt_cnt");
							if(count != null && count.length() > 0)
								notifListRet.setNotificationTotalCount(Integer.parseInt(count));
							count = CMcXMLHelper.getSingleNodeValue(document, "snote_cnt");
							if(count != null && count.length() > 0)
								notifListRet.setSentNoteCount(Integer.parseInt(count));
							count = CMcXMLHelper.getSingleNodeValue(document, "rnote_cnt");
							if(count != null && count.length() > 0)
								notifListRet.setRecvNoteCount(Integer.parseInt(count));
							count = CMcXMLHelper.getSingleNodeValue(document, "urnote_cnt");
							if(count != null && count.length() > 0)
								notifListRet.setRecvUnReadNoteCount(Integer.parseInt(count));
							
			
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){

								node = (Node)listItem.get(i);
								if(node != null){
								
									CShop item = parseShop(node);
									notifList.add(item);
								
								}
							}
			
							Log.d("getShopList","end of parsing");
			
							}
							notifListRet.setShopList(notifList);
							notifListRet.setCount(totalCount);
							notifListRet.setEventCount(eventCount);
			
							Message msg = handler.obtainMessage(3);
							msg.obj = notifListRet;
							msg.sendToTarget();						
			
			
						}
						else{
							Log.d("requestGet","r_code ="+r_code);	
							handler.obtainMessage(-1).sendToTarget();						
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
	}
	
	/**
	 * Notification items for one date, sent as the date string given; the result has shops and
	 * total but no event count.
	 */
	public void getNotifItemListInThread(Handler handler, final Location currentLocation, final String userid,
			final String date, final int startNo, final int limit, final String countryCode) throws McShopManagerException, Exception {
		mNotifItemListHandler = new WeakReference<Handler>(handler);
		
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {	
				Handler handler = mNotifItemListHandler.get();
		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("userid", userid));
		    	messageParam.add(new McHttpParam("date", date));
		    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
		    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
			   	messageParam.add(new McHttpParam("start_no", String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
		    	messageParam.add(new McHttpParam("cc", countryCode));

		    	CShopListRet shopListRet = new CShopListRet();
		    	ArrayList<CShop> shopList = new ArrayList<CShop>();
				try {
					
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getNotifItemList(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
			
						if(r_code.equalsIgnoreCase("0")){
							// parsing data process									

							Node istores = document.getElementsByTagName("istores").item(0);
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							synchronized (CMcShopManager.this) {
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;						
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
			
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
									CShop item = parseShop(node);
									shopList.add(item);
								}
							}
							}

							shopListRet.setShopList(shopList);
							shopListRet.setCount(totalCount);
							
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();						
			
			
						}
						else{
							Log.d("requestGet","r_code ="+r_code);	
							handler.obtainMessage(-1).sendToTarget();						
						}
					}
				}
				catch(Exception e) {
					Log.e("recentShopList", e.getMessage(),e);
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
		
	}

	/**
	 * Collection list worker using the captured reference. Here the handler lookup and parameter
	 * building are inside the try block, so a null user reaches the catch.
	 */
	public void getCollectionListInThread(final Handler handler, final CUser user,
			 final int startNo, final int limit, final String countryCode) throws McShopManagerException, Exception {
		mItemListHandler = new WeakReference<Handler>(handler);
		final WeakReference<Handler> handlerRef = mItemListHandler;
		
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					// This local is scoped to the try block; the catch below therefore posts -1
					// through the method's final handler parameter, which the Runnable holds
					// strongly, not through the weak reference.
					Handler handler = handlerRef.get();
					
			    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
			    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
			    	messageParam.add(new McHttpParam("d_type", "android"));
			    	messageParam.add(new McHttpParam("userid", user.getUserId()));
			    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
					messageParam.add(new McHttpParam("start_no", String.valueOf(startNo)));
			    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
			    	messageParam.add(new McHttpParam("cc", countryCode));
	
			    	CShopListRet shopListRet = new CShopListRet();
			    	ArrayList<CShop> notifList = new ArrayList<CShop>();
			    	
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getCollectionList(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
			
						if(r_code.equalsIgnoreCase("0")){

							// Requires the first istores element and a numeric total_count, like
							// the other lists.
							Node istores = document.getElementsByTagName("istores").item(0);
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							synchronized (CMcShopManager.this) {
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;						
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
			
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
								
									CShop item = parseShop(node);
									notifList.add(item);
								
								}
							}
							}
			
							shopListRet.setShopList(notifList);
							shopListRet.setCount(totalCount);
			
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();						
			
			
						}
						else{
							Log.d("requestGet","r_code ="+r_code);	
							handler.obtainMessage(-1).sendToTarget();						
						}
					}
				}
				catch(Exception e) {
					Log.e("recentShopList", e.getMessage(),e);
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
	}
	
	/**
	 * Home list worker: categories go out as repeated cate[] parameters, then location and paging,
	 * with the same 1, 3 and -1 messages.
	 */
	public void homeListInThread(Handler handler, final Location currentLocation,
			final String userId, final List<String> cateList, final int startNo, final int limit, final String countryCode) throws Exception {
		mHomeListHandler = new WeakReference<Handler>(handler);
				
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {	
				Handler handler = mHomeListHandler.get();
		    	McHttpApi webAPI = new McHttpApi(mCurrentLang);
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("userid", userId));
		    	
				// Each entry must be numeric and the value -100 is left out; for ["3", "-100",
				// "7"] the request carries cate[]=3 and cate[]=7. A non-numeric entry throws
				// before the try block, so no handler message is sent.
				if(cateList != null && cateList.size() > 0){
					for(String cate : cateList){
						if(Integer.parseInt(cate) != -100)
							messageParam.add(new McHttpParam("cate[]", cate));
					}
				}
				
		    	messageParam.add(new McHttpParam("my_lat", String.valueOf(currentLocation.getLatitude())));
		    	messageParam.add(new McHttpParam("my_lng", String.valueOf(currentLocation.getLongitude())));
		    	messageParam.add(new McHttpParam("start_no", String.valueOf(startNo)));
		    	messageParam.add(new McHttpParam("limit", String.valueOf(limit)));
		    	messageParam.add(new McHttpParam("cc", countryCode));

		    	CShopListRet shopListRet = new CShopListRet();
		    	ArrayList<CShop> shopList = new ArrayList<CShop>();
				try {
					
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.getHomeList(messageParam);
			    	Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
			
						if(r_code.equalsIgnoreCase("0")){
							// parsing data process
			
							Node istores = document.getElementsByTagName("istores").item(0);
							NamedNodeMap attrMap = istores.getAttributes();
							Node totalCountNode = attrMap.getNamedItem("total_count");
							int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
			
							synchronized (CMcShopManager.this) {
							mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");
			
							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)istores, "istore");
			
							for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
									CShop item = parseShop(node);
								
									shopList.add(item);
								}
							}
							}

							shopListRet.setShopList(shopList);
							shopListRet.setCount(totalCount);
							
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();
						}
						else{
							Log.d("requestGet","r_code ="+r_code);	
							handler.obtainMessage(-1).sendToTarget();						
						}
					}
				}
				catch(Exception e) {
					Log.e("recentShopList", e.getMessage(),e);
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
		
	}

	/**
	 * Worker for the entries linked to one item, identified by category and b_seqno, with the same
	 * messages. Exceptions post -1 without logging.
	 */
	public void detailAdvInThread(Handler handler, final Location currentLocation,
			final String userId, final int cateId, final int b_seqno, final String countryCode) throws Exception {
		mDetailAdvHandler = new WeakReference<Handler>(handler);
				
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {	
				Handler handler = mDetailAdvHandler.get();
		    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		    	messageParam.add(new McHttpParam("d_type", "android"));
		    	messageParam.add(new McHttpParam("userid", userId));
		    	messageParam.add(new McHttpParam("cate_no", String.valueOf(cateId)));
		    	messageParam.add(new McHttpParam("b_seqno", String.valueOf(b_seqno)));		    	
		    	// Double.toString produces the same text as the String.valueOf calls used by the
		    	// other workers.
		    	messageParam.add(new McHttpParam("my_lat", Double.toString( currentLocation.getLatitude() )));
				messageParam.add(new McHttpParam("my_lng", Double.toString( currentLocation.getLongitude() ) ));
				messageParam.add(new McHttpParam("cc", countryCode));
				McHttpApi webAPI = new McHttpApi(mCurrentLang);

				// The same variable first holds r_code and is then reused for each istore element.
				Node node = null;
				try {
					handler.obtainMessage(1).sendToTarget();
			    	Document document = webAPI.detailAdvInfo(messageParam);
			    	node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
			
						if(r_code.equalsIgnoreCase("0")){
							// parsing data process
							CShopListRet shopListRet = new CShopListRet();
			    			// The result and list are created only on success, so nothing is
			    			// allocated for a failed request.
			    			ArrayList<CShop> shopList = new ArrayList<CShop>();
			    			
			    			NodeList nodeList = document.getElementsByTagName("istores");
			    			Node attraction_node = (Node)nodeList.item(0);
			    			NamedNodeMap attrMap = attraction_node.getAttributes();
			    			Node totalCountNode = attrMap.getNamedItem("total_count");
			    			int totalCount = Integer.parseInt(totalCountNode.getNodeValue());
							// Lock held while paths are stored and each item is parsed, as in the
							// other lists.
							synchronized (CMcShopManager.this) {

			    			mImagePath = CMcXMLHelper.getSingleNodeValue(document, "image_path");
							mStoreImagePath = CMcXMLHelper.getSingleNodeValue(document, "s_image_path");
							if(mStoreImagePath.length() == 0)
								mStoreImagePath = mImagePath;
							mAdImagePath = CMcXMLHelper.getSingleNodeValue(document, "ad_image_path");

							List<Element> listItem = CMcXMLHelper.getChildrenByTagName((Element)attraction_node, "istore");

			    			for(int i=0; i<listItem.size(); i++){
								node = (Node)listItem.get(i);
								if(node != null){
									CShop item = parseShop(node);
									shopList.add(item);
								}
							}
							}

							shopListRet.setShopList(shopList);
							shopListRet.setCount(totalCount);
							
							Message msg = handler.obtainMessage(3);
							msg.obj = shopListRet;
							msg.sendToTarget();						
			
			
						}
						else{
							Log.d("requestGet","r_code ="+r_code);	
							handler.obtainMessage(-1).sendToTarget();						
						}
					}
				}
				catch(Exception e) {
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();
		
	}

	/**
	 * Builds a CTab from one ic_tab element. The tabID attribute is required: if it is missing,
	 * the call on its value throws, and the calling worker reports -1. Each child value is parsed
	 * only when its text is non-empty, so absent ones keep CTab's defaults; a non-numeric value
	 * throws.
	 */
	private CTab parseTab(Node tab){
		Element tabElement = (Element)tab;
		NamedNodeMap attrMap = tab.getAttributes();
		String tmp = "";

		CTab tabObj = new CTab();
		tmp = attrMap.getNamedItem("tabID").getNodeValue();
		tabObj.setTabId(Integer.parseInt(tmp));

		// Pattern repeated for each numeric child: empty text means absent, any other text must
		// parse as an int.
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "t_all");
		if(tmp.length() > 0) {
			tabObj.setAll(Integer.parseInt(tmp));
		}
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "t_info");
		if(tmp.length() > 0) {
			tabObj.setInfo(Integer.parseInt(tmp));
		}
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "t_st");
		if(tmp.length() > 0) {
			tabObj.setSt(Integer.parseInt(tmp));
		}		
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "t_dt");
		if(tmp.length() > 0) {
			tabObj.setDt(Integer.parseInt(tmp));
		}		

		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "t_dp");
		if(tmp.length() > 0) {
			tabObj.setDp(Integer.parseInt(tmp));
		}
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "t_add");
		if(tmp.length() > 0) {
			tabObj.setTabCanAdd(Integer.parseInt(tmp));
		}
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "t_tp");
		if(tmp.length() > 0) {
			tabObj.setTabType(Integer.parseInt(tmp));
		}
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "c_no");
		if(tmp.length() > 0) {
			tabObj.setOCategoryId(Integer.parseInt(tmp));

		}
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "c_type");
		if(tmp.length() > 0) {
			tabObj.setOCType(Integer.parseInt(tmp));
		}
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "c_at");
		if(tmp.length() > 0) {
			tabObj.setOCActionType(Integer.parseInt(tmp));
		}
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "c_add");
		if(tmp.length() > 0) {
			tabObj.setOCCanAdd(Integer.parseInt(tmp));
		}
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "c_nt");
		if(tmp.length() > 0) {
			tabObj.setOCCanNote(Integer.parseInt(tmp));
		}		
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "c_rt");
		if(tmp.length() > 0) {
			tabObj.setOCCanRate(Integer.parseInt(tmp));
		}		
		
		tmp = CMcXMLHelper.getSingleNodeValue(tabElement, "c_rv");
		if(tmp.length() > 0) {
			tabObj.setOCCanReview(Integer.parseInt(tmp));
		}
		
		// The four name texts are copied as returned, with no emptiness check.
		tabObj.setZhs(CMcXMLHelper.getSingleNodeValue(tabElement, "t_zhs"));
		tabObj.setZht(CMcXMLHelper.getSingleNodeValue(tabElement, "t_zht"));
		tabObj.setKo(CMcXMLHelper.getSingleNodeValue(tabElement, "t_ko"));
		tabObj.setLocal(CMcXMLHelper.getSingleNodeValue(tabElement, "t_local"));

		return tabObj;
	}
	
	/**
	 * Builds one CShop from an istore element, reading each optional section from the first
	 * matching child. Order matters: istore_contacts is read before istore_pts, which reads the
	 * video link and website from it, and istore_pts sets the store type before istore_images
	 * picks an image base path. Group items are parsed by calling this method again. Present but
	 * non-numeric values throw NumberFormatException to the caller.
	 */
	private CShop parseShop(Node item){
		Node node = null;
		Element elementNode = (Element)item;
		List<Element> listItem = null;
		CShop shop = new CShop();

		NamedNodeMap attrMap = item.getAttributes();
		// The three identifying attributes are optional; a missing one leaves CShop's default
		// value.
		node = attrMap.getNamedItem("storeID");
		if(node != null){
			shop.setStoreId(Integer.parseInt(node.getNodeValue()));
		}

		//parsing categoryID
		node = attrMap.getNamedItem("categoryID");
		if(node != null){
			shop.setCategoryId(Integer.parseInt(node.getNodeValue()));
		}

		//parsing tabID
		node = attrMap.getNamedItem("tabID");
		if(node != null){
			shop.setTabId(Integer.parseInt(node.getNodeValue()));
			
		}

		//parsing istore_loc
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_loc");

		// Both coordinates must be non-empty to be used; lat "-33.8" with an empty lng sets 0.0
		// and 0.0. Without an istore_loc section the coordinates stay at CShop's defaults.
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);
			String tmpLatitude = CMcXMLHelper.getSingleNodeValue(element, "lat");
			String tmpLongitude = CMcXMLHelper.getSingleNodeValue(element, "lng");
			if(tmpLatitude.length() > 0 && tmpLongitude.length() > 0){
				shop.setLatitude(Double.parseDouble(tmpLatitude));
				shop.setLongitude(Double.parseDouble(tmpLongitude));
			}
			else{
				shop.setLatitude(0.0);
				shop.setLongitude(0.0);
			}
		}

		//parsing istore_name
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_name");
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);

			shop.setNameZhHans( CMcXMLHelper.getSingleNodeValue(element, "name_zhs"));
			shop.setNameZhHant(CMcXMLHelper.getSingleNodeValue(element, "name_zht"));
			shop.setNameKo(CMcXMLHelper.getSingleNodeValue(element, "name_ko"));
			shop.setNameLocal(CMcXMLHelper.getSingleNodeValue(element, "name_local"));
			shop.setNameCmt(CMcXMLHelper.getSingleNodeValue(element, "name_ct"));
			// The review id and review user are set only when present, so they keep their defaults
			// otherwise.
			String tmp = CMcXMLHelper.getSingleNodeValue(element, "r_seqno");
			if(tmp != null && tmp.length() > 0) {
				shop.setReviewId(Integer.parseInt(tmp));
			}
			tmp = CMcXMLHelper.getSingleNodeValue(element, "r_userid");
			if(tmp != null && tmp.length() > 0) {
				shop.setReviewUserId(tmp);
			}
			shop.setNameTitle(CMcXMLHelper.getSingleNodeValue(element, "name_tt"));
		}

		//parsing istore_title
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_title");
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);
			shop.setTitleZhHans(CMcXMLHelper.getSingleNodeValue(element, "title_zhs"));
			shop.setTitleZhHant(CMcXMLHelper.getSingleNodeValue(element, "title_zht"));
			shop.setTitleKo(CMcXMLHelper.getSingleNodeValue(element, "title_ko"));
			shop.setTitleLocal(CMcXMLHelper.getSingleNodeValue(element, "title_local"));
			
			// The video link is searched in the titles in a fixed order: simplified Chinese,
			// Korean, local, then traditional Chinese; the first non-empty title wins even if it
			// holds no link. The extracted URL then sets a YouTube thumbnail when one is found.
			String videoLink = null;
			
			if(shop.getTitleZhHans() != null && shop.getTitleZhHans().length() > 0)
				videoLink = shop.getTitleZhHans();
			else if (shop.getTitleKo() != null && shop.getTitleKo().length() > 0)
				videoLink = shop.getTitleKo();
			else if (shop.getTitleLocal() != null && shop.getTitleLocal().length() > 0)
				videoLink = shop.getTitleLocal();
			else if (shop.getTitleZhHant() != null && shop.getTitleZhHant().length() > 0)
				videoLink = shop.getTitleZhHant();
			else
				videoLink = "";
			
			// A thumbnail set here can be replaced later: the istore_pts section sets image_name
			// and then tries the video link and website again.
			videoLink = CMcHelper.extractVideoUrl(videoLink);
			if(videoLink != null && videoLink.length() > 0)
				setVideoThumbnail(shop, videoLink);
				
		}

		//parsing restate --> for real estate
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "restate");
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);

	        // Text fields of this section are kept whenever the node value is non-null, even when
	        // it is empty.
	        String tmp = CMcXMLHelper.getSingleNodeValue(element, "a_name");
	        // In this block an empty count or status node is skipped and keeps its default value.
	        if(tmp != null) {
	        		shop.setAdminName(tmp);
	        }
	        tmp = CMcXMLHelper.getSingleNodeValue(element, "p_t");
	        if(tmp != null) {
	        		shop.setPropertyType(tmp);
	        }
	        tmp = CMcXMLHelper.getSingleNodeValue(element, "price");
	        if(tmp != null) {
	        		shop.setRealEstatePrice(tmp);
	        }
	        tmp = CMcXMLHelper.getSingleNodeValue(element, "r_cnt");
	        if(tmp != null && tmp.length() > 0) {
	        		shop.setRoomCnt(Integer.parseInt(tmp));
	        }
	        tmp = CMcXMLHelper.getSingleNodeValue(element, "b_cnt");
	        if(tmp != null && tmp.length() > 0) {
	        		shop.setBathCnt(Integer.parseInt(tmp));
	        }
	        tmp = CMcXMLHelper.getSingleNodeValue(element, "g_cnt");
	        if(tmp != null && tmp.length() > 0) {
	        		shop.setGarageCnt(Integer.parseInt(tmp));
	        }
	        tmp = CMcXMLHelper.getSingleNodeValue(element, "a_d");
	        if(tmp != null) {
	        		shop.setAvailableDate(tmp);
	        }
	        tmp = CMcXMLHelper.getSingleNodeValue(element, "stus");
	        if(tmp != null && tmp.length() > 0) {
	        		shop.setPropertyStatus(Integer.parseInt(tmp));
	        }
		}

        listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "afinfo");
  		// Attached file data is stored as text for later use by the UI; nothing is downloaded
  		// here.
  		if(listItem.size() > 0){
  			Element element = (Element)listItem.get(0);

  	        String tmp = CMcXMLHelper.getSingleNodeValue(element, "a_title");
  	        if(tmp != null) {
  	        		shop.setAttachedFileTitle(tmp);
  	        }
  	        tmp = CMcXMLHelper.getSingleNodeValue(element, "a_fp");
  	        if(tmp != null) {
  	        		shop.setAttachedFilePath(tmp);
  	        }
  	        tmp = CMcXMLHelper.getSingleNodeValue(element, "a_fn");
  	        if(tmp != null) {
  	        		shop.setAttachedFileName(tmp);
  	        }  	     
  		}

        listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "pn_type");
  		// Colors are kept as strings; no parsing or validation happens here.
  		if(listItem.size() > 0){
  			Element element = (Element)listItem.get(0);

  	        String tmp = CMcXMLHelper.getSingleNodeValue(element, "pnt_name");
  	        if(tmp != null) {
  	        		shop.setNewsTypeName(tmp);
  	        }
  	        tmp = CMcXMLHelper.getSingleNodeValue(element, "pnt_lcolor");
  	        if(tmp != null) {
  	        		shop.setNewsTypeLeftColor(tmp);
  	        }
  	        tmp = CMcXMLHelper.getSingleNodeValue(element, "pnt_bgcolor");
  	        if(tmp != null) {
  	        		shop.setNewsTypeBGColor(tmp);
  	        }
  		}

		//parsing group field --> ItemList of Group View
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "group");
		// The first group element holds the child items: gitem elements, or mitem elements when
		// there is no gitem. getElementsByTagName searches all descendants, so items nested deeper
		// are collected too.
		if(listItem.size() > 0){
			ArrayList<CShop> uShopList = new ArrayList<CShop>(); 

			Element element = (Element)listItem.get(0);
	       	
			NodeList gItems = element.getElementsByTagName("gitem");
			if(gItems == null || (gItems != null && gItems.getLength() == 0))
				gItems = element.getElementsByTagName("mitem");
			
			// Each child is parsed by this same method, so it reads the same image paths and can
			// hold its own group in turn.
			for(int i=0; i<gItems.getLength(); i++){
				item = (Node)gItems.item(i);
				CShop gItem = parseShop(item);
				uShopList.add(gItem);
			}

			shop.setShopList(uShopList);
		}

		//parsing poll field
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "poll");
		// The poll's dates go to the shop; a main_event section later overwrites them when both
		// are present.
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);
			shop.setStartDate(CMcXMLHelper.getSingleNodeValue(element, "sdate"));
			shop.setEndDate(CMcXMLHelper.getSingleNodeValue(element, "edate"));
			
			CPoll poll = new CPoll();
			String temp = CMcXMLHelper.getSingleNodeValue(element, "poll_type");
			if(temp != null && temp.length() > 0) {
				poll.setPollType(Integer.parseInt(temp));
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(element, "vs_type");
			if(temp != null && temp.length() > 0) {
				poll.setVsType(Integer.parseInt(temp));
			}
			
			// Any positive number marks the poll as voted; "0" sets false and an empty value
			// leaves the default.
			temp = CMcXMLHelper.getSingleNodeValue(element, "u_vted");
			if(temp != null && temp.length() > 0) {
				poll.setVoted(Integer.parseInt(temp) > 0);
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(element, "t_cnt");
			if(temp != null && temp.length() > 0) {
				poll.setTotalUserCount(Integer.parseInt(temp));
			}
			
			// Answers are created only when ans elements exist; otherwise the poll keeps its
			// default answer list.
			NodeList answerItems = listItem.get(0).getElementsByTagName("ans");
			if(answerItems.getLength() > 0){
				poll.setAnswerList(new ArrayList<CPollAnswer>());
				
				for(int i=0; i<answerItems.getLength(); i++){
					item = (Node)answerItems.item(i);
					CPollAnswer pollAns = new CPollAnswer();
					
					element = (Element)item;
					temp = CMcXMLHelper.getSingleNodeValue(element, "a_no");
					if(temp != null && temp.length() > 0) {
						pollAns.setSeqno(Integer.parseInt(temp));
					}			

					temp = CMcXMLHelper.getSingleNodeValue(element, "u_cnt");
					if(temp != null && temp.length() > 0) {
						pollAns.setUserCount(Integer.parseInt(temp));
					}
					
					pollAns.setAnswerText(CMcXMLHelper.getSingleNodeValue(element, "a_desc"));
					
					String imgName = CMcXMLHelper.getSingleNodeValue(element, "a_img");
					pollAns.setAnswerImageName(imgName);
					
					// The answer image URL is mImagePath plus the UTF-8 URL-encoded name, with
					// every "+" then replaced by "%20": "my pic.jpg" becomes "my+pic.jpg" and then
					// "my%20pic.jpg".
					if(imgName != null && imgName.length() > 0) {
						String urlStr = "";
						try {
							urlStr = mImagePath + URLEncoder.encode( imgName, "UTF-8" );// encoding image name
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						urlStr = urlStr.replaceAll("\\+", "%20");
						pollAns.setImageDownloadPath(urlStr);
					}
					

					temp = CMcXMLHelper.getSingleNodeValue(element, "a_scr");
					if(temp != null && temp.length() > 0) {
						pollAns.setAnswerScore(Integer.parseInt(temp));
					}
		
					poll.getAnswerList().add(pollAns);
				}
			}
		
			shop.setPoll(poll);
			
		}

		//parsing istore_contacts 
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_contacts");
		// Contacts fill the phone, mail and web fields; vlink is stored as the video link that the
		// istore_pts section later checks for a YouTube id.
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);

			shop.setUserid( CMcXMLHelper.getSingleNodeValue(element, "userid"));
			shop.setPhone( CMcXMLHelper.getSingleNodeValue(element, "phone"));
			shop.setMobile( CMcXMLHelper.getSingleNodeValue(element, "mobile"));
			shop.setEmail( CMcXMLHelper.getSingleNodeValue(element, "email"));
			shop.setWebSite(CMcXMLHelper.getSingleNodeValue(element, "website"));
			shop.setVideoLink(CMcXMLHelper.getSingleNodeValue(element, "vlink"));
		}

		//parsing istore_addr
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_addr");
		if(listItem.size() > 0){
			
			Element element = (Element)listItem.get(0);
			// Each addr_cp sets the field named by its type from its name_local value; types are
			// compared without case, unknown or empty types are skipped, and a later component of
			// the same type overwrites an earlier one.
			NodeList addr_cps = element.getElementsByTagName("addr_cp");
			if(addr_cps.getLength() > 0){
				for(int i=0; i<addr_cps.getLength(); i++){
					Element addr_cp = (Element)addr_cps.item(i);
					String type = CMcXMLHelper.getSingleNodeValue(addr_cp, "type");
					if(type.length() > 0){

						if(type.equalsIgnoreCase("street_number")){
							shop.setStreetNumber(CMcXMLHelper.getSingleNodeValue(addr_cp, "name_local"));
						}
						else if(type.equalsIgnoreCase("street_name")){
							shop.setStreetName( CMcXMLHelper.getSingleNodeValue(addr_cp, "name_local"));
						}
						else if(type.equalsIgnoreCase("locality")){
							shop.setLocality( CMcXMLHelper.getSingleNodeValue(addr_cp, "name_local"));
						}
						else if(type.equalsIgnoreCase("administrative_area")){
							shop.setAdministrativeArea( CMcXMLHelper.getSingleNodeValue(addr_cp, "name_local"));
						}
						else if(type.equalsIgnoreCase("country")){
							shop.setCountry( CMcXMLHelper.getSingleNodeValue(addr_cp, "name_local"));
						}
						else if(type.equalsIgnoreCase("postal_code")){
							shop.setPostalCode( CMcXMLHelper.getSingleNodeValue(addr_cp, "name_local"));
						}
						else if(type.equalsIgnoreCase("country_code")){
							shop.setCountryCode( CMcXMLHelper.getSingleNodeValue(addr_cp, "name_local"));
						}
					}					
				}
			}
		}

		//parsing istore_event
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_event");
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);

			String temp = CMcXMLHelper.getSingleNodeValue(element, "event_no");
			// An empty event_no becomes 0, so event 0 marks a section without a number.
			if(temp.length() > 0){
				shop.setEventNo(Integer.parseInt(temp));
			}else{
				shop.setEventNo(0);
			}
			
			shop.setEventTitleZhHans(CMcXMLHelper.getSingleNodeValue(element, "title_zhs"));
			shop.setEventTitleZhHant(CMcXMLHelper.getSingleNodeValue(element, "title_zht"));
			shop.setEventTitleKo(CMcXMLHelper.getSingleNodeValue(element, "title_ko"));
			shop.setEventTitleLocal(CMcXMLHelper.getSingleNodeValue(element, "title_local"));

			shop.setEventUrl(CMcXMLHelper.getSingleNodeValue(element, "url_local"));

			shop.setEventDetailZhHans(CMcXMLHelper.getSingleNodeValue(element, "detail_zhs"));
			shop.setEventDetailZhHant(CMcXMLHelper.getSingleNodeValue(element, "detail_zht"));
			shop.setEventDetailKo(CMcXMLHelper.getSingleNodeValue(element, "detail_ko"));
			shop.setEventDetailLocal(CMcXMLHelper.getSingleNodeValue(element, "detail_local"));
		}

		//parsing bh (business hour)
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "bh");
		// Business hours need the manager's context for CBusinessHour; ph is parsed when
		// non-empty.
		if(listItem.size() > 0){
			Node ih_node = (Node)listItem.get(0);

			CBusinessHour businessHour = new CBusinessHour(mContext);

			Element ph_node = (Element)ih_node;
			String temp = CMcXMLHelper.getSingleNodeValue(ph_node , "ph");
			if(temp.length() > 0){
				businessHour.setPhType(Integer.parseInt(temp));
			}

			NodeList days = ph_node.getElementsByTagName("day");

			// Each day element must carry numeric id and cl children, since they are parsed with
			// no emptiness check; only the first h element gives the opening and closing times.
			for(int i=0; i<days.getLength(); i++){
				Node day = days.item(i);

				CBusinessDay businessDay = new CBusinessDay();

				if(day != null){
					Element day_node = (Element)day;
					
					businessDay.setDayId(Integer.parseInt(CMcXMLHelper.getSingleNodeValue(day_node, "id")));
					businessDay.setClosed(Integer.parseInt(CMcXMLHelper.getSingleNodeValue(day_node, "cl")));

					NodeList hs = day_node.getElementsByTagName("h");
					if(hs.getLength() > 0){
						Node tmpNode = (Node)hs.item(0);
						if(tmpNode != null){
							Element h_element = (Element)tmpNode;
							
							businessDay.setHourFrom(CMcXMLHelper.getSingleNodeValue(h_element, "hf"));
							businessDay.setHourTo(CMcXMLHelper.getSingleNodeValue(h_element, "ht"));
						}
					}

					businessHour.addDay(businessDay);
				}
			}

			shop.setBusinessHour(businessHour);
		}

		//parsing istore_pts attributes
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_pts");
		// Point-of-sale data: every numeric child here with an explicit else branch gets a default
		// when empty.
		if(listItem.size() > 0){
			Element pts_node = (Element)listItem.get(0);
			
			//parsing r_cid (root category_id) value
			String temp = CMcXMLHelper.getSingleNodeValue(pts_node, "r_cid");
			// An empty r_cid becomes 0, which some list workers then replace with the requested
			// category.
			if(temp.length() > 0){
				shop.setRootCategoryId(Integer.parseInt(temp));
			}
			else{
				shop.setRootCategoryId(0);
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "store_type");
			if(temp != null && temp.length() > 0){
				shop.setStoreType(Integer.parseInt(temp));
			}
			
			//parsing ad_type (sub category id is read for ad_type 10)
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "ad_type");
			// An empty ad_type becomes 9. With ad type 10 the n_opt value, when present, becomes
			// the sub category id.
			if(temp.length() > 0){
				int ad_type = Integer.parseInt(temp);
				shop.setAdType(ad_type);
				
				if(ad_type == 10){					
					temp = CMcXMLHelper.getSingleNodeValue(pts_node, "n_opt");
					if(temp != null && temp.length() > 0) {
						shop.setSubCategoryId(Integer.parseInt(temp));
					}					
				}
			}else{
				shop.setAdType(9);
			}
			
			//parsing rating
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "rating");
			if(temp.length() > 0){
				shop.setRating(Float.parseFloat(temp));
			}
			else{
				shop.setRating(0.0f);
			}
			
			//parsing r_cnt (review count) value
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "r_cnt");
			if(temp.length() > 0){
				shop.setReviewCount(Integer.parseInt(temp));
			}
			else{
				shop.setReviewCount(0);
			}
			
			//parsing a_type (action type) value
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "a_type");
			if(temp.length() > 0){
				shop.setActionType(Integer.parseInt(temp));
			}
			else{
				shop.setActionType(0);
			}
			
			// The download URL is mImagePath followed by the name as given, not URL-encoded. For
			// ad type 10 with store type 270 the text "pad_img" in the path is replaced by
			// "ebook". No URL is set when the path is empty.
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "image_name");
			if(temp != null && temp.length() > 0){
				shop.setImageName(temp);
				if(mImagePath != null && mImagePath.length() > 0) {
					String download_img_url = mImagePath;
					if(shop.getAdType() == 10 && shop.getStoreType() == 270) { // eBook
						download_img_url = mImagePath.replace("pad_img", "ebook");
					}
					shop.setImageDownloadUrl(download_img_url + temp);
				}
			}
						
			// A YouTube link in vlink (length above 1) wins; the website is tried only if vlink
			// gave no thumbnail. A found video replaces the image name and URL just set from
			// image_name.
			boolean isYoutube = false;
			
			String videoLink = shop.getVideoLink();
			if(videoLink.length() > 1) {
				isYoutube = setVideoThumbnail(shop, videoLink);
			}
			
			String websiteLink = shop.getWebSite();
			if(!isYoutube && websiteLink.length() > 0) {
				isYoutube = setVideoThumbnail(shop, websiteLink);
			}

			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "cdate");
			shop.setCreationDate(temp);
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "ndate");
			shop.setNotifDate(temp);
			
			// Integer.valueOf is unboxed into the setter; non-numeric text throws.
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "visit_count");
			if(temp.length() > 0){
				shop.setVisitCount(Integer.valueOf(temp));
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "locale_code");
			if(temp != null && temp.length() > 0){
				shop.setLocaleCode(temp);
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "sl_cnt");
			if(temp.length() > 0){
				shop.setGroupTotalCount(Integer.valueOf(temp));
			}
			
			// subname and color_bg both write the Korean title, and color_title the local title,
			// replacing values from istore_title; with both subname and color_bg present,
			// color_bg's text remains.
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "subname");
			if(temp != null && temp.length() > 0){
				shop.setTitleKo(temp);
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "l_cnt");
			if(temp != null && temp.length() > 0){
				shop.setLikeCount(Integer.valueOf(temp));
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "l_st");
			if(temp != null && temp.length() > 0){
				// Any positive number sets true, zero or a negative number sets false, an empty
				// value leaves the default.
				shop.setLikeStatus((Integer.valueOf(temp) > 0) ? true:false);
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "c_st");
			if(temp != null && temp.length() > 0){
				shop.setCollectStatus((Integer.valueOf(temp) > 0) ? true:false);
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "color_bg");
			if(temp != null && temp.length() > 0){
				shop.setTitleKo(temp);
			}
			
			temp = CMcXMLHelper.getSingleNodeValue(pts_node, "color_title");
			if(temp != null && temp.length() > 0){
				shop.setTitleLocal(temp);
			}
		}
		

		//parsing istore images
		ArrayList<CShopImage> imageList =  new ArrayList<CShopImage>();
		// The image list is set on every shop, empty when there is no istore_images section or no
		// img_cp elements.
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "istore_images");
		if(listItem.size() > 0){
			Element images_node = (Element)listItem.get(0);

			// An empty refresh rate becomes 0.
			String temp = CMcXMLHelper.getSingleNodeValue(images_node, "ad_refresh_rate");
			if(temp.length() > 0){
				shop.setAdRefreshRate(Integer.parseInt(temp));
			}
			else{
				shop.setAdRefreshRate(0);
			}

			// Each img_cp becomes one CShopImage; empty numeric children become 0 rather than
			// keeping a default.
			NodeList img_cp_nodes = images_node.getElementsByTagName("img_cp");
			if(img_cp_nodes.getLength() > 0){
				for(int i=0; i<img_cp_nodes.getLength(); i++){
					Node img_cp_node = img_cp_nodes.item(i);

					CShopImage image = new CShopImage();
					
					Element cp_node = (Element)img_cp_node;

					image.setImageTitle( CMcXMLHelper.getSingleNodeValue(cp_node, "i_title"));

					int i_type = 0;
					temp = CMcXMLHelper.getSingleNodeValue(cp_node, "i_type");
					if(temp != null && temp.length() > 0){
						i_type = Integer.parseInt(temp);
					}
					image.setImageType(i_type);

					int seqno = 0;
					temp = CMcXMLHelper.getSingleNodeValue(cp_node, "i_seqno");
					if(temp != null && temp.length() > 0){
						seqno = Integer.parseInt(temp);
					}
					image.setImageSeqNo(seqno);


					image.setImagePhone(CMcXMLHelper.getSingleNodeValue(cp_node, "i_phone"));
					image.setImageEmail(CMcXMLHelper.getSingleNodeValue(cp_node, "i_email"));
					image.setImageUrl(CMcXMLHelper.getSingleNodeValue(cp_node, "i_url"));
					String imgName = CMcXMLHelper.getSingleNodeValue(cp_node, "i_name");
					image.setImageName(imgName);
					

					int width = 0;
					temp = CMcXMLHelper.getSingleNodeValue(cp_node, "i_width");
					if(temp != null && temp.length() > 0){
						width = Integer.parseInt(temp);
					}
					image.setImageWidth(width);

					int height = 0;
					temp = CMcXMLHelper.getSingleNodeValue(cp_node, "i_height");
					if(temp != null && temp.length() > 0){
						height = Integer.parseInt(temp);
					}
					image.setImageHeight(height);
					
					// Base path choice: i_type 10 uses the ad path; otherwise store type 1 with a
					// non-empty store path uses the store path; everything else uses the general
					// path. For example, i_type 0 in a store type 1 shop with an s_image_path gets
					// that path plus the encoded name.
					String urlStr = "";
					try {
						if(i_type == 10)
							urlStr = mAdImagePath + URLEncoder.encode( imgName, "UTF-8" );// encoding image name
						else {
							if(shop.getStoreType() == 1 && mStoreImagePath.length() > 0)
								urlStr = mStoreImagePath + URLEncoder.encode( imgName, "UTF-8" );// encoding image name
							else						
								urlStr = mImagePath + URLEncoder.encode( imgName, "UTF-8" ); // encoding image name
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// URLEncoder writes spaces as "+", so they are turned into "%20" for use in a
					// URL path.
					urlStr = urlStr.replaceAll("\\+", "%20");
					image.setImageDownloadPath(urlStr);

					imageList.add(image);
				}
			}
		}

		// The list replaces any images CShop held, since the shop was created at the start of this
		// call.
		shop.setImages(imageList);
		
		// Main Event
		listItem = CMcXMLHelper.getChildrenByTagName(elementNode, "main_event");
		// Sale prices are stored as text; its sdate and edate overwrite those from a poll section.
		if(listItem.size() > 0){
			Element element = (Element)listItem.get(0);
			
			shop.setRetailPrice(CMcXMLHelper.getSingleNodeValue(element, "r_price"));
			shop.setSalePrice(CMcXMLHelper.getSingleNodeValue(element, "s_price"));
			shop.setStartDate(CMcXMLHelper.getSingleNodeValue(element, "sdate"));
			shop.setEndDate(CMcXMLHelper.getSingleNodeValue(element, "edate"));
		}
		
		return shop;
	}

	/**
	 * Returns true only when a thumbnail was set. Any link containing "youtu" passes the first
	 * check; the id must be longer than one character. For category 12 and id "abc", the image
	 * name becomes "12_abc.jpg", the download URL the hqdefault image for "abc", and the shop is
	 * marked as having a video.
	 */
	private boolean setVideoThumbnail(CShop shop, String videoLink) {
		boolean isYoutube = false;
		
		if(videoLink == null)
			return false;
		
		if(videoLink.contains("youtube") || videoLink.contains("youtu")) {
			String videoID = CMcHelper.extractVideoIdFromUrl(videoLink);
			if(videoID != null && videoID.length() > 1) {
				String video_img_name = String.format("http://img.youtube.com/vi/%s/hqdefault.jpg", videoID);
				shop.setImageName(String.format("%d_%s.jpg", shop.getCategoryId(), videoID));
				shop.setImageDownloadUrl(video_img_name);
				shop.setVideoAvailable(true);
				isYoutube = true;
			}
		}
		
		return isYoutube;
	}
	
	/**
	 * Creates a shop on the caller's thread. A null user returns 0 without a request. On r_code
	 * "0" the r_data value becomes the new id and any pending images are uploaded to it; a missing
	 * r_code or r_data returns 0; a non-zero r_code throws McShopManagerException. An image upload
	 * failure throws after the shop already exists on the server.
	 */
	public int addShop(CShop newShop, String lang, CUser user, final String countryCode) throws Exception{
		if(user == null){
			Log.d("addShop","Need login!!!!!");
			return 0;
		}

		int shopId = 0;
		
		McHttpApi webAPI = new McHttpApi(lang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
    	
    	messageParam.add(new McHttpParam("cate_no", String.valueOf(newShop.getCategoryId())));
    	
    	int tab_no = newShop.getTabId();
    	// tab_no is sent only for positive ids; zero or less leaves the parameter out.
    	if(tab_no > 0)
    		messageParam.add(new McHttpParam("tab_no", String.valueOf(tab_no)));    	
    	
    	// Name and title must be non-null: URLEncoder.encode throws on null, and this happens
    	// before the try block, so the error is not logged here.
    	String tmp = URLEncoder.encode(newShop.getName(lang), "UTF-8");
    	messageParam.add(new McHttpParam("name", tmp));
    	
    	if(newShop.getNameLocal() != null){
    		tmp = URLEncoder.encode(newShop.getNameLocal(), "UTF-8");
    		messageParam.add(new McHttpParam("name_local",tmp));
    	}
    	
    	tmp = URLEncoder.encode(newShop.getTitle(lang), "UTF-8");
    	messageParam.add(new McHttpParam("title", tmp));
    	
    	// Phone and country are always sent; the other contact and address fields are sent only
    	// when non-null.
    	messageParam.add(new McHttpParam("phone", newShop.getPhone()));
    	if(newShop.getMobile() != null){
    		messageParam.add(new McHttpParam("mobile", newShop.getMobile()));
    	}
    	if(newShop.getEmail() != null){
    		messageParam.add(new McHttpParam("email", newShop.getEmail()));
    	}
    	if(newShop.getWebSite() != null){
    		messageParam.add(new McHttpParam("website", newShop.getWebSite()));
    	}
    	if(newShop.getSubThoroughfare() != null){
    		messageParam.add(new McHttpParam("shop_no", newShop.getSubThoroughfare()));
    	}
    	if(newShop.getStreetNumber() != null){
    		messageParam.add(new McHttpParam("street_no", newShop.getStreetNumber()));
    	}
    	if(newShop.getStreetName() != null){
    		messageParam.add(new McHttpParam("street", newShop.getStreetName()));
    	}
    	if(newShop.getLocality() != null){
    		messageParam.add(new McHttpParam("suburb", newShop.getLocality()));
    	}
    	if(newShop.getAdministrativeArea() != null){
    		messageParam.add(new McHttpParam("state", newShop.getAdministrativeArea()));
    	}
    	if(newShop.getPostalCode() != null){
    		messageParam.add(new McHttpParam("post", newShop.getPostalCode()));
    	}
    	messageParam.add(new McHttpParam("country", newShop.getCountry()));    	
    	
    	messageParam.add(new McHttpParam("cc", countryCode));
    	messageParam.add(new McHttpParam("lang", lang));

		try {
			Document document = webAPI.userAddShop(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
				String r_code = node.getNodeValue();

				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					Node node2 = CMcXMLHelper.getSingleNode(document, "r_data");
		    		// r_data must be numeric; text such as "" throws NumberFormatException, which
		    		// is logged and rethrown.
		    		if(node2 != null){
			    		shopId = Integer.parseInt( node2.getNodeValue());
			    		if(newShop.getImages() != null && newShop.getImages().size() > 0){
			    			// Only images flagged for upload are sent, one request each, through
			    			// addShopImage.
			    			addShopImage(newShop.getImages(), shopId, user);
			    		}
		    		}
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, lang);
					throw new McShopManagerException(error);
				}
			}
		} catch (Exception e) {
			Log.e("addShop", e.getMessage(),e);
			throw e;
		}

		return shopId;
	}

	/**
	 * Updates the shop whose store id is sent as shop_seq_no, using the same fields as addShop
	 * apart from tab_no. Returns 0 for a null user, 1 after success or a response without r_code,
	 * and throws for a non-zero r_code or an upload failure.
	 */
	public int updateShop(CShop newShop, String lang, CUser user, final String countryCode) throws Exception{
		if(user == null){
			Log.d("updateShop","Need login!!!!!");
			return 0;
		}
		
		McHttpApi webAPI = new McHttpApi(lang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));

    	messageParam.add(new McHttpParam("cate_no", String.valueOf(newShop.getCategoryId())));
    	
    	String tmp = URLEncoder.encode(newShop.getName(lang), "UTF-8");
    	messageParam.add(new McHttpParam("name", tmp));
    	messageParam.add(new McHttpParam("shop_seq_no", String.valueOf(newShop.getStoreId())));
    	if(newShop.getNameLocal() != null){
    		tmp = URLEncoder.encode(newShop.getNameLocal(), "UTF-8");
    		messageParam.add(new McHttpParam("name_local",tmp));
    	}
    	tmp = URLEncoder.encode(newShop.getTitle(lang), "UTF-8");
    	messageParam.add(new McHttpParam("title", tmp));

    	messageParam.add(new McHttpParam("phone", newShop.getPhone()));
    	if(newShop.getMobile() != null){
    		messageParam.add(new McHttpParam("mobile", newShop.getMobile()));
    	}
    	if(newShop.getEmail() != null){
    		messageParam.add(new McHttpParam("email", newShop.getEmail()));
    	}
    	if(newShop.getWebSite() != null){
    		messageParam.add(new McHttpParam("website", newShop.getWebSite()));
    	}
    	if(newShop.getSubThoroughfare() != null){
    		messageParam.add(new McHttpParam("shop_no", newShop.getSubThoroughfare()));
    	}
    	if(newShop.getStreetNumber() != null){
    		messageParam.add(new McHttpParam("street_no", newShop.getStreetNumber()));
    	}
    	if(newShop.getStreetName() != null){
    		messageParam.add(new McHttpParam("street", newShop.getStreetName()));
    	}
    	if(newShop.getLocality() != null){
    		messageParam.add(new McHttpParam("suburb", newShop.getLocality()));
    	}
    	if(newShop.getAdministrativeArea() != null){
    		messageParam.add(new McHttpParam("state", newShop.getAdministrativeArea()));
    	}
    	if(newShop.getPostalCode() != null){
    		messageParam.add(new McHttpParam("post", newShop.getPostalCode()));
    	}
    	messageParam.add(new McHttpParam("country", newShop.getCountry()));
    	
    	messageParam.add(new McHttpParam("cc", countryCode));
    	messageParam.add(new McHttpParam("lang", lang));
		
		try {
			Document document = webAPI.userUpdateShop(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
				String r_code = node.getNodeValue();

				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					
					// New images are uploaded against the existing store id after the field update
					// succeeded.
					if(newShop.getImages() != null && newShop.getImages().size() > 0){
		    			addShopImage(newShop.getImages(), newShop.getStoreId(), user);
		    		}
					
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, lang);
					throw new McShopManagerException(error);
				}
			}
		} catch (Exception e) {
			Log.e("updateShop", e.getMessage(),e);
			throw e;
		}

		return 1;
	}
	
	/**
	 * Creates a personal ad: name and title go out as encoded subject and content, ad_type always,
	 * sub category and tab only when positive. After a numeric r_data id, the attached file is
	 * uploaded first, then pending images through addPersonalAdImage; a failed file upload throws
	 * before any image is sent.
	 */
	public int addPersonalAd(CShop newShop, String lang, CUser user, String country, String locale) throws Exception {

		if(user == null){
			Log.d("addPersonalAd","Need login!!!!!");
			return 0;
		}

		int shopId = 0;
		
		McHttpApi webAPI = new McHttpApi(lang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
    	
    	messageParam.add(new McHttpParam("cate_no", String.valueOf(newShop.getCategoryId())));

    	int subcate_no = newShop.getSubCategoryId();
    	if(subcate_no > 0)
    		messageParam.add(new McHttpParam("subcate_no", String.valueOf(subcate_no)));
    	
    	int tab_no = newShop.getTabId();
    	if(tab_no > 0)
    		messageParam.add(new McHttpParam("tab_no", String.valueOf(tab_no)));    	
    	
    	messageParam.add(new McHttpParam("ad_type", String.valueOf(newShop.getAdType())));
    	    	
    	messageParam.add(new McHttpParam("phone", newShop.getPhone()));
    	if(newShop.getMobile() != null){
    		messageParam.add(new McHttpParam("mobile", newShop.getMobile()));
    	}
    	if(newShop.getEmail() != null){
    		messageParam.add(new McHttpParam("email", newShop.getEmail()));
    	}
    	if(newShop.getWebSite() != null){
    		messageParam.add(new McHttpParam("website", newShop.getWebSite()));
    	}    	

    	String tmp = URLEncoder.encode(newShop.getName(lang), "UTF-8");
    	messageParam.add(new McHttpParam("subject", tmp));
    	
    	tmp = URLEncoder.encode(newShop.getTitle(lang), "UTF-8");
    	messageParam.add(new McHttpParam("content", tmp));
    
    	// Price and period params for store type 101
    	if(newShop.getStoreType() == 101) {
        	
        	if(newShop.getRetailPrice() != null){
        		messageParam.add(new McHttpParam("o_price", newShop.getRetailPrice()));
        	}
        	if(newShop.getSalePrice() != null){
        		messageParam.add(new McHttpParam("s_price", newShop.getSalePrice()));
        	}
        	if(newShop.getStartDate() != null){
        		messageParam.add(new McHttpParam("sdate", newShop.getStartDate()));
        	}
        	if(newShop.getEndDate() != null){
        		messageParam.add(new McHttpParam("edate", newShop.getEndDate()));
        	}
    	}
    	
    	// Address    	
    	if(newShop.getSubThoroughfare() != null){
    		messageParam.add(new McHttpParam("shop_no", newShop.getSubThoroughfare()));
    	}
    	if(newShop.getStreetNumber() != null){
    		messageParam.add(new McHttpParam("street_no", newShop.getStreetNumber()));
    	}
    	if(newShop.getStreetName() != null){
    		messageParam.add(new McHttpParam("street", newShop.getStreetName()));
    	}
    	if(newShop.getLocality() != null){
    		messageParam.add(new McHttpParam("suburb", newShop.getLocality()));
    	}
    	if(newShop.getAdministrativeArea() != null){
    		messageParam.add(new McHttpParam("state", newShop.getAdministrativeArea()));
    	}
    	if(newShop.getPostalCode() != null){
    		messageParam.add(new McHttpParam("post", newShop.getPostalCode()));
    	}
    	if(newShop.getCountry() != null){
    		messageParam.add(new McHttpParam("country", newShop.getCountry()));
    	}
    	messageParam.add(new McHttpParam("locale", locale));
    	messageParam.add(new McHttpParam("cc", country));
    	messageParam.add(new McHttpParam("lang", lang));

		try {
			
			Document document = webAPI.userAddPersonalAd(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
				String r_code = node.getNodeValue();

				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					Node node2 = CMcXMLHelper.getSingleNode(document, "r_data");
		    		if(node2 != null){
			    		shopId = Integer.parseInt( node2.getNodeValue());
			    		Uri fileUri = newShop.getAttachedFileUri();
			    		// A non-null Uri other than the Uri.EMPTY constant counts as an
			    		// attachment; the comparison is by reference.
			    		if(fileUri != null && fileUri != Uri.EMPTY){
			    			addArchiveFile(fileUri, newShop.getAttachedFileName(), shopId, user);
			    		}
			    		if(newShop.getImages() != null && newShop.getImages().size() > 0){
			    			addPersonalAdImage(newShop.getImages(), shopId, user);
			    		}
		    		}
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, lang);
					throw new McShopManagerException(error);
				}
			}
		} catch (Exception e) {
			Log.e("addShop", e.getMessage(),e);
			throw e;
		}

		return shopId;
	}

	/**
	 * Updates a personal ad by store id. tab_no is sent even when zero. On success the response's
	 * lat and lng are written back into newShop, then the attachment and pending images are
	 * uploaded. Returns 0 for a null user, 1 otherwise unless an exception is thrown.
	 */
	public int updatePersonalAd(CShop newShop, String lang, CUser user, String country, String locale) throws Exception{
		if(user == null){
			Log.d("updatePersonalAd","Need login!!!!!");
			return 0;
		}

		McHttpApi webAPI = new McHttpApi(lang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
    	
    	messageParam.add(new McHttpParam("cate_no", String.valueOf(newShop.getCategoryId())));
    	
    	messageParam.add(new McHttpParam("tab_no", String.valueOf(newShop.getTabId())));

    	messageParam.add(new McHttpParam("locale", locale));
    	messageParam.add(new McHttpParam("shop_seq_no", String.valueOf(newShop.getStoreId())));
    	messageParam.add(new McHttpParam("ad_type", String.valueOf(newShop.getAdType())));
    	    	
    	messageParam.add(new McHttpParam("phone", newShop.getPhone()));
    	if(newShop.getMobile() != null){
    		messageParam.add(new McHttpParam("mobile", newShop.getMobile()));
    	}
    	if(newShop.getEmail() != null){
    		messageParam.add(new McHttpParam("email", newShop.getEmail()));
    	}
    	if(newShop.getWebSite() != null){
    		messageParam.add(new McHttpParam("website", newShop.getWebSite()));
    	}
    	
    	String tmp = URLEncoder.encode(newShop.getName(lang), "UTF-8");
    	messageParam.add(new McHttpParam("subject", tmp));
    	
    	tmp = URLEncoder.encode(newShop.getTitle(lang), "UTF-8");
    	messageParam.add(new McHttpParam("content", tmp));
    	
    	if(newShop.getSubThoroughfare() != null){
    		messageParam.add(new McHttpParam("shop_no", newShop.getSubThoroughfare()));
    	}
    	if(newShop.getStreetNumber() != null){
    		messageParam.add(new McHttpParam("street_no", newShop.getStreetNumber()));
    	}
    	if(newShop.getStreetName() != null){
    		messageParam.add(new McHttpParam("street", newShop.getStreetName()));
    	}
    	if(newShop.getLocality() != null){
    		messageParam.add(new McHttpParam("suburb", newShop.getLocality()));
    	}
    	if(newShop.getAdministrativeArea() != null){
    		messageParam.add(new McHttpParam("state", newShop.getAdministrativeArea()));
    	}
    	if(newShop.getPostalCode() != null){
    		messageParam.add(new McHttpParam("post", newShop.getPostalCode()));
    	}
    	if(newShop.getCountry() != null){
    		messageParam.add(new McHttpParam("country", newShop.getCountry()));
    	}    	
    	
    	messageParam.add(new McHttpParam("cc", country));
    	messageParam.add(new McHttpParam("lang", lang));
		
		try {
			Document document = webAPI.userUpdatePersonalAd(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
				String r_code = node.getNodeValue();

				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");					
					
					// Coordinates are copied only when longer than one character, so a value such
					// as "0" leaves newShop unchanged; other non-numeric text throws.
					String latitude = CMcXMLHelper.getSingleNodeValue(document, "lat");
					if(latitude != null && latitude.length() > 1)
						newShop.setLatitude(Double.parseDouble(latitude));
					
					String longitude = CMcXMLHelper.getSingleNodeValue(document, "lng");
					if(longitude != null && longitude.length() > 1)
						newShop.setLongitude(Double.parseDouble(longitude));
					
					Uri fileUri = newShop.getAttachedFileUri();
		    		if(fileUri != null && fileUri != Uri.EMPTY){		    			
		    			addArchiveFile(fileUri, newShop.getAttachedFileName(), newShop.getStoreId(), user);
		    		}
		    		if(newShop.getImages() != null && newShop.getImages().size() > 0){
		    			addPersonalAdImage(newShop.getImages(), newShop.getStoreId(), user);
		    		}
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, lang);
					throw new McShopManagerException(error);
				}
			}
		} catch (Exception e) {
			Log.e("updatePersonalAd", e.getMessage(),e);
			throw e;
		}

		return 1;
	}
	
	/**
	 * Adds an event to a shop with its start and end dates. Title and detail are URL-encoded and
	 * must be non-null. r_data is parsed as the event number, so a success response with empty or
	 * non-numeric r_data throws; returns 0 for a null user or a response without r_code.
	 */
	public int addEvent(CEvent newEvent, CUser user) throws Exception{
		if(user == null){
			Log.d("addEvent","user is null");
			return 0;
		}

		int eventNo = 0;
		McHttpApi webAPI = new McHttpApi(mCurrentLang);
		ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		messageParam.add(new McHttpParam("userid", user.getUserId()));
		messageParam.add(new McHttpParam("passwd", user.getPasswd()));
		messageParam.add(new McHttpParam("shop_seq_no", String.valueOf(newEvent.getShopId())));

		messageParam.add(new McHttpParam("sdate", newEvent.getSdate()));
		messageParam.add(new McHttpParam("edate", newEvent.getEdate()));

		String tmp = URLEncoder.encode(newEvent.getTitle(), "UTF-8");
		messageParam.add(new McHttpParam("title", tmp));
		tmp = URLEncoder.encode(newEvent.getDetail(), "UTF-8");
		messageParam.add(new McHttpParam("detail", tmp));

		try {
			Document document = webAPI.userAddEvent(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
				String r_code = node.getNodeValue();

				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					String data = CMcXMLHelper.getSingleNodeValue(document, "r_data");
					eventNo = Integer.parseInt( data);
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
					String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
					throw new McShopManagerException(error);
				}
			}
		} catch (Exception e) {
			Log.e("addEvent", e.getMessage(),e);
			throw e;
		}

		return eventNo;
	}

	/**
	 * Updates title and detail of an event; the dates are not sent. Returns 1 on success, 0 for a
	 * null user or a missing r_code, and throws on a non-zero r_code.
	 */
	public int updateEvent(CEvent newEvent, CUser user) throws Exception{
		if(user == null){
			Log.d("updateEvent","user is null");
			return 0;
		}

		McHttpApi webAPI = new McHttpApi(mCurrentLang);
		ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
		messageParam.add(new McHttpParam("userid", user.getUserId()));
		messageParam.add(new McHttpParam("passwd", user.getPasswd()));
		messageParam.add(new McHttpParam("shop_seq_no", String.valueOf(newEvent.getShopId())));

		String tmp = URLEncoder.encode(newEvent.getTitle(), "UTF-8");
		messageParam.add(new McHttpParam("title", tmp));
		tmp = URLEncoder.encode(newEvent.getDetail(), "UTF-8");
		messageParam.add(new McHttpParam("detail", tmp));
		messageParam.add(new McHttpParam("event_no", String.valueOf(newEvent.getEventNo())));

		try {
			Document document = webAPI.userUpdateEvent(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
				String r_code = node.getNodeValue();

				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					return 1;
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
					String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
					throw new McShopManagerException(error);
				}
			}
		} catch (Exception e) {
			Log.e("updateEvent", e.getMessage(),e);
			throw e;
		}

		return 0;
	}

	/**
	 * Uploads one attached file for the ad through doArchiveFileUpload with the manager's context.
	 * Success only logs; a non-zero r_code throws McShopManagerException and other exceptions are
	 * logged and rethrown.
	 */
	private void addArchiveFile(Uri fileUri, String filename, int shopId, CUser user) throws McShopManagerException, Exception{
		try {
			McHttpApi webAPI = new McHttpApi(mCurrentLang);
			Document document = webAPI.doArchiveFileUpload(mContext, fileUri, filename, user.getUserId(), user.getPasswd(), shopId);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
				String r_code = node.getNodeValue();

				if(r_code.equalsIgnoreCase("0")){

					Node node2 = CMcXMLHelper.getSingleNode(document, "r_data");
		    		if(node2 != null){
		    			String data = node2.getNodeValue();
		    			if(data != null && data.length() > 0){		    				
		    				
		    			}
		    		}

					Log.d("requestGet","r_code = 0");
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
					throw new McShopManagerException(error);
				}
			}
		} catch (Exception e) {
			Log.e("addArchiveFile", e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Uploads each image whose flag is 1 and type is 0, in list order, with upload mode 1; other
	 * images are skipped. Stops at the first failure, leaving earlier images already marked as
	 * uploaded. Returns 0 whenever it finishes without an exception.
	 */
	public int addPersonalAdImage(ArrayList<CShopImage> shopImages, int shopId, CUser user) throws McShopManagerException, Exception{
		try {
			McHttpApi webAPI = new McHttpApi(mCurrentLang);
			for(CShopImage image : shopImages){
				if(image.getFlag() == 1 && image.getImageType() == 0){
					File file = new File( image.getImageFullPath() );

					Document document = webAPI.doImageFileUpload(file, user.getUserId(), user.getPasswd(), shopId, 1);
					Node node = CMcXMLHelper.getSingleNode(document, "r_code");

					if(node != null){
						String r_code = node.getNodeValue();

						if(r_code.equalsIgnoreCase("0")){
							// Clearing the flag marks the image as uploaded, so a later call with
							// the same list does not send it again.
							image.setFlag(0);
                            
                            Node node2 = CMcXMLHelper.getSingleNode(document, "r_data");
				    		if(node2 != null){
				    			String data = node2.getNodeValue();
				    			if(data != null && data.length() > 0){
				    				
				    				// The local file is copied into the cache directory under the
				    				// server's file name; only after a successful copy does the
				    				// image take that name and the original get scheduled for
				    				// deletion.
				    				String newImageFullPath = String.format("%s/%s", mContext.getCacheDir().getAbsolutePath(), data);
				    				if(CMcHelper.copyFile(file, newImageFullPath)){
				    					image.setImageName(data);
				    					// deleteOnExit removes the file only when the Java runtime
				    					// exits normally, not right away.
				    					file.deleteOnExit();
				    				}
				    			}
				    		}

							Log.d("requestGet","r_code = 0");
						}
						else{
							Log.d("requestGet","r_code ="+r_code);
				    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
							throw new McShopManagerException(error);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("addPersonalAdImage", e.getMessage(),e);
			throw e;
		}

		return 0;
	}
    
	/**
	 * Same loop as addPersonalAdImage but with upload mode 0, used for shops created or updated by
	 * addShop and updateShop.
	 */
	public int addShopImage(ArrayList<CShopImage> shopImages, int shopId, CUser user) throws McShopManagerException, Exception{
		McHttpApi webAPI = new McHttpApi(mCurrentLang);
		try {
			for(CShopImage image : shopImages){
				if(image.getFlag() == 1 && image.getImageType() == 0){
					File file = new File( image.getImageFullPath() );

					Document document = webAPI.doImageFileUpload(file, user.getUserId(), user.getPasswd(), shopId, 0);
					Node node = CMcXMLHelper.getSingleNode(document, "r_code");

					if(node != null){
						String r_code = node.getNodeValue();

						if(r_code.equalsIgnoreCase("0")){
							image.setFlag(0);
                            
                            Node node2 = CMcXMLHelper.getSingleNode(document, "r_data");
				    		if(node2 != null){
				    			String data = node2.getNodeValue();
				    			if(data != null && data.length() > 0){
				    				
				    				String newImageFullPath = String.format("%s/%s", mContext.getCacheDir().getAbsolutePath(), data);
				    				if(CMcHelper.copyFile(file, newImageFullPath)){
				    					image.setImageName(data);
				    					file.deleteOnExit();
				    				}
				    			}
				    		}

							Log.d("requestGet","r_code = 0");
						}
						else{
							Log.d("requestGet","r_code ="+r_code);
				    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
							throw new McShopManagerException(error);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("addShop", e.getMessage(),e);
			throw e;
		}

		return 0;
	}

	/**
	 * Deletes a shop by id. Returns true on r_code "0", false for a null user or a response
	 * without r_code, and throws McShopManagerException with the server text otherwise.
	 */
	public boolean deleteShop(int shopId, CUser user) throws McShopManagerException,  Exception{
		if(user == null){
			Log.d("deleteShop","user is null");
			return false;
		}		
		
		McHttpApi webAPI = new McHttpApi(mCurrentLang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
    	messageParam.add(new McHttpParam("shop_seq_no", String.valueOf(shopId)));

		try {
			Document document = webAPI.userDeleteShop(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");
			if(node != null){
				String r_code = node.getNodeValue();
				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					return true;
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
					throw new McShopManagerException(error);
				}
			}

		} catch (Exception e) {
			Log.e("deleteShop", e.getMessage(),e);
			throw e;
		}

		return false;
	}

	/**
	 * Same flow as deleteShop, sent to the personal ad delete request.
	 */
	public boolean deletePersonalAd(int shopId, CUser user) throws McShopManagerException, Exception{
		if(user == null){
			Log.d("deletePersonalAd","user is null");
			return false;
		}

		McHttpApi webAPI = new McHttpApi(mCurrentLang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
    	messageParam.add(new McHttpParam("shop_seq_no", String.valueOf(shopId)));

		try {
			Document document = webAPI.userDeletePersonalAd(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");
			if(node != null){
				String r_code = node.getNodeValue();
				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					return true;
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
					throw new McShopManagerException(error);
				}
			}

		} catch (Exception e) {
			Log.e("deletePersonalAd", e.getMessage(),e);
			throw e;
		}

		return false;
	}
	
	/**
	 * Deletes one photo of a shop; type and file name are sent as given, without URL encoding.
	 * Return values and errors follow deleteShop.
	 */
	public boolean deletePhoto(int shopId, String filename, String type, CUser user) throws McShopManagerException, Exception{
		if(user == null){
			Log.d("deletePhoto","user is null");
			return false;
		}
		
		McHttpApi webAPI = new McHttpApi(mCurrentLang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
    	messageParam.add(new McHttpParam("shop_seq_no", String.valueOf(shopId)));

    	messageParam.add(new McHttpParam("type", type));
		messageParam.add(new McHttpParam("file_name", filename));

		try {
			Document document = webAPI.userDeletePhoto(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");
			if(node != null){
				String r_code = node.getNodeValue();
				if(r_code.equalsIgnoreCase("0")){
					Log.d("requestGet","r_code = 0");
					return true;
				}
				else{
					Log.d("requestGet","r_code ="+r_code);
		    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
					throw new McShopManagerException(error);
				}
			}

		} catch (Exception e) {
			Log.e("deletePhoto", e.getMessage(),e);
			throw e;
		}

		return false;
	}

	/**
	 * Posts a rating and comment for an item. Returns null for a null user or a response without
	 * r_code; on success returns a CReviewResult with the review count and value when those nodes
	 * are non-empty. A non-zero r_code throws McShopManagerException whose error code is that
	 * r_code.
	 */
	public CReviewResult userCommentReview(CUser user, int shopId, float rate, String comment, int type) throws Exception {
		if(user == null){
			return null;
		}
		
		String tab_type = "p";
		// type 1 sends "s" and any other value sends "p", as in getMyBoardListInThread.
		if(type == 1)
			tab_type = "s";		
		
		CReviewResult reviewResult = null;
		
		McHttpApi webAPI = new McHttpApi(mCurrentLang);
    	ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
    	messageParam.add(new McHttpParam("cmd_type", "w"));
    	messageParam.add(new McHttpParam("userid", user.getUserId()));
    	messageParam.add(new McHttpParam("passwd", user.getPasswd()));
    	messageParam.add(new McHttpParam("b_seqno", String.valueOf(shopId)));

		// The rating is sent as Java's float text, for example 4.5f becomes "4.5".
		messageParam.add(new McHttpParam("rating", String.valueOf(rate)));

		// The comment must be non-null, since encoding runs before the try block.
		String tmp = URLEncoder.encode(comment, "UTF-8");
		messageParam.add(new McHttpParam("cmt", tmp));
		messageParam.add(new McHttpParam("type", tab_type));
		
		try {
			Document document = webAPI.userCreateReviewItem(messageParam);
			Node node = CMcXMLHelper.getSingleNode(document, "r_code");

			if(node != null){
			    String r_code = node.getNodeValue();

			    if(!r_code.equalsIgnoreCase("0")){
			        Log.d("requestGet", "r_code =" + r_code);
			        // The code becomes the exception's error code, for example "3" gives 3; a
			        // non-numeric r_code throws NumberFormatException instead of
			        // McShopManagerException.
			        int errorCode = Integer.parseInt(r_code);
			        String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
			        McShopManagerException ex = new McShopManagerException(error);
			        ex.setErrorCode(errorCode);
			        throw ex;
			    } else{	            	
			        Log.d("requestGet", "r_code = 0");				        

			        reviewResult = new CReviewResult();
			        tmp = CMcXMLHelper.getSingleNodeValue(document, "r_cnt");
			        if(tmp != null && tmp.length() > 0)
			        	reviewResult.setReviewCount(Integer.parseInt(tmp));
			        tmp = CMcXMLHelper.getSingleNodeValue(document, "value");
			        if(tmp != null && tmp.length() > 0)
			        	reviewResult.setValue(Float.parseFloat(tmp));
                }

		    }
		} catch (Exception e) {
			throw e;
		}

		return reviewResult;
	}
	
	/**
	 * Worker that creates a poll: posts 1, sends the question, answers, dates and locale, and on
	 * r_code "0" uploads poll and answer images and posts 3 with the poll id in arg1 (0 when
	 * r_data is missing). A non-zero r_code posts -1 with the server text in obj; exceptions post
	 * -1 with no text.
	 */
	public void addPoll(Handler handler,final CPoll poll, final CUser user, final String locale) throws Exception {
		mPollHandler = new WeakReference<Handler> (handler);				
		Thread thr = new Thread( new Runnable() {
			@Override
			public void run() {
				
				Handler handler = mPollHandler.get();
				
				try {
					handler.obtainMessage(1).sendToTarget();
			    					
					ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();
					
					messageParam.add(new McHttpParam("userid", user.getUserId()));
					messageParam.add(new McHttpParam("passwd", user.getPasswd()));
					messageParam.add(new McHttpParam("cate_no", String.valueOf(poll.getCategoryId())));
					messageParam.add(new McHttpParam("ad_type", String.valueOf(poll.getAdType())));
					
					messageParam.add(new McHttpParam("poll_type", String.valueOf(poll.getPollType())));
					
					String tmp = URLEncoder.encode(poll.getQuestionTitle(), "UTF-8");
					messageParam.add(new McHttpParam("q_title", tmp));
					
					tmp = URLEncoder.encode(poll.getQuestionDesc(), "UTF-8");
					messageParam.add(new McHttpParam("q_desc", tmp));
					
					// vs_type is sent only for poll type 2.
					if(poll.getPollType() == 2)
						messageParam.add(new McHttpParam("vs_type", String.valueOf(poll.getVsType())));
					
					ArrayList<CPollAnswer> pollAnsList = poll.getAnswerList();
					if(pollAnsList != null && pollAnsList.size() > 0) {
						
						// Answers are numbered a1, a2 and so on, skipping answers whose encoded
						// text is empty: ["Yes", "", "No"] sends a1=Yes and a2=No. A null answer
						// text makes the encode call throw, which ends in -1.
						int ansSeq = 1;
						for(CPollAnswer pollAns : pollAnsList) {
							tmp = pollAns.getAnswerText();
							
							tmp = URLEncoder.encode(tmp, "UTF-8");
							if(tmp != null && tmp.length() > 0) {
								String ansSeqStr = String.format("%s%d", "a", ansSeq++);
								messageParam.add(new McHttpParam(ansSeqStr, tmp));	
								
							}
						}
					}
					
					messageParam.add(new McHttpParam("sdate", poll.getStartDate()));
					messageParam.add(new McHttpParam("edate", poll.getEndDate()));
					messageParam.add(new McHttpParam("lang", mCurrentLang));
					messageParam.add(new McHttpParam("locale", locale));
					messageParam.add(new McHttpParam("cc", poll.getCountryCode()));
					
					McHttpApi webAPI = new McHttpApi(mCurrentLang);					
					Document document = webAPI.userAddPoll(messageParam);
					
					Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					int pollId = 0;
					if(node != null){
						String r_code = node.getNodeValue();
					
						if(r_code.equalsIgnoreCase("0")){
							Log.d("requestGet","r_code = 0");
							Node node2 = CMcXMLHelper.getSingleNode(document, "r_data");
				    		if(node2 != null){
					    		
				    			// Image uploads run on this worker before the success message, so
				    			// an upload error posts -1 even though the poll already exists on
				    			// the server.
				    			pollId = Integer.parseInt( node2.getNodeValue());
					    		if(poll.hasImages()) {
					    			addPollImage(poll, pollId, user);
					    		}					    		
				    		}
				    		
				    		// arg1 carries the new poll id; obj is not set.
				    		Message msg = handler.obtainMessage(3);
							msg.arg1 = pollId;
							msg.sendToTarget();
						}
						else{
							Log.d("requestGet","r_code ="+r_code);
				    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
				    		
				    		Message msg = handler.obtainMessage(-1);
				    		msg.obj = error;
				    		msg.sendToTarget();
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}); 
		thr.start();

	}
	
	/**
	 * Uploads a poll's images only when poll.hasImages() is true: first each flagged type-0 image
	 * with upload mode 1 against the poll id, then each answer image through doPollAnswerUpload.
	 * Unlike the shop image uploads, flags are not cleared here. Stops at the first failure and
	 * rethrows; returns 0 otherwise.
	 */
	public int addPollImage(CPoll poll, int pollId, CUser user) throws McShopManagerException, Exception{
					
		McHttpApi webAPI = new McHttpApi(mCurrentLang);
		try {			
			if(poll.hasImages()) {
								
				if(poll.getImages() != null) {
					for(CShopImage shopImage : poll.getImages()){
						if(shopImage.getFlag() == 1 && shopImage.getImageType() == 0){
							File file = new File( shopImage.getImageFullPath() );

							Document document = webAPI.doImageFileUpload(file, user.getUserId(), user.getPasswd(), pollId, 1);
							Node node = CMcXMLHelper.getSingleNode(document, "r_code");

							if(node != null){
								String r_code = node.getNodeValue();

								if(r_code.equalsIgnoreCase("0")){
									Log.d("requestGet","r_code = 0");
								}
								else{
									Log.d("requestGet","r_code ="+r_code);
						    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
									throw new McShopManagerException(error);
								}
							}
						}
					}
				}				
								
				if(poll.getAnswerList() != null)  {
					// The answer index starts at 0 and advances only for answers with an image:
					// with answers [image, none, image] the uploads use indexes 0 and 1.
					int ansSeq = 0;
					
					for(CPollAnswer pollAns : poll.getAnswerList()) {
						if(pollAns.hasImage()) {
							Document document = webAPI.doPollAnswerUpload(
									pollAns,
									user.getUserId(),
									user.getPasswd(),
									pollId, 
									ansSeq++
									);
							Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
							if(node != null){
								String r_code = node.getNodeValue();
		
								if(r_code.equalsIgnoreCase("0")){
									Log.d("requestGet","r_code = 0");
								}
								else{
									Log.d("requestGet","r_code ="+r_code);
						    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
									throw new McShopManagerException(error);
								}
							}
						}			
					}
				}							
			}						
		} catch (Exception e) {
			Log.e("addPersonalAdImage", e.getMessage(),e);
			throw e;
		}

		return 0;
	}
	
	/**
	 * Worker that sends a poll result request for seqno with the user's credentials and location.
	 * The response is checked only for r_code; no other content is parsed or returned.
	 */
	public void resultPoll(Handler handler, final int seqno, final String userid, final String pwd, 
			final Location my_location, final String countryCode) throws Exception {
		mPollHandler = new WeakReference<Handler> (handler);		
		Thread thr = new Thread( new Runnable() {
						
			
			@Override
			public void run() {

				Handler handler = mPollHandler.get();

				try {

					handler.obtainMessage(1).sendToTarget();

					McHttpApi webAPI = new McHttpApi(mCurrentLang);
					ArrayList<McHttpParam> messageParam = new ArrayList<McHttpParam>();			
					
					messageParam.add(new McHttpParam("d_type", "android"));					
					messageParam.add(new McHttpParam("userid", userid));
					messageParam.add(new McHttpParam("passwd", pwd));
					messageParam.add(new McHttpParam("seqno", String.valueOf(seqno)));
					messageParam.add(new McHttpParam("my_lat", String.valueOf(my_location.getLatitude())));
			    	messageParam.add(new McHttpParam("my_lng", String.valueOf(my_location.getLongitude())));
			    	
			    	messageParam.add(new McHttpParam("cc", countryCode));
					
					Document document = webAPI.userPollResult(messageParam);					
					Node node = CMcXMLHelper.getSingleNode(document, "r_code");
		
					if(node != null){
						String r_code = node.getNodeValue();
					
						if(r_code.equalsIgnoreCase("0")){
							
				    		// Success carries only the poll seqno in arg1 so the handler knows
				    		// which poll finished.
				    		Message msg = handler.obtainMessage(3);
							msg.arg1 = seqno;
							msg.sendToTarget();
						}
						else{
							Log.d("requestGet","r_code ="+r_code);
				    		String error = CMcXMLHelper.getResultMessage(document, mCurrentLang);
				    		
				    		// Failure also carries the seqno and the server text, unlike the
				    		// exception path below, which sends -1 with neither.
				    		Message msg = handler.obtainMessage(-1);
				    		msg.arg1 = seqno;
				    		msg.obj = error;
				    		msg.sendToTarget();
						}
					}
				}
				catch(Exception e) {
					// The failure message is posted before the stack trace is printed.
					handler.obtainMessage(-1).sendToTarget();
					e.printStackTrace();
				}
			}
		}); 
		thr.start();
		
	}
}
