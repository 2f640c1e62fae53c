/*
 * Shows a screen with a header row and two rows of tap points, expired and about to expire, and
 * loads their totals and dates from the server. onCreate builds the rows and the adapter, then
 * sends a request through the user manager with a main-looper Handler. The handler's message codes
 * either switch every row to loading, fill the rows from a CTapPointExpire result, or mark a
 * failure, and then redraw the list. updateTapPointExpire also copies the result into activity
 * fields, and startActivityForTapPoint sends those fields as extras to MyTapPointActivity. A tap
 * before any result arrives therefore sends null objects, zero totals and null dates.
 * Pull-to-refresh repeats the same request.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import au.com.cydaro.mycity.datamodel.CTapPoint;
import au.com.cydaro.mycity.datamodel.CTapPointExpire;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyTapPointExpireActivity extends BaseFragmentActivity {

    /**
     * These view types are returned by getItemViewType and matched in onCreateViewHolder:
     * TYPE_DUMMY for the Header row and TYPE_CELL for every other row.
     */
    private static final int TYPE_CELL = 1;
    private static final int TYPE_DUMMY = 2;

    private CMcDataManager mDataManager;
    private CMcUserManager mUserManager;
    private Handler mTapPointThreadHandler;

    private RecyclerView mRecyclerView;
    private TapPointExpireAdapter mTapPointExpireAdapter;
    /**
     * Both totals are reset to zero in onCreate and copied from the server result in
     * updateTapPointExpire. startActivityForTapPoint sends the total for the tapped row as the
     * tp_exp extra.
     */
    private int mExpireTotalPoint;
    private int mExpiredTotalPoint;
    /**
     * One duration is shared by both rows. It holds the value from the latest result and is sent
     * with either row's intent.
     */
    private int mExpireDuration;
    private CustomSwipeToRefresh mSwipeRefreshLayout;

    // save data from server
    private CTapPoint mExpiredTapPoint;
    /**
     * The expired and expire tap points stay null until the first result is handled.
     */
    private CTapPoint mExpireTapPoint;
    /**
     * The dates hold the text already formatted by ListItem.getDateString, not the raw server
     * string, so they are empty when that string is missing or cannot be parsed.
     */
    private String mExpiredDate;
    private String mExpireDate;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_tappoint);

        try {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);

            // add custom layout
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            mExpireTotalPoint = 0;
            mExpiredTotalPoint = 0;
            setCustomTitle(R.string.tappoint_expire);
            final ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            mDataManager = CMcDataManager.getInstance(getApplicationContext());
            mUserManager = mDataManager.getUserManager();

            // The handler is bound to the main looper, so handleMessage runs on the UI thread,
            // where the adapter and views may be changed. This runs later, outside the try block
            // of onCreate.
            mTapPointThreadHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message inputMessage) {

                    // Code 1 means loading, code 3 carries the result in obj, and code -1 means
                    // the request failed. Other codes change nothing but still redraw the list.
                    switch (inputMessage.what) {
                        case 1:
                            // only progress bar
                            if (mTapPointExpireAdapter != null) {
                                // A count of -1 makes every list row show its progress bar in
                                // place of a number.
                                mTapPointExpireAdapter.initCounts(-1);
                            }
                            break;
                        case 3: {
                            // update my TapPoints
                            CTapPointExpire myTapPointExpire = (CTapPointExpire) inputMessage.obj;
                            if (mTapPointExpireAdapter != null && myTapPointExpire != null) {
                                mTapPointExpireAdapter.updateTapPointExpire(myTapPointExpire);
                            }
                            break;
                        }
                        case -1:
                            // -9 is a negative value other than -1, so onBindViewHolder hides both
                            // the progress bar and the count on every row.
                            mTapPointExpireAdapter.initCounts(-9);
                            // server error
                            Toast.makeText(getApplicationContext(), getString(R.string.error_connect_fail), Toast.LENGTH_LONG).show();
                            break;
                    }

                    // The redraw runs for every message, including unknown codes, so any counts
                    // set above become visible.
                    if (mTapPointExpireAdapter != null)
                        mTapPointExpireAdapter.notifyDataSetChanged();
                }
            };

            // pull to refresh the list
            mSwipeRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
            // These four colours set the animated refresh indicator of the swipe layout.
            mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    refreshList();
                }
            });

            // add recycle view
            mRecyclerView = (RecyclerView) findViewById(R.id.user_tappoint);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

            // The row order is the header at position 0, then expired, then expire. Rows are later
            // matched by their title text, not by position.
            final List<Item> items = new ArrayList<Item>();

            items.add(new Header(""));
            items.add(new ListItem(R.drawable.tap_point_expired_icon, getString(R.string.tappoint_expired_txt)));
            items.add(new ListItem(R.drawable.tap_point_expire_icon, getString(R.string.tappoint_expire_txt)));

            mTapPointExpireAdapter = new TapPointExpireAdapter(items);
            mRecyclerView.setAdapter(mTapPointExpireAdapter);

            // request to get user tappoints
            mUserManager.userTapPoint(mTapPointThreadHandler, "tp_exp", 0);
        } catch (Exception e) {
            // Any exception stops setup at that step. For example, if the swipe layout is missing,
            // the list stays unset and no request is sent.
            Log.d(CMcConstant.TAG, e.getMessage());
        }
    }

    /**
     * The title is compared, ignoring case, with the two string resources to choose which saved
     * values to send. A title that matches neither starts nothing. CLEAR_TOP together with
     * SINGLE_TOP reuses an existing MyTapPointActivity on the back stack rather than stacking a
     * new one.
     */
    private void startActivityForTapPoint(final String title) {
        try {
            if (title.equalsIgnoreCase(getString(R.string.tappoint_expired_txt))) {
                Intent intent = new Intent(getApplicationContext(), MyTapPointActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("tp_type", "tp_expired");
                intent.putExtra("tp_object", mExpiredTapPoint);
                intent.putExtra("tp_exp", mExpiredTotalPoint);
                intent.putExtra("tp_expire_date", mExpiredDate);
                intent.putExtra("tp_expire_duration", mExpireDuration);
                startActivity(intent);
            } else if (title.equalsIgnoreCase(getString(R.string.tappoint_expire_txt))) {
                Intent intent = new Intent(getApplicationContext(), MyTapPointActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("tp_type", "tp_expire");
                intent.putExtra("tp_object", mExpireTapPoint);
                intent.putExtra("tp_exp", mExpireTotalPoint);
                intent.putExtra("tp_expire_date", mExpireDate);
                intent.putExtra("tp_expire_duration", mExpireDuration);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh the list
     */
    private void refreshList() {
        // This sends the same request as onCreate. The swipe indicator is stopped at once, without
        // waiting for the reply, so any loading state shown on the rows comes only from the
        // handler's messages.
        try {
            mUserManager.userTapPoint(mTapPointThreadHandler, "tp_exp", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private class TapPointExpireAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Item> mItems;

        public TapPointExpireAdapter(List<Item> items) {
            mItems = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;

            if (viewType == TYPE_CELL) {
                // create a new view
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_tappoint_expire_list, parent, false);
                vh = new ViewHolder(v);
            } else if (viewType == TYPE_DUMMY) {
                // create a new view
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_dummy_header, parent, false);
                vh = new DummyHolder(v);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The header row has no data, so its holder is left as inflated.
            if ((holder instanceof DummyHolder)) {
                // header row has nothing to bind
            } else if (holder instanceof ViewHolder) {
                ViewHolder userHolder = (ViewHolder) holder;

                // getCellItem reads the list directly. A position past the end throws an exception
                // and does not return null.
                final Item item = getCellItem(position);
                if (item == null)
                    return;

                if (item instanceof ListItem) {
                    final ListItem listItem = (ListItem) item;
                    final String title = listItem.getTitle();
                    userHolder.mTitleView.setText(title);
                    userHolder.mImageView.setImageResource(listItem.getImageId());
                    userHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // click item
                            startActivityForTapPoint(title);
                        }
                    });
                    String subTitle = "";
                    // Only the expired row shows the expired date. Any other title uses the expire
                    // date. If the chosen date text is empty, the subtitle is set to GONE so the
                    // row collapses. If it is not empty, the text is placed into the matching
                    // format string.
                    if (title.equalsIgnoreCase(getString(R.string.tappoint_expired_txt))) {
                        String date = listItem.getExpiredDate();
                        if (date != null && date.length() > 0) {
                            subTitle = String.format(getString(R.string.tappoint_expired_info), listItem.getExpiredDate());
                        }
                    } else {
                        String date = listItem.getExpireDate();
                        if (date != null && date.length() > 0) {
                            subTitle = String.format(getString(R.string.tappoint_expire_info), listItem.getExpireDate());
                        }
                    }
                    if (subTitle.length() > 0) {
                        userHolder.mSubTitleView.setVisibility(View.VISIBLE);
                        userHolder.mSubTitleView.setText(subTitle);
                    } else {
                        userHolder.mSubTitleView.setVisibility(View.GONE);
                    }

                    // user point count
                    userHolder.mCountView.setVisibility(View.GONE);
                    int userCount = listItem.getUserCount();

                    // A count of zero or more is a real total. The text comes from
                    // getUserCountText, and the progress bar is hidden.
                    if (userCount >= 0) {
                        userHolder.mProgressBar.setVisibility(View.GONE);

                        String cntTapPoint = listItem.getUserCountText();
                        userHolder.mCountView.setText(cntTapPoint);
                        userHolder.mCountView.setVisibility(View.VISIBLE);
                    } else {
                        // -1 shows the progress bar. Any other negative value, such as the -9 set
                        // on failure, hides both the progress bar and the count.
                        switch (userCount) {
                            case -1:
                                userHolder.mProgressBar.setVisibility(View.VISIBLE);
                                break;

                            default:
                                break;
                        }

                        if (userCount != -1) {
                            userHolder.mProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The type is chosen by the class of the item, not by Item.getViewType. Any non-Header
            // item, including null, is drawn as a cell.
            Item item = getCellItem(position);
            if (item instanceof Header)
                return TYPE_DUMMY;

            return TYPE_CELL;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public Item getCellItem(int i) {
            return mItems.get(i);
        }

        /**
         * Set the count of every list row to the given value
         * (-1 shows a progress bar, other negative values hide it).
         */
        public void initCounts(int count) {

            // Only ListItem entries get the count. Nulls and the header are skipped, so with the
            // rows built in onCreate, both list rows change together.
            for (int i = 0; i < mItems.size(); i++) {
                Item item = mItems.get(i);

                if (item == null)
                    continue;

                if (item instanceof ListItem) {
                    ListItem listItem = (ListItem) item;
                    listItem.setUserCount(count);
                }
            }
        }

        /**
         * update all TapPoint expire levels
         *
         * @param tpExpire is result data from server
         */
        public void updateTapPointExpire(CTapPointExpire tpExpire) {
            // For each ListItem, the title decides which half of the result it receives. The same
            // values are kept in the activity fields so a later tap can send them. Example: with
            // the order from onCreate, row 1 gets the expired point, total and date, row 2 gets
            // the expire ones, and the duration is written once for each row, both times with the
            // same value.
            try {
                for (int i = 0; i < mItems.size(); i++) {
                    Item item = mItems.get(i);

                    if (item == null)
                        continue;

                    if (item instanceof ListItem) {
                        ListItem listItem = (ListItem) item;
                        String title = listItem.getTitle();
                        if (title.equalsIgnoreCase(getString(R.string.tappoint_expired_txt))) {
                            mExpiredTapPoint = tpExpire.getExpiredTapPoint();
                            mExpiredTotalPoint = tpExpire.getExpiredPoint();

                            listItem.setUserCount(mExpiredTotalPoint);
                            listItem.setExpiredDate(tpExpire.getExpiredDate());
                            // The saved date is read back from the row after formatting, so the
                            // intent carries the same text the subtitle shows.
                            mExpiredDate = listItem.getExpiredDate();
                        } else if (title.equalsIgnoreCase(getString(R.string.tappoint_expire_txt))) {
                            mExpireTapPoint = tpExpire.getExpireTapPoint();
                            mExpireTotalPoint = tpExpire.getExpirePoint();

                            listItem.setUserCount(mExpireTotalPoint);
                            listItem.setExpireDate(tpExpire.getExpireDate());
                            mExpireDate = listItem.getExpireDate();
                        }
                        mExpireDuration = tpExpire.getExpireDuration();
                    }
                }
            } catch (Exception e) {
                // An exception leaves the rows updated so far as they are. The handler still
                // redraws the list afterwards.
                e.printStackTrace();
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final ImageView mImageView;
            public final TextView mTitleView;
            public final TextView mSubTitleView;
            public final TextView mCountView;
            public final ProgressBar mProgressBar;

            /**
             * The count and progress bar start hidden. onBindViewHolder decides which one to show
             * from the row's count.
             */
            public ViewHolder(View view) {
                super(view);

                mView = view;
                mImageView = (ImageView) view.findViewById(R.id.profileImage);
                mTitleView = (TextView) view.findViewById(R.id.profileName);
                mSubTitleView = (TextView) view.findViewById(R.id.profileSubName);
                mCountView = (TextView) view.findViewById(R.id.profileCount);
                if (mCountView != null) {
                    mCountView.setVisibility(View.GONE);
                }
                mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }

        public class DummyHolder extends RecyclerView.ViewHolder {

            public final View mView;

            public DummyHolder(View view) {
                super(view);
                mView = view;
            }
        }
    }

    /**
     * Row type.
     */
    private enum RowType {
        /**
         * The ordinals are 0 for LIST_ITEM and 1 for HEADER_ITEM.
         */
        LIST_ITEM, HEADER_ITEM
    }

    /**
     * Common interface.
     */
    private interface Item {
        public int getViewType();
    }

    /**
     * Data encapsulator class.
     */
    public class ListItem implements Item {

        private final int imageId;
        private final String title;
        private String expireDateTxt;
        private String expiredDateTxt;
        /**
         * Starting at -1 makes a new row show its progress bar until a count is set.
         */
        private int userCount = -1;

        public ListItem(int imageId, String title) {
            this.imageId = imageId;
            this.title = title;
            expiredDateTxt = "";
            expireDateTxt = "";
        }

        public void setUserCount(int count) {
            userCount = count;
        }

        public int getUserCount() {
            return userCount;
        }

        /**
         * The text is parsed with the yyyy-MM-dd pattern in the default locale and then formatted
         * as a LONG date in the Korean locale. Null text, empty text, or text whose start does not
         * match the pattern gives an empty string, and an empty string hides the row's subtitle.
         */
        private String getDateString(String strDate) {
            if (strDate != null && strDate.length() > 0) {
                try {
                    // create date
                    Date newDate = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
                    // create date string
                    return SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.KOREAN).format(newDate);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        public void setExpiredDate(String strDate) {
            // The stored value is the formatted text, or empty, never the raw input, so
            // getExpiredDate cannot return null.
            expiredDateTxt = getDateString(strDate);
        }

        public String getExpiredDate() {
            return expiredDateTxt;
        }

        public void setExpireDate(String strDate) {
            // Like setExpiredDate, this stores formatted text or an empty string.
            expireDateTxt = getDateString(strDate);
        }

        public String getExpireDate() {
            return expireDateTxt;
        }

        public String getUserCountText() {
            // The count is formatted by CMcHelper. Only rows whose count is zero or more reach
            // this method from onBindViewHolder.
            String strCount = CMcHelper.formatNumberWithoutRounding(userCount);
            if (imageId == R.drawable.profile_tap_point_icon) {
                strCount = String.format("%s", strCount);
            }
            return strCount;
        }

        public String getTitle() {
            return title;
        }

        public int getImageId() {
            return imageId;
        }

        @Override
        public int getViewType() {
            // This reports the LIST_ITEM ordinal, 0.
            return RowType.LIST_ITEM.ordinal();
        }
    }

    private class Header implements Item {

        private final String name;

        public Header(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            // This reports the HEADER_ITEM ordinal, 1.
            return RowType.HEADER_ITEM.ordinal();
        }
    }
}
