/*
 * Shows the details of one shop: ShopItemTask loads the item for mCategoryId and mItemId off the
 * main thread, keeps the first returned shop in mCurrentShop, hands it to the data manager, and
 * only then builds the view and resumes the map. Actions that need an account check the login
 * state first. When the user is logged out, a dialog opens the profile screen through the result
 * launcher that belongs to that action. An image gallery advances on a Timer whose ticks are
 * passed to the main thread through mHandler, and reviews are drawn by ReviewAdapter. mCurrentShop
 * is null until the load task succeeds, and most methods assume it is set.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.likebutton.LikeButton;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.MyCityListView;
import au.com.cydaro.mycity.widget.PhotoView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own map callback, like listener and animation-end listener, so both like-button
 * events arrive here and go through likeAction.
 */
public class DetailViewActivity extends BaseFragmentActivity implements OnMapReadyCallback, OnLikeListener, OnAnimationEndListener {
	private MyCityListView mReviewListView;
	private View mFooter;

	private MapView mMapView;

	/**
	 * Together with mItemId, this is the key that ShopItemTask passes to getShopItem.
	 */
	private int mCategoryId;
	private int mItemId;
	/**
	 * Stays null until ShopItemTask.onPostExecute receives a non-empty shop list.
	 */
	private CShop mCurrentShop;

	/**
	 * Last known like state; when the user is not logged in, likeAction passes it back to
	 * updateLikeStatus to undo the toggle the button already drew.
	 */
	private boolean mIsLiked;

	/**
	 * One launcher per action that needs a login; likeAction uses the like launcher, and
	 * DialogSimple picks one of the others by request code.
	 */
	private ActivityResultLauncher<Intent> loginForLikeResultLauncher;
	private ActivityResultLauncher<Intent> loginForStoreUpdateResultLauncher;
	private ActivityResultLauncher<Intent> loginForReviewResultLauncher;
	private ActivityResultLauncher<Intent> loginForBoardDeleteLauncher;
	private ActivityResultLauncher<Intent> loginForBoardUpdateLauncher;
	private ActivityResultLauncher<Intent> loginForShopEventAddLauncher;
	private ActivityResultLauncher<Intent> loginForShopEventUpdateLauncher;

	private ActivityResultLauncher<Intent> writeReviewResultLauncher;

	/**
     * Indicator of Rows used in ListView items.
     */
    private static enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    private String mCurrentLang;
    private CMcDataManager mDataManager;
    /**
     * ReviewAdapter shows a star rating only when this is neither 0 nor 2.
     */
    private int mCmtReviewType;
    /**
     * Set as a side effect of getCmtReviewType.
     */
    private boolean mCanNote = false;
    
	/**
	 * Walks the tree depth-first and clears each background's callback, so drawables stop holding
	 * references to their views. Children are visited before removeAllViews, because after removal
	 * getChildCount would return 0. Exceptions from removeAllViews are swallowed because
	 * AdapterView subclasses throw UnsupportedOperationException there.
	 */
	private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
            	((ViewGroup) view).removeAllViews();
            } catch (Exception e) {}
        }
    }

	/**
	 * Runs for both like and unlike events, so whether it is a like or an unlike is left to
	 * writeLike. A logged-out user first sees the button restored, then gets a dialog offering the
	 * login screen.
	 */
	private void likeAction() {
		if( mDataManager.getUserManager().isLoggedIn() ) {
			writeLike();
		} else {
			// restore the button state until the user has logged in
			updateLikeStatus(mIsLiked);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.UserRequireLoginForLike))
					.setCancelable(true)
					.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("request_login", 1);
							// The result comes back to the like launcher, which keeps it apart
							// from logins started for other actions.
							loginForLikeResultLauncher.launch(intent);
						}
					})
					.setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert11 = builder.create();
			alert11.setTitle(getString(R.string.app_name));
			alert11.setIcon(R.drawable.icon_alert);
			alert11.show();
			// The button is read only after show(), when the dialog's buttons exist; the null
			// check guards against a dialog that has none.
			Button button = alert11.getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null)
				button.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}

	@Override
	public void liked(LikeButton likeButton) {
		likeAction();
	}

	@Override
	public void unLiked(LikeButton likeButton) {
		likeAction();
	}

	@Override
	public void onAnimationEnd(LikeButton likeButton) {

	}

	/**
	 * Non-null only while auto-scroll runs; resumeScroll and pauseScroll use null as the running
	 * flag, so a second resume does not start a second timer.
	 */
	private Timer mTimer;
    private final Handler mHandler = new Handler();
	/**
	 * Held weakly so the timer's repeated posts do not keep the pager alive.
	 */
	private WeakReference<ViewPager2> mGalleryReference;

    private void resumeScroll()
    {
    	if( mTimer == null ) {
			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					runnableOnNext();
				}
			};
			// The refresh rate is in seconds and is used both as the first delay and as the
			// period; for example, a rate of 5 gives a tick every 5000 ms. Timer.schedule rejects
			// a non-positive period, so the rate must be at least 1.
			int ms = mCurrentShop.getAdRefreshRate() * 1000;
			mTimer = new Timer();
			mTimer.schedule(doAsynchronousTask, ms, ms);
		}
	}

	private void pauseScroll()
    {
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}
    /**
     * Called on the Timer's background thread; the page change is posted to mHandler, which is
     * bound to the main looper because it was created during activity construction. ViewPager2 may
     * only be changed on that thread.
     */
    protected void runnableOnNext() {
            final Runnable Update = new Runnable() {
                public void run() {
                    try {
            			if( mGalleryReference != null ) {
							ViewPager2 gallery = mGalleryReference.get();
							if( gallery == null )
								return;

							// advance to the next image, wrapping around to the first one
							int currPos = gallery.getCurrentItem();
							int cntImages = mCurrentShop.getImages().size();
							// With 3 images, position 1 moves to 2, and position 2 moves to (2 +
							// 1) == 3, which wraps to 0.
							gallery.setCurrentItem((currPos + 1) == cntImages ? 0 : (currPos + 1));
                        }
                    } catch (Exception ex) {
                    }
                }
            };
            mHandler.post(Update);
        }

	/**
	 * The String arguments are not read; the ids come from the activity's fields. bError records
	 * whether loading threw.
	 */
	class ShopItemTask extends AsyncTask<String, String, CShopListRet> {
        Boolean bError  = false;
        @Override
        protected void onPreExecute() {
        }

		@Override
		protected CShopListRet doInBackground(String... itemId) {
            CShopListRet shopListResult = null;
            try {
                shopListResult = mDataManager.getShopItem(mCategoryId, mItemId);
            } catch (Exception e)
            {
                e.printStackTrace();
                bError = true;
                // On failure the activity is finished and null is returned, which onPostExecute
                // ignores.
                finish();
            }
            return shopListResult;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}
		
		@Override
		protected void onPostExecute(CShopListRet result) {
			if( result == null )
				return;

			ArrayList<CShop> shopList = result.getShopList();
			// Only the first shop is used; an empty or missing list closes the activity.
			if( shopList != null && shopList.size() > 0 ) {
				mCurrentShop = shopList.get(0);
				// Shares the loaded shop with the data manager before initView, which may read it
				// from there.
				mDataManager.setParamData(mCurrentShop);
				
				initView();
				if( mMapView != null )
					mMapView.onResume();
				
				MyCityListView contLV = (MyCityListView) findViewById(R.id.detail_contact);
				if( contLV != null )
					contLV.updateHeight(0);
			} else
				finish();
		}
	}
	
    /**
     * requestCode picks the login launcher (4, 5, 7, 8, 9 or 10). Any other code opens no screen,
     * and the dialog simply closes.
     */
    private void DialogSimple(String title, String message, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra( "request_login", 1);
                switch (requestCode) {
                    case 4:
                        loginForStoreUpdateResultLauncher.launch(intent);
                        break;
                    case 5:
                        loginForReviewResultLauncher.launch(intent);
                        break;
                    case 7:
                        loginForBoardDeleteLauncher.launch(intent);
                        break;
                    case 8:
                        loginForBoardUpdateLauncher.launch(intent);
                        break;
                    case 9:
                        loginForShopEventAddLauncher.launch(intent);
                        break;
                    case 10:
                        loginForShopEventUpdateLauncher.launch(intent);
                        break;
                }
            }
        }).setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.setTitle(title);
        alert11.setIcon(R.drawable.icon_alert);
        alert11.show();
        Button button = alert11.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
            button.setTextColor(getResources().getColor(R.color.positive_button_color));
    }
    
    /**
     * Asks for confirmation; only OK starts DeletePersonalAdTask with the argument "p", and Cancel
     * only dismisses the dialog.
     */
    private void DialogDeleteShop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_shop_delete)).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	new DeletePersonalAdTask().execute("p");
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.setTitle(getString(R.string.app_name));
        alert11.setIcon(R.drawable.icon_alert);
        alert11.show();
        Button button = alert11.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
            button.setTextColor(getResources().getColor(R.color.positive_button_color));
    }
        
    /**
     * Returns the category's rate/comment type, or 0 when the category is unknown. As a side
     * effect it sets mCanNote from the category, and a shop of store type 800 with a creation date
     * forces mCanNote to true whatever the category says. mCurrentShop must already be loaded.
     */
    private int getCmtReviewType() {
    	int reviewType = 0;
    	
    	CCategory cat = mDataManager.getCategory( mCategoryId );
    	if( cat != null ) {
    		reviewType = cat.getRateCommentType();
    		mCanNote = cat.getCanNote();
    	}
    	if( mCurrentShop.getStoreType() == 800 && mCurrentShop.getCreationDate() != null )
    		mCanNote = true;
    	
    	return reviewType;
    }
    
    /**
     * Sends the shop's id, type, title in the current language and owner to the review screen.
     * reviewType is left out when the category cannot be found, so the review screen must cope
     * with it missing.
     */
    private void writeCmtReview() {
    	Intent intent = new Intent(this, MyCityBoardReviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	intent.putExtra("categoryId", mCategoryId);
    	intent.putExtra("seqno", mCurrentShop.getStoreId());
    	intent.putExtra("type", mCurrentShop.getStoreType());
    	intent.putExtra("title", mCurrentShop.getName(mCurrentLang));
    	intent.putExtra("authorId", mCurrentShop.getUserid());

        CCategory cat = mDataManager.getCategory( mCategoryId );
        if( cat != null) {
            intent.putExtra("reviewType", cat.getRateCommentType() );
        }

    	writeReviewResultLauncher.launch(intent);
    }

	/**
	 * Reads the new average in "star" and the count in "r_cnt" from the review screen's result,
	 * each defaulting to 0 when absent, and stores them on the shop before UpdateView redraws. A
	 * null intent lands in the catch and leaves the shop unchanged.
	 */
	private void updateReviewStatus(Intent data) {
		try {
			float star = data.getFloatExtra("star", 0);
			int count = data.getIntExtra("r_cnt", 0);
			
			mCurrentShop.setRating( star );
			mCurrentShop.setReviewCount( count );
			
			UpdateView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
     * Interface for Header and Child Item in ListView
     */
    private interface Item {
        public View getView(LayoutInflater inflater, View convertView);
        public int getViewType();
    }
    
    /**
     * Republishes the current shop to the data manager and sends a local "app_foreground_action"
     * broadcast so receivers in the same process can refresh; it does nothing while either the
     * manager or the shop is null.
     */
    private void updateListInfo(int status) {
    	if( mDataManager != null && mCurrentShop != null ) {
    		mDataManager.setParamData(mCurrentShop);
    		Intent intent = new Intent("app_foreground_action");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    	}
    }
    
    /**
     * Delegates both the row view and its type to each Item, so header rows and list rows are
     * recycled in separate pools.
     */
    private class ContactAdapter extends ArrayAdapter<Item> {
        private LayoutInflater vi;

        public ContactAdapter(Context context, List<Item> items) {
            super(context, 0, items);
            vi = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(vi, convertView);
        }
    }

	/**
	 * Store type 1 uses the shop edit-request templates, and any other type uses the second set,
	 * which also puts the shop name in the subject. Both read the current user's id, so a user
	 * must be logged in.
	 */
	private void sendRequestMail() {
		String emailTitle = String.format(getString(R.string.request_shop_edit_info_emailtitle), CMcHelper.getVersion(this));
		String emailTxt = String.format(getString(R.string.request_shop_edit_info_email), mCurrentShop.getName(mCurrentLang), mCurrentShop.getStoreId(), CMcUserManager.getInstance(getApplicationContext()).getCurrentUser().getUserId());

		if( mCurrentShop.getStoreType() != 1 ) {
			emailTitle = String.format( getString( R.string.request_pad_edit_info_emailtitle ), mCurrentShop.getName(mCurrentLang));
			emailTxt = String.format(getString(R.string.request_pad_edit_info_email), mCurrentShop.getName(mCurrentLang),
					mCurrentShop.getStoreId(), CMcUserManager.getInstance(getApplicationContext()).getCurrentUser().getUserId());
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, emailTxt);
		startActivity(Intent.createChooser(intent, ""));
	}

	/**
	 * Keeps its own reference to the list passed in; add, clear and getCount work on that list
	 * directly and do not notify observers, so callers must call notifyDataSetChanged after
	 * changing it.
	 */
	public class ReviewAdapter extends ArrayAdapter {
    	private Context 				mContext;
    	private int 					resourceId;
    	private ArrayList<CReview>		items;
    	private Bitmap 					mDefaultProfileBm;
    	private Drawable 				mDefaultProfileDrawable;
    	
    	public ReviewAdapter(Context context, int resourceId, ArrayList<CReview> objects) {
			super(context, resourceId, objects);
			mContext = context;
			this.resourceId = resourceId;
			this.items = objects;

	        // The default profile image is decoded once here and reused for every row that has no
	        // picture.
	        mDefaultProfileBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_icon);
			mDefaultProfileDrawable = mContext.getResources().getDrawable( R.drawable.profile_icon );
		}

    	public void add(CReview object) {
    		items.add( object );
    	}
    	
    	@Override
    	public void clear() {
    		items.clear();
    	}
    	
    	@Override
		public CReview getItem(int position) {
    		// Returns null for an out-of-range position instead of throwing.
    		if( items.size() > 0 && position < items.size() )
    			return items.get(position);
    		
			return null;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View row;
			
			// The unread marker is hidden only when a row is first inflated; recycled rows keep
			// that state.
			if( view == null ) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(resourceId, parent, false);
				
				View v = row.findViewById(R.id.notelist_unread_image);
				if( v != null )
					v.setVisibility( View.GONE );
			} else
				row = view;

			CReview note = items.get(position);
			if( note != null ) {
				try {
					String comment = note.getComment( mDataManager );
					
					boolean bSetPicture = false;
					boolean bIsBlockedOrReported = false;
					// A comment equal, ignoring case, to either the blocked or the reported status
					// text hides the author's picture and greys the text.
					if( comment != null && comment.length() > 0 ) {
				    	if(	comment.equalsIgnoreCase(getString(R.string.ugc_review_blocked_status)) || 
				    		comment.equalsIgnoreCase(getString(R.string.ugc_review_reported_status)) )
				    		bIsBlockedOrReported = true;
					}
					
				    PhotoView mPhotoView = (PhotoView) row.findViewById( R.id.notelist_image );
				    
				    mPhotoView.setRoundedCorner(true);
				    mPhotoView.setErrorImageResourceID( R.drawable.profile_icon);
		        	String imageServer = note.getPictureServer();
					if( imageServer != null && imageServer.length() > 0 ) {
				        URL imageUrl = new URL(imageServer);
			        	String fileName = note.getUserPictureName();
			        	// A profile picture is loaded only when there is a server, a file name and
			        	// the review is not blocked or reported; every other case falls back to
			        	// the default bitmap below.
			        	if( fileName != null && fileName.length() > 0 && !bIsBlockedOrReported ) {
			        		mPhotoView.setImageURL(imageUrl, fileName, true, mDefaultProfileDrawable );
			        		bSetPicture = true;
			        	}
					}
				    
					if( !bSetPicture )
						mPhotoView.setImageBitmap( mDefaultProfileBm );
					
					// status 2 marks a hidden review, shown in grey
					boolean bSetGrey = note.getReviewStatus() == 2 ? true : false;
					
					// The author badge is hidden first because a recycled row may still show it.
					// It is shown again only when the review's user id matches the shop owner's,
					// ignoring case.
					TextView v = (TextView) row.findViewById(R.id.note_author);
					if( v != null )
						v.setVisibility( View.GONE );
					
					String userId = note.getUserName();
					if( userId != null && userId.length() > 0 ) {
						v =  (TextView) row.findViewById(R.id.note_userid);
			        	v.setText( userId );
			            if( bSetGrey )
			            	v.setTextColor( getResources().getColor( R.color.detail_gray_text_color ) );
			            else
			            	v.setTextColor( getResources().getColor( R.color.black ) );

			        	String storeUserId = mCurrentShop.getUserid();
			        	String reviewUserId = note.getUserId();
			        	if( storeUserId != null && reviewUserId != null ) {
			        		if( storeUserId.compareToIgnoreCase( reviewUserId ) == 0 ) {
			        			v = (TextView) row.findViewById(R.id.note_author);
			        			v.setVisibility( View.VISIBLE );
			        			v.setText( getString( R.string.board_author ) );
			        		}
			        	}
					}
					
					String dtTm = getReviewDate( note.getReviewDate() );
					if( dtTm != null && dtTm.length() > 0 ) {
						v =  (TextView) row.findViewById(R.id.note_date);
		            	v.setText( dtTm );
		            	if( bSetGrey )
		            		v.setTextColor( getResources().getColor( R.color.detail_dark_gray_text_color ) );
		            	else
		            		v.setTextColor( getResources().getColor( R.color.detail_gray_text_color ) );
					}
			    	
			    	RatingBar ratingBar = (RatingBar) row.findViewById( R.id.ratingBar);
			    	ratingBar.setVisibility( View.GONE );
					// Stars appear only for a visible review whose type is neither 0 nor 2; for
					// example, type 1 shows the rating and type 2 hides it.
					if( !bSetGrey && mCmtReviewType != 0 && mCmtReviewType != 2 ) {
			        	float rating = note.getRate();
			        	ratingBar.setVisibility( View.VISIBLE );
			        	ratingBar.setRating(rating);
					}
					
					if( comment != null && comment.length() > 0 ) {
				        // Line breaks are stripped so the comment is shown as a single run of
				        // text.
				        comment = comment.replace("\n", "");
				        comment = comment.replace("\r", "");
				        v =  (TextView) row.findViewById(R.id.note_text);
				        v.setText( comment );
				        if( bSetGrey || bIsBlockedOrReported )
				        	v.setTextColor( getResources().getColor( R.color.detail_gray_text_color ) );
				        else
				        	v.setTextColor( getResources().getColor( R.color.gray ) );
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return row;
		}
    }
    
	/**
	 * Keeps only the part before the first space, so a "date time" value is reduced to its date,
	 * and a value without a space is passed on whole. getBetweenDates then formats it. A null
	 * input gives an empty string, which getView skips.
	 */
	private String getReviewDate( String dtTime ) {
    	String shortDate = "";
    	if( dtTime != null )
    	{
    		String dateOnly = dtTime;
    		String tArray[] = dtTime.split(" ", 2);
    		if( tArray.length == 2 ) {
    			dateOnly = tArray[0].toString();
    		}
    		shortDate = mDataManager.getBetweenDates(dateOnly, false);
    	}
    	
    	return shortDate;
    }
	
	/**
	 * Removes the footer only when it is attached and remembers its height, so updateHeight can
	 * shrink the list by that amount. With no adapter the footer is left alone and the height
	 * passed is 0.
	 */
	private void hideFooterView() {
		ListAdapter adapter = mReviewListView.getAdapter();
		int height = 0;
		if (adapter != null) {
			if( mReviewListView.getFooterViewsCount() > 0 ) {
				height = mFooter.getHeight();
				mReviewListView.removeFooterView( mFooter );
			}
			mFooter.setVisibility( View.GONE );
		}
		if( mReviewListView != null )
			mReviewListView.updateHeight(height);
	}
	
	/**
	 * Adds the footer only when none is attached, so repeated calls do not stack footers. It is
	 * added with id -1 and as selectable, and the list is then told the footer's height.
	 */
	private void showFooterView() {
		ListAdapter adapter = mReviewListView.getAdapter();
		if (adapter != null) {
			if( mReviewListView.getFooterViewsCount() == 0 )
				mReviewListView.addFooterView( mFooter, -1L, true );
			
			mFooter.setVisibility( View.VISIBLE );
		}
		if( mReviewListView != null )
			mReviewListView.updateHeight(mFooter.getHeight());
	}
}
