/*
 * Shows a shop's detail screen and supplies the list rows and JavaScript bridge it uses. Two
 * RecyclerView adapters turn lists of CShop into rows: news cards with tag, title, date and
 * optional image, or title-only text rows. Tapping any row passes its shop to
 * mDataManager.setDefaultClickListener. Header and ListItem are simple rows that share the Item
 * contract. The adapters and WebAppInterface read the activity's mCurrentShop, mCurrentLang and
 * mDataManager, so these must be set before rows are bound or a page image is tapped.
 */
package au.com.cydaro.mycityko;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.PhotoView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DetailViewActivity extends BaseFragmentActivity implements OnMapReadyCallback,
		OnLikeListener, OnAnimationEndListener {
	/**
	 * Shop whose title text WebAppInterface scans for images; if it is null when openImage runs,
	 * the exception is caught and nothing opens.
	 */
	private CShop mCurrentShop;
	
	/**
	 * Language code passed to every getName and getTitle call, so all labels follow it.
	 */
	private String mCurrentLang ;
	/**
	 * Formats row dates and handles row taps for both adapters.
	 */
	private CMcDataManager mDataManager;
	/**
	 * Separator row showing one line of text; it reuses a given convertView and inflates
	 * cell_contact_header only when none is passed.
	 */
	private class Header implements Item {
		private final String name;

		public Header(String name) {
			this.name = name;
		}

		@Override
		public int getViewType() {
			// The view type is the enum ordinal, so reordering RowType changes the numbers handed
			// out.
			return RowType.HEADER_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.cell_contact_header, null);
			} else {
				view = convertView;
			}

			TextView text = (TextView) view.findViewById(R.id.separator);
			text.setText(name);

			return view;
		}
	}
	/**
	 * Row pairing an icon resource with a title; missing views in a recycled layout are skipped
	 * rather than failing.
	 */
	public class ListItem implements Item {
		private final String title;
		private final int imageId;

		public ListItem(int imageId, String title) {
			this.imageId = imageId;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.cell_contact_list, null);
			} else {
				view = convertView;
			}

			TextView text = (TextView) view.findViewById(R.id.contactName);
			if (text != null) {
				text.setText(title);
			}
			
			ImageView iv = (ImageView)view.findViewById(R.id.contactImage);
			if(iv != null){
				iv.setImageResource(imageId);
			}

			return view;
		}
	}

	/**
	 * Lets headers and list items share one list; getViewType tells the layouts apart so a
	 * recycled convertView matches its row kind.
	 */
	private interface Item {
		public int getViewType();

		public View getView(LayoutInflater inflater, View convertView);
	}
	private enum RowType {
		LIST_ITEM, HEADER_ITEM
	}
	/**
	 * News-card adapter that keeps the caller's list object as is, so later changes to that list
	 * show up in the rows.
	 */
	public class RankingNewsAdapter
			extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
			private ArrayList<CShop> mItems;

		public RankingNewsAdapter(Context context, ArrayList<CShop> items) {
			this.mItems = items;
			// Stable ids here are the positions returned by getItemId.
			setHasStableIds(true);
		}

		/**
		 * Only appends; unlike clear, it sends no change notification.
		 */
		public void add(CShop mItem) {
			mItems.add(mItem);
		}

		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Keeps the text before the first space of the creation stamp and passes it to
		 * getBetweenDates; for a stamp "D T" only "D" is used. A null stamp or one without a space
		 * gives an empty string.
		 */
		private String getShopDate(CShop nowShop){
			String displayTime = "";
			String createStamp = nowShop.getCreationDate();
			
			if(createStamp != null){
				
				String[] tmpArray = createStamp.split(" ", 2);
				// With a limit of 2, everything after the first space stays in the second element,
				// so any number of later spaces still gives length 2.
				if(tmpArray.length == 2){
					String fullDate = tmpArray[0].toString();					
					displayTime = mDataManager.getBetweenDates(fullDate, false);
				}
			}
			
			return displayTime;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_list_rank_news, viewGroup, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public TextView mTitleText; 
			public TextView mDateText;
			public ImageView mCountIcon;
			public ImageView mPlayImage;
			public PhotoView mImageView;
			private Drawable mEmptyDrawable;

			public ViewHolder(View v) {
				super(v);
				mView = v;
				mTitleText = (TextView)v.findViewById(R.id.title_id);
				mDateText = (TextView)v.findViewById(R.id.date_text_id);				
				mImageView = (PhotoView)v.findViewById(R.id.cardview_image);
				// Rounded corners are set once per holder, not on every bind.
				mImageView.setRoundedCorner(true);
				mCountIcon = (ImageView)v.findViewById(R.id.count_icon);
				mPlayImage = (ImageView)v.findViewById(R.id.videopreview_playbutton);
				
				// Placeholder handed to setImageURL for every image this holder loads.
				mEmptyDrawable = getResources().getDrawable(R.drawable.photo_placeholder);
			}
			
			/**
			 * Hides the tag block when the shop has no news type and returns early, so the line
			 * colour and right label are not updated for such rows.
			 */
			private void setNewsTypeInfo(CShop nShop){
				boolean isNewsTypeValid = nShop.isNewsTypeAvailable() ;				
				LinearLayout newsTypeLayout = (LinearLayout)itemView.findViewById(R.id.news_type_id);
				if(newsTypeLayout != null){
					if(isNewsTypeValid == false){
						newsTypeLayout.setVisibility(View.GONE);
						return;
					}else{
						newsTypeLayout.setVisibility(View.VISIBLE);
						String bgColor = nShop.getNewsTypeBGColor();
						// Needs at least two characters and adds a missing '#', so "FF0000"
						// becomes "#FF0000"; an unparsable value is ignored and the previous
						// background stays.
						if(bgColor != null && bgColor.length() > 1){
							String tmpBGColor = bgColor;
							if(bgColor.charAt(0) != '#'){
								tmpBGColor = String.format("#%s", bgColor);
							}
							
							try{
								newsTypeLayout.setBackgroundColor(Color.parseColor(tmpBGColor));
							}catch(IllegalArgumentException e){
								
							}
						}
					}
				}
				
				
				// The left line colour follows the same '#' and parse rules as the background.
				View lineView = (View)itemView.findViewById(R.id.left_vertical_line_id);
				if(lineView != null){
					String lineColor = nShop.getNewsTypeLeftColor();
					if(lineColor != null && lineColor.length() > 1){
						String tmpColor = lineColor;
						if(lineColor.charAt(0) != '#'){
							tmpColor = String.format("#%s", lineColor);
						}
						
						try{
							lineView.setBackgroundColor(Color.parseColor(tmpColor));
						}catch(IllegalArgumentException e){
						}
					}
				}
				
				TextView rightTextView = (TextView)itemView.findViewById(R.id.right_text_id);
				if(rightTextView != null){
					rightTextView.setText(nShop.getNewsTypeName());
				}
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			final ViewHolder viewHolder= (ViewHolder) holder;
			try{
				final CShop shop = mItems.get(position);

				if(shop != null) {
					viewHolder.setNewsTypeInfo(shop);
					
					viewHolder.mTitleText.setText(shop.getName(mCurrentLang));
					viewHolder.mDateText.setText(getShopDate(shop));
					
					try {
						boolean isImageShown = false;
						
						CShopImage shopImage = shop.getLargeImage();
						LinearLayout contentLayout = (LinearLayout)findViewById(R.id.cell_content_layout);
						RelativeLayout imageLayout = (RelativeLayout)findViewById(R.id.cardview_photo);
						
						// An image is shown only for a large image with a non-empty download path;
						// its name falls back to the shop's own image name, and the content column
						// then takes weight 7.2 of the row width.
						if(shopImage != null){
							String downloadedPath = shopImage.getImageDownloadPath();
							
						 	if(downloadedPath != null && downloadedPath.length()>0){
						 		URL imageUrl = new URL(downloadedPath);
						 		String imageName = shopImage.getImageName();
						 		if(imageName == null){
						 			imageName = shop.getImageName();
						 		}
								viewHolder.mImageView.setImageURL(imageUrl, imageName, true, viewHolder.mEmptyDrawable);
						
								
								if(contentLayout != null){
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 7.2f);
									contentLayout.setLayoutParams(params);

								}
								
								if(imageLayout != null){
									imageLayout.setVisibility(View.VISIBLE);
								}
								
								isImageShown = true;
						 	}
						 }
						
						// With no image shown, the content spans the full width and the image area
						// is hidden, except for store type 600, whose layout is left as it was.
						if(isImageShown == false && shop.getStoreType() != 600){
							
							if(contentLayout != null){
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								contentLayout.setLayoutParams(params);
							}
							
							if(imageLayout != null){
								imageLayout.setVisibility(View.GONE);
							}
						}				
						
						// The count icon appears only when the shop has more than one image.
						if(shop.getImageCount()> 1){
							viewHolder.mCountIcon.setVisibility(View.VISIBLE);
						}else{
							viewHolder.mCountIcon.setVisibility(View.GONE);
						}
						
						if(shop.isVideoAvailable()){
							viewHolder.mPlayImage.setVisibility(View.VISIBLE);
							viewHolder.mPlayImage.bringToFront();
						}else{
							// INVISIBLE keeps the button's space in the layout, unlike GONE used
							// for the count icon.
							viewHolder.mPlayImage.setVisibility(View.INVISIBLE);
						}
						
						// The listener is replaced on each bind, so a tap always uses the shop
						// bound most recently.
						viewHolder.mView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view){
								
								mDataManager.setDefaultClickListener(DetailViewActivity.this, shop, null);
							}
						});
						
					} catch (MalformedURLException e1) {
						// A malformed download path ends this block early, so the count icon, play
						// button and click listener are not updated for that row.
						e1.printStackTrace();
					}
				}
			}catch (Exception e){
				// Any other failure, such as an index outside the list, is logged and leaves the
				// row partly bound.
				e.printStackTrace();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}
	/**
	 * Title-only adapter over the caller's list; a tap goes to the same default click handler as
	 * the news cards.
	 */
	public class TextAdvAdapter
			extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<CShop> mItems;
		public TextAdvAdapter(Context context, ArrayList<CShop> items) {
			this.mItems = items;
			setHasStableIds(true);
		}
		public void add(CShop mItem) {
			// Appends without notifying the adapter.
			mItems.add(mItem);

		}
		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_list_text_adv, viewGroup, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}
		public class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public TextView mTitleText; 
			
			public ViewHolder(View v) {
				super(v);
				mView = v;
				mTitleText = (TextView)v.findViewById(R.id.titleText);
				
			}
		}
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			ViewHolder viewHolder= (ViewHolder) holder;
			try{
				final CShop shop = mItems.get(position);

				if(shop != null) {
					
					viewHolder.mTitleText.setText(shop.getName(mCurrentLang));
					
					viewHolder.mView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							
							mDataManager.setDefaultClickListener(DetailViewActivity.this, shop, null);
						}
					});
					
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}
	
	public class WebAppInterface {
		Context mContext;
	 
		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}
	 
		/** Opens the current shop's page images in the full-screen photo viewer, starting at the tapped one */
		@JavascriptInterface
		public void openImage(String imgPath) {
			// Collects image sources from the current shop's title text, drops names containing
			// "gif", and opens the viewer at the tapped image. For x.jpg, y.gif, z.png with z.png
			// tapped, the list is x, z and the position is 1, because skipped images do not
			// advance currentIndex. If nothing matches, the viewer starts at 0.
			try{
				int currentIndex = 0;
				int imagePos = 0;
				ArrayList<CShopImage> shopImageList = new ArrayList<>();
				
				ArrayList<String> htmlImageList = CMcHelper.getHtmlImageList(mCurrentShop.getTitle(mCurrentLang));
				for(String imageSrc : htmlImageList){
					// Without a '/', lastIndexOf gives -1 and the whole source becomes the file
					// name.
					int sIdx = imageSrc.lastIndexOf('/');
					
					String fileName = imageSrc.substring(sIdx + 1, imageSrc.length());
					// Matches "gif" anywhere in the name, so a name such as "gifts.jpg" is skipped
					// too.
					if(fileName.contains("gif")){
						continue;
					}
					
					CShopImage tImage = new CShopImage();
					tImage.setImageDownloadPath(imageSrc);
					tImage.setImageName(fileName);
					// Only the first kept image gets flag 0; every later one gets 1.
					if (currentIndex > 0) {
						tImage.setFlag(1);
						
					}else{
						tImage.setFlag(0);
					}
				
					shopImageList.add(tImage);
					
					if(imageSrc.equalsIgnoreCase(imgPath)){
						imagePos = currentIndex;
					}
					
					currentIndex ++;
				}
				
				
				// If every source was skipped or none was found, no viewer is started.
				if (shopImageList.size() > 0) {
					Intent newActivity = new Intent(getApplicationContext(), MyCityPhotoFullActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses a viewer instance already in the task
					// instead of stacking a new one.
					newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					newActivity.putExtra("title", mCurrentShop.getName(mCurrentLang));					
					// An ArrayList goes through the Serializable putExtra overload, so CShopImage
					// must be serializable for the extra to be delivered.
					newActivity.putExtra("shopimages", shopImageList);
					newActivity.putExtra("position_image", imagePos);
					startActivity(newActivity);
				}
	
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
	 
	}
}
