/*
 * Renders one shop record as a card. The constructor inflates the card layout and caches its child
 * views, then setItem or setSubListItem fills them from a CShop in the requested language. setItem
 * uses the record's store type to decide which rows are visible: place and distance, date or
 * business hours, phone or poll count, poll comparison, and category. Both fill methods end in
 * setImage, which loads the large image from its URL or falls back to a category thumbnail and
 * then a bundled asset. getRemainDates turns a poll end date into text and can set the shared
 * mIsExpired flag that setItem reads to colour that text.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CPoll;
import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycityko.R;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class CardViewItem extends LinearLayout 
{
	/**
	 * Record currently shown; replaced by each setItem or setSubListItem call and read by
	 * getBoardType.
	 */
	private CShop mShop;
	/**
	 * Main card image; also receives the fallback bitmap when no remote image can be set.
	 */
	public PhotoView mImageView;
	public TextView mTitleText;
	public TextView mContentText;
    public ImageView mPlayImage;
    /**
     * Shared text view for the date row; depending on store type it shows a creation date, today's
     * business hours or a poll's remaining time.
     */
    public TextView mDate_BH_Count;
    public ImageView mCountIcon;
    private CMcDataManager mDataManager;
    /**
     * When true, setItem shows the category row; fixed at construction.
     */
    private boolean mShowAll;
    private Context mContext;
    /**
     * Placeholder passed to every setImageURL call, loaded once in the constructor.
     */
    private Drawable mEmptyDrawable;
    /**
     * Set from the poll in setItem and forced true by getRemainDates once the end date has passed;
     * it only affects the colour of the poll's remaining-time text.
     */
    private boolean mIsExpired = false;
    /**
     * Set only when a category is found, so a card filled again without a category keeps the
     * earlier id.
     */
    private int mCategoryId;
    
    /**
     * Maximum number of characters kept from a title; shared by all instances.
     */
    private static int mMaxStringWidth = 200;
	
	public CardViewItem(Context context, CShop shop, boolean showAll, String lang) 
	{
		// The caller must pass a context that has a layout inflater, since the layout is inflated
		// into this view right away.
		super(context);
		mContext = context;
	
		mShop = shop;
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(inflater);
        // Attaching to this means the findViewById calls below search the inflated card.
        li.inflate(R.layout.cardview_item, this, true);
        mShowAll = showAll;
        mDataManager = CMcDataManager.getInstance(context);
        mImageView = (PhotoView)findViewById(R.id.cardview_image);
        mCountIcon = (ImageView)findViewById(R.id.count_icon);
        mPlayImage = (ImageView)findViewById(R.id.videopreview_playbutton);
        mTitleText = (TextView) findViewById(R.id.title);
        mContentText = (TextView)findViewById(R.id.content);
        mDate_BH_Count = (TextView)findViewById(R.id.date_text_id);
        // Loaded once so every image load on this card reuses the same placeholder.
        mEmptyDrawable = getResources().getDrawable(R.drawable.photo_placeholder);
	}
	
	/**
	 * Returns the shown record's store type, or 1 when no record has been set.
	 */
	public int getBoardType()
	{
		int ret = 1;
		if(mShop != null)
		{
			ret = mShop.getStoreType();
		}
		return ret;
	}
	
	
    /**
     * Sizes the card image from the given width and height. When the width is at least the height,
     * the image uses the minimum height and the content line stays visible only if it has text.
     * Otherwise the image uses the maximum height and the content line is hidden. The width is
     * always set to match the parent.
     */
    private void updateLayout(int w, int h)
    {
    	
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
    	params.width = LayoutParams.MATCH_PARENT;
    	int minHeight = (int)getResources().getDimension(R.dimen.cardview_photo_min_height);
    	int maxHeight = (int)getResources().getDimension(R.dimen.cardview_photo_max_height);
    	if(w >= h)
    	{
    		params.height = minHeight;
    		if(mContentText != null)
    		{
    			String strTitle = mContentText.getText().toString();
    			if(strTitle != null && strTitle.length() > 0)
    			{
    				mContentText.setVisibility(VISIBLE);
    			}
    			else
    			{
    				mContentText.setVisibility(GONE);
    			}
    		}
    	}
    	else
    	{
    		params.height = maxHeight;
    		if(mContentText != null)
    		{
    			mContentText.setVisibility(GONE);
    		}
    	}
    }
    
    /**
     * Fills the whole card from a record. Only RejectedExecutionException is caught here; any
     * other failure propagates to the caller, for example a MalformedURLException from a poll
     * answer's image URL.
     */
    public void setItem(CShop observableData, String lang) throws Exception 
    {

    	try {
        {
        	// Looks up the record's own category first and falls back to its root category only
        	// when the root id is positive; cate may still end up null.
        	CCategory cate = mDataManager.getCategory(observableData.getCategoryId());
        	if(cate == null && observableData.getRootCategoryId() > 0)
        	{
        		cate = mDataManager.getCategory(observableData.getRootCategoryId());
        	}
    		mShop = observableData;
            if(cate != null)
            {
        		mCategoryId = cate.getCategoryId();
            }
        	
    		if(mTitleText != null)
    		{
                mTitleText.setText(observableData.getName(lang));
    		}
    		if(mContentText != null)
    		{
	        	String strTitle = observableData.getTitle(lang);
	        	if(strTitle != null && strTitle.length() > 0)
	        	{
		        	// Line breaks are removed before the length check, so the 200-character limit
		        	// applies to the single-line text; a 250-character title keeps its first 200
		        	// characters.
		        	strTitle = strTitle.replace("\n", "");
		        	strTitle = strTitle.replace("\r", "");
		        	if(strTitle.length() > mMaxStringWidth)
		        	{
		        		strTitle = strTitle.substring(0, mMaxStringWidth);
		        	}
		        	mContentText.setVisibility(VISIBLE);
	        		mContentText.setText(strTitle);
	        	}
	        	else
	        	{
	        		mContentText.setVisibility(GONE);
	        		mContentText.setText("");
	        	}
    		}
	        
	        ImageView date_icon = (ImageView)findViewById(R.id.date_icon_id);
	        if(date_icon != null)
	        {
	        	// Store type 1 gets the business-hours icon in the date row and every other type
	        	// gets the clock icon.
	        	if(observableData.getStoreType() == 1)
	        	{
	        		date_icon.setImageResource(R.drawable.bh_icon);
	        	}
	        	else
	        	{
	        		date_icon.setImageResource(R.drawable.clock_icon);
	        	}
	        }
	        
	        ImageView phone_icon = (ImageView)findViewById(R.id.phone_icon_id);
	        if(phone_icon != null)
	        {
	        	// Store type 600 reuses the phone row for the poll count, so its icon changes too.
	        	if(observableData.getStoreType() == 600)
	        	{
	        		phone_icon.setImageResource(R.drawable.poll_icon);
	        	}
	        	else
	        	{
	        		phone_icon.setImageResource(R.drawable.phone_icon);
	        	}
	        }
	        
	        if(mDate_BH_Count != null)
	        {
	        	// Resets the colour and visibility, because the business-hours and poll branches
	        	// below recolour this view and the card may be filled again.
	        	mDate_BH_Count.setTextColor(getResources().getColor(R.color.gray));
	        	mDate_BH_Count.setVisibility(View.VISIBLE);
	        }
	        LinearLayout phoneLayout = (LinearLayout)findViewById(R.id.phone_number);
	        LinearLayout placeLayout = (LinearLayout)findViewById(R.id.place_distance);
	        LinearLayout dateLayout = (LinearLayout)findViewById(R.id.date_bh_count);
	        RelativeLayout photoLayout = (RelativeLayout)findViewById(R.id.cardview_photo);
	        if(photoLayout != null)
	        {
	        	// The photo area is shown and the poll area hidden by default; only a poll of type
	        	// 2 swaps them further down.
	        	photoLayout.setVisibility(VISIBLE);
	        }
	        
	        RelativeLayout pollLayout = (RelativeLayout)findViewById(R.id.cardview_poll);
	        if(pollLayout != null)
	        {
	        	pollLayout.setVisibility(GONE);
	        }
	        
	        String strPlace = CMcHelper.getPlaceString(observableData);
	        boolean bFriendShip = false;
        	// A place string longer than one character on a store type 100 record makes it take
        	// the same place, distance and date branch as store type 1.
        	if(strPlace != null && strPlace.length() > 1)
        	{
        		if(observableData.getStoreType() == 100)
        		{
        			bFriendShip = true;
        		}
        	}
        	if (bFriendShip || observableData.getStoreType() == 1)  {
        		phoneLayout.setVisibility(View.GONE);
        		placeLayout.setVisibility(View.VISIBLE);
        		dateLayout.setVisibility(View.VISIBLE);
        		
        		
        		TextView placeText = (TextView)findViewById(R.id.place_text_id);
        		if(placeText != null) {
        			strPlace = CMcHelper.getPlaceString(observableData);
        			if(strPlace == null || (strPlace != null && strPlace.length() == 0)) {
        				// An empty or null place falls back to the localized distance label.
        				strPlace = mContext.getString(R.string.distance);
        			}
        			placeText.setText(strPlace);
        		}
        		
        		TextView distText = (TextView)findViewById(R.id.distance_text_id);
        		if(distText != null) {
        			float[] results = new float[2];
        			
        			// Stays empty, so the distance text is blank, when the data manager has no
        			// last coordinate.
        			String strDistance = "";
        			LatLng location = mDataManager.getLastCoordinate();
        			if(location != null) {
        				double lat = location.latitude;
        				double lon = location.longitude;
        				Location.distanceBetween(lat, lon, observableData.getLatitude(), observableData.getLongitude(), results);
        				String locale = mDataManager.getCurrentLocale();
        				// distanceBetween writes metres into results[0]. For example, 12,500 m
        				// becomes 12.5 km and is shown as "13 km", or 12.5 / 1.60934 ≈ 7.77 shown
        				// as "8 mile"; "%,.0f" rounds to a whole number with grouping separators.
        				float distance = results[0] / 1000;
        				if(CMcHelper.isMile(locale)) {
        					strDistance = String.format("%,.0f", distance / 1.60934) + " mile";
        				}
        				else {
        					strDistance = String.format("%,.0f", distance) + " km";
        				}
        			}
        			distText.setText(strDistance);
        		}
        		
        		if(observableData.getStoreType() == 1) {
			        phoneLayout.setVisibility(View.VISIBLE);
			        TextView phoneText = (TextView)findViewById(R.id.phone_text_id);
			        if(phoneText != null) {
			        	String strPhone = observableData.getPhone();
			        	// A phone value that is null or shorter than two characters falls back to
			        	// the mobile number; if that is also empty the phone row is hidden.
			        	if(strPhone == null || strPhone.length() < 2) {
			        		strPhone = observableData.getMobile();
			        	}
			        	if(strPhone != null && strPhone.length() > 0) {
			        		phoneText.setText(strPhone);
			        	}
			        	else {
			        		phoneLayout.setVisibility(View.GONE);
			        	}
			        }
			        
			        // Today's business hours, coloured by open or closed state
			        String strBH = null, strOpen = null;
			        boolean bBHShow = false;
			        if(observableData.isBusinessHourAvailable()) {
				        CBusinessHour bh = observableData.getBusinessHour();
				        if(bh != null) {
				        	// Today's hours come back as a map whose "bh_string" key holds the
				        	// display text and whose "bh_open" key holds the open state.
				        	Map<String, String> mapBH = bh.getTodayBH(0);
				        	if(mapBH != null) {
				        		strBH = mapBH.get("bh_string");
				        		strOpen = mapBH.get("bh_open");
				        		if((strBH != null && strBH.length() > 0) 
				        				|| (strOpen != null && strOpen.length() > 0)) {
				        			String strShow = null;
				        			if(strBH != null && strBH.length() > 0) {
				        				// Text that contains the localized 24-hours string gets an
				        				// extra "open" word between the today label and the hours.
				        				if(strBH.contains(getResources().getString(R.string.BH_24Hours))) {
				        					strShow = String.format("%s %s %s", getResources().getString(R.string.BH_Today)
				        							, getResources().getString(R.string.BH_open), strBH); 
				        				}
				        				else {
				        					strShow = String.format("%s %s", getResources().getString(R.string.BH_Today), strBH);
				        				}
				        				if(mDate_BH_Count != null)
				        				{
				        					mDate_BH_Count.setText(strShow);
				        				}
				        			}
				        			// An open state of "yes", ignoring case, colours the row
				        			// green. Any other value replaces the text with "today closed"
				        			// in red.
				        			if(strOpen.equalsIgnoreCase("yes")) {
				        				if(mDate_BH_Count != null)
				        				{
				        					mDate_BH_Count.setTextColor(0xff00cc00);
				        				}
				        			}
				        			else {
				        				strOpen = String.format("%s %s",  getResources().getString(R.string.BH_Today), getResources().getString(R.string.BH_closed));
				        				if(mDate_BH_Count != null)
				        				{
				        					mDate_BH_Count.setText(strOpen);
				        					mDate_BH_Count.setTextColor(0xffFF0000);
				        				}
				        			}
				        			
				        			bBHShow = true;
				        		}
				        	}
				        }
			        }
			        
			        // Without usable business hours the whole date row is hidden rather than left
			        // showing stale text.
			        if(!bBHShow && dateLayout != null)
			        {
			        	dateLayout.setVisibility(GONE);
			        }
        		}
        		else {
		        	if(mDate_BH_Count != null)
		        	{
		        		// Records that reach this branch through the type 100 place rule show
		        		// their creation date instead of business hours.
		        		mDate_BH_Count.setText(getShopDate(observableData));
		        	}
        		}
        	}
        	else if(observableData.getStoreType() == 200) {
        		if(placeLayout != null) placeLayout.setVisibility(GONE);
        		if(dateLayout != null) dateLayout.setVisibility(VISIBLE);
        		if(phoneLayout != null) phoneLayout.setVisibility(GONE);
	        	if(mDate_BH_Count != null)	{
	        		String strGroup = "";
	        		// Always true inside this branch, so the date row shows the creation date.
	        		if(observableData.getStoreType() == 200)	{
	        			strGroup = getShopDate(observableData);
	        		}
	        		else {
	        			strGroup = String.format("( %d )", observableData.getGroupTotalCount());
	        		}
	        		mDate_BH_Count.setText(strGroup);
	        	}
        	}
        	else if(observableData.getStoreType() == 600) {
        		if(placeLayout != null) placeLayout.setVisibility(GONE);
        		if(dateLayout != null) dateLayout.setVisibility(VISIBLE);
        		if(phoneLayout != null) phoneLayout.setVisibility(VISIBLE);
		        TextView phoneText = (TextView)findViewById(R.id.phone_text_id);
		        if(phoneText != null) {
		        	CPoll poll = observableData.getPoll();
		        	if(poll != null) {
		        		// The poll count reuses the phone row, showing the total number of users
		        		// who joined.
		        		String strPoll = String.format("%s %d%s", getResources().getString(R.string.poll_total), poll.getTotalUserCount(), getResources().getString(R.string.poll_joined_user_count));
		        		phoneText.setText(strPoll);
		        		mIsExpired = poll.isExpired();
		        		// A type 2 poll replaces the photo with the two-sided comparison area;
		        		// vsType 1 shows the image pair and any other value shows the text pair.
		        		if(poll.getPollType() == 2) {
		        			photoLayout = (RelativeLayout)findViewById(R.id.cardview_photo);
		        			if(photoLayout != null) photoLayout.setVisibility(GONE);
		        			pollLayout = (RelativeLayout)findViewById(R.id.cardview_poll);
		        			if(pollLayout != null) pollLayout.setVisibility(VISIBLE);
		        			
		        			int vsType = poll.getVsType();
		        			if(vsType == 1) {
		        				RelativeLayout vsImage = (RelativeLayout)findViewById(R.id.poll_vs_image_layout);
		        				if(vsImage != null) vsImage.setVisibility(VISIBLE);
		        				RelativeLayout vsText = (RelativeLayout)findViewById(R.id.poll_vs_text_layout);
		        				if(vsText != null) vsText.setVisibility(GONE);
		        			}
		        			else {
		        				RelativeLayout vsImage = (RelativeLayout)findViewById(R.id.poll_vs_image_layout);
		        				if(vsImage != null) vsImage.setVisibility(GONE);
		        				RelativeLayout vsText = (RelativeLayout)findViewById(R.id.poll_vs_text_layout);
		        				if(vsText != null) vsText.setVisibility(VISIBLE);
		        			}
		        			
		        			ArrayList<CPollAnswer> arrAnswer = poll.getAnswerList();
		        			if(arrAnswer != null && arrAnswer.size() > 0) {
		        				int nCount = 0;
		        				TextView textView = null;
		        				// The first two answers fill slots 1 and 2 in list order; vsType 2
		        				// sets the slot's text and any other type loads the slot's image
		        				// when the answer has a download path.
		        				for(CPollAnswer answer : arrAnswer) {
		        					PhotoView imageView = null;
		        					if(nCount == 0) {
		        						imageView = (PhotoView)findViewById(R.id.cardview_poll_vs_image1);
		        						textView = (TextView)findViewById(R.id.cardview_poll_vs_text1);
		        					}
		        					else if(nCount == 1) {
		        						imageView = (PhotoView)findViewById(R.id.cardview_poll_vs_image2);
		        						textView = (TextView)findViewById(R.id.cardview_poll_vs_text2);
		        					}
		        					
		        					if(vsType == 2) {
		        						textView.setText(answer.getAnswerText());
		        					}
		        					else {
				        		    	String strImageUrl = answer.getImageDownloadPath();
				        		    	if(strImageUrl != null && strImageUrl.length() > 0) {
				        		    		String strImageName = answer.getAnswerImageName();
				        			        imageView.setImageURL(new URL(strImageUrl), strImageName, true, mEmptyDrawable);
				        		    	}
		        					}
		        					nCount++;
		        				}
		        			}
				        }
		        	}
		        }
	        	if(mDate_BH_Count != null)	{
	        		String strGroup = "";
        			// getRemainDates must run before the colour is chosen, because it can set
        			// mIsExpired when the end date has already passed.
        			strGroup = getRemainDates(observableData.getEndDate());
        			int color = getResources().getColor(R.color.blue);
        			if(mIsExpired) color = getResources().getColor(R.color.red);
        			mDate_BH_Count.setTextColor(color);
	        		strGroup = String.format("%s", strGroup);
	        		mDate_BH_Count.setText(strGroup);
	        	}
        	}
        	else if(observableData.getStoreType() == 220) {
        		// Store type 220 shows only the date row, filled with the creation date.
        		if(placeLayout != null) placeLayout.setVisibility(GONE);
        		if(dateLayout != null) dateLayout.setVisibility(VISIBLE);
        		if(phoneLayout != null) phoneLayout.setVisibility(GONE);
	            if(mDate_BH_Count != null)
	            {
	            	String strEventDate = getShopDate(observableData);
	            	mDate_BH_Count.setText(strEventDate);
	            }
        	}
	        else
	        {
        		// Any other store type hides all three detail rows.
        		if(placeLayout != null) placeLayout.setVisibility(GONE);
        		if(dateLayout != null) dateLayout.setVisibility(GONE);
        		if(phoneLayout != null) phoneLayout.setVisibility(GONE);
	        }
	        
	        LinearLayout categoryLayout = (LinearLayout)findViewById(R.id.category_name);
	        
	        if(mShowAll)
	        {
		        categoryLayout.setVisibility(VISIBLE);
	        	TextView categoryText = (TextView)findViewById(R.id.category_text_id);
	        	if(categoryText != null)
	        	{
	        		// The category row shows the category name in the given language, or the
	        		// unknown-category string when none was found; a non-empty name title on the
	        		// record overrides both.
	        		String strCategoryName = getResources().getString(R.string.unknown_category);
	        		if(cate != null)
	        		{
	        		strCategoryName = cate.getName(lang);
	        		}
	        		String strNameTitle = observableData.getNameTitle();
	        		if(strNameTitle != null && strNameTitle.length() > 0)
	        		{
	        			strCategoryName = strNameTitle;
	        		}
	        		categoryText.setText(strCategoryName);
	        	}
	        }
	        else
	        {
	        	categoryLayout.setVisibility(GONE);
	        }
        	setImage(cate, observableData);
        	if(mPlayImage != null)
        	{
        		if(observableData.isVideoAvailable())
        		{
        			mPlayImage.setVisibility(VISIBLE);
        			// Brought to the front so the play button is drawn over the image.
        			mPlayImage.bringToFront();
        		}
        		else
        		{
        			mPlayImage.setVisibility(INVISIBLE);
        		}
        	}
        	//If it is not sublist, sublist count must be hide
	        LinearLayout countLayout = (LinearLayout)findViewById(R.id.sublist_count);
	        // Cards filled by setItem always hide the sublist count; only setSubListItem shows it.
	        if(countLayout != null) countLayout.setVisibility(GONE);

        }
    	} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Fills a card for a sublist entry. It sets the title, content and image the same way setItem
     * does and shows the group count, e.g. a count of 5 becomes "( 5 )". It does not change the
     * place, date, phone, poll or category rows.
     */
    public void setSubListItem(CShop observableData, String lang)
    {
    	try {
        	CCategory cate = mDataManager.getCategory(observableData.getCategoryId());
        	if(cate == null && observableData.getRootCategoryId() > 0)
        	{
        		cate = mDataManager.getCategory(observableData.getRootCategoryId());
        	}
    		mShop = observableData;
            
    		if(mTitleText != null)
    		{
                mTitleText.setText(observableData.getName(lang));
    		}
    		if(mContentText != null)
    		{
	        	String strTitle = observableData.getTitle(lang);
	        	if(strTitle != null && strTitle.length() > 0)
	        	{
		        	strTitle = strTitle.replace("\n", "");
		        	strTitle = strTitle.replace("\r", "");
		        	if(strTitle.length() > mMaxStringWidth)
		        	{
		        		strTitle = strTitle.substring(0, mMaxStringWidth);
		        	}
	                mContentText.setVisibility(VISIBLE);
	                mContentText.setText(strTitle);
	        	}
	        	else
	        	{
        			mContentText.setVisibility(GONE);
	        		mContentText.setText("");
	        	}
    		}
	    	
	        //update Group Count
	        LinearLayout countLayout = (LinearLayout)findViewById(R.id.sublist_count);
	        if(countLayout != null)
	        {
	        	countLayout.setVisibility(VISIBLE);
	        	TextView countText = (TextView)findViewById(R.id.count_text_id);
	        	if(countText != null)
	        	{
	        		String strGroup = String.format("( %d )", observableData.getGroupTotalCount());
	        		countText.setText(strGroup);
	        	}
	        }

        	setImage(cate, observableData);
    	} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Picks the card image in three steps. First it tries the record's large image URL. If there
     * is no URL or it is malformed, it uses the category thumbnail, and if that is missing it uses
     * the bundled category_default.png asset. When every source fails the image view is left
     * unchanged.
     */
    private void setImage(CCategory cate, CShop shopData)
    {
    		if(mImageView != null) 
    		{
	    		boolean bFlag = false;
	        	CShopImage shopLargeImage = shopData.getLargeImage();
	        	if(shopLargeImage != null)
	        	{
	        		String strImageUrl = shopLargeImage.getImageDownloadPath();
	        		if(strImageUrl != null && strImageUrl.length() > 0)
	        		{
	        			try {
	        			URL imageUrl = new URL(strImageUrl);
	        			String strImageName = shopLargeImage.getImageName();
	        			// The image name falls back to the record's own image name when the large
	        			// image has none.
	        			if(strImageName == null)
	        			{
	        				strImageName = shopData.getImageName();
	        			}
	        			mImageView.setImageURL(imageUrl, strImageName, true, mEmptyDrawable);
	        			// Set only after setImageURL returns, so a malformed URL leads to the
	        			// fallback below.
	        			bFlag = true;
	        			} catch (MalformedURLException e) {
	        				e.printStackTrace();
	        			}
	        		}
	        	}
	        	if(!bFlag)
	        	{
	        		Bitmap bmpCateBlock = null;
	        		if(cate != null)
	        		{
	        			bmpCateBlock = cate.getThumbnail();
	        		}
	        		if(bmpCateBlock == null)
	        		{
	        			AssetManager am = mContext.getAssets();
	        			InputStream inputStream;
						try {
							// The asset stream is closed after decoding.
							inputStream = am.open("category_default.png");
							if(inputStream != null)
			    	    	{
			    	    		bmpCateBlock = BitmapFactory.decodeStream(inputStream);
			    	    		inputStream.close();
			    	    	}
						} catch (IOException e) {
							e.printStackTrace();
						}
	        		}
	        		if(bmpCateBlock != null)
	        		{
	        			mImageView.setImageBitmap(bmpCateBlock);
	        		}
	        	}
	        	if(mCountIcon != null) {
	        		int imageCount = shopData.getImageCount();
	        		// The image count icon is shown only when the record has more than one image.
	        		if(imageCount > 1) {
	        			mCountIcon.setVisibility(VISIBLE);
	        		}
	        		else {
	        			mCountIcon.setVisibility(GONE);
	        		}
	        	}
    		}
    }
    
    /**
     * Keeps only the part of the creation date before its first space and passes it to
     * getBetweenDates. A value such as "date time" uses just "date"; a value with no space, or a
     * null value, yields an empty string.
     */
    private String getShopDate(CShop shopData)
    {
    	String strDate = "";
    	String strCreateDate = shopData.getCreationDate();
    	if(strCreateDate != null)
    	{
    		String[] arrString = strCreateDate.split(" ", 2);
    		if(arrString != null && arrString.length == 2)
    		{
    			strDate = arrString[0].toString();
    			strDate = mDataManager.getBetweenDates(strDate, false);
    		}
    	}
    	return strDate;
    }
    
    /**
     * Builds remaining-time text for an end date in yyyy-MM-dd form, counting up to the local
     * midnight that starts the day after the end date. Whole hours are taken by truncating
     * division, so with 59 minutes left the result is 0 hours and the poll is shown as finished
     * and marked expired. From 1 to 23 hours are shown as hours, and from 24 upward as whole days
     * (e.g. 50 hours becomes 2 days). A date that cannot be parsed returns an empty string.
     */
    public String getRemainDates(String endDate)
    {
    	String strRemainDate = "";
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
			final java.util.Date date = sdf.parse(endDate);
	        Calendar today = Calendar.getInstance();
	        today.setTime(new Date());
	        Calendar utilTomorrow = Calendar.getInstance();
	        utilTomorrow.setTime(date);
	        // Adding a day makes the whole end date count as still open.
	        utilTomorrow.add(Calendar.DAY_OF_MONTH, 1);

	        long diffInSec = (utilTomorrow.getTimeInMillis() - today.getTimeInMillis()) / 1000;
	        long hours = diffInSec / 3600;
	        if(hours <= 0)
	        {
	        	strRemainDate = String.format("%s %s", endDate, getResources().getString(R.string.poll_finished));
	        	mIsExpired = true;
	        }
	        else if(hours < 24)
	        {
	        	strRemainDate = String.format("%d%s %s", hours, getResources().getString(R.string.poll_time), getResources().getString(R.string.poll_remain_times));
	        }
	        else
	        {
	        	hours /= 24;
	        	strRemainDate = String.format("%d%s %s", hours, getResources().getString(R.string.poll_day), getResources().getString(R.string.poll_remain_times));
	        }
	        
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	return strRemainDate;
    }
}
