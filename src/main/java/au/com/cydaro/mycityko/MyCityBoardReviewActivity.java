/*
 * Shows the paged list of reviews or comments on one board post and lets a logged-in user add one.
 * Pages of 30 are requested through the data manager with a main-looper handler. The handler fills
 * ReviewAdapter, toggles its loading footer and shows empty or error text, and a scroll listener
 * asks for the next page near the end of the list. Review types 1 and 10 are rated: they show a
 * rating bar, need a rating before posting and show each review's stars. Posting runs in
 * WriteReviewTask, which on success hands the result's value and review count back to the caller
 * and closes the screen.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewListRet;
import au.com.cydaro.mycity.datamodel.CReviewResult;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcShopManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.ProgressHUD;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The activity is its own rating listener, but it is registered on the rating bar only for the
 * rated review types 1 and 10.
 */
public class MyCityBoardReviewActivity extends BaseFragmentActivity implements RatingBar.OnRatingBarChangeListener {

	private CMcDataManager mDataManager;

	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	private ReviewAdapter mReviewAdapter;
	private Handler mThreadReviewHandler;

	/**
	 * These defaults match the fallbacks used when the intent extras are read in onCreate.
	 */
	private int mCategoryId = 0;
	private int mBoardSeqno = 0;
	private int mBoardType = 1;
	private int mReviewType = 2;
	/**
	 * Set to true once the adapter holds at least the server's total count, which stops further
	 * page requests. For example, with a total of 45, the first page leaves 30 < 45 (false) and
	 * the second reaches 45 (true).
	 */
	private boolean mLoadingMore = false;

	/**
	 * Filled on each scroll callback and read only in the same pass.
	 */
	int mVisibleItemCount;
	int mTotalItemCount;
	int mFirstVisibleItem;

	/**
	 * Both start at -1 so that the first near-end scroll always passes the duplicate-request
	 * check.
	 */
	private int mLastSavedFirstVisibleItem = -1;
	private int mLastSavedCount = -1;

	/**
	 * Kept in sync by onRatingChanged and read by the Add button checks and the posting task.
	 */
	private float mUserRating;

	private String mOriginalTitle;
	/**
	 * A review whose user id matches this, ignoring case, gets the author label.
	 */
	private String mAuthorId;

	private static final int TYPE_NORMAL = 1;
	/**
	 * View type of the loading footer row, which sits at position items.size().
	 */
	private static final int TYPE_FOOTER = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_board_list);
		try {
			// action bar
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null) {
				setSupportActionBar(toolbar);
			}

			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				// Only the custom view is displayed, so the title and back button come from
				// setCustomTitle and setCustomImageButton.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}

			mDataManager = CMcDataManager.getInstance(this.getApplicationContext());
			
			Intent intent = this.getIntent();
			mCategoryId = intent.getIntExtra("categoryId", 0);
			mBoardSeqno = intent.getIntExtra("seqno", 0);
			mBoardType = intent.getIntExtra("type", 1);
			mReviewType = intent.getIntExtra("reviewType", 2);
			mOriginalTitle = intent.getStringExtra("title");
			mAuthorId = intent.getStringExtra("authorId");
			
			setCustomTitle(mOriginalTitle);

			ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
			if(btnBack != null) {
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Back reports RESULT_OK with no data, so the caller receives no updated
						// rating or count.
						MyCityBoardReviewActivity.this.setResult(RESULT_OK, null);

						MyCityBoardReviewActivity.this.finish();
					}
				});
			}

			// Runs on the main looper so results can touch views. Message 1 shows the loading
			// footer, while 3 (page loaded) and -1 (failure) hide it.
			mThreadReviewHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
					// 3: review list loaded, -1: request failed
					switch (inputMessage.what) {
					case 1:
						if(mReviewAdapter != null) {
							mReviewAdapter.setHidden(false);
						}
						break;

					case 3:
					case -1:
						if(mReviewAdapter != null) {
							mReviewAdapter.setHidden(true);
						}
						break;
					}

					if(inputMessage.what == -1) {
						// On failure the empty-list text is reused to show a connection error.
						TextView txtEmpty = (TextView) findViewById(R.id.comment_review_empty_txt);
						if(txtEmpty != null) {
							txtEmpty.setText(MyCityBoardReviewActivity.this.getString(R.string.error_connect_fail));
							txtEmpty.setVisibility(View.VISIBLE);
						}
					} else if(inputMessage.what == 3) {
						// Hiding the footer above happened first, so getItemCount below counts
						// only reviews.
						CReviewListRet ret = (CReviewListRet)inputMessage.obj;
						
						ArrayList<CReview> list = ret.getReviewList();
						int totalCnt = ret.getCount();

						// The empty message is shown only when nothing has been loaded yet and
						// this page is empty. Rated types swap in a prompt to write the first
						// review; other types keep the layout's text.
						if(mReviewAdapter.getItemCount() == 0 && (list == null || (list != null && list.size() == 0))) {
							TextView txtEmpty = (TextView) findViewById(R.id.comment_review_empty_txt);
							if(txtEmpty != null) {
								if(mReviewType == 1 || mReviewType == 10) {
									txtEmpty.setText(MyCityBoardReviewActivity.this.getString(R.string.review_write_first));
								}

								txtEmpty.setVisibility(View.VISIBLE);
							}
						} else {
							// add skips reviews whose seqno is already listed, so overlapping
							// pages do not duplicate rows.
							for (CReview cReview : list) {
								mReviewAdapter.add(cReview);
							}
							
							// Paging stops once the adapter count reaches totalCnt, and any
							// shortfall keeps it open.
							mLoadingMore = true;
							if(mReviewAdapter.getItemCount() < totalCnt) {
								mLoadingMore = false;
							}
						}
						
					}
				}
			};
			// Requests the first page with skip 0. The handler must already exist, because
			// updateReviewComment does nothing without it.
			updateReviewComment(0);
		
			mRecyclerView = (RecyclerView)findViewById(R.id.user_board_listview);
	        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
	        mRecyclerView.setLayoutManager(mLinearLayoutManager);
			
			mReviewAdapter = new ReviewAdapter(getApplicationContext(), new ArrayList<CReview>());
			// The footer stays hidden until a message 1 reveals it.
			mReviewAdapter.setHidden(true);
			mRecyclerView.setAdapter(mReviewAdapter);
			
			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy){
					super.onScrolled(recyclerView, dx, dy);
					
					mVisibleItemCount = mRecyclerView.getChildCount();
					mTotalItemCount = mLinearLayoutManager.getItemCount();
					mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
					
					// The next page is asked for once the last visible row reaches three rows
					// before the end or beyond, so a fast fling past that position still requests it.
					if (mFirstVisibleItem + mVisibleItemCount >= (mTotalItemCount - 3) && mVisibleItemCount < mTotalItemCount) {
						if(!mLoadingMore) {
							int currentCount = mReviewAdapter.getItemCount();

							// A new request needs both a new first visible position and a new
							// count since the last one, so repeated scroll events at the same spot
							// do not ask twice.
							if(mFirstVisibleItem != mLastSavedFirstVisibleItem && currentCount != mLastSavedCount){
								mLastSavedFirstVisibleItem = mFirstVisibleItem;
								mLastSavedCount = currentCount;

								// Skip is the adapter count, which equals the number of loaded
								// reviews while the footer is hidden. For example, with 30 loaded
								// and 8 rows visible from position 20, 28 >= 27 holds and skip 30
								// is sent.
								updateReviewComment(mReviewAdapter.getItemCount());
							}
						}
					}
				}
			});
			
			// Logged-out users get no input bar at all.
			if(mDataManager.getUserManager().isLoggedIn()) {
				EditText edt =(EditText)findViewById(R.id.comment_text);
				// Rated review types need both text and a rating above zero to enable the Add
				// button. Plain comments need text only. The rating listener re-runs this check,
				// so a rating set after typing takes effect at once.
				edt.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void afterTextChanged(Editable s) {
						try {
 
							Button btnAdd = (Button) findViewById(R.id.btn_comment_add);
							if(mReviewType != 1 && mReviewType != 10) {
								btnAdd.setEnabled(s.length() > 0);
							} else {
								btnAdd.setEnabled(s.length() > 0 && mUserRating > 0.0f);
							}
								
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				
				RatingBar ratingbar = (RatingBar)findViewById(R.id.review_ratingbar);
				if(ratingbar != null) {
					if(mReviewType != 1 && mReviewType != 10) {
						ratingbar.setVisibility(View.GONE);
					} else {
						// Starts from the bar's current rating so the checks work before the user
						// touches it.
						mUserRating = ratingbar.getRating();

						ratingbar.setVisibility(View.VISIBLE);
						ratingbar.setOnRatingBarChangeListener(this);
					}
				}
				
				Button btnAdd = (Button) findViewById(R.id.btn_comment_add);
				if(btnAdd != null) {
					// Disabled until the text watcher or rating listener sees valid input.
					btnAdd.setEnabled(false);
					btnAdd.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {

							// Rated types with no rating show a toast instead of posting.
							if((mReviewType != 1 && mReviewType != 10) || mUserRating != 0.0f){
								EditText mEditText = (EditText) findViewById(R.id.comment_text);
								String strCmt = null;
								if (mEditText != null) {
									strCmt = mEditText.getText().toString();
								}

								// The condition reduces to a non-null, non-empty comment.
								if (strCmt != null && (strCmt == null || strCmt.length() >= 1)) {
									MyCityBoardReviewActivity.WriteReviewTask mWriteReviewTask = new MyCityBoardReviewActivity.WriteReviewTask();
									mWriteReviewTask.execute(strCmt);

								}
							} else {
								Toast.makeText(getApplicationContext(), R.string.require_rate, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			} else {
				LinearLayout bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
				if(bottom_layout != null) {
					bottom_layout.setVisibility(View.GONE);
				}
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		mUserRating = rating;

		((Button) findViewById(R.id.btn_comment_add)).setEnabled(((EditText) findViewById(R.id.comment_text)).getText().length() > 0 && mUserRating > 0.0f);
	}

	
	/**
	 * Asks for up to 30 reviews after skip, delivered to the handler as messages 1, 3 or -1.
	 */
	private void updateReviewComment(int skip) {
		try {
			if(mThreadReviewHandler != null) {
				mDataManager.getBoardReviewList(mThreadReviewHandler, mBoardSeqno, mBoardType, skip, 30);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only the part before the first space, e.g. a date followed by a time becomes just the
	 * date, then formats it through getBetweenDates. Null input gives an empty string.
	 */
	private String getReviewDate(String reviewDate) {
		String ret = "";
		if(reviewDate != null) {
			String[] values = reviewDate.split(" ", 2);
			
			String strDate = reviewDate;
			if(values.length == 2) {
				strDate = values[0].toString();
			}
			
			ret =  mDataManager.getBetweenDates(strDate, false);
		}
		
		return ret;
	}
	
	/**
	 * Posts the comment and rating in the background behind a progress HUD. Cancelling the HUD
	 * cancels the task and closes the screen.
	 */
	class WriteReviewTask extends AsyncTask<String, Void, CReviewResult> implements DialogInterface.OnCancelListener {

		boolean bError = false;
		int errorCode;
		String errorMsg;

		ProgressHUD mProgressHUD;
		
		@Override
		protected CReviewResult doInBackground(String... args) {
			// -2 remains for failures other than McShopManagerException, so only that exception
			// can lead to the logout branch.
			errorCode = -2;
			CReviewResult result = null;

			String comment = args[0];
			try {
				// Falls back to category type 1 when the category id is not found.
				int mCategoryType = 1;
				CCategory mCategory = mDataManager.getCategory(mCategoryId);
				
				if(mCategory != null){
					mCategoryType = mCategory.getCategoryType();
				}
				
				result = mDataManager.userCommentReview(mBoardSeqno, mUserRating, comment, mCategoryType);
			} catch (CMcShopManager.McShopManagerException e) {
				errorCode = e.getErrorCode();

				bError = true;
				errorMsg = e.getMessage();
			} catch (Exception e){
				bError = true;
				errorMsg = e.getMessage();
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected void onPreExecute() {

			// The HUD is cancellable, with this task as its cancel listener.
			mProgressHUD = ProgressHUD.show(MyCityBoardReviewActivity.this,
					MyCityBoardReviewActivity.this.getString(R.string.progress), true, true, this);

		}
		@Override
		protected void onPostExecute(CReviewResult result) {
			mProgressHUD.dismiss();

			// A cancelled task has already closed the activity in onCancel, so nothing else is
			// done.
			if (isCancelled()) {
				return;
			}
			
			if (!bError) {
				Intent returnIntent = new Intent();
				// The caller reads these extras as "star" and "r_cnt" to refresh its display.
				returnIntent.putExtra("star", result.getValue());
				returnIntent.putExtra("r_cnt", result.getReviewCount());
				
				MyCityBoardReviewActivity.this.setResult(RESULT_OK, returnIntent);

				MyCityBoardReviewActivity.this.finish();
			} else {
				// closeWin is true, so pressing OK also finishes the activity.
				showErrorAlert(getString(R.string.app_name), errorMsg, true);
				
				// session expired
				if (errorCode == 2) {
					CMcUserManager userMgr = mDataManager.getUserManager();
					if (userMgr != null)
						userMgr.userLogout();

					Intent intent = new Intent("login_logout_message_action");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				}
			}
		}
		@Override
		public void onCancel(DialogInterface arg0) {
			// cancel(true) interrupts the background call, and AsyncTask then skips onPostExecute
			// for a cancelled task.
			this.cancel(true);
			
			mProgressHUD.dismiss();
			
			MyCityBoardReviewActivity.this.finish();
		}
	}

	/**
	 * closeWin is unboxed in the click handler, so it must not be null.
	 */
	private void showErrorAlert(String title, String message, final Boolean closeWin) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						if(closeWin)
							MyCityBoardReviewActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		
		// AlertDialog creates its buttons only during show, so the color is applied afterwards.
		Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		if(btnPositive != null){
			btnPositive.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}
	
	/**
	 * Holds the loaded reviews plus an optional trailing loading row. When the footer is visible
	 * it is the last position, equal to items.size().
	 */
	public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		
		public class ViewHolder extends RecyclerView.ViewHolder {
		    
		    public View mView;
			
			public PhotoView userPictureImageView;
			public TextView userId;
			public TextView author;
			public TextView date;
			public RatingBar ratingBar;
			public TextView text;
			
			public ViewHolder(View v) {
				super(v);
				
				mView = v;

				userPictureImageView = (PhotoView) v.findViewById(R.id.notelist_image);
				// Rounded corners and the error image are set once per holder, not on every bind.
				userPictureImageView.setRoundedCorner(true);
				userPictureImageView.setErrorImageResourceID(R.drawable.profile_icon);
				
				userId = (TextView) v.findViewById(R.id.note_userid);
				author = (TextView) v.findViewById(R.id.note_author);
				date = (TextView) v.findViewById(R.id.note_date);
				
				ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
				text = (TextView) v.findViewById(R.id.note_text);
			}
		}
		
		public class FooterHolder extends RecyclerView.ViewHolder {

			public View mView;
			
			public FooterHolder(View itemView) {
				super(itemView);
				
				mView = itemView;
			}
			
			/**
			 * True hides the footer row, matching the meaning of mFooterHidden.
			 */
			public void setHidden(boolean bShow) {
				if (bShow)
					mView.setVisibility(View.GONE);
				else
					mView.setVisibility(View.VISIBLE);
			}
		}
		
		private Context mContext;
		private ArrayList<CReview> items;
		/**
		 * Starts false, but the activity sets it to true right after construction.
		 */
		private boolean mFooterHidden = false;	
		private Bitmap mDefaultProfileBm;
		private Drawable mDefaultProfileDrawable;
		
		public ReviewAdapter(Context context, ArrayList<CReview> list) {
			mContext = context;
			items = list;
			
			// Decoded once and shared by every row that falls back to the default photo.
			mDefaultProfileBm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.profile_icon);
			mDefaultProfileDrawable = mContext.getResources().getDrawable(R.drawable.profile_icon);
			
			// Ids come from getItemId, which returns the position.
			setHasStableIds(true);
		}
		
	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
	        RecyclerView.ViewHolder vh = null;
	        
	        // create a new view
	        if (type == TYPE_FOOTER) {
	            View v = LayoutInflater.from(parent.getContext())
	                    .inflate(R.layout.listview_loading, parent, false);

	            vh = new FooterHolder(v);
	        } else {
	            View v = LayoutInflater.from(parent.getContext())
	                    .inflate(R.layout.cell_note_list, parent, false);

	            vh = new ViewHolder(v);
	        }
	        
	        return vh;
	    }

	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
	    	if(viewHolder instanceof FooterHolder) {
				FooterHolder footerHolder = (FooterHolder)viewHolder;
				
				footerHolder.setHidden(mFooterHidden);
	    	} else if(viewHolder instanceof ViewHolder) {
	    		ViewHolder holder = (ViewHolder)viewHolder;
	    		
	    		// Footer positions bind through FooterHolder, so position here is always within
	    		// items.
	    		final CReview review = items.get(position);
	    		if(review != null) {
	    			try {
		    			String reviewText = review.getComment(mDataManager);
		    			boolean bBlocked = false;
						// A comment equal to the blocked or reported status text, ignoring case,
						// marks the review as blocked. That hides the user's photo and grays the
						// text.
						if(reviewText != null && reviewText.length() > 0) {
							if(reviewText.equalsIgnoreCase(getString(R.string.ugc_review_blocked_status)) ||
									reviewText.equalsIgnoreCase(getString(R.string.ugc_review_reported_status))) {
								bBlocked = true;
							}
						}
						
						boolean bPictureOK = false;
						String strPictureServer = review.getPictureServer();
		        		if(strPictureServer != null && strPictureServer.length() > 0) {
		        			// A malformed server URL is skipped, and the default photo is shown below.
		        			try {
		        			// A malformed server URL is caught below, leaving the default photo in
		        			// place.
		        			URL serverURL = new URL(strPictureServer);
		        			
		        			String strPictureName = review.getUserPictureName();
		        			if(strPictureName != null && strPictureName.length() > 0) {
		        				if(!bBlocked) {
			        				holder.userPictureImageView.setImageURL(serverURL, strPictureName, true, mDefaultProfileDrawable);
			        				bPictureOK = true;
		        				}
		        			}
		        			} catch (MalformedURLException e) {
		        				e.printStackTrace();
		        			}
						}
		        		
		        		// The default bitmap is set explicitly because a recycled holder may still
		        		// show another user's photo.
		        		if(!bPictureOK){
		        			holder.userPictureImageView.setImageBitmap(mDefaultProfileBm);
		        		}
	
						// status 2: inactive review
						boolean bBloked = false;
						if(review.getReviewStatus() == 2){
							bBloked = true;
						}
						
						if(holder.author != null) {
							// Holders are recycled, so the author label is reset to hidden on
							// every bind and shown again only for a match.
							holder.author.setVisibility(View.GONE);
						}
						
						String strUserId = review.getUserName();
						if(strUserId != null && strUserId.length() > 0) {
							holder.userId.setText(strUserId);
						
							if(bBloked == true) {
								holder.userId.setTextColor(getResources().getColor(R.color.detail_gray_text_color));
							} else {
								holder.userId.setTextColor(getResources().getColor(R.color.black));
							}
							
							String reviewUserId = review.getUserId();
							
							if(mAuthorId != null && reviewUserId != null && 
									mAuthorId.compareToIgnoreCase(reviewUserId) == 0) {
								holder.author.setVisibility(View.VISIBLE);
								holder.author.setText(getString(R.string.board_author));
							}
						} else {
							holder.userId.setText("");
						}
						
						String strDate = MyCityBoardReviewActivity.this.getReviewDate(review.getReviewDate());
						if(strDate != null && strDate.length() > 0) {
							holder.date.setText(strDate);
							
							if(bBloked == true) {
								holder.date.setTextColor(getResources().getColor(R.color.detail_dark_gray_text_color));
							} else {
								holder.date.setTextColor(getResources().getColor(R.color.detail_gray_text_color));
							}
						} else {
							holder.date.setText("");
						}
						
						// Hidden by default for recycling, then shown with stars only for active
						// reviews of the rated types.
						holder.ratingBar.setVisibility(View.GONE);
						if(bBloked == false && (mReviewType == 1 || mReviewType == 10)) {
							holder.ratingBar.setVisibility(View.VISIBLE);
							holder.ratingBar.setRating(review.getRate());
						}
						
						if(reviewText != null && reviewText.length() > 0) {
		
							int textColor = getResources().getColor(R.color.gray);
							
							// Line breaks are removed, which joins all lines of the comment into
							// one line in the row.
							reviewText = reviewText.replace("\n", "");
							reviewText = reviewText.replace("\r", "");
							
							holder.text.setText(reviewText);
							
							if(bBloked == true || bBlocked == true) {
								textColor = getResources().getColor(R.color.detail_gray_text_color);
							} 
							holder.text.setTextColor(textColor);
						} else {
							holder.text.setText("");
							holder.text.setTextColor(getResources().getColor(R.color.gray));
						}
						
						holder.mView.setOnClickListener(v -> {
							// Only active reviews (status 0) with a valid category and board open
							// the detail screen.
							if(review != null && review.getCategoryId() > 0 && review.getBoardSeqno() > 0 && review.getReviewStatus() == 0) {
								Intent intent = new Intent(getApplicationContext(), MyCityReviewDetailActivity.class);

								intent.putExtra("review", review);
								intent.putExtra("title", mOriginalTitle);
								
								MyCityBoardReviewActivity.this.startActivity(intent);
							}
						});
	    			} catch (Exception e) {
			    		e.printStackTrace();
			        }
	    		}
	    	}
	    }	
		
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	        // One past the last review is the footer position.
	        if (position == items.size()) {
	            return TYPE_FOOTER;
	        }

	        return TYPE_NORMAL;
	    }   

		@Override
		public int getItemCount() {
			// Adds one row for the footer unless it is hidden. For example, 5 reviews give 6 rows
			// with the footer shown and 5 without.
			int count = items.size() + 1;
			if(mFooterHidden) {
				count = items.size();
			}
			
			return count;
		}
		
		public void setHidden(boolean value) {
			mFooterHidden = value;				

			// Every call rebinds all rows. add relies on this, since it sends no change notice of
			// its own and, in the handler, runs after setHidden(true).
			notifyDataSetChanged();
		}
		
		public void add(CReview review) {
		    boolean result = false;
		    // Checks the whole list for a matching review seqno, so adding n reviews costs O(n)
		    // each.
		    long reviewSeqno = review.getReviewSeqno();
		    
		    for (CReview cReview : items) {
		    	if(reviewSeqno == cReview.getReviewSeqno()) {
		    		result = true;
		    		break;
		    	}
			}
		    
		    if(result == false) {
		    	items.add(review);
		    }
		}
		
		public void clear() {
			// Empties the list without notifying RecyclerView.
			items.clear();
		}
	}
}
