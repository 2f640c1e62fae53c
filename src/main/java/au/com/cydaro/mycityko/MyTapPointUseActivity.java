/*
 * Shows the current user's tap point usage as a paged list, with the total sum shown above it.
 * onCreate sets up the toolbar, a main-looper Handler and a RecyclerView, then requests the first
 * page through the user manager's userTapPoint, passing that handler. The handler acts on message
 * codes: -1 shows a connection error, 1 shows the loading footer, and 3 carries a CTapPointUse
 * whose entries are merged into the adapter. The scroll listener asks for the next page once the
 * end of the list is visible, and mLoadingMore, shared between the handler and the listener, stops
 * further requests once the adapter holds the reported total. Each row's enquire button opens an
 * email chooser.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CTapPointUse;
import au.com.cydaro.mycity.datamodel.CTapPointUseInfo;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyTapPointUseActivity extends BaseFragmentActivity
{

	private CMcDataManager mDataManager = null;
	private CMcUserManager mUserManager = null;

	private TapPointAdapter mTapPointAdapter = null;
	/**
	 * Read from the "tp_use" intent extra and used only in the enquiry email body.
	 */
	private int mUseTapPoint = 0;
	private RecyclerView mRecyclerView = null;
	private LinearLayoutManager mLinearLayoutManager = null;
	/**
	 * The footer row sits at position mItems.size(), after the last data row.
	 */
	private static final int TYPE_CELL = 1;
	private static final int TYPE_FOOTER = -1;
	/**
	 * These three values are refreshed on every onScrolled call.
	 */
	int mFirstVisibleItem;
	int mVisibleItemCount;
	int mTotalItemCount;

	/**
	 * These hold the first visible position and item count that last started a request, so
	 * repeated scroll events at the same bottom do not ask for the same offset again; both must
	 * differ before a new request is sent.
	 */
	private int mLastSavedFirstVisibleItem = -1;
	private int mLastSavedCount = -1;
	/**
	 * Set to true once a page brings the adapter up to the reported total, which blocks further
	 * scroll requests. Set to false while fewer items are held than the total.
	 */
	private boolean mLoadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_tappoint_use);
		try
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

			if(toolbar != null)
			{
				setSupportActionBar(toolbar);
			}

			ActionBar actionBar = getSupportActionBar();

			if(actionBar != null)
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			setCustomTitle(R.string.tappoint_use);

			ImageButton buttonBack = setCustomImageButton(R.drawable.btnback, false);
			if(buttonBack != null)
			{
				buttonBack.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}

			mDataManager = CMcDataManager.getInstance(this.getApplicationContext());
			mUserManager = mDataManager.getUserManager();

			Intent intent = getIntent();
			// Falls back to 0 when the extra is missing.
			mUseTapPoint = intent.getIntExtra("tp_use", 0);

			// Bound to the main looper, so adapter and view updates run on the UI thread whichever
			// thread sends the message.
			mTapPointThreadHandler = new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message inputMessage)
				{
					// These stay 0 for codes other than 3, or when the payload is null. With a
					// zero total, the check further down leaves mLoadingMore true.
					int tpTotalCount = 0;
					int tpTotalSum = 0;
					int tpListSize = 0;

					switch(inputMessage.what)
					{
						// connection failed
						case -1:
						{
							Toast.makeText(getApplicationContext(),	getString(R.string.error_connect_fail),Toast.LENGTH_LONG).show();
							if(mTapPointAdapter != null)
								mTapPointAdapter.setHidden(true);
						}
						break;
						// request started: show the loading footer
						case 1:
						{
							if(mTapPointAdapter != null)
								mTapPointAdapter.setHidden(false);
						}
						break;
						// tap point usage received
						case 3:
						{
							if(mTapPointAdapter != null)
								mTapPointAdapter.setHidden(true);
							CTapPointUse useInfo  = (CTapPointUse)inputMessage.obj;
							if(useInfo != null && mTapPointAdapter != null)
							{
								tpTotalCount = useInfo.getUseTotalCountPoint();
								tpTotalSum = useInfo.getUseTotalSumPoint();
								setTapPointSumValue(tpTotalSum);


								ArrayList<CTapPointUseInfo> infoList = useInfo.getUseTPList();
								// The size is taken before de-duplication, so it counts the
								// entries received, not the ones actually added.
								tpListSize = infoList.size();
								for(CTapPointUseInfo info : infoList)
								{
									mTapPointAdapter.add(info);
								}
							}
						}
						break;
					}

					// Example: the total is 25 and the adapter now holds 20. Since 20 < 25,
					// mLoadingMore becomes false and the footer is shown for the next page. If
					// this page was empty while 20 items are held, the footer is hidden. Once the
					// adapter holds 25, mLoadingMore stays true and the footer stays hidden.
					if(inputMessage.what == 3)
					{
						if(mTapPointAdapter != null)
						{
							int curListSize = mTapPointAdapter.getCount();
							mLoadingMore = true;
							if(curListSize < tpTotalCount)
							{
								mLoadingMore = false;
								boolean hideFooter = false;
								if(tpListSize == 0 && curListSize > 0)
								{
									hideFooter = true;
								}
								mTapPointAdapter.setHidden(hideFooter);
							}

							// Refreshes the list even when setHidden was not called just above, so
							// newly added rows appear.
							mTapPointAdapter.notifyDataSetChanged();
						}
					}
				}
			};

			mRecyclerView = (RecyclerView) findViewById(R.id.user_tappoint);
			mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
			mRecyclerView.setLayoutManager(mLinearLayoutManager);
			mTapPointAdapter = new TapPointAdapter();
			mRecyclerView.setAdapter(mTapPointAdapter);
			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					super.onScrolled(recyclerView, dx, dy);

					// Counts attached child views, which includes the footer when it is shown.
					mVisibleItemCount = mRecyclerView.getChildCount();
					mTotalItemCount = mLinearLayoutManager.getItemCount();
					mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

					// reached the end of the list: request the next page once
					if((mFirstVisibleItem+mVisibleItemCount)==mTotalItemCount){
						// The first condition requires the list to be longer than the attached
						// views, so a list that fits on screen never loads more through scrolling.
						if((mVisibleItemCount<mTotalItemCount) &&
								(mLoadingMore == false)){
							int curCount = mTapPointAdapter.getCount();
							// The held item count is the start offset for the next page. Example:
							// with 20 rows held, updateUseTapPoint(20) is called.
							if(mFirstVisibleItem != mLastSavedFirstVisibleItem && curCount != mLastSavedCount)
							{
								mLastSavedFirstVisibleItem = mFirstVisibleItem;
								mLastSavedCount = curCount;
								updateUseTapPoint(curCount);
							}
						}
					}
				}
			});
			// The first page starts at offset 0.
			updateUseTapPoint(0);
		}
		catch (Exception e)
		{
			Log.d(CMcConstant.TAG, e.getMessage());
		}
	}

	private Handler mTapPointThreadHandler = null;


	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		// Stores the base and secure URLs, then asks the data manager to save its own state before
		// the superclass saves the views.
		outstate.putString("state_baseurl", MyCityApplication.BASE_URL);
		outstate.putString("state_secureurl",MyCityApplication.SECURE_URL);

		CMcDataManager dataManager = CMcDataManager.getInstance(this.getApplicationContext());
		if(dataManager != null)
			dataManager.saveInstanceState();

		super.onSaveInstanceState(outstate);
	}

	/**
	 * Reveals the sum layout, hides the activity's progress bar, and writes the value with digit
	 * grouping and a trailing "p". Example: 1234567 becomes "1,234,567p" with the default locale's
	 * separators.
	 */
	public void setTapPointSumValue(int value)
	{
		LinearLayout tpsumLayout = (LinearLayout)findViewById(R.id.tap_point_sum_layout);
		if(tpsumLayout != null)
		{
			tpsumLayout.setVisibility(View.VISIBLE);
			ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
			if(progress != null)
			{
				progress.setVisibility(View.GONE);
			}

			TextView tpValue = (TextView)findViewById(R.id.tap_point_sum);
			if(tpValue!=null)
			{
				DecimalFormat formatter = new DecimalFormat("#,###,###");
				String yourFormattedString = formatter.format(value);
				tpValue.setText(String.format("%sp",yourFormattedString));
			}
		}
	}

	/**
	 * Asks the user manager for usage from startPos, passing the handler. An exception here is
	 * only printed, so the footer and mLoadingMore keep their current state.
	 */
	private void updateUseTapPoint(int startPos)
	{
		try
		{
			mUserManager.userTapPoint(mTapPointThreadHandler, "tp_use", startPos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND with the enquiry address and subject taken from resources.
	 * The body is the HTML-formatted enquiry template filled with the app name, user id, row
	 * sequence number, mUseTapPoint, "android" and the getAppVersion value, and it is shown
	 * through a chooser with an empty title.
	 */
	private void startActivityEnquireTP(int seqNo)
	{
		try
		{
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL,new String[]{getString(R.string.tappoint_enqure_email)});
			i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.tappoint_enqure_format),getString(R.string.tappoint_use)));
			String userID = mUserManager.getCurrentUserId();
			String strUsePoint = String.format("%d",mUseTapPoint);
			String udid = mUserManager.getAppVersion();
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(getString(R.string.tappoint_use_enquire_email_body),getString(R.string.app_name),userID,seqNo,strUsePoint,"android",udid))   );
			startActivity(Intent.createChooser(i, ""));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Holds the usage rows plus an optional trailing footer row whose presence is controlled by
	 * mFooterHidden.
	 */
	private class TapPointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private final TypedValue mTypedValue = new TypedValue();
		private boolean mFooterHidden = false;
		private ArrayList<CTapPointUseInfo> mItems;
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public View mView;
			public TextView mDateView;
			public Button mEnquireButton;
			public TextView mTitleView;
			public TextView mValueView;
			public ProgressBar mProgressBar;

			public ViewHolder(View view)
			{
				super(view);
				mView = view;
				mDateView = (TextView)view.findViewById(R.id.tp_use_date);
				mEnquireButton = (Button)view.findViewById(R.id.btn_tp_use_enquire);
				mTitleView = (TextView)view.findViewById(R.id.tp_use_title);
				mValueView = (TextView)view.findViewById(R.id.tp_use_value);
				mProgressBar = (ProgressBar)view.findViewById(R.id.progress);
				if(mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);
			}

			/**
			 * Parses a yyyy-MM-dd string and formats it as a long Korean-locale date. Returns ""
			 * for null or empty input, or when parsing fails.
			 */
			private String getDateString(String date)
			{
				if(date != null && date.length()>0)
				{
					Date in;
					try {
						in = new SimpleDateFormat("yyyy-MM-dd").parse(date);
						Locale locale = Locale.KOREAN;
						String df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, locale).format(in);
						return df;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				return "";
			}

			public void setDate(String date)
			{
				mDateView.setText(getDateString(date));
			}
		}

		public class FooterHolder extends RecyclerView.ViewHolder
		{
			public View mView;
			public FooterHolder(View view)
			{
				super(view);
				mView = view;
			}

			/**
			 * GONE removes the footer from the layout, while VISIBLE shows the loading view.
			 */
			public void setHidden(boolean hide)
			{
				if(hide)
					mView.setVisibility(View.GONE);
				else
					mView.setVisibility(View.VISIBLE);
			}
		}

		public TapPointAdapter()
		{
			mItems = new ArrayList<CTapPointUseInfo>();
			// The footer starts hidden, so an empty adapter reports zero rows until a request
			// shows the footer.
			setHidden(true);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			RecyclerView.ViewHolder holder = null;
			// Only these two types come from getItemViewType, so the null return is not reached
			// through it.
			if (viewType == TYPE_FOOTER)
			{
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loading, parent, false);
				holder = new FooterHolder(v);
			}
			else if(viewType == TYPE_CELL)
			{
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_tap_point_use_list, parent, false);
				holder = new ViewHolder(v);
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
		{
			if(holder instanceof FooterHolder)
			{
				FooterHolder footerHolder = (FooterHolder)holder;
				footerHolder.setHidden(mFooterHidden);
			}
			else if(holder instanceof ViewHolder)
			{
				try
				{
					ViewHolder h = (ViewHolder)holder;

					// Guards against a position past the data, which returns without binding
					// anything.
					if(pos < mItems.size())
					{
						final CTapPointUseInfo tpUseInfo = mItems.get(pos);
						if(tpUseInfo != null)
						{
							h.setDate(tpUseInfo.getUseDate());
							h.mTitleView.setText(tpUseInfo.getUseTitle());
							int value = tpUseInfo.getUseValue();
							DecimalFormat formatter = new DecimalFormat("#,###,###");
							String valueString = formatter.format(value);
							String strValue = String.format(getString(R.string.tappoint_use_point_info), valueString);
							h.mValueView.setText(strValue);
							// The listener is replaced on each bind, so a recycled row always
							// enquires about the item it currently shows.
							h.mEnquireButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivityEnquireTP(tpUseInfo.getUseSeqno());
								}
							});
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			int type = TYPE_CELL;
			// This position exists only while the footer is shown, because getItemCount otherwise
			// returns exactly mItems.size().
			if(position == mItems.size())
			{
				type  = TYPE_FOOTER;
			}

			return type;
		}

		@Override
		public int getItemCount()
		{
			int count = mItems.size() + 1;
			if(mFooterHidden)
				count =  mItems.size();

			return count;
		}

		/**
		 * Returns the number of data rows only, excluding the footer. It serves both as the next
		 * request offset and as the count compared against the total.
		 */
		public int getCount()
		{
			return mItems.size();
		}

		/**
		 * Skips an entry whose sequence number is already held, keeping the first copy; each call
		 * scans the whole list.
		 */
		public void add(CTapPointUseInfo useInfo)
		{
			for(CTapPointUseInfo info : mItems)
			{
				if(info.getUseSeqno() == useInfo.getUseSeqno())
				{
					return;
				}
			}
			mItems.add(useInfo);
		}

		public void setHidden(boolean hidden)
		{
			this.mFooterHidden = hidden;
			// Every change of footer state triggers a full list refresh.
			notifyDataSetChanged();
		}

		public void clear()
		{
			// Empties the data without notifying the RecyclerView.
			mItems.clear();
		}
	}
}
