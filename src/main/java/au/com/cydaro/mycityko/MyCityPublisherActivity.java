/*
 * Shows the publishers of one category as a vertically scrolling grid and loads them from the data
 * manager in batches as the user scrolls. onCreate resolves the category and the column count,
 * wires up the swipe-to-refresh and scroll listeners, and starts the first PublisherListTask. Each
 * task fetches a batch off the UI thread, and its onPostExecute adds the publishers to
 * VerticalAdapter, which packs them into rows of maxColoume cells plus an optional loading footer.
 * The scroll listener, the task and refreshList share mLoadingMore, mFooterHidden and the two
 * mLastSaved values, which decide whether another batch may start. Tapping a cell opens
 * MyCityEbookActivity for that publisher.
 */
package au.com.cydaro.mycityko;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CPublisher;
import au.com.cydaro.mycity.datamodel.CPublisherListRet;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcEbookManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;
import au.com.cydaro.mycity.widget.EbookItem;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class MyCityPublisherActivity extends BaseFragmentActivity {
	private CCategory mCategory;
	private int mCategoryId;
	private CMcDataManager mDataManager;

	private CustomSwipeToRefresh mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	private VerticalAdapter mAdapter;
	/**
	 * True removes the footer row from the adapter count, so the loading indicator disappears;
	 * setHidden sets it and refreshList clears it.
	 */
	private boolean mFooterHidden = false;
	private static final int TYPE_FOOTER  = -1;
	private static final int TYPE_ITEM    = 1;

	int  mVisibleItemCount;
	int  mTotalItemCount;
	int  mFirstVisibleItem;
	/**
	 * Cells per row: onCreate raises it to 3 when the list view's tag is "ebook_layout_xlarge",
	 * and otherwise it stays 2. Both add and onBindViewHolder size rows by it, so it must be
	 * settled before rows are built.
	 */
	private int maxColoume = 2;
	/**
	 * Blocks the scroll listener from starting a batch. It is set true when a task's background
	 * work starts, and cleared only when a result shows the server has more publishers than are
	 * loaded; after an error or the last batch it stays true until refreshList.
	 */
	private boolean mLoadingMore = false;
	private PublisherListTask mPublisherListTask;
	private boolean mIsInFront;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listview_ebook_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar ab = getSupportActionBar();
		if( ab != null ) {
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		try {
			// A view with no tag throws here, and the catch below then calls finish(). finish()
			// does not return, so the rest of onCreate still runs.
			if(findViewById(R.id.ebook_list_view).getTag().equals("ebook_layout_xlarge") == true) {
				maxColoume = 3;
			}

			Intent intent = getIntent();
			mDataManager = CMcDataManager.getInstance(getApplicationContext());
			// Defaults to 0 when the extra is absent; on recreation a 0 is replaced by the saved
			// id below.
			mCategoryId = intent.getIntExtra("categoryId", 0);
			mCategory = mDataManager.getCategory(mCategoryId);

			setCustomTitle(R.string.titleMagazine);
			ImageButton btnLeft = setCustomImageButton(R.drawable.btnback, false);
			if(btnLeft != null) {
				btnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						finish();
					}
				});
			}

			if(savedInstanceState != null) {
				if(mCategoryId == 0) {
					mCategoryId = savedInstanceState.getInt("state_categoryid");
				}
				// The static URLs and the data manager's state are restored before the category
				// lookup, so the lookup sees the restored state after recreation.
				MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
				MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");
				CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
				if(dataManager != null) {
					dataManager.loadInstanceState();
				}
				mCategory = mDataManager.getCategory(mCategoryId);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			finish();
		}

		mSwipeRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// This method performs the actual data-refresh operation.
						// The method calls setRefreshing(false) when it's finished.
						refreshList();
					}
				}
		);

		mRecyclerView = (RecyclerView) findViewById(R.id.id_ebooklist);
		mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
		mRecyclerView.setLayoutManager(mLinearLayoutManager);

		ArrayList<ArrayList<CPublisher>> PublisherGroup = new ArrayList<>();
		mAdapter = new VerticalAdapter(this, PublisherGroup);
		mRecyclerView.setAdapter(mAdapter);
		mAdapter.setOnClickListen(mClickListen);

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				mVisibleItemCount = mRecyclerView.getChildCount();
				mTotalItemCount = mLinearLayoutManager.getItemCount();
				mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
				// Load more once the last visible row reaches three rows before the end of the
				// adapter or goes past it. The item count includes the footer row while it is
				// shown.
				if (((mFirstVisibleItem + mVisibleItemCount) >= (mTotalItemCount - 3)) &&
						(mVisibleItemCount < mTotalItemCount) && !mLoadingMore) {

					int nItemCount = mAdapter.getItemCount();
					// Both the first visible position and the adapter size must differ from the
					// last trigger, so repeated scroll events at the same spot do not queue
					// duplicate tasks; refreshList resets both to -1.
					if (mFirstVisibleItem != mLastSavedFirstVisibleItem && nItemCount != mLastSavedCount) {
						mLastSavedFirstVisibleItem = mFirstVisibleItem;
						mLastSavedCount = nItemCount;
						mPublisherListTask = new PublisherListTask();
						// The argument is the number of real publishers already loaded, not a page
						// index; doInBackground passes it to getPublisherList and stores it via
						// setPage.
						mPublisherListTask.execute(mAdapter.getPublisherCount());
					}
				}
			}
		});

		mPublisherListTask = new PublisherListTask();
		// Initial load, starting from zero loaded publishers.
		mPublisherListTask.execute(0);

	}


	/**
	 * Holder for one grid row; mView is the row's LinearLayout, whose children are EbookItem
	 * cells.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public View mView;

		public ViewHolder (View view) {
			super(view);
			mView = view;
		}
	}

	public class FooterHolder extends RecyclerView.ViewHolder {
		public View mView;

		public FooterHolder (View view) {
			super(view);
			mView = view;
		}

		/**
		 * GONE rather than INVISIBLE, so the hidden footer takes no space.
		 */
		public void setHidden(boolean hidden) {
			if( hidden == true ) {
				mView.setVisibility(View.GONE);
			}
			else {
				mView.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Adapter whose positions are rows: positions 0 to size-1 map to rows of mPublisherGroup, and
	 * the position equal to size is the footer while it is shown.
	 */
	private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
		private final TypedValue mTypedValue = new TypedValue();
		private Context mContext;
		private int mBackground;
		private ArrayList<ArrayList<CPublisher>> mPublisherGroup;
		private View.OnClickListener mClickListen;

		public VerticalAdapter(Context _context, ArrayList<ArrayList<CPublisher>> _items) {
			// Resolves the theme's selectable background once, so each new cell can reuse its
			// resource id.
			_context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
			mBackground = mTypedValue.resourceId;

			mContext = _context;
			mPublisherGroup = _items;
		}

		@Override    // create view & view holder
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup _parent, int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
			if (viewType == TYPE_ITEM) {
				View layoutView = LayoutInflater.from(_parent.getContext()).inflate(R.layout.cell_ebook_list, _parent, false);
				viewHolder = new ViewHolder(layoutView);
			}
			else if (viewType == TYPE_FOOTER) {
				View layoutView = LayoutInflater.from(_parent.getContext()).inflate(R.layout.listview_loading, _parent, false);
				viewHolder = new FooterHolder(layoutView);
			}
			return viewHolder;
		}

		@Override    // bind data to view holder widget
		public void onBindViewHolder(RecyclerView.ViewHolder _holder, int _position) {

			if (_holder instanceof FooterHolder) {
				FooterHolder footerHolder = (FooterHolder)_holder;
				footerHolder.setHidden(mFooterHidden);
			}
			else if( _holder instanceof ViewHolder) {
				ViewHolder viewHolder = (ViewHolder)_holder;

				LinearLayout rootLayout = (LinearLayout) viewHolder.mView;

				ArrayList<CPublisher> publisherList = getItem(_position);
				int nRealCount = publisherList.size();
				// Pads short rows with seqno -1 placeholders. These are added to the stored row
				// list itself, so add later overwrites them in place. With 2 columns, row [C]
				// becomes [C, placeholder], and a later publisher D replaces the placeholder.
				if (nRealCount < maxColoume) {
					for (int i = 0; i < (maxColoume - nRealCount); i++) {
						CPublisher ps = new CPublisher();
						ps.setSeqno(-1);
						publisherList.add(ps);
					}
				}
				rootLayout.setWeightSum(maxColoume);

				int nIndex = 0;
				for (CPublisher ps : publisherList) {
					// A cell is created only when the row view has no child at this index;
					// recycled row views reuse their existing children by index.
					EbookItem ebookItem = (EbookItem) rootLayout.getChildAt(nIndex);
					if (ebookItem == null) {
						ebookItem = new EbookItem(mContext, 1, ps.getSeqno(), maxColoume);
						if (ps.getSeqno() == -1) {
							// Placeholders stay INVISIBLE rather than GONE, so the remaining cells
							// keep their 1/maxColoume share of the weight sum.
							ebookItem.setVisibility(View.INVISIBLE);
						}

						ebookItem.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
						ebookItem.setCardViewBackgroundResource(mBackground);
						rootLayout.addView(ebookItem);
					}

					if (ebookItem != null) {
						if (ps.getSeqno() == -1) {
							if (ebookItem != null)
								ebookItem.setVisibility(View.INVISIBLE);
						} else {
							ebookItem.setVisibility(View.VISIBLE);
							ebookItem.setPublisherItem(ps);

							// The tag carries the publisher to mClickListen, which reads it back
							// with getTag.
							if (mClickListen != null) {
								ebookItem.setTag(ps);
								ebookItem.setOnClickListener(mClickListen);
							}
						}
					}
					nIndex++;
				}
			}
		}


		@Override
		public int getItemCount() {
			// One extra position for the footer unless mFooterHidden is set, so an empty list with
			// the footer shown has a count of 1.
			int nCount = mPublisherGroup.size() + 1;
			if (mFooterHidden == true) nCount = mPublisherGroup.size();

			return nCount;
		}

		@Override
		public int getItemViewType(int position) {
			int nType = TYPE_ITEM;
			if (position == mPublisherGroup.size()) {
				nType = TYPE_FOOTER;
			}

			return nType;
		}

		public void setOnClickListen(View.OnClickListener listen) {
			mClickListen = listen;
		}

		public ArrayList<CPublisher> getItem(int position) {
			return mPublisherGroup.get(position);
		}

		/**
		 * Puts a publisher into the first row that holds the same seqno, a placeholder or a free
		 * slot, and otherwise starts a new row. With 2 columns, adding A, B and C gives [A] first,
		 * then [A, B], then a new row [C]. An entry with the same seqno is replaced in place
		 * rather than added again, when it is met before any placeholder or free slot.
		 */
		public void add(CPublisher ps) {
			boolean bFound = false;

			if (mPublisherGroup.size() != 0) {
				for (ArrayList<CPublisher> psList : mPublisherGroup) {
					int index = 0;
					for (CPublisher checkPs : psList) {
						if (checkPs.getSeqno() == ps.getSeqno()) {
							psList.set(index, ps);
							bFound = true;
							break;
						}
						else if (checkPs.getSeqno() == -1) {
							psList.set(index, ps);
							bFound = true;
							break;
						}
						index++;
					}
					if (bFound == false) {
						if (psList.size() < maxColoume) {
							psList.add(ps);
							bFound = true;
						}
					}

					if (bFound == true) {
						break;
					}
				}

				if (bFound == false) {
					ArrayList<CPublisher> publisherList;
					publisherList = new ArrayList<CPublisher>();
					publisherList.add(ps);
					mPublisherGroup.add(publisherList);
				}
			}
			else {
				ArrayList<CPublisher> publisherList;
				publisherList = new ArrayList<CPublisher>();
				publisherList.add(ps);
				mPublisherGroup.add(publisherList);
			}
		}

		/**
		 * Counts entries whose seqno is not -1. If none are found, it falls back to rows times
		 * maxColoume, which is 0 for an empty adapter. Rows [A, B] and [C, placeholder] give 3.
		 */
		public  int getPublisherCount() {
			int nActualCount = 0;
			int nRealNum = 0;

			nActualCount = mPublisherGroup.size() * maxColoume;
			for (ArrayList<CPublisher> psList : mPublisherGroup) {
				for (CPublisher checkPs : psList) {
					if (checkPs.getSeqno() == -1) {
						continue;
					}
					nRealNum++;
				}
			}

			if (nRealNum > 0) nActualCount = nRealNum;

			return nActualCount;
		}

		/**
		 * Only empties the rows; the caller must notify the adapter, as refreshList does.
		 */
		public void clear() {
			mPublisherGroup.clear();
		}
	}


	/**
	 * Shared by every task instance; onPostExecute reads its own task's result instead, so a
	 * cancelled task's failure does not hide a later success.
	 */
	private boolean bError;
	/**
	 * Text shown by showError; doInBackground writes it on the worker thread, and showError reads
	 * it on the UI thread when displaying a failure.
	 */
	private String errorMsg;
	class PublisherListTask extends AsyncTask<Integer, Void, CPublisherListRet> implements android.content.DialogInterface.OnCancelListener{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disables swipe-to-refresh while a batch loads; onPostExecute and onCancel enable it
			// again.
			updateStatus(true);
			bError = false;
			showError(false);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected CPublisherListRet doInBackground(Integer... params) {
			CPublisherListRet ret = null;

			int nPage = params[0];
			Log.d("start", nPage + "");
			// Set here as well as checked by the scroll listener, because batches also start from
			// onCreate and refreshList.
			mLoadingMore = true;
			try {
				// Any failure leaves ret null, which tells onPostExecute not to read it.
				ret = mDataManager.getPublisherList(mCategory, 0, nPage);
				ret.setPage(nPage);
			}
			catch (CMcEbookManager.McEbookManagerException e) {
				bError = true;
				errorMsg = e.getLocalizedMessage();
			}
			catch (UnknownHostException e) {
				bError = true;
				errorMsg = getString(R.string.error_connect_fail);
			}
			catch(MalformedURLException e) {
				bError = true;
				errorMsg = getString(R.string.error_connect_fail);
			}
			catch(Exception e) {
				bError = true;
				errorMsg = e.getLocalizedMessage();
			}

			return ret;
		}

		@Override
		public void onCancel(DialogInterface arg0) {
			updateStatus(false);
			finish();
		}

		@Override
		protected void onPostExecute(CPublisherListRet ret) {
			updateStatus(false);
			// Keeps a task cancelled by refreshList or onDestroy from changing the adapter or the
			// footer.
			if(isCancelled()) {
				return;
			}

			if(ret == null) {
				// A failed load shows errorMsg and removes the footer; mLoadingMore stays true, so
				// only a refresh tries again.
				showError(true);
				setHidden(true);
			}
			else {
				ArrayList<CPublisher> publisherList = ret.getPublisherList();
				int totalCount = ret.getCount();
				// A zero total from the server shows the empty message instead of adding rows. The
				// footer is hidden.
				if(totalCount == 0) {
					TextView txtError = (TextView)findViewById(R.id.id_txtErrorMsg);
					txtError.setText(getString(R.string.no_item_data));
					txtError.setVisibility(View.VISIBLE);
					setHidden(true);
				}
				else {
					for (CPublisher item : publisherList) {
						mAdapter.add(item);
					}

					// Compared against the server total to decide whether more batches remain.
					int nItemCount = mAdapter.getPublisherCount();

					boolean bHidden = true;
					mLoadingMore = true;
					// With a total of 10 and 6 loaded, loading is re-enabled, and the footer shows
					// if this batch had items. With a total of 6 and 6 loaded, mLoadingMore stays
					// true and the footer is hidden, so scrolling stops requesting.
					if(totalCount > nItemCount) {
						mLoadingMore = false;
						if ((publisherList.size() != 0) || (nItemCount <= 0) ) {
							bHidden = false;
						}
					}

					setHidden(bHidden);
					mAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Looks up the message view on each call, so a layout without it makes this a no-op.
		 */
		protected void showError(boolean bShow) {
			TextView txtErrorMsg = (TextView)findViewById(R.id.id_txtErrorMsg);
			if(txtErrorMsg != null) {
				if(bShow) {
					txtErrorMsg.setText(errorMsg);
					txtErrorMsg.setVisibility(View.VISIBLE);
				}
				else {
					txtErrorMsg.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Opens the ebook screen for the tapped cell's publisher, passing its title, the category id,
	 * its seqno and its web link as extras; a view without a tag is ignored.
	 */
	public View.OnClickListener mClickListen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CPublisher item = (CPublisher) v.getTag();
			if (item!=null) {
				Intent intent = new Intent(getApplicationContext(), MyCityEbookActivity.class);
				intent.putExtra("title", item.getTitle());
				intent.putExtra("categoryId", mCategoryId);
				intent.putExtra("seqno", item.getSeqno());
				intent.putExtra("url", item.getWebLink());
				startActivity(intent);
			}
		}
	};

	/**
	 * Saves what onCreate reads back on recreation: the category id, both static URLs and the data
	 * manager's own state.
	 */
	public void onSaveInstanceState(Bundle savedBundle) {
		savedBundle.putInt("state_categoryid", mCategoryId);

		savedBundle.putString("state_baseurl",MyCityApplication.BASE_URL);
		savedBundle.putString("state_secureurl",MyCityApplication.SECURE_URL);

		CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
		if(dataManager != null) {
			dataManager.saveInstanceState();
		}
		super.onSaveInstanceState(savedBundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tracks foreground state; set here and cleared in onPause.
		mIsInFront = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsInFront = false;
	}

	@Override
	public void onDestroy() {
		if (mPublisherListTask != null) {
			// A cancelled task does not add its result to the adapter of a destroyed activity.
			mPublisherListTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Restarts the list from zero: resets the footer and loading flags, empties the adapter,
	 * clears the scroll trigger guards, cancels any running task and starts a new one.
	 */
	public void refreshList() {
		mFooterHidden = false;
		mLoadingMore = false;

		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}

		mLastSavedFirstVisibleItem = -1;
		mLastSavedCount = -1;

		if (mPublisherListTask != null) {
			mPublisherListTask.cancel(true);
		}
		mPublisherListTask = new PublisherListTask();
		mPublisherListTask.execute(0);

		if (mSwipeRefreshLayout != null) {
			// The spinner stops right after the task starts, not when it completes; updateStatus
			// keeps the gesture disabled until the task finishes.
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	private void updateStatus(boolean bRunning) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setEnabled(!bRunning);
		}
	}

	/**
	 * Position and adapter size at the last scroll-triggered load; -1 means none yet.
	 */
	private int mLastSavedFirstVisibleItem = -1;
	private int mLastSavedCount = -1;
	/**
	 * Each call rebinds the whole list, so the footer row appears or disappears through
	 * getItemCount.
	 */
	public void setHidden(boolean hidden) {
		mFooterHidden = hidden;
		mAdapter.notifyDataSetChanged();
	}
}
