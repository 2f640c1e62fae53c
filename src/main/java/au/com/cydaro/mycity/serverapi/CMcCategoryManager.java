/*
 * Builds and serves the app's category tree, which it parses from a categories XML document. At
 * construction it reads a copy saved in the cache directory, or the bundled asset when no cached
 * copy exists or the app's version name has changed. updateCategory asks the server for fresh XML
 * when the version differs and saves it over the cached copy. Every successful parse sets the
 * version and icon path, loads a thumbnail for each category, nests sub-categories under their
 * parents, sorts them and then replaces categoryList. Later lookups, filtered lists and
 * screen-mode icon refreshes read that shared list.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.serverapi.McHttpApi.McHttpApiException;
import au.com.cydaro.mycityko.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Description:
 *   Loading category data from the cached or bundled xml file,
 *   request newest category data from server and save
 * 
 *
 */
public class CMcCategoryManager {	
	/**
	 * Top-level categories, each with its sub-categories nested as children. It stays null until a
	 * parse succeeds, and a later failed parse leaves the previous list in place.
	 */
	private ArrayList<CCategory> categoryList;
	/**
	 * Version attribute of the icategories element from the last parsed document, compared
	 * case-insensitively by updateCategory.
	 */
	private String categoryVersion;
	/**
	 * URL prefix for the icon_path element; downloadCategoryImage appends an icon's 2x name to it
	 * when neither the assets nor the cache hold that icon.
	 */
	private String categoryIconPath;
	
	/**
	 * Set only by updateCategory and sent as the "cc" parameter, so requestCategory must run after
	 * it has been set.
	 */
	private String countryCode;
	private String currentLang;
	
	private Context context;

	/**
	 * Constructor
	 */
	public CMcCategoryManager(Context context, String lang)
	{
		// The context is kept for the assets, cache directory, resources and preferences that
		// every load and request needs.
		this.context = context;
		this.currentLang = lang;
		// Loading runs synchronously and swallows every error, so callers must expect
		// getCategoryList and getCategory to return null after a failed load.
		loadCategory();
	}
		
	/**
	 * Load category information from default categories.xml file.
	 */
	private void loadCategory()
	{
		InputStream is = null;
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document dom;
		
		// The same resource name is used for the bundled asset and for the cached file that
		// requestCategory writes, so a saved server response replaces the asset on later starts.
		String path = context.getString(R.string.default_category_xml_file);
		
		try {
			// The call also records the current version in preferences, so only the first
			// construction after an install or upgrade skips the cache. A cached file written by
			// an older app version is then ignored in favour of the new asset.
			boolean isFirstStartUp = isFirstStartup();
			File cacheFile = new File(context.getCacheDir(),path);
			if(cacheFile.exists() && !isFirstStartUp){
				is = new BufferedInputStream(new FileInputStream(cacheFile));
			}else{
				AssetManager assetManager = context.getAssets();
				is = assetManager.open(path);
			}
			// A fresh factory and builder are used for each load; the parsed DOM is only read by
			// parseCategoryList and is not kept.
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			dom = builder.parse(is);
			parseCategoryList(dom);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (McCategoryManagerException e) {
			e.printStackTrace();
		} catch (McHttpApiException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// All failures are only printed, so the manager still constructs even when the XML is
			// missing or malformed.
			e.printStackTrace();
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}
	
	/**
	 * Returns true only on the first call after the package's versionName differs from the stored
	 * one, because it stores the new value at once. A second call in the same run returns false.
	 */
	public boolean isFirstStartup() throws NameNotFoundException{
		
		PackageManager manager = context.getPackageManager();
		String currentVersion = manager.getPackageInfo(context.getPackageName(), 0).versionName;

		SharedPreferences prefs = context.getSharedPreferences(
		   "app_version", 0);
		// On a fresh install no value is stored, so the empty default never matches and the method
		// reports a first start.
		String previousVersion = prefs.getString("version", "");
		
		Log.d(CMcConstant.TAG, "Current: "+ currentVersion + "- Pre: "+previousVersion);

		boolean returnValue = false;
		
		

		if (!currentVersion.equalsIgnoreCase(previousVersion)) {
			returnValue = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("version", currentVersion);
			// apply writes in the background, but the preference object already holds the new
			// value, so a later call in this process sees it.
			editor.apply();
			Log.d(CMcConstant.TAG, "First started!");
		}

		return returnValue;
	}
	
	/**
	 * Exception Class for CMcCategoryManager
	 *
	 */
	public class McCategoryManagerException extends Exception {
		private static final long serialVersionUID = -5821696899957304633L;
		
		public McCategoryManagerException(){
			// Default constructor
			super("McCategoryManagerException Error.");
		}
		
		public McCategoryManagerException(String msg){
			super(msg);
		}
	}
	
	/**
	 * Request the newest category file when the version differs
	 * @param seqNo
	 * @param cateVer
	 * @param cCode
	 * @throws Exception
	 */
	public boolean updateCategory(int seqNo, String cateVer, String cCode) throws Exception{
		// The country code is stored before the version check, so it is updated even when no
		// request is made.
		this.countryCode = cCode;
		boolean bUpdated = false;
		// categoryVersion is set only by a successful parse; if loading failed it is still null
		// and fresh categories are requested.
		if(this.categoryVersion == null || !this.categoryVersion.equalsIgnoreCase(cateVer)){
			requestCategory(seqNo);
			// True only means a request was made and parsed; any request, parse or write error
			// propagates from requestCategory as an exception.
			bUpdated = true;
		}
		return bUpdated;
	}
	/**
	 * Move sub categories under their parents and sort categories
	 * @param cateList
	 */
	public void sortCategory(ArrayList<CCategory> cateList){
		// Get first layer category
		CCategory cate = null;
		
		// Walks from the end so that removing element i shifts only elements already visited.
		// Indices below i, still to be visited, keep their positions.
		for(int i=(cateList.size()-1); i>=0; i--){
			cate = cateList.get(i);
			int parentId = cate.getParentCategoryId();
			// A parent is matched only if it is still in this top-level list and has a non-null
			// children list; otherwise the sub-category stays at the top level.
			if(parentId>0){
				// Move sub category to be its parent's child and remove it from first layer category
				Iterator<CCategory> iterator = cateList.iterator();
				CCategory currCate = null;
				while(iterator.hasNext()){
					currCate = iterator.next();
					if(currCate.getCategoryId() == parentId && currCate.getChildren()!=null){
						currCate.getChildren().add(cate);
						// Breaking right after the removal ends the iterator before it can see the
						// modified list, which would otherwise throw
						// ConcurrentModificationException.
						cateList.remove(cate);
						break;
					}
				}
			}
		}
		// Sort categories
		Collections.sort(cateList);
		
		// Only the remaining top-level categories are sorted here; each one's own sort handles the
		// children nested under it.
		Iterator<CCategory> iterator = cateList.iterator();
		
		while(iterator.hasNext()){
			cate = iterator.next();
			// sort
			cate.sort();
		}	
	}

	/**
	 * Request new category list from server and save file and reload category.
	 * @throws Exception
	 */
	private void requestCategory(int seqno) throws Exception
	{
		// Requests are made in the current language; "d_type", "seqno" and "cc" are the parameters
		// the server call receives.
		McHttpApi api = new McHttpApi(currentLang);
		ArrayList<McHttpParam> parms = new ArrayList<McHttpParam>();
		parms.add(new McHttpParam("d_type", "android"));
		parms.add(new McHttpParam("seqno", String.valueOf(seqno)));
		parms.add(new McHttpParam("cc", countryCode));
		String path = "";
		try
		{
			Document dom = null;
			dom = api.getCategories(parms);
			// The response is parsed before it is saved. A non-zero r_code throws here, so the
			// cached file keeps its previous contents.
			parseCategoryList(dom);
			
			File cacheDir = context.getCacheDir();
			path = context.getString(R.string.default_category_xml_file);
			// Same directory and name that loadCategory checks, so the next start after this
			// version reads this file instead of the asset.
			File destFile = new File(cacheDir.getAbsolutePath(), path);

			// The identity transformer serialises the response DOM as indented UTF-8 XML, and the
			// finally block closes the stream even when the transform fails.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
			transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
			DOMSource dSource = new DOMSource( dom );
			FileOutputStream fos = new FileOutputStream(destFile);
			try {
				StreamResult result = new StreamResult(fos);
				transformer.transform( dSource, result); 
			} finally {
				fos.close();
			}
			
		}catch(Exception ex){
			Log.e("requestCategory", ex.getMessage(), ex);
			// The error is rethrown after logging, so updateCategory's caller sees the failure and
			// does not receive a true result.
			throw ex;
		}
	}
	
	/**
	 * Parse category data from xml dom object
	 * @param dom
	 * @throws McCategoryManagerException
	 * @throws McHttpApiException
	 */
	private void parseCategoryList(Document dom) throws McCategoryManagerException, McHttpApiException, Exception
	{
		Node node = null;
		String rCode, rMessage;
		
		// A document without r_code is left unparsed, and all manager state stays as it was.
		node = CMcXMLHelper.getSingleNode(dom, "r_code");
		if(node != null)
		{
			rCode = node.getNodeValue();
			if(!rCode.equalsIgnoreCase("0"))
			{
				// There are errors. Stop processing; the current list stays.
				Log.d("requestGet", "r_code =" + rCode);
				
				// Get error message
				rMessage = CMcXMLHelper.getResultMessage(dom,this.currentLang);

				// The message comes from the document in the current language; categoryList,
				// categoryVersion and categoryIconPath are left unchanged.
				throw new McCategoryManagerException(rMessage);
			}
		}
		else
		{
			return;
		}
		
		// Get category version number
		categoryVersion = CMcXMLHelper.getAttribute(dom, "icategories", "version");
		Log.d("categoryVersion", categoryVersion);
		
		// Get default icon location
		categoryIconPath = CMcXMLHelper.getSingleNodeValue(dom, "icon_path");

		// Returns every icategory element in the document in document order, at any depth, so a
		// flat list is built and nesting is rebuilt later from parent_cid.
		NodeList nodes = dom.getElementsByTagName("icategory");

		ArrayList<CCategory> cateList = new ArrayList<CCategory>();
		// Thumbnails are loaded on this flat list, before nesting, so every category gets one,
		// including the sub-categories.
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			CCategory cate = parseCategory(node);
			cateList.add(cate);
		}

		// Download images
		downloadCategoryImage(cateList);

		// sort categories recursively
		this.sortCategory(cateList);
		
		// The shared list is replaced only after parsing, icon loading and sorting have all
		// completed without an exception escaping.
		categoryList = cateList;
	}
	
	/**
	 * Update screen mode 
	 * When screen mode is changed, we need change categories icons.
	 * @param screenMode
	 */
	public void updateScreenMode(int screenMode, ArrayList<CCategory> cList)
	{
		CCategory category;
		String iconName;
		
		// Refreshes each category's thumbnail from the assets, using the "night" asset folder in
		// night mode, and recurses into children; unlike downloadCategoryImage it never downloads
		// or reads the cache.
		try{
			AssetManager assetManager = context.getAssets();
			
			// Download category icons
			String strFolder = "";
			
			// Compared as is, so the caller must pass a value already masked with
			// UI_MODE_NIGHT_MASK. For example, an unmasked uiMode that combines a night flag with
			// other bits will not match and selects normal icons.
			if(screenMode == Configuration.UI_MODE_NIGHT_YES) // night mode
			{
				strFolder = "night";
			}
			else // normal mode
			{
				strFolder = "";
			}
			if(cList == null){
				// With no list passed the top-level list is used; if nothing has been loaded yet,
				// the resulting exception is caught by the outer handler and nothing changes.
				cList = this.categoryList;
			}
			Iterator<CCategory> iterator = cList.iterator();
			while (iterator.hasNext()) {
				category = iterator.next();
				// update thumbnail.
				try {
					iconName = category.getIconName();
					
					if(strFolder.length() > 0)// night mode
						iconName = String.format("%s/%s", strFolder, iconName);
					InputStream iconStream = assetManager.open(iconName);
					try {
						category.setThumbnail(BitmapFactory.decodeStream(iconStream));
					} finally {
						iconStream.close();
					}
					
					// The recursion sits inside the try after the icon is opened, so when a
					// category's own icon is missing its children are not refreshed in this pass.
					ArrayList<CCategory> clist = category.getChildren();
					if(clist != null && clist.size()>0){
						updateScreenMode(screenMode, clist);
					}
					
				} catch (IOException e) {
					// Default icon
					e.printStackTrace();
					// The category keeps its previous thumbnail, and the loop goes on to the next
					// category.
					Log.d(CMcConstant.TAG, category.getIconName());
				}
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Download all category icon images
	 * @param cateList
	 * @throws McHttpApiException 
	 * @throws Exception 
	 */
	private void downloadCategoryImage(ArrayList<CCategory> cateList) throws McHttpApiException, Exception{
		// Each category first tries the bundled icon for the current night mode. On failure it
		// tries a cached 2x icon, then downloads that icon and caches it as PNG. Only network, IO
		// and null-pointer errors are swallowed per category; other exceptions abort the whole
		// parse.
		Iterator<CCategory> iterator = cateList.iterator();

		CCategory category;
		
		// Download category icons
		File cacheDir = context.getCacheDir();
		
		AssetManager assetManager = context.getAssets();
		
		int mode = context.getResources().getConfiguration().uiMode;
		// Masking leaves only the night bits of uiMode, so the comparison below ignores the other
		// mode flags.
		mode &= Configuration.UI_MODE_NIGHT_MASK;
		String strFolder = "";
		if(mode != Configuration.UI_MODE_NIGHT_YES) // normal mode
		{
			strFolder = "";
		}
		else // night mode
		{
			strFolder = "night";
		}
		
		while (iterator.hasNext()) {
			category = iterator.next();
			// update thumbnail.
			try {
				String iconName = category.getIconName();
				if(strFolder.length() > 0){
					//night mode
					iconName = String.format("%s/%s", strFolder, iconName);
				}
				
				InputStream iconStream = assetManager.open(iconName);
				try {
					category.setThumbnail(BitmapFactory.decodeStream(iconStream));
				} finally {
					iconStream.close();
				}
				
			} catch (IOException e) {
				// Default icon
				e.printStackTrace();
				Log.d(CMcConstant.TAG, category.getIconName());
				
				
				// The fallback uses the 2x icon name and looks for it directly in the cache
				// directory, which is also where downloaded icons are written.
				String cachePath = cacheDir.getAbsolutePath()+"/" + category.getIconName2x();
				File ifile = new File( cachePath);
				// The category is skipped with no thumbnail when its 2x name resolves outside the
				// cache directory, so neither a read nor a write happens there.
				if(!isInDirectory(cacheDir, ifile)){
					Log.d(CMcConstant.TAG, "Icon path outside cache: " + category.getIconName2x());
					continue;
				}
				if(ifile.exists()){
					category.setThumbnail(BitmapFactory.decodeFile(cachePath));
				}else{
					String path = categoryIconPath + category.getIconName2x();
					
					McHttpApi api = new McHttpApi(currentLang);
					
					
					try {
						InputStream is = api.downloadData(path);
						Bitmap bitmap;
						try {
							// decodeStream returns null for data it cannot decode; the compress
							// call below then throws a NullPointerException, which is caught
							// below.
							bitmap = BitmapFactory.decodeStream(is);
						} finally {
							if(is != null) is.close();
						}
						category.setThumbnail(bitmap);
						
						// The destination is the same path checked above, so the next parse finds
						// the icon and does not download it again.
						File destFile = new File(cacheDir.getAbsolutePath(), category.getIconName2x());
						FileOutputStream fos = new FileOutputStream(destFile);
						try {
							// PNG is lossless, so the quality value 100 has no effect on the
							// output.
							bitmap.compress(CompressFormat.PNG, 100, fos);
							fos.flush();
						} finally {
							fos.close();
						}
						
					} catch (McHttpApiException e1) {
						e1.printStackTrace();
					}catch (IOException e1) {
						e1.printStackTrace();
					} catch (NullPointerException se){
						// The thumbnail may already have been set to null at this point, and the
						// category keeps that value.
						se.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Check whether a file lies within the given directory
	 * @param dir
	 * @param file
	 * @return
	 */
	private boolean isInDirectory(File dir, File file) {
		try {
			// Canonical paths resolve ".." segments and symbolic links before comparison. A cache
			// at "/c" and a name "../x.png" give "/x.png", which does not start with "/c/", so the
			// result is false.
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The appended separator means the directory itself, or a sibling such as "/cache2"
			// next to "/cache", is not counted as inside.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// An unresolvable path counts as outside, so the caller skips that icon.
			return false;
		}
	}
	
	/**
	 * Parse one category item
	 * @param node
	 * @return
	 */
	private CCategory parseCategory(Node node)
	{
		CCategory cate;
		Element element;
		
		element = (Element)node;
		// The categoryID attribute must exist and hold an integer; otherwise a
		// NullPointerException or NumberFormatException escapes and stops the whole parse.
		cate=new CCategory();
		
		// Get category id attribute
		int categoryId = Integer.parseInt(node.getAttributes().getNamedItem("categoryID").getNodeValue());
		cate.setCategoryId(categoryId);
		
		// Get names
		cate.setNameZhHans(CMcXMLHelper.getSingleNodeValue(element, "name_zhs"));
		cate.setNameZhHant(CMcXMLHelper.getSingleNodeValue(element, "name_zht"));
		cate.setNameKo(CMcXMLHelper.getSingleNodeValue(element, "name_ko"));
		cate.setNameLocal(CMcXMLHelper.getSingleNodeValue(element, "name_local"));
		
		// cate_type, parent_cid and disp_pt are parsed without a length check, so unlike the
		// optional fields below they must hold integers or the parse fails.
		int nCateType = Integer.parseInt(CMcXMLHelper.getSingleNodeValue(element, "cate_type"));
		cate.setCategoryType(nCateType);
		
		int parentCategoryId = Integer.parseInt(CMcXMLHelper.getSingleNodeValue(element, "parent_cid"));
		cate.setParentCategoryId(parentCategoryId);
		
		// Get Icons
		cate.setIconName(CMcXMLHelper.getSingleNodeValue(element, "icon_name"));
		cate.setIconName2x(CMcXMLHelper.getSingleNodeValue(element, "icon_name2x"));
		cate.setIconName_ipad(CMcXMLHelper.getSingleNodeValue(element, "icon_name_ipad"));
		cate.setIconName2xIpad(CMcXMLHelper.getSingleNodeValue(element, "icon_name2x_ipad"));
		
		// Get display order
		int nDispPt = Integer.parseInt(CMcXMLHelper.getSingleNodeValue(element, "disp_pt"));
		cate.setDisplayOrder(nDispPt);
		
		// Get target country
		cate.setTargetCountry(CMcXMLHelper.getSingleNodeValue(element, "target_country"));
		cate.setDispCountry(CMcXMLHelper.getSingleNodeValue(element, "disp_country"));
		
		// Get display location
		String value = CMcXMLHelper.getSingleNodeValue(element, "disp_loc");
		
		// Optional integers such as disp_loc are set only when present; an empty value leaves the
		// category's default.
		if(value.length()>0){
			int loc = Integer.parseInt(value);
			cate.setDispLocation(loc);
		}
		
		cate.setSubName(CMcXMLHelper.getSingleNodeValue(element,"subname"));
		
		cate.setWebsite(CMcXMLHelper.getSingleNodeValue(element,"website"));
		
		// Get a_type
		value = CMcXMLHelper.getSingleNodeValue(element, "a_type");
		if(value.length()>0)
		{
			// nDispPt is reused as a scratch variable here and for list_type; the display order
			// was already stored.
			nDispPt = Integer.parseInt(value);
			cate.setActionType(nDispPt);
		}

		
		// Get can_add
		value = CMcXMLHelper.getSingleNodeValue(element, "can_add");
		if(value.length()>0){
			
			// Flag fields such as can_add are true only for the exact string "1"; an empty or any
			// other value gives false.
			cate.setCanAdd(value.equals("1"));
		}else{
			cate.setCanAdd(false);
		}
	
		
		// Get can_note
		value = CMcXMLHelper.getSingleNodeValue(element, "can_note");
		if(value.length() > 0){
			cate.setCanNote(value.equals("1"));
		}else{
			cate.setCanNote(false);
		}
		
		// Get list_type
		value = CMcXMLHelper.getSingleNodeValue(element, "list_type");
		if(value.length() > 0)
		{
			nDispPt = Integer.parseInt(value);
			cate.setListType(nDispPt);
		}
		
		
		// Get rating
		value = CMcXMLHelper.getSingleNodeValue(element, "rating");
		if(value.length() > 0){
			
			cate.setCanRate(value.equals("1"));
		}else{
			cate.setCanRate(false);
		}
		
		// Get review
		value = CMcXMLHelper.getSingleNodeValue(element, "review");
		if(value.length() > 0){
			cate.setCanComment(value.equals("1"));
		}else{
			cate.setCanComment(false);
		}
		
		// tabs
		NodeList tabs = element.getElementsByTagName("ic_tabs");
		// Only the first ic_tabs element is read. getElementsByTagName searches all descendants,
		// so tabs nested deeper under this category are also collected.
		if(tabs.getLength() > 0)
		{
			element = (Element) tabs.item(0);
			NodeList tablist = element.getElementsByTagName("ic_tab");
			
			if (tablist.getLength() > 0) {
				
				// get the tabs
				CTab tab;
				
				ArrayList<CTab> tabs2 = new ArrayList<CTab>();

				for (int i = 0; i < tablist.getLength(); i++) {
					tab = new CTab();

					node = tablist.item(i);
					element = (Element) node;
					
					// Each ic_tab needs an integer tabID attribute, while all its t_ and c_ fields
					// below are optional.
					int tab_id = Integer.parseInt(node.getAttributes().getNamedItem("tabID").getNodeValue());
					tab.setTabId(tab_id);

					// Each optional tab integer is set only when non-empty, so absent fields keep
					// the tab's defaults.
					value = CMcXMLHelper.getSingleNodeValue(element, "t_all");
					if(value.length() > 0)
						tab.setAll(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "t_info");
					if(value.length() > 0)
						tab.setInfo(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "t_st");
					if(value.length() > 0)
						tab.setSt(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "t_dt");
					if(value.length() > 0)
						tab.setDt(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "t_dp");
					if(value.length() > 0)
						tab.setDp(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "t_add");
					if(value.length() > 0)
						tab.setTabCanAdd(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "t_tp");
					if(value.length() > 0)
						tab.setTabType(Integer.parseInt(value));

					// subcategories
					value = CMcXMLHelper.getSingleNodeValue(element, "c_no");
					if(value.length() > 0)
						tab.setOCategoryId(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "c_type");
					if(value.length() > 0)
						tab.setOCType(Integer.parseInt(value));
						
					value = CMcXMLHelper.getSingleNodeValue(element, "c_at");
					if(value.length() > 0)
						tab.setOCActionType(Integer.parseInt(value));
					
					value = CMcXMLHelper.getSingleNodeValue(element, "c_add");
					if(value.length() > 0)
						tab.setOCCanAdd(Integer.parseInt(value));

					value = CMcXMLHelper.getSingleNodeValue(element, "c_nt");
					if(value.length() > 0)
						tab.setOCCanNote(Integer.parseInt(value));

					value = CMcXMLHelper.getSingleNodeValue(element, "c_rt");
					if(value.length() > 0)
						tab.setOCCanRate(Integer.parseInt(value));

					value = CMcXMLHelper.getSingleNodeValue(element, "c_rv");
					if(value.length() > 0)
						tab.setOCCanReview(Integer.parseInt(value));
					
					// Get name
					tab.setZhs(CMcXMLHelper.getSingleNodeValue(element, "t_zhs"));
					tab.setZht(CMcXMLHelper.getSingleNodeValue(element, "t_zht"));
					tab.setKo(CMcXMLHelper.getSingleNodeValue(element, "t_ko"));
					tab.setLocal(CMcXMLHelper.getSingleNodeValue(element, "t_local"));

					tabs2.add(tab);
				}
				// add the tabs to the category
				cate.setTabList(tabs2);
			}
		}
		 
		return cate;
	}

	/**
	 * @param displayCity 
	 * @return the categoryList
	 */
	public ArrayList<CCategory> getCategoryList(String displayCity) {
		
		// Null, not an empty list, when no category data has been parsed yet.
		if(categoryList == null)
			return null;
		
		// Keep categories shown everywhere or in the given country,
		// then insert those with a display location at that position.
		ArrayList<CCategory> testList = new ArrayList<CCategory>();
		
		for(CCategory c : categoryList){
			// The match is exact and case-sensitive against the display country: "all" or the
			// given value. Only top-level categories are checked, because children are nested.
			if(c.getDispCountry().equals("all") ||c.getDispCountry().equals(displayCity)){
				testList.add(c);
			}else{
				Log.d("no display", c.getName(this.currentLang)+ " "+c.getDispCountry());
			}
		}

		ArrayList<CCategory> workingList = new ArrayList<CCategory>();
		ArrayList<CCategory> withLoc = new ArrayList<CCategory>();
		
		// Categories without a positive display location keep their relative order and form the
		// base list.
		for(CCategory c: testList){
			if(c.getDispLocation()>0 ){
				withLoc.add(c);
			}else{
				workingList.add(c);
			}
		}
		
	
		// Ascending order makes each insertion position count from the start of the list,
		// including categories inserted before it.
		Collections.sort(withLoc, dispLocationComparator);
		
		for(CCategory cat: withLoc){
			// Display locations are 1-based. For example, base [A,B,C] with X at 2 and Y at 5
			// gives [A,X,B,C], and Y is then appended because the size 4 is below 5.
			int index = cat.getDispLocation();
			if(workingList.size()<index){
				workingList.add(cat);
			}else{
				workingList.add(index-1, cat);
			}
		}
		return workingList;
	}
	
	/**
	 * Orders categories by ascending display location for the insertion step above.
	 */
	private static final Comparator<CCategory> dispLocationComparator = new Comparator<CCategory>() {
        private final Collator collator = Collator.getInstance();
        public int compare(CCategory object1, CCategory object2) {
            return object1.getDispLocation() > object2.getDispLocation() ? 1: -1;
        }
    };
	
	/**
	 * Get specific category object by category id
	 * @param mCategoryId
	 * @return
	 */
	public CCategory getCategory(int mCategoryId){
		// Null before any parse succeeds; otherwise a depth-first search over the nested tree.
		if(categoryList == null){
			return null;
		}
		return searchCategory(mCategoryId, categoryList);
	}
	
	/**
	 * recursive search
	 * @param mCategoryId
	 * @param cList
	 * @return
	 */
	private CCategory searchCategory(int mCategoryId, ArrayList<CCategory> cList){
		CCategory cate = null;
		// For each category it checks the category's own id, then the categories its tabs refer
		// to, then recurses into its children, and returns the first match found.
		Iterator<CCategory> iter = cList.iterator();
		while (iter.hasNext())
		{
			CCategory tmpCate=iter.next();
			if (tmpCate.getCategoryId() == mCategoryId)
			{
				// We find the category.
				return tmpCate;
			}
			
			// search tabs 
			cate = tmpCate.getTabCategory(mCategoryId);
			// The tab lookup is delegated to the category, so an id held by a tab can be returned
			// before the search descends into children.
			if(cate != null){
				return cate;
			}
			
			// try search child categories
			if(tmpCate.getChildren().size() >0){
				cate = searchCategory(mCategoryId, tmpCate.getChildren());
				if(cate != null){
					return cate;
				}
			}
		}
		// Every non-null match returns early, so reaching here means no category in this subtree
		// has the id and the result is null.
		return cate;
	}

	public ArrayList<CCategory> getReadOnlyHomeCateList() {
		/* categories that can be added to, except stores, news
		 * and category type 600
		 */
		ArrayList<CCategory> cList = new ArrayList<CCategory>();
		
		// Returns an empty list rather than null when nothing is loaded; only top-level categories
		// are examined.
		if(categoryList != null){
			Iterator<CCategory> iter = categoryList.iterator();
			while(iter.hasNext()){
				CCategory tmpC = iter.next();
				// The parent check matters only for store sub-categories that stayed at the top
				// level because their parent was not found during nesting.
				if(tmpC.getCategoryId() != CMcConstant.CATEGORY_STORES && tmpC.getParentCategoryId() != CMcConstant.CATEGORY_STORES){
					if(tmpC.getCategoryId() != CMcConstant.CATEGORY_NEWS_ONLINE
							&& tmpC.getCategoryId() != CMcConstant.CATEGORY_NEWS_STAND
							&& tmpC.getCategoryType() != 600){
						// Of the categories left after the exclusions, only those flagged can_add
						// are returned.
						if(tmpC.getCanAdd()){
							cList.add(tmpC);
						}	
					}	
				}	
			}
		}
		return cList;
	}
	
	public String getCurrentLang() {
		return currentLang;
	}
	/**
	 * Affects later requests, error messages and names; the categories already loaded are not
	 * re-fetched.
	 */
	public void setCurrentLang(String currentLang) {
		this.currentLang = currentLang;
	}
}
