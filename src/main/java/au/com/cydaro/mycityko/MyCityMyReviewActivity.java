/*
 * Lists reviews fetched through the user manager in a RecyclerView, loads more as the user scrolls
 * near the end, and lets a long press delete one. ReviewListTask fetches each batch in the
 * background, shows a footer loading row while it runs, and appends the results to ReviewAdapter
 * on the UI thread. The scroll listener starts each following batch. DeleteReviewItemTask sends a
 * deletion after the row has already been removed locally, and on failure reloads the whole list
 * from the start. Tasks and listeners share state through the activity fields: the error flag and
 * message, the no-more-pages flag, the last-request markers, and the deleted flag that the back
 * button reports.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewListRet;
import au.com.cydaro.mycity.datamodel.CReviewResult;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcShopManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class MyCityMyReviewActivity extends BaseFragmentActivity
{
	/**
	 * Set on the background thread by ReviewListTask and read in its onPostExecute; onPreExecute
	 * resets it before each fetch.
	 */
	private boolean mbError;
	private String mErrorMsg;
	private ReviewListTask mReviewListTask;
	private CMcDataManager mDataManager;
	private CMcUserManager mUserManager;
	private ReviewAdapter mReviewAdapter;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	/**
	 * Becomes true after any successful deletion; the back button then returns RESULT_OK so the
	 * caller can tell something changed.
	 */
	private boolean mbDeleted = false;
	
	/**
	 * True once the loaded item count reaches the server's total count, which stops the scroll
	 * listener from asking for more.
	 */
	private boolean mLoadingMore = false;
	/**
	 * First visible position and item count at the last scroll-triggered request. A new request
	 * needs both to differ, so repeated scroll events at the same spot don't start duplicate
	 * tasks. Both are reset to -1 when the list is reloaded.
	 */
	private int mLastSavedFirstVisibleItem = -1;
	private int mLastSavedCount = -1;
	
	/**
	 * View type for the loading footer, which sits at position items.size().
	 */
	private static final int TYPE_FOOTER = -1;
	private static final int TYPE_NORMAL = 1;
	
	/**
	 * Updated on every scroll event and read only inside the scroll listener.
	 */
	int mVisibleItemCount;
    int mTotalItemCount;
    int mFirstVisibleItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_board_list);
		
		try
		{
			Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
			if(mToolbar != null)
			{
				setSupportActionBar(mToolbar);	
			}
			
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null)
			{
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
			
			mDataManager = CMcDataManager.getInstance(getApplicationContext());
			mUserManager = mDataManager.getUserManager();
			
			// The first fetch starts before the adapter exists. onPreExecute runs now, on this
			// thread, and null-checks the adapter. onPostExecute is posted to the UI thread, so it
			// runs only after onCreate returns and the adapter is set.
			mReviewListTask = new ReviewListTask();
			mReviewListTask.execute(0);
			
			setCustomTitle(R.string.MyReviews);
			
			ImageButton imgBtn = setCustomImageButton(R.drawable.btnback, false);
			if(imgBtn != null)
			{
				imgBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Only a successful delete sets the flag; otherwise no result is set and
						// the caller gets the default.
						if(mbDeleted == true)
						{
							setResult(RESULT_OK, null);
						}
						
						finish();
					}
				});
			}
			
			mRecyclerView = (RecyclerView) findViewById(R.id.user_board_listview); 
	        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
	        mRecyclerView.setLayoutManager(mLinearLayoutManager);
	        
	        mReviewAdapter = new ReviewAdapter(getApplicationContext(), new ArrayList<CReview>());		
			mRecyclerView.setAdapter(mReviewAdapter);
			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
	        	@Override
	            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
	                super.onScrolled(recyclerView, dx, dy);
	                mVisibleItemCount = mRecyclerView.getChildCount();
	                mTotalItemCount = mLinearLayoutManager.getItemCount();
	                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
	            	
	                // Fires once the last visible row reaches three rows before the end or beyond,
	                // e.g. 20 reviews plus footer gives 21 items, so first 10 plus 8 visible
	                // triggers. mLoadingMore blocks further pages once the server has no more.
	                if ((mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount - 3) && (mVisibleItemCount < mTotalItemCount) && mLoadingMore == false)
	                {
	                	// The adapter's count, not a page number, is what the next task receives
	                	// as its parameter. With the footer hidden after the last load, it equals
	                	// the number of reviews held.
	                	int nItemCount = mReviewAdapter.getItemCount();
	                	if(mFirstVisibleItem != mLastSavedFirstVisibleItem && nItemCount != mLastSavedCount)
	                	{
	                		mLastSavedFirstVisibleItem = mFirstVisibleItem;
	                		mLastSavedCount = nItemCount;
	                		mReviewListTask = new ReviewListTask();
	                		mReviewListTask.execute(mReviewAdapter.getItemCount());
	                	}
	                }
	        	}
			});
			
			// The layout's bottom bar is not used on this screen.
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
			if(bottomLayout != null)
			{
				bottomLayout.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Showing the error also empties the list so the message is not shown alongside stale rows;
	 * mErrorMsg must be set before calling with true.
	 */
	private void showError(boolean bShow)
	{
		TextView emptyTextView = (TextView) findViewById(R.id.comment_review_empty_txt);
		if(emptyTextView != null)
		{		
			if(bShow == true)
			{
				mReviewAdapter.clear();
				
				emptyTextView.setVisibility(View.VISIBLE);
				emptyTextView.setText(mErrorMsg);
			}
			else
			{
				emptyTextView.setVisibility(View.GONE);
			}
		}
	}
	
	public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		/**
		 * While false, getItemCount adds one footer row after the reviews.
		 */
		private boolean mFooterHidden = false;
		private ArrayList<CReview> items;
		
		public ReviewAdapter(Context context, ArrayList<CReview> objects)
		{
			items = objects;
			// Ids come from getItemId, which returns the position itself.
			setHasStableIds(true);
		}
		
		public void add(CReview object)
		{
			items.add(object);
		}
		
		/**
		 * Does not notify; the delete handler calls notifyDataSetChanged itself. Positions at or
		 * past the end are ignored.
		 */
		public void remove(int position)
		{
			if(items.size() > 0 && position < items.size())
			{
				items.remove(position);				
			}
		}
		
		public void clear()
		{
			items.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Returns null instead of throwing when the position is past the end, such as the footer
		 * slot or a row removed since binding.
		 */
		public CReview getItem(int position)
		{
			if(items.size() > 0 && position < items.size())
			{
				return items.get(position);				
			}
			
			return null;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// create a new view
			View v = null;
			RecyclerView.ViewHolder holder = null;
			
			// The footer type inflates the loading layout; every other type gets a review cell.
			if(viewType == TYPE_FOOTER)
			{
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loading, parent, false);
				holder = new FooterHolder(v);
			}
			else
			{
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_review_list, parent, false);
				holder = new ViewHolder(v);
			}

			return holder;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			// The footer's own visibility also follows mFooterHidden, even though getItemCount
			// drops the row while hidden.
			if(holder instanceof FooterHolder)
			{
				((FooterHolder) holder).setHidden(mFooterHidden);
			}
			else if(holder instanceof ViewHolder)
			{
				ViewHolder viewHolder = (ViewHolder) holder;
				CReview item = items.get(position);
	        	if(item != null)
	        	{	
	        		String text = item.getBoardTitle();
	        		// Titles shorter than two characters, including empty ones, are replaced by a
	        		// placeholder in a fixed pale colour. The else branch restores black because
	        		// holders are reused.
	        		if(text == null || (text != null && text.length() < 2))
	                {
	        			text = getResources().getString(R.string.NoTitleContentText);
	        			viewHolder.mTitleText.setTextColor(0xffd2d2d2);
	                }
	                else
	                {
	                	viewHolder.mTitleText.setTextColor(getResources().getColor(R.color.black));
	                }
	                viewHolder.mTitleText.setText(text);
	                
	                text = getReviewDate(item.getReviewDate());
	                // An empty date clears the text the reused holder last had.
	                if(text != null && text.length() > 0)
	                {
	                	viewHolder.mDateText.setText(text);
	                }
	                else
	                {
	                	viewHolder.mDateText.setText("");
	                }
	        		
	                text = item.getComment();
	                if(text == null || (text != null && text.length() < 2))
	                {
	                	text = getResources().getString(R.string.NoReviewContentText);
	                    viewHolder.mCommentText.setTextColor(0xffd2d2d2);
	                }
	                else
	                {
	                    viewHolder.mCommentText.setTextColor(getResources().getColor(R.color.black));
	                }
	                viewHolder.mCommentText.setText(text);
	                
	                // Hidden first because a reused holder may still show a bar from a rated
	                // review; shown again for type 1 reviews or any positive rate.
	                viewHolder.mRatingBar.setVisibility(View.GONE);
	                if(item.getReviewType() == 1 || item.getRate() > 0)
	                {
	                	viewHolder.mRatingBar.setVisibility(View.VISIBLE);
		        		viewHolder.mRatingBar.setRating(item.getRate());
		        	}
	                
	                // The listeners capture the position at bind time and re-read the item through
	                // getItem, which returns null for positions that no longer exist. Detail opens
	                // only when both the category and board ids are positive, and parameter data
	                // is cleared first.
	                viewHolder.mView.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View view)
	                    {
	                    	CReview item = mReviewAdapter.getItem(position);
	                    	if(item != null && item.getCategoryId() > 0 && item.getBoardSeqno() > 0)
	                    	{
		                    	mDataManager.setParamData(null);
	                        	
								Intent intent = new Intent(getApplicationContext(), DetailViewActivity.class);
    							intent.putExtra("categoryId", item.getCategoryId());
    							intent.putExtra("itemId", item.getBoardSeqno());
    							startActivity(intent);
	                        }
	                    }
	                });
	                
	                viewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
	                    @Override
						public boolean onLongClick(View view)
						{
	                    	// Returns false when there is no item so the long press is not
	                    	// consumed.
	                    	CReview item = mReviewAdapter.getItem(position);
	                    	if(item == null)
	                    	{
	                    		return false;
	                    	}
	                    	
							AlertDialog.Builder builder = new AlertDialog.Builder(MyCityMyReviewActivity.this);
							builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
		                    		// Only the review, board and type ids are copied into a fresh
		                    		// object for the delete request.
		                    		CReview item = new CReview();
		                    		CReview org = mReviewAdapter.getItem(position);
		                    		if(org != null)
		                    		{
		                    			item.setReviewSeqno(org.getReviewSeqno());
		                    			item.setBoardSeqno(org.getBoardSeqno());
		                    			item.setReviewType(org.getReviewType());
		                    			// The row is removed right away without waiting for the
		                    			// server; a failed delete makes DeleteReviewItemTask
		                    			// reload the list.
		                    			new DeleteReviewItemTask().execute(item);
		                    			
		                    			mReviewAdapter.remove(position);
										mReviewAdapter.notifyDataSetChanged();
		                    		}
								}
							});
							builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							builder.setMessage(getString(R.string.confirm_delete));
							AlertDialog dialog = builder.create();
							dialog.show();
							// Looked up after show(), when the dialog's buttons exist.
							Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
							if(btnPositive != null)
							{
								btnPositive.setTextColor(getResources().getColor(R.color.positive_button_color));
							}
							return true;
						}
					});
	        	}
			}
		}
		
		/**
		 * Loading row shown at the end of the list while a fetch runs.
		 */
		public class FooterHolder extends RecyclerView.ViewHolder 
		{
			public View mView;
			public FooterHolder(View view) 
			{
				super(view);
				mView = view;
			}
			
			public void setHidden(boolean hidden)
			{
				if(hidden)
				{
					mView.setVisibility(View.GONE);
				}
				else
				{
					mView.setVisibility(View.VISIBLE);
				}
			}
        }
		
		public class ViewHolder extends RecyclerView.ViewHolder 
		{
			public View mView;
			public RatingBar mRatingBar;
			public TextView mDateText;
			public TextView mTitleText;
			public TextView mCommentText;
			public ViewHolder(View view) 
			{
				super(view);
				mView = view;
				mRatingBar = (RatingBar) view.findViewById(R.id.review_ratingBar);
				mDateText = (TextView) view.findViewById(R.id.review_date);
				mTitleText = (TextView) view.findViewById(R.id.review_title);
				mCommentText = (TextView) view.findViewById(R.id.review_text);
			}
        }
		
		@Override
		public int getItemViewType(int position) 
		{
			// A position equal to the review count is the slot after the last review, which is the
			// footer.
			if(position == items.size())
			{
				return TYPE_FOOTER;
			}
			
			return TYPE_NORMAL;
		}
		
		@Override
        public int getItemCount() 
		{
			// For example, 20 reviews give 21 while loading and 20 once the footer is hidden.
			int nCount = items.size() + 1;    
            return mFooterHidden ? items.size() : nCount;
    	}
		
		@Override
	    public long getItemId(int position) 
		{
	        return position;
	    }
		
		/**
		 * Rebinds everything so the change in item count takes effect.
		 */
		public void setHidden(boolean hidden)
		{
			mFooterHidden = hidden;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps the text before the first space, or the whole string when there is none, then formats
	 * it through the data manager. For example, "abc def ghi" splits into "abc" and "def ghi",
	 * keeping "abc". A null input gives an empty string.
	 */
	private String getReviewDate(String reviewDate)
	{
		String reqServerDate = "";
		if(reviewDate != null)
		{
			String[] strOut = reviewDate.split(" ", 2);
			if(strOut.length == 2)
			{
				reqServerDate = strOut[0].toString();
			}
			else
			{
				reqServerDate = reviewDate;
			}
			
			reqServerDate = mDataManager.getBetweenDates(reqServerDate, false);
		}
		return reqServerDate;
	}
	
	class ReviewListTask extends AsyncTask<Integer, Void, CReviewListRet>
	{
		@Override
		protected CReviewListRet doInBackground(Integer... params)
		{
			CReviewListRet retData = null;
			
			// params[0] is 0 for the first load and the adapter's item count for later ones.
			int page = params[0].intValue();
			try
			{
				retData = mUserManager.getReviewList(page);
				// A null result from the manager throws here, and the generic catch handles it as
				// an error.
				retData.setPage(page);
			}
			catch(CMcShopManager.McShopManagerException e)
			{
				// Every failure sets the same flag and message; onPostExecute reads them after
				// this thread finishes.
				mbError = true;
				mErrorMsg = getString(R.string.error_connect_fail);
			}
			catch(UnknownHostException e)
			{
				mbError = true;
				mErrorMsg = getString(R.string.error_connect_fail);
			}
			catch(MalformedURLException e)
			{
				mbError = true;
				mErrorMsg = getString(R.string.error_connect_fail);
			}
			catch(Exception e)
			{
				mbError = true;
				mErrorMsg = getString(R.string.error_connect_fail);
			}
			
			return retData;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if(mReviewAdapter != null)
			{
				// Shows the footer row while loading. mbError is cleared so an earlier failure
				// doesn't affect this run.
				mReviewAdapter.setHidden(false);
			}
			
			mbError = false;
			showError(false);
		}
		
		@Override
		protected void onPostExecute(CReviewListRet retData)
		{
			if(mReviewAdapter != null)
			{
				// The footer is hidden before the count check below, so getItemCount then counts
				// reviews only.
				mReviewAdapter.setHidden(true);
			}
			
			if(mbError == true)
			{
				showError(true);
				return;
			}
			
			ArrayList<CReview> list = retData.getReviewList();
			int count = retData.getCount();
			
			// The empty message appears only when nothing was loaded before and this batch is
			// empty; a later empty batch leaves the existing rows.
			if(mReviewAdapter.getItemCount() == 0 && (list == null || (list != null && list.size() == 0)))
			{
				TextView txtView = (TextView) findViewById(R.id.comment_review_empty_txt);
				txtView.setText(getString(R.string.no_item_data));
				txtView.setVisibility(View.VISIBLE);
			}
			else
			{				
    			for(CReview item : list)
        		{
        			mReviewAdapter.add(item);
        		}
    			// Assumes no more pages, then allows more only while fewer rows are loaded than
    			// the server's total count. For example, 20 of 45 keeps loading and 45 of 45
    			// stops.
    			mLoadingMore = true;
    			
    			if(mReviewAdapter.getItemCount() < count)
    			{
    				mLoadingMore = false;
    			}
			}
		}
	}
	
	class DeleteReviewItemTask extends AsyncTask<CReview, Void, CReviewResult>
	{
		@Override
		protected CReviewResult doInBackground(CReview... params)
		{
			CReviewResult retData = null;
			
			CReview item = params[0];
			try 
			{
				// Any exception is swallowed and leaves the result null, which onPostExecute
				// treats as failure.
				retData = mUserManager.deleteReviewItem(item);
			}
			catch(Exception e) 
			{
			}
			
			return retData;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(CReviewResult ret) 
		{
			if(ret != null)
			{
				mbDeleted = true;
			}
			else
			{
				// The row was already removed locally, so on failure the list is cleared, the
				// scroll markers reset, and loading restarts from 0 to show the server's state
				// again.
				Toast.makeText(getApplicationContext(), getString(R.string.error_connect_fail), Toast.LENGTH_SHORT).show();
				mReviewAdapter.clear();
				mLastSavedFirstVisibleItem = -1;
				mLastSavedCount = -1;
				mReviewListTask = new ReviewListTask();
				mReviewListTask.execute(0);
			}
		}
	}
}
