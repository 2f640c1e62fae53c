/*
 * Shows the user's tap point summary as a list of rows for points earned, used, expired and
 * available, plus rows for learning how to get points and for sending an enquiry. onCreate builds
 * a fixed row list and asks the user manager for point data, passing a main-thread Handler. The
 * handler's messages set each row's count, or a loading or error marker, and then redraw the list.
 * Tapping a row picks the next screen by comparing the row title to string resources, and passes
 * along the stored point totals. Pulling down to refresh repeats the same request.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CTapPointInfo;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;

import java.util.ArrayList;
import java.util.List;

public class MyTapPointInfoActivity extends BaseFragmentActivity  {

    private TapPointAdapter mTapPointAdapter = null;
    private RecyclerView mRecyclerView = null;
    private CustomSwipeToRefresh mSwipeRefreshLayout = null;

    /**
     * Receives the results of userTapPoint on the main looper, so adapter changes and
     * notifyDataSetChanged run on the UI thread.
     */
    private Handler mTapPointThreadHandler = null;
    /**
     * Latest point totals from the server. They stay 0 until a reply with code 3 arrives, and are
     * read when opening the detail screens and when composing the enquiry email.
     */
    private int mEarnTapPoint = 0;
    private int mUseTapPoint = 0;
    private int mAvailTapPoint = 0;

    /**
     * View types as returned by getItemViewType: TYPE_HEADER only for adapter position 0, which
     * has no backing item; TYPE_DUMMY for each Header entry in the list; TYPE_CELL for every
     * ListItem.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_CELL = 1;
    private static final int TYPE_DUMMY = 2;

    private CMcDataManager mDataManager = null;
    private CMcUserManager mUserManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_tappoint);

        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            setCustomTitle(R.string.my_tappoint);
            // Counters are reset here, so a tap before the first reply passes 0 and the use row
            // does nothing, because it needs a positive count.
            mAvailTapPoint = 0;
            mUseTapPoint = 0;
            mEarnTapPoint = 0;

            ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
            if(btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            // The data manager singleton supplies the user manager, which is used for the point
            // requests and for the enquiry's user id and app version.
            mDataManager = CMcDataManager.getInstance(getApplicationContext());
            mUserManager = mDataManager.getUserManager();

            // Message codes: 1 puts every row back to -1, which shows a spinner on the rows that
            // get counts. -1 marks every row with -9, which hides both spinner and count, and
            // shows a connection-error toast. 3 carries a CTapPointInfo whose values fill the
            // earn, use and available rows. Other codes change nothing, but the list is still
            // redrawn after every message.
            mTapPointThreadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    switch (inputMessage.what) {
                        case 1:
                            if( mTapPointAdapter != null ) {
                                mTapPointAdapter.initCounts(-1);
                            }
                            break;
                        case -1:
                            // 通信エラー
                            mTapPointAdapter.initCounts(-9);
                            Toast.makeText(getApplicationContext(), getString(R.string.error_connect_fail), Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            CTapPointInfo tapPointInfo = (CTapPointInfo) inputMessage.obj;
                            if( mTapPointAdapter != null && tapPointInfo != null ) {
                                mTapPointAdapter.updateTapPointInfo(tapPointInfo);
                            }
                            break;
                        default:
                            break;
                    }
                    if( mTapPointAdapter != null ) {
                        mTapPointAdapter.notifyDataSetChanged();
                    }
                }
            };

            mSwipeRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color, android.R.color.holo_green_light,
                    android.R.color.holo_orange_light, android.R.color.holo_red_light);
            // A pull-down reruns the tap point request through refreshList.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshList();
                }
            });
            mRecyclerView = (RecyclerView) findViewById(R.id.user_tappoint);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

            // Rows are matched by title, not by index, both when counts arrive and when a row is
            // tapped. Blank Header entries become spacer rows. The adapter adds its own header at
            // position 0, so these 9 entries give 10 rows.
            final List<Item> tapPointList =new ArrayList<>();

            tapPointList.add(new Header(""));
            tapPointList.add(new ListItem(R.drawable.tap_point_earn_icon, getString(R.string.tappoint_earn)));
            tapPointList.add(new ListItem(R.drawable.tap_point_use_icon, getString(R.string.tappoint_use)));
            tapPointList.add(new ListItem(R.drawable.tap_point_expire_icon, getString(R.string.tappoint_expire)));
            tapPointList.add(new ListItem(R.drawable.tap_point_avail_icon, getString(R.string.tappoint_available)));
            tapPointList.add(new Header(""));
            tapPointList.add(new ListItem(R.drawable.tap_point_get_icon, getString(R.string.tappoint_get)));
            tapPointList.add(new Header(""));
            tapPointList.add(new ListItem(R.drawable.tap_point_enquire_icon, getString(R.string.tappoint_enquire)));

            mTapPointAdapter = new TapPointAdapter(tapPointList);
            mRecyclerView.setAdapter(mTapPointAdapter);
            // Requests the point info with the arguments tp_info and 0. Replies come back to
            // mTapPointThreadHandler as the message codes handled above.
            mUserManager.userTapPoint(mTapPointThreadHandler, "tp_info", 0);
        } catch (Exception e) {
            Log.d(CMcConstant.TAG,e.getMessage());
        }
    }

    /**
     * Ordinals give 0 for list rows and 1 for header rows. The adapter chooses its view types with
     * instanceof checks rather than these values.
     */
    private static enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    private interface Item {

        public int getViewType();
    }

    /**
     * One tappable row with an icon, a title and a count. userCount starts at -1, meaning loading.
     * Values of 0 or more are shown as text, and any other negative value, such as the -9 the
     * handler sets on error, hides both the count and the spinner.
     */
    public class ListItem implements Item {

        private TapPointAdapter.ViewHolder mViewHolder = null;
        private final int imageId;
        private final String title;

        private int userCount = -1;

        public ListItem(final int imageId, final String title) {
            this.imageId = imageId;
            this.title = title;
            this.mViewHolder = null;
        }

        public void setUserCount(final int count) {
            userCount = count;
        }

        public int getUserCount() {
            return userCount;
        }

        /**
         * Formats the count through CMcHelper.formatNumberWithoutRounding. Both return paths yield
         * that same text.
         */
        public String getUserCountText() {
            String strText = CMcHelper.formatNumberWithoutRounding(userCount);
            if( imageId == R.drawable.profile_tap_point_icon ) {
                return String.format("%s", strText);

            }
            return strText;
        }
        public String getTitle() {
            return title;
        }

        public int getImageId() {
            return imageId;
        }

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }
    }

    /**
     * Blank spacer row. Its name is stored but never read by the adapter.
     */
    private class Header implements Item {

        private final String name;
        public Header(final String name) {
            this.name = name;
        }
        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }
    }

    /**
     * Adapter over the fixed row list with one extra leading row: adapter position p maps to
     * mItems[p - 1], and position 0 is the icon header, which has no item. Row counts live in the
     * ListItem objects, so updating them and then calling notifyDataSetChanged is how new values
     * reach the screen.
     */
    private class TapPointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Item> mItems;

        public TapPointAdapter(final List<Item> list) {
            this.mItems = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Returns null for any other type; getItemViewType yields only these three.
            if (viewType == TYPE_CELL) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_profile_list, parent, false);
                holder = new TapPointAdapter.ViewHolder(view);
            } else if (viewType == TYPE_DUMMY) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_dummy_header, parent, false);
                holder = new TapPointAdapter.DummyHolder(view);
            } else if (viewType == TYPE_HEADER) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_tappointicon_header, parent, false);
                holder = new TapPointAdapter.HeaderHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Header and spacer rows have static layouts, so there is nothing to bind.
            if (holder instanceof TapPointAdapter.HeaderHolder || holder instanceof TapPointAdapter.DummyHolder) {
            } else if (holder instanceof TapPointAdapter.ViewHolder) {
                final TapPointAdapter.ViewHolder itemHolder = (TapPointAdapter.ViewHolder) holder;
                final Item item = getCellItem(position);
                if( item == null ) {
                    return;
                }
                if (item instanceof ListItem) {
                    final ListItem listItem = (ListItem) item;
                    final String title = listItem.getTitle();
                    itemHolder.mTitleView.setText(title);
                    itemHolder.mImageView.setImageResource(listItem.getImageId());
                    itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The captured title, not the position, decides which screen opens.
                            startActivityForTapPoint(title);
                        }
                    });
                    // The count starts hidden and is shown only when a real value of 0 or more is
                    // present, so a recycled view never keeps a stale number.
                    itemHolder.mCountView.setVisibility(View.GONE);
                    int nUserCount = listItem.getUserCount();
                    if( nUserCount >= 0 ) {
                        itemHolder.mProgressBar.setVisibility(View.GONE);
                        itemHolder.mCountView.setText(listItem.getUserCountText());
                        itemHolder.mCountView.setVisibility(View.VISIBLE);
                    } else {
                        // -1 は読み込み中
                        if( nUserCount == -1 ) {
                            itemHolder.mProgressBar.setVisibility(View.VISIBLE);
                        }
                        // Rows for expire, get and enquire never receive a count from
                        // updateTapPointInfo, so their -1 stays; their spinner is hidden, as it is
                        // for any negative value other than -1, such as the -9 error marker.
                        // Example: after a reply with code 1, the earn row shows a spinner while
                        // the enquire row shows neither a spinner nor a count.
                        if(nUserCount != -1
                                || title.equalsIgnoreCase(getString(R.string.tappoint_expire))
                                || title.equalsIgnoreCase(getString(R.string.tappoint_get))
                                || title.equalsIgnoreCase(getString(R.string.tappoint_enquire))) {
                            itemHolder.mProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header. Example: position 1 reads mItems[0], a blank
            // Header, and becomes a spacer. Position 2 reads mItems[1], the earn row, and becomes
            // a cell.
            if (position == 0) {
                return TYPE_HEADER;
            } else if (getCellItem(position) instanceof Header) {
                return TYPE_DUMMY;
            } else {
                return TYPE_CELL;
            }
        }

        @Override
        public int getItemCount() {
            // One more than the item list, to make room for the header row at position 0.
            return mItems.size() + 1;
        }

        /**
         * Valid only for positions 1 through mItems.size(); position 0 would index -1.
         */
        public Item getCellItem(final int position) {
            return this.mItems.get(position - 1);
        }

        /**
         * Holds the views of a cell_profile_list row. The unread count, count and spinner are
         * null-checked and hidden when the holder is created, and binding then shows either the
         * count or the spinner for each row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mImageView;
            public final TextView mTitleView;
            public final TextView mUnreadCountView;
            public final TextView mCountView;
            public final ProgressBar mProgressBar;

            public ViewHolder(final View view) {
                super(view);
                this.mView = view;
                this.mImageView = (ImageView) view.findViewById(R.id.profileImage);
                this.mTitleView = (TextView) view.findViewById(R.id.profileName);
                this.mUnreadCountView = (TextView) view.findViewById(R.id.profileUnReadCount);
                if (this.mUnreadCountView != null) {
                    this.mUnreadCountView.setVisibility(View.GONE);
                }
                this.mCountView = (TextView) view.findViewById(R.id.profileCount);
                if (this.mCountView != null) {
                    this.mCountView.setVisibility(View.GONE);
                }
                this.mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
                if (this.mProgressBar != null) {
                    this.mProgressBar.setVisibility(View.GONE);
                }
            }
        }

        public class DummyHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public DummyHolder(final View view) {
                super(view);
                this.mView = view;
            }
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public HeaderHolder(final View view) {
                super(view);
                this.mView = view;
            }
        }

        /**
         * Sets the same value on every ListItem, including rows that never get real counts. In the
         * handler above, -1 means loading and -9 means the request failed.
         */
        public void initCounts(final int code) {
            for( int i=0; i<mItems.size(); i++) {
                Item item = mItems.get(i);
                if( item != null && item instanceof ListItem ) {
                    ((ListItem) item).setUserCount(code);
                }
            }
        }

        /**
         * Matches rows by title, case-insensitively, against the string resources, and also stores
         * the totals in the activity fields used for navigation and for the enquiry email. The
         * expire row is not set here, so it keeps its previous marker. Example: earn 500, use 120
         * and expired 30 give the available row 350.
         */
        public void updateTapPointInfo(final CTapPointInfo tpInfo) {
            try {
                for( int i=0; i<mItems.size(); i++) {
                    Item item = mItems.get(i);
                    if( item != null && item instanceof ListItem ) {
                        String strTitle = ((ListItem) item).getTitle();
                        if (strTitle.equalsIgnoreCase(getString(R.string.tappoint_earn))) {
                            mEarnTapPoint = tpInfo.getEarnPoint();
                            ((ListItem) item).setUserCount(mEarnTapPoint);
                        } else if (strTitle.equalsIgnoreCase(getString(R.string.tappoint_use))) {
                            mUseTapPoint = tpInfo.getUsePoint();
                            ((ListItem) item).setUserCount(mUseTapPoint);
                        } else if (strTitle.equalsIgnoreCase(getString(R.string.tappoint_available))) {
                            // Available points are the earned ones less those used and
                            // those expired.
                            mAvailTapPoint = tpInfo.getEarnPoint() - tpInfo.getUsePoint() - tpInfo.getExpiredPoint();
                            ((ListItem) item).setUserCount(mAvailTapPoint);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the screen for a tapped row, chosen by title. Earn and available both open
     * MyTapPointActivity, told apart by the tp_type extra, with the total stored under a key equal
     * to that type. Get and enquire go to the helpers below. CLEAR_TOP with SINGLE_TOP reuses an
     * instance of the target already in the task rather than stacking a new one.
     */
    private void startActivityForTapPoint(final String title) {
        try {
            if (title.equalsIgnoreCase(getString(R.string.tappoint_earn))) {
                Intent nextActivity = new Intent(getApplicationContext(), MyTapPointActivity.class);
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                nextActivity.putExtra("tp_type","tp_earn");
                nextActivity.putExtra("tp_earn",mEarnTapPoint);
                startActivity(nextActivity);
            } else if (title.equalsIgnoreCase(getString(R.string.tappoint_use))) {
                // A use total of 0, which is also its value before the first reply, makes this row
                // do nothing.
                if( mUseTapPoint > 0 ) {
                    Intent nextActivity = new Intent(getApplicationContext(), MyTapPointUseActivity.class);
                    nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    nextActivity.putExtra("tp_use",mUseTapPoint);
                    startActivity(nextActivity);
                }
            } else if (title.equalsIgnoreCase(getString(R.string.tappoint_expire))) {
                Intent nextActivity = new Intent(getApplicationContext(), MyTapPointExpireActivity.class);
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(nextActivity);
            } else if (title.equalsIgnoreCase(getString(R.string.tappoint_available))) {
                Intent nextActivity = new Intent(getApplicationContext(), MyTapPointActivity.class);
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                nextActivity.putExtra("tp_type","tp_avail");
                nextActivity.putExtra("tp_avail",mAvailTapPoint);
                startActivity(nextActivity);
            } else if( title.equalsIgnoreCase(getString(R.string.tappoint_get))) {
            	startActivityGetTP();
            } else if( title.equalsIgnoreCase(getString(R.string.tappoint_enquire))) {
            	startActivityEnquireTP();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the how-to page in MyCityWebViewActivity. The page is described by a CShop placed in
     * the data manager with setParamData before the activity starts, rather than in the intent;
     * only toolbarhide is passed as an extra. The shop name is set in the data manager's current
     * language.
     */
    private void startActivityGetTP() {
    	CShop targetShop = new CShop();
        targetShop.setName(getString(R.string.tappoint_get), mDataManager.getCurrentLang());
        targetShop.setCategoryId(-1);
    	String howToUrl = getString(R.string.tappoint_howto_url);
        // ダークテーマ用
        if( (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ){
			// Night mode is read from the uiMode bits masked by UI_MODE_NIGHT_MASK; only
			// UI_MODE_NIGHT_YES switches to the dark page URL.
			howToUrl = getString(R.string.tappoint_howto_dark_url);
		}
        targetShop.setWebSite(howToUrl);

        mDataManager.setParamData(targetShop);
        Intent nextActivity = new Intent(getApplicationContext(), MyCityWebViewActivity.class);
        nextActivity.putExtra("toolbarhide",false);
        startActivity(nextActivity);
    }

    /**
     * Opens a chooser for sending a plain-text enquiry email to the address in the resources. The
     * subject fills the format resource with the screen title. The body fills an HTML format
     * resource with the app name, user id, earned points, the fixed OS name and the app version,
     * and Html.fromHtml turns that markup into styled text. Earned points come from mEarnTapPoint,
     * so before any reply the body reports 0.
     */
    private void startActivityEnquireTP() {
    	try {
    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.tappoint_enqure_email)});
        	intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.tappoint_enqure_format), getString(R.string.my_tappoint)));
        	String userId = mUserManager.getCurrentUserId();
        	String strEarnPoint = String.format("%d", mEarnTapPoint);
        	String strOS = "android";
        	String strAppVer = mUserManager.getAppVersion();

			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(getString(R.string.tappoint_enquire_email_body), getString(R.string.app_name), userId, strEarnPoint, strOS, strAppVer)));
			startActivity(Intent.createChooser(intent, ""));
    	} catch( Exception e ) {
    		e.printStackTrace();
    	}
    }

    /**
     * Sends the same request as onCreate. The swipe spinner is stopped straight away rather than
     * when the reply arrives; row updates come later through the handler.
     */
    private void refreshList() {
        try {
            mUserManager.userTapPoint(mTapPointThreadHandler, "tp_info", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
