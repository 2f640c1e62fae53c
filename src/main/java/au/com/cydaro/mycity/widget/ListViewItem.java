/*
 * A list cell that inflates a card layout and fills it from a CShop record, choosing which rows to
 * show by the shop's store type code: 1, 100, 200, 220, 600, or anything else. The constructor
 * inflates the layout and caches the common child views. After that, setItem fills a normal row
 * and setSubListItem fills a group row; both re-set visibility on every call, because the same
 * views can carry an earlier item. Both rely on setImage, which loads a URL image, falls back to a
 * category bitmap, or for polls of type 2 shows a two-answer layout. The mIsExpired field is
 * written by setItem's poll branch and by getRemainDates, and is then read to colour the
 * remaining-time text.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ListViewItem extends LinearLayout {

	/**
	 * Child views cached once by the constructor; setImage uses mImageView only when no survey
	 * layout is shown.
	 */
	public PhotoView mImageView;
	public TextView mTitleText;
	public TextView mDate_BH_Count;
	public ImageView mCountIcon, mPlayImage;
	
	private Context mContext;
	private CMcDataManager mDataManager;
	private CShop mShop;
	/**
	 * Id of the category resolved in setItem, either the shop's own category or its root category;
	 * it keeps its old value when neither resolves.
	 */
	private int mCategoryId;
	/**
	 * Chosen at construction. It selects the c_ or d_ set of like/comment views in
	 * showLikeCommentCount and whether setItem shows the category name row.
	 */
	private boolean mShowAll;
	/**
	 * Placeholder drawable passed to every PhotoView.setImageURL call in setImage.
	 */
	private Drawable mEmptyDrawable;
	private static int mMaxStringWidth = 200;
	
	/**
	 * Poll expiry flag. setItem copies it from CPoll.isExpired(), getRemainDates sets it to true
	 * when no whole hour remains, and setItem reads it to pick red over blue for the poll date
	 * text.
	 */
	private boolean mIsExpired = false;
	
	/**
	 * The constructor.
	 * 
	 * @param context
	 *            the context of the application.
	 */
	public ListViewItem(Context context, CShop shop, boolean isAll, String currentLang)
	{
		super(context);

		mContext = context;
		mShop = shop;
		LayoutInflater layoutInflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot set to true makes the cell layout a child of this view,
		// which is why every findViewById call in this class resolves on this.
		layoutInflator.inflate(R.layout.cell_list_item, this, true);
		mShowAll = isAll;
		// Shared data manager, used here for category lookup, the last known coordinate, the
		// locale and relative date text.
		mDataManager = CMcDataManager.getInstance(context);
		
		mImageView = (PhotoView) findViewById(R.id.cardview_image);
		// Rounded corners are set once here; setItem and setSubListItem only change the image
		// source.
		mImageView.setRoundedCorner(true);
		mCountIcon = (ImageView) findViewById(R.id.count_icon);
		mPlayImage = (ImageView)findViewById(R.id.videopreview_playbutton);
		
		mTitleText = (TextView) findViewById(R.id.title);
		mDate_BH_Count = (TextView) findViewById(R.id.date_text_id);
		
		mEmptyDrawable = getResources().getDrawable(R.drawable.photo_placeholder);
	}
	
	/**
	 * Shows or hides the news-type badge, colours the badge and the left vertical line from the
	 * shop's colour strings, and sets the badge label.
	 */
	private void setNewsTypeInfo(CShop item)
	{
		boolean isUsed = item.isNewsTypeAvailable();
		
		LinearLayout newsTypeLayout = (LinearLayout)findViewById(R.id.news_type_id);
		if(newsTypeLayout != null)
		{
			if(isUsed == false)
			{
				newsTypeLayout.setVisibility(View.GONE);
				// Returning here skips the left line and the label, so they keep whatever the
				// earlier item set. This happens only when the badge layout exists; if the badge
				// layout is missing, the line and label are still updated.
				return;
			}
			else
			{
				newsTypeLayout.setVisibility(View.VISIBLE);
				String colorHex = item.getNewsTypeBGColor();
				// Strings of length 0 or 1 are ignored. Any other string without a leading '#'
				// gets one added, so "336699" becomes "#336699". If Color.parseColor rejects the
				// result, the exception is swallowed and the previous background stays.
				if(colorHex != null && colorHex.length() > 1)
				{
					if(colorHex.charAt(0) != '#')
					{
						colorHex = String.format("#%s", colorHex);
					}
					try
					{
						newsTypeLayout.setBackgroundColor(Color.parseColor(colorHex));
					}
					catch (IllegalArgumentException e) 
					{
					}
				}
			}
		}
		
		// Same colour handling as the badge, but done whether or not a news type is set, as long
		// as the badge layout was not found.
		View newsTypeleftLine = findViewById(R.id.left_vertical_line_id);
		if(newsTypeleftLine != null) 
		{
			String colorHex = item.getNewsTypeLeftColor();
			if(colorHex != null && colorHex.length() > 1)
			{
				if(colorHex.charAt(0) != '#')
				{
					colorHex = String.format("#%s", colorHex);
				}
				try 
				{
					newsTypeleftLine.setBackgroundColor(Color.parseColor(colorHex));
				}
				catch (IllegalArgumentException e) {
				}
			}
		}
	
		TextView newsTypeText = (TextView) findViewById(R.id.right_text_id);
		if(newsTypeText != null) {
			newsTypeText.setText(item.getNewsTypeName());
		}
	}
	
	/**
	 * Returns the current shop's store type, or 1 when no shop is held, for example when the
	 * constructor was given null and setItem has not run.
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
	 * Fills a normal list row. It resolves the category, resets shared rows, picks one layout
	 * branch by store type and place string, then fills the category row, the thumbnail and the
	 * play button, and hides the sub-list count. Only RejectedExecutionException is handled here;
	 * other exceptions reach the caller through the throws clause.
	 */
	public void setItem(CShop shop, String currentLang) throws Exception
	{
		try
		{
			// -----------------------------------------------------
			// Initialize
			// -----------------------------------------------------
			CCategory cate = mDataManager.getCategory(shop.getCategoryId());
			// The root category is tried only when the shop's own category is not found and the
			// root id is positive.
			if(cate == null && shop.getRootCategoryId() > 0)
			{
				cate = mDataManager.getCategory(shop.getRootCategoryId());
			}
			mShop = shop;
			if(cate != null)
			{
				mCategoryId = cate.getCategoryId();
			}
			setNewsTypeInfo(shop);
			
			if(mTitleText != null)
			{
				mTitleText.setText(shop.getName(currentLang));
			}
			
			ImageView dateIcon = (ImageView)findViewById(R.id.date_icon_id);
			if(dateIcon != null)
			{
				// Store type 1 gets the business-hours icon in the date row; every other type gets
				// the clock icon.
				if(shop.getStoreType() == 1)
					dateIcon.setImageResource(R.drawable.bh_icon);
				else
					dateIcon.setImageResource(R.drawable.clock_icon);
			}
			
			ImageView phoneIcon = (ImageView)findViewById(R.id.phone_icon_id);
			if(phoneIcon != null)
			{
				// For type 600 the phone row is reused to show poll participation, so its icon
				// becomes the poll icon.
				if(shop.getStoreType() == 600)
					phoneIcon.setImageResource(R.drawable.poll_icon);
				else
					phoneIcon.setImageResource(R.drawable.phone_icon);
			}
			
			if(mDate_BH_Count != null)
			{
				// Resets the colour and visibility of the date text. The business-hours and poll
				// branches below change its colour, and a reused cell would otherwise keep the
				// last colour.
				mDate_BH_Count.setTextColor(getResources().getColor(R.color.gray));
				mDate_BH_Count.setVisibility(VISIBLE);
			}
			// -----------------------------------------------------
			
			
			// -----------------------------------------------------
			// Show data according to category
			// -----------------------------------------------------
			LinearLayout phoneNumLayout = (LinearLayout)findViewById(R.id.phone_number);
			LinearLayout placeDistLayout = (LinearLayout)findViewById(R.id.place_distance);
			LinearLayout dateBhCountLayout = (LinearLayout)findViewById(R.id.date_bh_count);
			
			// reset layouts from previous use
			LinearLayout reviewLayout = (LinearLayout)findViewById(R.id.store_review);
			if(reviewLayout != null)
				reviewLayout.setVisibility(View.GONE);
			
			RelativeLayout cardviewPhotoLayout = (RelativeLayout)findViewById(R.id.cardview_photo);
			if (cardviewPhotoLayout != null)
				cardviewPhotoLayout.setVisibility(View.VISIBLE);
			
			RelativeLayout cardviewPollLayout = (RelativeLayout)findViewById(R.id.cardview_poll);
			if (cardviewPollLayout != null)
				cardviewPollLayout.setVisibility(View.GONE);
			
			// Taken for every type 1 shop, and for type 100 only when its place string is longer
			// than one character. Type 100 without such a place falls through to the 220/100
			// branch further down.
			if((CMcHelper.getPlaceString(shop) != null && CMcHelper.getPlaceString(shop).length() > 1 && shop.getStoreType() == 100) || shop.getStoreType() == 1)
			{
				// store or item with place information
				phoneNumLayout.setVisibility(View.GONE);
				// Place rows start with the phone row hidden; the type 1 sub-branch below makes it
				// visible again.
				dateBhCountLayout.setVisibility(View.VISIBLE);
				if(placeDistLayout != null)
				{
					placeDistLayout.setVisibility(View.VISIBLE);
				}
					
				TextView placeText = (TextView) findViewById(R.id.place_text_id);
				if(placeText != null)
				{
					String place = CMcHelper.getPlaceString(shop);
					// This fallback label can only apply to type 1, because type 100 reaches here
					// only with a place longer than one character.
					if(place == null || (place != null && place.length() == 0) )
					{
						place = mContext.getString(R.string.distance);
					}
					placeText.setText(place);
				}
				
				TextView distanceText = (TextView) findViewById(R.id.distance_text_id);
				if(distanceText != null)
				{
					String distance = "";
					// Location.distanceBetween writes the distance in metres to results[0] (and
					// the initial bearing to results[1]). The text stays empty when no last
					// coordinate is known.
					float[] results = new float[2];
					LatLng currentLatLng = mDataManager.getLastCoordinate();
					if(currentLatLng != null)
					{
						Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, shop.getLatitude(), shop.getLongitude(), results);
						String userLocale = mDataManager.getCurrentLocale();
						float distanceKM = results[0] / 1000.0f;
						// "%,.0f" rounds half up to a whole number with grouping separators. For
						// example, 2500 m gives 2.5 km, shown as "3 km"; in mile locales it gives
						// 2.5 / 1.60934 ≈ 1.55, shown as "2 mile".
						if(CMcHelper.isMile(userLocale))
						{
							distance = String.format("%,.0f", distanceKM / 1.60934) + " mile";
						}
						else 
						{
							distance = String.format("%,.0f", distanceKM) + " km";
						}
					}
					distanceText.setText(distance);
				}
				boolean isDateAvailable = false;
				if( shop.getStoreType() == 1)
				{
					if(phoneNumLayout != null)
						phoneNumLayout.setVisibility(View.VISIBLE);
					if(placeDistLayout != null)
						placeDistLayout.setVisibility(View.VISIBLE);
					if(reviewLayout != null)
						reviewLayout.setVisibility(View.VISIBLE);
					// setting phone number
					TextView phoneText = (TextView) findViewById(R.id.phone_text_id);
					if(phoneText != null)
					{
						String phone = shop.getPhone();
						// Falls back to the mobile number when the phone is null or shorter than
						// two characters. When both are empty, the phone row is hidden.
						if(phone == null || phone.length() < 2)
						{
							phone = shop.getMobile();
						}
						if(phone != null && phone.length() > 0)
						{
							phoneText.setText(phone);
						}
						else 
						{
							if(phoneNumLayout != null)
								phoneNumLayout.setVisibility(View.GONE);
						}
					}
					if(shop.isBusinessHourAvailable())
					{
						CBusinessHour bh = shop.getBusinessHour();
						if(bh != null)
						{
							// Reads two keys from today's hours map: "bh_string" holds the hours
							// text and "bh_open" holds the open flag. The date row counts as
							// filled if either value is non-empty.
							Map<String, String> dayBH =  bh.getTodayBH(0);
							if(dayBH != null)
							{
								String dayBH_String = dayBH.get("bh_string");
								String dayBH_Open = dayBH.get("bh_open");
								if((dayBH_String != null && dayBH_String.length() > 0) || (dayBH_Open != null && dayBH_Open.length() > 0))
								{
									isDateAvailable = true;
									if(dayBH_String != null && dayBH_String.length() > 0)
									{
										String bh_string = "";
										// When the hours text contains the BH_24Hours string, the
										// label is BH_Today, BH_open and then the hours text;
										// otherwise it is BH_Today followed by the hours text.
										if(dayBH_String.contains(getResources().getString(R.string.BH_24Hours)))
										{
											bh_string = String.format("%s %s %s", getResources().getString(R.string.BH_Today), getResources().getString(R.string.BH_open), dayBH_String);
										}
										else
										{
											bh_string = String.format("%s %s", getResources().getString(R.string.BH_Today), dayBH_String);
										}
										if(mDate_BH_Count != null)
											mDate_BH_Count.setText(bh_string);
									}
									// "yes", in any case, keeps the hours text and colours it
									// opaque green (ARGB 0xFF00CC00). Any other value replaces the
									// text with the BH_Today and BH_closed label in red.
									if(dayBH_Open != null && dayBH_Open.equalsIgnoreCase("yes"))
									{
										if(mDate_BH_Count != null)
											mDate_BH_Count.setTextColor(0xFF00CC00);
									}
									else
									{
										String bh_open = String.format("%s %s", getResources().getString(R.string.BH_Today), getResources().getString(R.string.BH_closed)); 
										if(mDate_BH_Count != null)
										{
											mDate_BH_Count.setText(bh_open);
											mDate_BH_Count.setTextColor(Color.RED);
										}
									}
								}
							}
						}
					}
					// Hides the whole date row when business hours are off or today's map gives
					// neither hours text nor an open flag.
					if(isDateAvailable == false)
					{
						if(dateBhCountLayout != null)
							dateBhCountLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					// Type 100 items that have a place show relative creation-date text and
					// like/comment counts instead of business hours.
					if(mDate_BH_Count != null)
					{
						mDate_BH_Count.setText(getShopDate(shop));
						showLikeCommentCount(shop.getLikeCountText(), shop.getReviewCountText());
					}
				}
				
				// set review count and score
				if(reviewLayout != null)
				{
					TextView ratingCountText = (TextView)findViewById(R.id.list_ratingcount);
					if(ratingCountText != null)
					{
						String reviewString = "";
						// The plural resource is used only for counts above 1, so 0 and 1 both use
						// the singular, for example "0 " followed by ReviewText_En.
						if (shop.getReviewCount() > 1)
							reviewString = mContext.getString(R.string.ReviewsText_En);
						else
							reviewString = mContext.getString(R.string.ReviewText_En);
						
						ratingCountText.setText(shop.getReviewCount() + " " + reviewString);
					}
					
					RatingBar ratingBar = (RatingBar)findViewById(R.id.list_ratingBar);
					if(ratingBar != null)
					{
						ratingBar.setRating(shop.getRating());
					}
				}
			}
			else if(shop.getStoreType() == 200)
			{
				// Event rows: only the date row is shown, holding the relative creation-date text
				// and like/comment counts.
				String allDatesText = "";
				int nCounts = 0;
				// Event
				if(placeDistLayout != null)
					placeDistLayout.setVisibility(View.GONE);
				if(dateBhCountLayout != null)
					dateBhCountLayout.setVisibility(View.VISIBLE);
				if(phoneNumLayout != null)
					phoneNumLayout.setVisibility(View.GONE);
				if(reviewLayout != null)
					reviewLayout.setVisibility(View.GONE);
				if(mDate_BH_Count != null)
				{
					if (shop.getStoreType() == 200)
					{
						allDatesText = getShopDate(shop);
					}
					else
					{
						nCounts = shop.getGroupTotalCount();
						allDatesText = String.format("( %d )", nCounts);
					}
					mDate_BH_Count.setText(allDatesText);
					showLikeCommentCount(shop.getLikeCountText(), shop.getReviewCountText());
				}
			}
			else if(shop.getStoreType() == 220 || shop.getStoreType() == 100)
			{
				if(placeDistLayout != null)
					placeDistLayout.setVisibility(View.GONE);
				if(dateBhCountLayout != null)
					dateBhCountLayout.setVisibility(View.VISIBLE);
				if(phoneNumLayout != null)
					phoneNumLayout.setVisibility(View.GONE);
				if(reviewLayout != null)
					reviewLayout.setVisibility(View.GONE);
				if(mDate_BH_Count != null)
				{
					mDate_BH_Count.setText(getShopDate(shop));
					showLikeCommentCount(shop.getLikeCountText(), shop.getReviewCountText());
				}
			}
			// For Survey/Poll
			else if(shop.getStoreType() == 600) 
			{
				if(placeDistLayout != null)
					placeDistLayout.setVisibility(View.GONE);
				if(dateBhCountLayout != null)
					dateBhCountLayout.setVisibility(View.VISIBLE);
				if(phoneNumLayout != null)
					phoneNumLayout.setVisibility(View.VISIBLE);
				if(reviewLayout != null)
					reviewLayout.setVisibility(View.GONE);
				
				// Showing joined user count
				TextView phoneText = (TextView) findViewById(R.id.phone_text_id);
				if(phoneText != null)
				{
					CPoll poll = shop.getPoll();
					if(poll != null) {
						phoneText.setText(String.format("%s %d%s", getResources().getString(R.string.poll_total), poll.getTotalUserCount(), getResources().getString(R.string.poll_joined_user_count)));
						mIsExpired = poll.isExpired();
					}
				}
				if(mDate_BH_Count != null) 
				{
					String dateValuePre = shop.getEndDate();
					// getRemainDates may set mIsExpired, so it must run before the colour is
					// chosen on the lines below.
					String leftTime = getRemainDates(dateValuePre);
					
					String dateText = String.format("%s", leftTime);
					
					int color = getResources().getColor(R.color.blue);
					if(mIsExpired) {
						color = getResources().getColor(R.color.red);
					}
					mDate_BH_Count.setTextColor(color);
					mDate_BH_Count.setText(dateText);
				}
			}
			else
			{
				// Default set
				if(placeDistLayout != null)
					placeDistLayout.setVisibility(View.GONE);
				// Any other store type hides all four detail rows.
				if(dateBhCountLayout != null)
					dateBhCountLayout.setVisibility(View.GONE);
				if(phoneNumLayout != null)
					phoneNumLayout.setVisibility(View.GONE);
				if(reviewLayout != null)
					reviewLayout.setVisibility(View.GONE);
			}
			// ------------------------------------------------------
			
			
			// ------------------------------------------------------
			// Show Num of cmt/likes
			// ------------------------------------------------------
			LinearLayout catTextLayout = (LinearLayout)findViewById(R.id.category_name);
			// The category row appears only when mShowAll is set. Its text is the shop's name
			// title when that is non-empty; otherwise it is the category name, or unknown_category
			// when no category was resolved.
			if(mShowAll)
			{
				catTextLayout.setVisibility(View.VISIBLE);
				
				TextView  catText = (TextView)findViewById(R.id.category_text_id);
				if(catText != null)
				{
					String defCatTxt = getResources().getString(R.string.unknown_category);
					String catTitle = cate != null ? cate.getName(currentLang) : defCatTxt;
					
					String nameTitle = shop.getNameTitle();
					catText.setText((nameTitle == null || (nameTitle != null && nameTitle.length() <= 0)) ? catTitle : nameTitle);
				}
				// The counts are written again here so the shown row uses the style that matches
				// mShowAll, even for branches that did not call this method.
				showLikeCommentCount(shop.getLikeCountText(), shop.getReviewCountText());
			}
			else 
			{
				catTextLayout.setVisibility(View.GONE);
			}
			// ------------------------------------------------------

			
			// ------------------------------------------------------
			// Update thumbnail
			// ------------------------------------------------------
			setImage(cate, shop);
			if (mPlayImage != null)
			{
				if (shop.isVideoAvailable())
				{
					mPlayImage.setVisibility(View.VISIBLE);
					// bringToFront moves the play button last among its siblings so it draws above
					// the thumbnail.
					mPlayImage.bringToFront();
				}
				else 
					mPlayImage.setVisibility(View.INVISIBLE);
			}
			// ------------------------------------------------------
			
			
			// hide sub list count
			LinearLayout subListCount = (LinearLayout)findViewById(R.id.sublist_count);
			if(subListCount != null)
				subListCount.setVisibility(View.GONE);
		}
		catch(RejectedExecutionException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps two parallel sets of like/comment views and shows exactly one: the d_ set when
	 * mShowAll is false, the c_ set when it is true. Each counterpart is hidden only when the view
	 * being shown exists.
	 */
	private void showLikeCommentCount(String likeCount, String cmtCount)
	{
		if(mShowAll == false)
		{
			// show dark color like & cmt count
			ImageView d_likeIcon = (ImageView)findViewById(R.id.d_like_icon_id);
			if(d_likeIcon != null)
			{
				d_likeIcon.setVisibility(View.VISIBLE);
				
				ImageView c_like = (ImageView)findViewById(R.id.c_like_icon_id);
				if(c_like != null)
					c_like.setVisibility(View.GONE);
			}
			ImageView d_cmtIcon = (ImageView)findViewById(R.id.d_cmt_icon_id);
			if(d_cmtIcon != null)
			{
				d_cmtIcon.setVisibility(View.VISIBLE);
				
				ImageView c_cmt = (ImageView)findViewById(R.id.c_cmt_icon_id);
				if(c_cmt != null)
					c_cmt.setVisibility(View.GONE);
			}
			
			TextView d_likeCount = (TextView)findViewById(R.id.d_like_text_id);
			if(d_likeCount != null)
			{
				d_likeCount.setVisibility(View.VISIBLE);
				d_likeCount.setText(likeCount);
				
				// Hide color like & cmt count text
				TextView c_likeCount = (TextView)findViewById(R.id.c_like_text_id);
				if(c_likeCount != null)
					c_likeCount.setVisibility(View.GONE);
			}
			TextView d_CmtCount = (TextView)findViewById(R.id.d_cmt_text_id);
			if(d_CmtCount != null)
			{
				d_CmtCount.setVisibility(View.VISIBLE);
				d_CmtCount.setText(cmtCount);
				
				TextView c_CmtCount = (TextView)findViewById(R.id.c_cmt_text_id);
				if(c_CmtCount != null)
					c_CmtCount.setVisibility(View.GONE);
			}
		}
		else
		{
			// show color like & cmt count
			ImageView c_likeIcon = (ImageView)findViewById(R.id.c_like_icon_id);
			if(c_likeIcon != null)
			{
				c_likeIcon.setVisibility(View.VISIBLE);
				
				ImageView d_like = (ImageView)findViewById(R.id.d_like_icon_id);
				if(d_like != null)
					d_like.setVisibility(View.GONE);
			}
			ImageView c_cmtIcon = (ImageView)findViewById(R.id.c_cmt_icon_id);
			if(c_cmtIcon != null)
			{
				c_cmtIcon.setVisibility(View.VISIBLE);
				
				ImageView d_cmt = (ImageView)findViewById(R.id.d_cmt_icon_id);
				if(d_cmt != null)
					d_cmt.setVisibility(View.GONE);
			}
			
			TextView c_likeCount = (TextView)findViewById(R.id.c_like_text_id);
			if(c_likeCount != null)
			{
				c_likeCount.setVisibility(View.VISIBLE);
				c_likeCount.setText(likeCount);
				
				// Hide dark like & cmt count text
				TextView d_likeCount = (TextView)findViewById(R.id.d_like_text_id);
				if(d_likeCount != null)
					d_likeCount.setVisibility(View.GONE);
			}
			TextView c_CmtCount = (TextView)findViewById(R.id.c_cmt_text_id);
			if(c_CmtCount != null)
			{
				c_CmtCount.setVisibility(View.VISIBLE);
				c_CmtCount.setText(cmtCount);
				
				TextView d_CmtCount = (TextView)findViewById(R.id.d_cmt_text_id);
				if(d_CmtCount != null)
					d_CmtCount.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fills a group row with the title, the group count and the thumbnail. It leaves the
	 * news-type, date, phone and category rows as they are, and does not update mCategoryId.
	 */
	public void setSubListItem(CShop shop, String currentLang)
	{
		try
		{
			// -----------------------------------------------------
			// Initialize
			// -----------------------------------------------------
			CCategory cate = mDataManager.getCategory(shop.getCategoryId());
			if(cate == null && shop.getRootCategoryId() > 0)
			{
				cate = mDataManager.getCategory(shop.getRootCategoryId());
			}
			mShop = shop;
			if(mTitleText != null)
			{
				mTitleText.setText(shop.getName(currentLang));
			}
			
			LinearLayout subListCount = (LinearLayout)findViewById(R.id.sublist_count);
			if(subListCount != null)
			{
				subListCount.setVisibility(View.VISIBLE);
				TextView countText = (TextView)findViewById(R.id.count_text_id);
				if (countText != null) {
					// Formats the group size with spaces inside parentheses, so 12 becomes "( 12
					// )".
					String countString = String.format("( %d )", shop.getGroupTotalCount());
					countText.setText(countString);
				}
			}
			setImage(cate, shop);
		}
		catch(RejectedExecutionException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets up the card's picture area. For a type 600 shop whose poll type is 2, it replaces the
	 * photo with the poll layout and fills up to two answers; for everything else it loads the
	 * shop's large image or a fallback. A malformed answer URL ends the method through the outer
	 * catch.
	 */
	private void setImage(CCategory cate, CShop shop) {
		try {
			boolean isSurvey = false;
			if(shop.getStoreType() == 600) { // For Survey/Poll
				CPoll poll = shop.getPoll();
				if(poll != null && poll.getPollType() == 2) {
					isSurvey = true;
					
					// set poll layout
					RelativeLayout cardviewPhotoLayout = (RelativeLayout)findViewById(R.id.cardview_photo);
					if (cardviewPhotoLayout != null)
						cardviewPhotoLayout.setVisibility(View.GONE);
					
					RelativeLayout cardviewPollLayout = (RelativeLayout)findViewById(R.id.cardview_poll);
					if (cardviewPollLayout != null)
						cardviewPollLayout.setVisibility(View.VISIBLE);
					
					LinearLayout cellContentLayout = (LinearLayout)findViewById(R.id.cell_content_layout);
					if (cellContentLayout != null)
					{
						// A width of 0 with weight 7.2 makes the content column share the row
						// width with the picture column inside the horizontal parent.
						LayoutParams layoutParam = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 7.2f);
						cellContentLayout.setLayoutParams(layoutParam);
					}
					
					int vsType = poll.getVsType();
					// VS type 1 shows the image pair layout; every other VS type shows the text
					// pair layout.
					if(vsType == 1) { // For VS type image
						RelativeLayout pollVsImageLayout = (RelativeLayout)findViewById(R.id.poll_vs_image_layout);
						if(pollVsImageLayout != null)
							pollVsImageLayout.setVisibility(View.VISIBLE);
						
						RelativeLayout pollVsTextLayout = (RelativeLayout)findViewById(R.id.poll_vs_text_layout);
						if(pollVsTextLayout != null)
							pollVsTextLayout.setVisibility(View.GONE);
					}
					else{ // for VS type Text
						RelativeLayout pollVsImageLayout = (RelativeLayout)findViewById(R.id.poll_vs_image_layout);
						if(pollVsImageLayout != null)
							pollVsImageLayout.setVisibility(View.GONE);
						
						RelativeLayout pollVsTextLayout = (RelativeLayout)findViewById(R.id.poll_vs_text_layout);
						if(pollVsTextLayout != null)
							pollVsTextLayout.setVisibility(View.VISIBLE);
					}
					
					// Show poll answers
					ArrayList<CPollAnswer> answerList = poll.getAnswerList();
					if(answerList != null && answerList.size() > 0) {
						int index = 0;
						Iterator<CPollAnswer> iterator = answerList.iterator();
						// Only indexes 0 and 1 get views. Later answers are still iterated, but
						// with a null image and null text they change nothing.
						while (iterator.hasNext()) {
							PhotoView image = null;
							TextView text = null;
							
							CPollAnswer answer = (CPollAnswer)iterator.next();
							
							// prepare image and text; only the first two answers are shown
							if(index == 0) {
								image = (PhotoView)findViewById(R.id.cardview_poll_vs_image1);
								image.setRoundedCorner(true);
								text = (TextView)findViewById(R.id.cardview_poll_vs_text1);
							}
							else if(index == 1) {
								image = (PhotoView)findViewById(R.id.cardview_poll_vs_image2);
								image.setRoundedCorner(true);
								text = (TextView)findViewById(R.id.cardview_poll_vs_text2);
							}
							
							// show image or text
							if(vsType == 2 && text != null) {
								text.setText(answer.getAnswerText());
							}
							else {
								String urlValue = answer.getImageDownloadPath();
								if(urlValue != null && urlValue.length() > 0 && image != null)
								{
									String imageName = answer.getAnswerImageName();
									image.setImageURL(new URL(urlValue), imageName, true, mEmptyDrawable);
								}
							}
							
							index++;
						}
					}
				}
			}
			
			// Regular image path, skipped when the survey layout has taken the picture area.
			if(mImageView != null && isSurvey == false)
			{
				CShopImage shopImageItem = shop.getLargeImage();
				LinearLayout cellContentLayout = (LinearLayout)findViewById(R.id.cell_content_layout);
				RelativeLayout cardviewPhotoLayout = (RelativeLayout)findViewById(R.id.cardview_photo);
				boolean isOkImageAvailable = false;
				if(shopImageItem != null)
				{
					String shopImageURL = shopImageItem.getImageDownloadPath();
					if(shopImageURL != null && shopImageURL.length() > 0)
					{
						try {
						URL url = new URL(shopImageURL);
						String imageName = shopImageItem.getImageName();
						// Uses the shop's image name when the image record has none.
						if(imageName == null)
							imageName = shop.getImageName();
						mImageView.setImageURL(url, imageName, true, mEmptyDrawable);
						
						// Set only after setImageURL returns. A malformed URL jumps to the inner
						// catch and leaves this false, so the fallback below runs.
						isOkImageAvailable = true;
						if (cellContentLayout != null)
						{
							LayoutParams layoutParam = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 7.2f);
							cellContentLayout.setLayoutParams(layoutParam);
						}
						if(cardviewPhotoLayout != null)
							cardviewPhotoLayout.setVisibility(VISIBLE);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}

				if (isOkImageAvailable == false)
				{
					// Type 1 rows keep the photo column and show the category thumbnail, or
					// failing that the bundled category_default.png asset. Other types collapse
					// the photo column and let the content fill the row.
					if(shop.getStoreType() == 1)
					{
						Bitmap bmp = null;
						if(cate != null)
						{
							bmp = cate.getThumbnail();
						}
						if(bmp == null)
						{
							try {
								InputStream istr;
								// load image
								istr = mContext.getAssets().open("category_default.png");
								// The asset stream is closed after decoding.
								if(istr != null)
								{
									bmp = BitmapFactory.decodeStream(istr);
									istr.close();
								}
							} catch (IOException e) {
								// handle exception
								e.printStackTrace();
							}
						}
						if(bmp != null)
							mImageView.setImageBitmap(bmp);
					}
					else
					{
						if (cellContentLayout != null)
						{
							cellContentLayout.setLayoutParams(new LayoutParams(
									LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
						}
						
						if(cardviewPhotoLayout != null)
							cardviewPhotoLayout.setVisibility(View.GONE);
					}
				}
				// The multi-image badge appears only when the shop has more than one image.
				if (mCountIcon != null)
					if (shop.getImageCount() > 1)
						mCountIcon.setVisibility(View.VISIBLE);
					else
						mCountIcon.setVisibility(View.GONE);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the creation date at its first space and passes the part before it to getBetweenDates
	 * with false. Values with no space, or null values, give an empty string.
	 */
	private String getShopDate(CShop c)
	{
		String date_text = "";
		
		String dateValuePre = c.getCreationDate();
		if(dateValuePre != null)
		{
			String [] strArray = dateValuePre.split(" ",2);
			if(strArray.length == 2)
			{
				String strDate = strArray[0].toString();
				
				date_text = mDataManager.getBetweenDates(strDate, false);
			}
		}
		
		return date_text;
	}
	
	/**
	 * Returns the remaining-time text for a "yyyy-MM-dd" end date and sets mIsExpired when time is
	 * up. It returns an empty string if parsing fails.
	 */
	public String getRemainDates(String endDate) {
		String leftTime = "";
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date endDate_Date = formatter.parse(endDate);
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(new Date());
			
			Calendar endCal2 = Calendar.getInstance();
			endCal2.setTime(endDate_Date);
			// One day is added so the end date counts until the following midnight in the device's
			// time zone.
			endCal2.add(Calendar.DAY_OF_MONTH, 1);
			
			long diffSec = (endCal2.getTimeInMillis() - endCal.getTimeInMillis())/(1000);
			// Integer division truncates. 59 minutes left gives 0 hours, which counts as finished;
			// 30 hours gives the day form 30 / 24 = 1, followed by poll_day.
			long diffHours = diffSec/(60*60);
			
			if(diffHours <= 0) {
				leftTime = String.format("%s %s", endDate, getResources().getString(R.string.poll_finished));
				mIsExpired = true;
			}
			else if(diffHours < 24) {
				leftTime = String.format("%d%s %s", diffHours, getResources().getString(R.string.poll_time), getResources().getString(R.string.poll_remain_times));
			}
			else {
				leftTime = String.format("%d%s %s", (diffHours/24), getResources().getString(R.string.poll_day), getResources().getString(R.string.poll_remain_times));
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return leftTime;
	}

}
