/*
 * Shows the detail screen for one shop or item held in mCurrentShop, fills its sections and wires
 * its action buttons. Server requests for the detail ads, the first reviews and the attached file
 * go through CMcDataManager, and each passes one of the handler fields so its result comes back to
 * that handler. The update methods then show or hide the related layouts. Like and collect state
 * is kept three ways at once: in the activity fields, on the CShop and on the server. The listener
 * fields must be assigned before setToolbarButtonAction runs, because it hands their current
 * values to the views.
 */
package au.com.cydaro.mycityko;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.likebutton.LikeButton;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.MyCityListView;
import au.com.cydaro.mycity.widget.TopCropImageView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DetailViewActivity  extends BaseFragmentActivity implements OnMapReadyCallback, OnLikeListener, OnAnimationEndListener {

    /**
     * Its lifecycle calls are passed on in onResume, onPause and onDestroy. Each call is
     * null-checked, so the activity also works when no map view is set.
     */
    private MapView mMapView;

    /**
     * Looked up and made visible each time updateReviewComment starts a review request.
     */
    private ProgressBar mProgress;

    // Like Status
    private boolean mIsLiked;
    /**
     * The activity's own copy of the like count. setToolbarButtonAction seeds it from the shop,
     * and writeLike changes it without letting it go below zero. updateLikeStatus shows this field
     * rather than a value passed to it.
     */
    private int mLikeCount;

    // Collect Status
    private boolean mIsCollected;
    /**
     * Set to true only in writeCollect, when an item is uncollected, and nothing here sets it back
     * to false. Collecting the item again afterwards still leaves it true.
     */
    private boolean mIsChangedCollectStatus;

    /**
     * Receives the results of downloadFile. Unlike the other two handlers, it is not null-checked
     * before use.
     */
    private Handler mThreadAttachedFileHandler;
    /**
     * Receives the results of detailAdvInfo. getDetailAdvInfo sends no request while this is null.
     */
    private Handler mThreadDetailAdvHandler;
    /**
     * Receives the results of getBoardReviewList. updateReviewComment sends no request while this
     * is null.
     */
    private Handler mThreadReviewHandler;

    private CMcDataManager mDataManager;
    /**
     * The item being shown. Almost every method dereferences it without a null check, so it must
     * be set before any of them run.
     */
    private CShop mCurrentShop;

    /**
     * onDestroy calls sendResult on it before the views are torn down.
     */
    private CMcAdvertiseManager mAdManager;
    
    private RecyclerView mTextAdvRecyclerView;
    private TextAdvAdapter mTextAdvAdapter;
    private RecyclerView mRankingNewsRecyclerView;
    private RankingNewsAdapter mRankingNewsAdapter;
    
    /**
     * Language key passed to getName and getTitle when a calendar event is built.
     */
    private String mCurrentLang;

    /**
     * Decides whether the note/calendar action is shown at all. When false, the note layout is
     * GONE and gets no listener.
     */
    private boolean mCanNote;
    
    /**
     * Unregistered from LocalBroadcastManager in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver;
    
    /**
     * setToolbarButtonAction reads these listener fields when it runs. A field that is still null
     * at that moment leaves its view with no listener, even if it is assigned later.
     */
    View.OnClickListener onBtnAddEvent;

    View.OnClickListener onBtnCmtReviewEvent;

    View.OnClickListener mNavClickListen;

    View.OnClickListener mLocClickListen;

    View.OnClickListener mShareClickListen;

    public View.OnClickListener mLikeClickListen;

    public View.OnClickListener mCollectClickListen;

    /**
     * Attached to the attachment row by updateAttachedFileInfo, and only when the shop has a file.
     */
    private View.OnClickListener mAttachedFileClickListen;

    /**
     * Used in place of mNoteClickListen on the note button for dated items.
     */
    private View.OnClickListener mAddCalendarClickListen;

    public View.OnClickListener mNoteClickListen;

    /**
     * Asks the server for the ads linked to the current item's category and store id. The call is
     * skipped entirely when the handler is missing, and any exception is only printed.
     */
    private void getDetailAdvInfo() {
        try{
            if( mThreadDetailAdvHandler != null ){
            	// Both adapters are emptied before the request, so the results that arrive are not
            	// added on top of the previous item's entries.
            	if (null != mTextAdvAdapter) {
            		if ( mTextAdvAdapter.getItemCount() > 0)
            			mTextAdvAdapter.clear();
            	}
            	if (null != mRankingNewsAdapter) {
            		mRankingNewsAdapter.clear();
            	}
                // The request runs asynchronously. Its result arrives on mThreadDetailAdvHandler,
                // where the adapters are expected to be refilled before updateDetailAdvAdapters
                // shows them.
                mDataManager.detailAdvInfo(mThreadDetailAdvHandler, mCurrentShop.getCategoryId(), mCurrentShop.getStoreId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the image ad section from moreShop. The section is visible only when a photo view
     * exists and moreShop has a large image with a non-empty download path; in every other case it
     * is GONE.
     */
    private void updateDetailAdvImage(CShop moreShop) {
        try{
        	RelativeLayout detailAdvLayout = (RelativeLayout)findViewById(R.id.image_adv_id);
            if( detailAdvLayout != null ){
                
            	// An ad pointing at the item already on screen is hidden rather than shown.
            	if (mCurrentShop.getStoreId() == moreShop.getStoreId()){
            		detailAdvLayout.setVisibility(View.GONE);
            		return;
            	}
            	
            	boolean bAppliedImage = false;
            	
        		TopCropImageView detail_photo = (TopCropImageView)findViewById(R.id.detail_photo_adv_id);
        		
            	CShopImage largeImg = moreShop.getLargeImage();
            	if ( largeImg != null ){
            	
            		String downloadPath = largeImg.getImageDownloadPath();
            		
            		if( detail_photo != null && downloadPath != null && downloadPath.length() > 0 ){
                        URL downloadURL = new URL(downloadPath);
                        // The placeholder drawable is shown while the image loads from its URL.
                        detail_photo.setImageURL(downloadURL, largeImg.getImageName(), true, getResources().getDrawable(R.drawable.photo_placeholder));

                        // darken the image while pressed and open the advertised item on release
                        detail_photo.setOnTouchListener(new View.OnTouchListener() {
                            // mbCheck is set once the touch has ended or been cancelled, which
                            // stops the delayed highlight from being applied after the finger is
                            // up. mbFired records that the highlight has already been applied.
                            private boolean mbCheck;
                            private boolean mbFired;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Quick tap trace: DOWN at 0 ms posts the highlight for 200 ms. UP
                                // at 100 ms finds mbFired false, applies the highlight itself,
                                // sets mbCheck and opens the ad. The runnable at 200 ms then sees
                                // mbCheck true and does nothing.
                                if( event.getAction() ==  MotionEvent.ACTION_DOWN ){
                                    mbCheck = false;
                                    mbFired = false;

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable(){
                                        @Override
                                        public void run() {
                                            if( v != null && v instanceof ImageView && mbCheck == false ){
                                                ((ImageView)v).setColorFilter(0x64000000, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                mbFired = true;
                                            }
                                        }
                                    }, 200);
                                }
                                else{
                                    // MOVE events are ignored, so the highlight stays while the
                                    // finger drags. CANCEL clears the highlight and sets mbCheck
                                    // but does not open anything.
                                    if (event.getAction() != MotionEvent.ACTION_MOVE){
                                        if( v != null && v instanceof ImageView){
                                            ((ImageView)v).clearColorFilter();
                                            v.invalidate();
                                        }
                                        // On a long press the delayed highlight has already fired,
                                        // so nothing is reapplied here. The filter cleared just
                                        // above stays off from release onward.
                                        if( event.getAction() == MotionEvent.ACTION_UP && v != null && v instanceof ImageView && mbFired == false ){
                                            ((ImageView)v).setColorFilter(0x64000000, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            mbFired = true;
                                        }
                                        mbCheck = true;
                                    }
                                    if( event.getAction() == MotionEvent.ACTION_UP ){
                                        // Runs on every UP, including one that follows a drag, and
                                        // opens moreShop through the data manager's default click
                                        // handling.
                                        mDataManager.setDefaultClickListener(DetailViewActivity.this, moreShop, null);
                                        Handler handler = new Handler();
                                        // After a quick tap, this removes the highlight applied on
                                        // UP 200 ms later.
                                        handler.postDelayed(new Runnable(){
                                            @Override
                                            public void run() {
                                                if( v != null && v instanceof ImageView ){
                                                    ((ImageView)v).clearColorFilter();
                                                    v.invalidate();
                                                }
                                            }
                                        }, 200);
                                    }
                                }
                                // Every event is consumed, so no other touch or click handling on
                                // this view receives it.
                                return true;
                            }
                        });

                        bAppliedImage = true;
		            }
            	}
            	if( bAppliedImage == true ){
                    
            		// numOfVideos is always 0 or 1, and the bit test below reads it. The count
            		// icon appears only for more than one image: 3 images makes it VISIBLE, 1
            		// image makes it GONE.
            		int numOfImages = moreShop.getImageCount();
            		int numOfVideos = moreShop.isVideoAvailable()?1:0;
                    
            		ImageView countIcon = (ImageView)findViewById(R.id.count_icon);
                    
            		if( countIcon != null ){
            			if (numOfImages > 1){
            				countIcon.setVisibility(View.VISIBLE);
            			} else {
            				countIcon.setVisibility(View.GONE);
            		    }
            		}
                    
            		ImageView thumb = (ImageView)findViewById(R.id.videopreview_playbutton);
                    
            		if( thumb != null ){
            			if( (numOfVideos & 1) == 0 ){
            				// INVISIBLE rather than GONE keeps the play button's space in the
            				// layout.
            				thumb.setVisibility(View.INVISIBLE);
            			}
            			else{
            				thumb.setVisibility(View.VISIBLE);
            				// Brought to the front so the play button is drawn over the photo.
            				thumb.bringToFront();
            			}
            		}
                        
                    detailAdvLayout.setVisibility(View.VISIBLE);
            	}
            	else{
            		detailAdvLayout.setVisibility(View.GONE);
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the text ad list and the ranking news list, each only when its adapter has items. An
     * empty adapter leaves that section's visibility as it already was.
     */
    private void updateDetailAdvAdapters(String curTitle, String newsTitle, int cate_no, int item_no) {
    	try {	
    		if( mTextAdvAdapter != null && mTextAdvAdapter.getItemCount() > 0 ){
                mTextAdvRecyclerView.setVisibility(View.VISIBLE);

                RelativeLayout detailTextAdvLayout = (RelativeLayout)findViewById(R.id.detail_text_adv_id);
    			if( detailTextAdvLayout != null ){
                    detailTextAdvLayout.setVisibility(View.VISIBLE);
                    
                    TextView title = (TextView)findViewById(R.id.title_txt_id);
                    if(null != title) {
                    	title.setText(curTitle);
                    }
                }
    			// Called after the section is shown so the list draws the adapter's current items.
    			mTextAdvAdapter.notifyDataSetChanged();
            }
    		
    		if( mRankingNewsAdapter != null && mRankingNewsAdapter.getItemCount() > 0 ){
    			mRankingNewsRecyclerView.setVisibility(View.VISIBLE);

                RelativeLayout rankingNewsLayout = (RelativeLayout)findViewById(R.id.ranking_news_id);
    			if( rankingNewsLayout != null ){
    				rankingNewsLayout.setVisibility(View.VISIBLE);
                    
                    TextView title = (TextView)findViewById(R.id.ranking_news_txt_id);
                    if(null != title) {
                    	title.setText(newsTitle);
                    }
    				
    				Button showAll = (Button)findViewById(R.id.btn_show_all);
    				if(null != showAll) {
    				
    					// The listener is replaced on every call. It captures this call's
    					// newsTitle, cate_no and item_no, but reads the current store id only when
    					// clicked.
    					showAll.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							
    							Intent intent = new Intent(DetailViewActivity.this, GroupItemShowAllActivity.class);
    			                // CLEAR_TOP together with SINGLE_TOP reuses an existing
    			                // GroupItemShowAllActivity on the back stack instead of stacking a
    			                // new one.
    			                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			                intent.putExtra("title", newsTitle);
    			                intent.putExtra("categoryId", cate_no);
    			                intent.putExtra("seqno", item_no);
    			                intent.putExtra("b_seqno", mCurrentShop.getStoreId());
    			                intent.putExtra("type", "d");
    			                startActivity(intent);
    						}
    					});
    				}
				}
    			
    			mRankingNewsAdapter.notifyDataSetChanged();
    		}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Shows the attachment row only when the current item has a file. The row is always hidden
     * first, so an item without a file never keeps a row left visible from an earlier state.
     */
    private void updateAttachedFileInfo()
    {
        try{
        	LinearLayout attached_file_layout = (LinearLayout)findViewById(R.id.detail_attached_file_layout);
        	if( attached_file_layout != null ){
        		attached_file_layout.setVisibility(View.GONE);
        	}

        	if( mCurrentShop.isAvailableAttachedFile() == false )
        	{
        		return;
        	}
        	
        	if( attached_file_layout != null ){
        		attached_file_layout.setVisibility(View.VISIBLE);
        	}
        	
        	String filename = mCurrentShop.getAttachedFileName();
        	
    		TextView attached_file_text_view = (TextView)findViewById(R.id.attachedfile_textview);
    		if( attached_file_text_view != null ) {

            	String title = mCurrentShop.getAttachedFileTitle();
                String fileNameToShow;
                
                // A title is used only when it is longer than one character. For example, a title
                // of "A" falls back to the file name.
                if( title != null && title.length() > 1 ){
                    fileNameToShow = title;
                }
                else{
                    fileNameToShow = filename;
                }
                // Shown as the localized attachment label, a dash, then the chosen name.
                attached_file_text_view.setText(String.format("%s - %s", getResources().getString(R.string.attachedfile), fileNameToShow));
    		}
    		LinearLayout attachedfile_layout = (LinearLayout)findViewById(R.id.attachedfile_layout);
    		if( attachedfile_layout != null ) {
    			attachedfile_layout.setOnClickListener(mAttachedFileClickListen);
    		}
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading spinner, hides the footer, then asks for the current item's reviews with
     * the arguments 0 and 5. The results arrive on mThreadReviewHandler.
     */
    private void updateReviewComment(){
    	mProgress = (ProgressBar)findViewById(R.id.loading_spinner);
    	// Brought to the front so the spinner draws above the content while the request runs.
    	mProgress.bringToFront();
    	mProgress.setVisibility(View.VISIBLE);
    	
		hideFooterView();

        try{
    		if( mThreadReviewHandler != null ){
                mDataManager.getBoardReviewList(mThreadReviewHandler, mCurrentShop.getStoreId(), mCurrentShop.getStoreType(), 0, 5);
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Wires both sets of action controls, the detail row and the main toolbar, to the shared
     * listener fields, and seeds the like and collect state from the current shop.
     */
    private void setToolbarButtonAction() {
    	LinearLayout btnLike;
    	LikeButton like_button;
    	
    	btnLike = (LinearLayout)findViewById(R.id.likelayout);
    	if( btnLike != null ){
            	btnLike.setOnClickListener(mLikeClickListen);
        }
    	like_button = (LikeButton)findViewById(R.id.likebutton);
    	if( like_button != null ){
    		// This activity listens for like toggles and animation ends on both like buttons.
    		like_button.setOnAnimationEndListener(this);   
    		like_button.setOnLikeListener(this); 
    	}

    	// for main toolbar
    	btnLike = (LinearLayout)findViewById(R.id.user_action_likelayout);
    	if( btnLike != null ){
        	btnLike.setOnClickListener(mLikeClickListen);
    	}
    	
		like_button = (LikeButton)findViewById(R.id.user_action_likebutton);
    	if( like_button != null ){
    		like_button.setOnAnimationEndListener(this);   
    		like_button.setOnLikeListener(this); 

    	}

            // The fields are seeded before updateLikeStatus runs because it reads mLikeCount
            // rather than a parameter.
            mIsLiked = mCurrentShop.getLikeStatus();
            mLikeCount = mCurrentShop.getLikeCount();
            updateLikeStatus(mIsLiked);
            
            LinearLayout btnCollect = (LinearLayout)findViewById(R.id.collectlayout);
            if( btnCollect != null ){
        		btnCollect.setOnClickListener(mCollectClickListen);
        	}
            
            ToggleButton collect_button = (ToggleButton)findViewById(R.id.collectbutton);
            if( collect_button != null ){
            	
            	collect_button.setOnClickListener(mCollectClickListen);

                // Collect state is loaded only when the collect button exists. Otherwise
                // mIsCollected keeps its earlier value.
                mIsCollected = mCurrentShop.getCollectStatus();
                updateCollectStatus(mIsCollected);
            }
            
            LinearLayout comment_layout = (LinearLayout)findViewById(R.id.commentlayout);
            if( comment_layout != null ){
                comment_layout.setOnClickListener(onBtnCmtReviewEvent);
            }

            ImageButton comment_button = (ImageButton)findViewById(R.id.commentbutton);
            if( comment_button != null ){
                comment_button.setOnClickListener(onBtnCmtReviewEvent);
            }
            
            TextView comment_count = (TextView)findViewById(R.id.comment_count);
            if( comment_count != null ){

                int commentCount = mCurrentShop.getReviewCount();
            	
            	// Shows the review count stored on the shop. Nothing here refreshes it after
            	// reviews are loaded.
            	comment_count.setText(String.format("%d", commentCount));
            }
            
            // for user action buttons
            LinearLayout sharelayout = (LinearLayout)findViewById(R.id.user_action_sharelayout);
            if( sharelayout != null ){
        		sharelayout.setOnClickListener(mShareClickListen);
        	}

            ImageButton sharebutton = (ImageButton)findViewById(R.id.user_action_sharebutton);
            if( sharebutton != null ){
            	sharebutton.setOnClickListener(mShareClickListen);
        	}

            LinearLayout notelayout = (LinearLayout)findViewById(R.id.user_action_notelayout);
            if( notelayout != null ){
                // The note action is hidden entirely when mCanNote is false. Otherwise one slot
                // shows either "add to calendar" or "write note".
                notelayout.setVisibility( !mCanNote ? View.GONE : View.VISIBLE );

                if( mCanNote ){
                    ImageButton notebutton = (ImageButton)findViewById(R.id.user_action_notebutton);
                    TextView notetext = (TextView)findViewById(R.id.user_action_notebutton_text);
                    // dated items (store type 800) offer adding to the calendar instead of a note
                    if( mCurrentShop.getStoreType() == 800 && mCurrentShop.getCreationDate() != null) {
                        if( notebutton != null ){
                            notebutton.setBackgroundResource(R.drawable.btn_add_calendar);
                        }
                        if( notetext != null ){
                            notetext.setText(R.string.add_calendar);
                        }
                        
                        notelayout.setOnClickListener(mAddCalendarClickListen);
                        notebutton = (ImageButton)findViewById(R.id.user_action_notebutton);
                        if( notebutton != null ){
                            notebutton.setOnClickListener(mAddCalendarClickListen);
                        }
                    }
                    else{
                        if( notebutton != null ){
                            notebutton.setBackgroundResource(R.drawable.btn_sendnote);
                        }
                        if( notetext != null ){
                            notetext.setText(R.string.WriteNote);
                        }
                        
                        notelayout.setOnClickListener(mNoteClickListen);
                        
                        notebutton = (ImageButton)findViewById(R.id.user_action_notebutton);
                        if( notebutton != null ){
                        	notebutton.setOnClickListener(mNoteClickListen);
                        }
                    }
                }
            }

            // for navigation
            LinearLayout navlayout = (LinearLayout)findViewById(R.id.navlayout);
            // The navigation button gets its listener only when its parent layout exists. The
            // location block below follows the same rule.
            if( navlayout != null ){
                navlayout.setOnClickListener(mNavClickListen);
            
                ImageButton btn_navi  = (ImageButton)findViewById(R.id.btn_guide);
                if( btn_navi != null ){
                    btn_navi.setOnClickListener(mNavClickListen);
                }
            }
            
            // for location
            LinearLayout loclayout = (LinearLayout)findViewById(R.id.loclayout);
            if( loclayout != null ){
            	loclayout.setOnClickListener(mLocClickListen);
            	
                ImageButton btn_loc  = (ImageButton)findViewById(R.id.btn_mylocation);
                if( btn_loc != null ){
                    btn_loc.setOnClickListener(mLocClickListen);
                }
            }
            
            // for season event
            Button btn_event_add  = (Button)findViewById(R.id.btn_event_add);
            if ( btn_event_add != null ){
            	
            	// The event button, when present, uses onBtnAddEvent, which is separate from the
            	// calendar action.
            	btn_event_add.setOnClickListener(onBtnAddEvent);
            }
            
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
            
        updateDayButton();

        MyCityListView Contact = (MyCityListView)findViewById(R.id.detail_contact);
        if( Contact != null )
            Contact.updateHeight(0);
    }
    
    @Override
    public void onResume() {
        // The map and the day button are refreshed each time the activity returns to the
        // foreground. The WebView night mode is updated at the same time.
        super.onResume();
        if( mMapView != null ){ mMapView.onResume(); }
        updateWebViewNightMode();
        updateDayButton();
    }
    @Override
    public void onPause() {
        super.onPause();
        if( mMapView != null ){ mMapView.onPause(); }
    }
    @Override
    public void onDestroy() {
        // All the teardown steps share one try block, so an exception in an early step skips the
        // later ones, including unregistering the receiver.
        super.onDestroy();
        if( mMapView != null ){ mMapView.onDestroy(); }
        
        try{
            mAdManager.sendResult();
            pauseScroll();
            unbindDrawables(findViewById(R.id.ShopView));
            // Runs after unbindDrawables, so the collection request comes once the view tree's
            // drawables have been released.
            System.gc();

            // Unregister since the activity is about to be closed.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
            
        }  catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the share screen with no extras, so that screen has to get what it shares some other
     * way.
     */
    private void doSharing()
    {
    	Intent intent = new Intent(getApplicationContext(), MyCityShareActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(intent);
    	
    }

    /**
     * Toggles the like state and keeps the count from going below zero. For example, unliking at
     * count 0 leaves 0, while liking at 4 gives 5. The UI is updated first, then the CShop, then
     * the server.
     */
    private void writeLike()
    {
		mIsLiked = !mIsLiked;
		
		if( mIsLiked ){
			mLikeCount++;
		}
		else if( mLikeCount > 0 ){
			mLikeCount--;
		}

		updateLikeStatus(mIsLiked);
		
		mCurrentShop.setLikeStatus(mIsLiked);
		mCurrentShop.setLikeCount(mLikeCount);

        // The server is sent only the new state, not the count. The count is kept locally.
        mDataManager.updateLikeStatus(mCurrentShop.getStoreId(), mCurrentShop.getStoreType(), mIsLiked);
    }
  
    /**
     * Toggles the collect state. The field is flipped before updateCollectStatus because that
     * method colors the text from mIsCollected.
     */
    private void writeCollect()
    {
        mIsCollected = !mIsCollected;
        updateCollectStatus(mIsCollected);
        
        mCurrentShop.setCollectStatus(mIsCollected);
        
        mDataManager.updateCollectStatus(mCurrentShop.getStoreId(), mCurrentShop.getStoreType(), mIsCollected);

        if (mIsCollected == false) {
            mIsChangedCollectStatus = true;
        }
    }

    private void downloadAttachedFile()
    {
        try{
            String attachedFileTitle = mCurrentShop.getAttachedFileTitle();
            String attachedFileName  = mCurrentShop.getAttachedFileName();
            
            // The file is saved in the app's cache directory, and progress and results go to
            // mThreadAttachedFileHandler.
            String savePath = getCacheDir().getAbsolutePath();
            String fileURL = mCurrentShop.getAttachedFilePath();
            mDataManager.downloadFile(mThreadAttachedFileHandler, fileURL, savePath, attachedFileName, attachedFileTitle);
        }  catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the note screen with a new CNote that carries only the user id taken from the current
     * item.
     */
    private void sendNote()
    {
        CNote note = new CNote();
        note.setUserId(mCurrentShop.getUserid());

        Intent intent = new Intent(getApplicationContext(), MyCitySendNoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("note", note);
        startActivity(intent);    	
    }

    /**
     * Opens the system calendar's insert screen for an all-day event on the item's creation date.
     * If the date is missing or does not match the pattern, the exception is caught and no screen
     * opens.
     */
    private void addCalendar()
    {
        try{
            String tempString;
            String title;
            
            title = mCurrentShop.getName(mCurrentLang);

            tempString = mCurrentShop.getCreationDate();

            // Creation dates must match "yyyy-MM-dd HH:mm:ss". parse reads the value in the
            // device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date testDate = sdf.parse(tempString);

            Calendar date = Calendar.getInstance();
            date.setTime(testDate);

            // Custom app link built from the category and store id, so a calendar entry can refer
            // back to this item.
            String uri = String.format("itap://?cate_no=%d&item_no=%d", mCurrentShop.getCategoryId(), mCurrentShop.getStoreId());
            
            Intent event;
            // Both branches build the same event. Only this one adds the app package and the
            // custom link.
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
                event = new Intent(Intent.ACTION_INSERT);
                event.setData(CalendarContract.Events.CONTENT_URI);
                // Begin and end are the same instant. With ALL_DAY set, the event covers that
                // whole day.
                event.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.Events.ALL_DAY, true)
                .putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, getPackageName())
                .putExtra(CalendarContract.Events.CUSTOM_APP_URI, uri)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, mCurrentShop.getTitle(mCurrentLang))
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            }
            else{
                event = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.Events.ALL_DAY, true)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, mCurrentShop.getTitle(mCurrentLang))
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            }
            // An ActivityNotFoundException, thrown when no app handles the insert, is caught below
            // like any other failure.
            startActivity(event);
            
        } catch( Exception e ){
            e.printStackTrace();
        }
    }
    
    /**
     * Applies the like state to both like buttons and both count labels. The count comes from
     * mLikeCount, so callers must update that field before calling.
     */
    private void updateLikeStatus(boolean bStatue)
    {
    	
    	LikeButton like_button = (LikeButton)findViewById(R.id.likebutton);
      	if( like_button != null ){
      		like_button.setLiked(bStatue); 
        }
        
        TextView like_count = (TextView)findViewById(R.id.like_count);
        if( like_count != null ){
            int likeCountTextColor = getResources().getColor(R.color.detail_dark_gray_text_color);
            if( bStatue ){
            	// When liked, the count text uses the highlight color; otherwise it uses dark
            	// gray.
            	likeCountTextColor = getResources().getColor(R.color.fab_color);
            }
            like_count.setTextColor(likeCountTextColor);

            int likeCount = mLikeCount;
            
            like_count.setText(String.format("%d", likeCount));
        }
        
        /////////////////////////////////
        // for user action button
        like_button = (LikeButton)findViewById(R.id.user_action_likebutton);
      	if( like_button != null ){
      		like_button.setLiked(bStatue); 
        }
        
        like_count = (TextView)findViewById(R.id.user_action_like_count);
        if( like_count != null ){
            int likeCountTextColor = getResources().getColor(R.color.detail_dark_gray_text_color);
            if( bStatue ){
            	likeCountTextColor = getResources().getColor(R.color.fab_color);
            }
            like_count.setTextColor(likeCountTextColor);
            like_count.setText(String.format("%d", mLikeCount));
        }
        
    }
    
    /**
     * The button follows the parameter but the text color follows mIsCollected, so callers pass
     * that same field to keep the two in agreement.
     */
    private void updateCollectStatus(boolean bStatus)
    {
        ToggleButton collect_button = (ToggleButton)findViewById(R.id.collectbutton);
        if( collect_button != null ){
        	collect_button.setChecked(bStatus);
        }
       
        TextView collect_Text = (TextView)findViewById(R.id.collect_text);
        if( collect_Text != null ){
            int collectTextColor = getResources().getColor(R.color.detail_dark_gray_text_color);
            if( mIsCollected ){
            	collectTextColor = getResources().getColor(R.color.fab_color);
            }
            collect_Text.setTextColor(collectTextColor);
        }
    }
}
