/*
 * Card for a shop or news item that picks one of two layouts at construction from the shop's ad
 * and store type. setItem then fills the title, the news-type label, the image, a video play
 * marker and real-estate room counts. The image comes from the shop's large-image URL through
 * PhotoView, or else from the category thumbnail or a bundled asset. The category is resolved
 * through the CMcDataManager singleton. Construction errors are caught and printed, so fields may
 * stay null, and most later view accesses are null-checked.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycityko.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

public class GroupItemView extends LinearLayout {
	public PhotoView mImageView;
	public ImageView mPlayImage;
	public ImageView mStatusImage;
	public TextView mTitleText;
	
    private Context mContext;
	private CMcDataManager mDataManager;
	private CShop mShop;
	private int mCategoryId;
	private Drawable mEmptyDrawable;		
	
	/**
	 * Ad type 5 combined with store type 720 selects group_cate_item, and every other shop uses
	 * group_item. Any exception here is printed and leaves the remaining fields unset.
	 */
	public GroupItemView(Context context, CShop shop) {
		super(context);    
		this.mContext = context;
		mShop = shop;
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (shop.getAdType() == 5 && shop.getStoreType() == 720) {
				inflater.inflate(R.layout.group_cate_item, this, true);
			} else
				inflater.inflate(R.layout.group_item, this, true);
			mDataManager = CMcDataManager.getInstance(context);
			
			mImageView = (PhotoView)findViewById(R.id.cardview_image);
			mImageView.setOnSetImageBitmapListener(onSetImageBitmapListener);
			mImageView.setRoundedCorner(true);
			mPlayImage = (ImageView)findViewById(R.id.videopreview_playbutton);
			mStatusImage = (ImageView)findViewById(R.id.re_status_image);
			// The title view is looked up by an id from the Pushwoosh library's resources, not the
			// app's own R.
			mTitleText = (TextView) findViewById(com.pushwoosh.R.id.title);
			mEmptyDrawable = this.getResources().getDrawable(R.drawable.photo_placeholder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setCardViewBackgroundResource(int id) {
		View view = findViewById(R.id.layoutview);		
		if (view != null) {
			view.setBackgroundResource(id);
		}
	}
	
	PhotoView.OnSetImageBitmapListener onSetImageBitmapListener = new PhotoView.OnSetImageBitmapListener() {
		
		@Override
		public void onSetImageBitmapListener(int width,
				int height) {
		}
	};

	/**
	 * Without a news type, the label is hidden and the method returns early, leaving the left line
	 * and text as they were. If the label view is missing, the line and text are still filled.
	 */
	private void setNewsTypeInfo(CShop shop) {
		boolean bAvailable = shop.isNewsTypeAvailable();
		
		LinearLayout view = (LinearLayout)findViewById(R.id.news_type_id);
		if (view != null) {
			if (bAvailable == false) {
				view.setVisibility(View.GONE);
				return;
			} else {
				view.setVisibility(View.VISIBLE);
				String szBGColor = shop.getNewsTypeBGColor();

				// Strings of two or more characters get a '#' prefix when missing, so "FF0000"
				// becomes "#FF0000". An unparsable value keeps the previous background because
				// parseColor throws IllegalArgumentException.
				if (szBGColor != null && szBGColor.length() > 1) {
					if (szBGColor.charAt(0) != '#')
						szBGColor = String.format("#%s", szBGColor);
					try {
						int color = Color.parseColor(szBGColor);
						view.setBackgroundColor(color);
					} catch(IllegalArgumentException e ) {
						//invalid color code szBGColor
					}
				}
			}
		}
		
		View lineView = findViewById(R.id.left_vertical_line_id);
		if (lineView != null) {
			String szBGColor = shop.getNewsTypeLeftColor();
			if (szBGColor != null && szBGColor.length() > 1) {
				if (szBGColor.charAt(0) != '#')
					szBGColor = String.format("#%s", szBGColor);
				try {
					int color = Color.parseColor(szBGColor);
					lineView.setBackgroundColor(color);
				} catch(IllegalArgumentException e ) {
					//invalid color code szBGColor
				}
			}
		}
		
		TextView txView = (TextView)findViewById(R.id.right_text_id);
		if (txView != null)
			txView.setText(shop.getNewsTypeName());
	}
	
	/**
	 * The category comes from the item's category id and falls back to its root category when the
	 * root id is positive. mCategoryId keeps its old value when neither is found. A text color of
	 * -1 or a store type of 720 keeps the layout's own title color. Only
	 * RejectedExecutionException is caught; anything else propagates to the caller.
	 */
	public void setItem(CShop item, String szCurLang, int txtColor) throws Exception {
		try {
			CCategory cate = mDataManager.getCategory(item.getCategoryId());
			if (cate == null && item.getRootCategoryId() > 0)
				cate = mDataManager.getCategory(item.getRootCategoryId());			
			mShop = item;
			if (cate != null) {
				mCategoryId = cate.getCategoryId();
			}			
			
			setNewsTypeInfo(item);
			if (mTitleText != null) {
				mTitleText.setText(item.getName(szCurLang));
				if (txtColor != -1 && item.getStoreType() != 720)	{						
					mTitleText.setTextColor(txtColor);
				}
				
			}
			
			RelativeLayout miscView = (RelativeLayout)findViewById(R.id.cardview_photo);
			if (miscView != null) {
				miscView.setVisibility(View.VISIBLE);
			}
			setImage(cate, item);
			
			if (mPlayImage != null) {
				if (item.isVideoAvailable()) {
					mPlayImage.setVisibility(View.VISIBLE);				
					// Brought to front so the play marker draws over the photo in the same parent.
					mPlayImage.bringToFront();
				} else
					mPlayImage.setVisibility(View.INVISIBLE);
			}
			
			LinearLayout propertyView = (LinearLayout)findViewById(R.id.property_info);
			if (propertyView != null) {
				// Hidden first so the panel only appears when the real-estate branch below turns
				// it on.
				propertyView.setVisibility(View.GONE);	// default
			}
			if (mStatusImage != null) {
				mStatusImage.setVisibility(View.GONE);
				
				// Property details apply to the real-estate category or store type 5.
				if (item.getCategoryId() == CMcConstant.CATEGORY_REALESTATE || 					
						item.getStoreType() == 5) {
					if (propertyView != null) {
						int nRoomCnt = item.getRoomCnt();
						int nBathCnt = item.getBathCnt();
						int nGarageCnt = item.getGarageCnt();
						String szPropertyType = item.getPropertyType();					
	
						// The panel stays hidden when both room and bath counts are zero and the
						// property type is null or empty, even if there is a garage. A negative
						// garage count shows as 0, so -1 displays "0".
						if (nRoomCnt == 0 && nBathCnt == 0 && 
							(szPropertyType == null || 
							(szPropertyType != null && szPropertyType.length() == 0)))
							propertyView.setVisibility(View.GONE);
						else {
							propertyView.setVisibility(View.VISIBLE);	
							TextView txView = (TextView)findViewById(R.id.room_cnt_id);
							if (txView != null) {						
								txView.setText(String.valueOf(nRoomCnt));
							}
							txView = (TextView)findViewById(R.id.bath_cnt_id);
							if (txView != null) {						
								txView.setText(String.valueOf(nBathCnt));
							}
							
							txView = (TextView)findViewById(R.id.garage_cnt_id);
							if (txView != null) {
								txView.setText(String.valueOf(nGarageCnt < 0 ? 0 : nGarageCnt));
							}
							
							txView = (TextView)findViewById(R.id.property_type_id);
							if (szPropertyType != null && txView != null) {
								txView.setText(szPropertyType);
							}
						}							
					}
				}
			}			
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * The do-while(false) block runs once. The large image's name is the key, falling back to the
	 * shop's image name. Only a non-empty, well-formed URL counts as a download. Otherwise the
	 * category thumbnail is used, or the asset category_itap.png when that thumbnail is null, or
	 * category_root.png when there is no category.
	 */
	private void setImage(CCategory cate, CShop shop) {
			if (mImageView != null) {	
				boolean bDownloadSet = false;
				Bitmap bm = null;
				do {
					CShopImage largeImage = shop.getLargeImage();
					
					if (largeImage != null) {
						String szKey = largeImage.getImageName();
						if (szKey == null)
							szKey = shop.getImageName();
						String url = largeImage.getImageDownloadPath();
						
						if (url != null && url.length() > 0) {
							try {
							URL imgUrl = new URL(url);
							mImageView.setImageURL(imgUrl, szKey, true, mEmptyDrawable);
							bDownloadSet = true;
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							
						}
					}	
				} while (false);
				if (bDownloadSet == false){					
					String fileName = "category_itap.png";				
					if (cate != null)
						bm = cate.getThumbnail();	
					
					else
						fileName = "category_root.png";														
					
					if (bm == null)
						try {
							// An IOException is printed and leaves no bitmap, so the image view
							// keeps whatever it showed before.
							InputStream ims = mContext.getAssets().open(fileName);
							if (ims != null) {
								bm = BitmapFactory.decodeStream(ims);
								ims.close();
							}
						}
						catch(IOException ex) {
							ex.printStackTrace();
						}
							
					if (bm != null) {
						mImageView.setImageBitmap(bm);
						
						// A fallback bitmap gets a white background with 30-pixel rounded corners.
						GradientDrawable gd = new GradientDrawable();
						gd.setColor(getResources().getColor(R.color.white));
						gd.setCornerRadius(30);
						mImageView.setBackground(gd);
					}
				}
			}
	}

}
