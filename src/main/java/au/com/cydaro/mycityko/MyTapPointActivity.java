/*
 * Shows one tap point mode (earned, available, expired or about to expire), chosen by the
 * "tp_type" intent extra, as a list with a summary header, a spacer row and one enquiry row.
 * onCreate reads the mode and header total from the intent. The expire and expired modes also
 * receive the breakdown object, while earn and avail request it from the user manager, whose reply
 * reaches a main-looper handler. The handler keeps the reply in mTapPointObject and refreshes the
 * adapter. Every header bind redraws the total and that kept object through updateTapPointRemark,
 * into the single header holder the adapter remembers. Tapping the enquiry row opens a chooser for
 * a plain-text email that carries the mode, user id, total and app version.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CTapPoint;
import au.com.cydaro.mycity.datamodel.CTapPointAvail;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the mode, header total, kept breakdown object and expiry details read in onCreate. The
 * adapter and its update methods read these fields directly, so onCreate sets them before the
 * adapter is attached.
 */
public class MyTapPointActivity extends BaseFragmentActivity {

    /**
     * LIST_ITEM has ordinal 0 and HEADER_ITEM ordinal 1; these are the values ListItem and Header
     * report from getViewType.
     */
    private enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    /**
     * Common type for the rows in the adapter's list; Header and ListItem are its implementations
     * here.
     */
    private interface Item {
        public int getViewType();
    }

    /**
     * View types produced by getItemViewType: the adapter's extra first row is TYPE_HEADER, an
     * Item that is a Header becomes the spacer TYPE_DUMMY, and anything else is TYPE_CELL.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_CELL = 1;
    private static final int TYPE_DUMMY = 2;

    /**
     * Mode string from the "tp_type" extra, compared case-insensitively against tp_earn, tp_avail,
     * tp_expired and tp_expire, both here and in the adapter.
     */
    private String mTapPointType;
    /**
     * Total shown in the header, taken from the mode's int extra or 0 when that extra is missing;
     * a negative value displays as "0".
     */
    private int mHeaderTapPoint;

    private CMcDataManager mDataManager;
    private CMcUserManager mUserManager;
    /**
     * Breakdown object from the intent or from the handler's reply. updateTapPointRemark casts it
     * as a CTapPointAvail in avail mode and as a CTapPoint in the other modes. It is kept so each
     * header bind can redraw it, and a non-null value after onCreate's mode checks skips the
     * server request.
     */
    private Object mTapPointObject;
    /**
     * Expiry date text and duration, read only in the expired and expire modes and used only by
     * their remarks.
     */
    private String mExpireDate;
    private int mExpireDuration;

    private RecyclerView mRecyclerView;
    private TapPointAdapter mTapPointAdapter;
    /**
     * Main-looper handler that receives the user manager's reply to the request made at the end of
     * onCreate.
     */
    private Handler mTapPointThreadHandler;

    // 타입(1개째 Row)
    private class Header implements Item {
        private final String name;

        public Header(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }
    }

    /**
     * Row model for the enquiry cell: a drawable resource id for the icon and a title string.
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

        public int getImageId()
        {
            return imageId;
        }

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }
    }

    /**
     * Runs each time the header is bound, so the total and any kept tap point object are
     * re-applied when the row is created or recycled.
     */
    private void setTapPointHeaderInfo(TapPointAdapter.HeaderHolder vh) {
        try {
            String strMyTapPoint = "0";
            // The grouping pattern turns 1234567 into "1,234,567" in a locale using commas, and
            // "%sp" then gives "1,234,567p"; a negative total keeps the "0" default with no
            // suffix.
            DecimalFormat df = new DecimalFormat("#,###,###");
            if(mHeaderTapPoint >= 0) {
                strMyTapPoint = String.format("%sp", df.format(mHeaderTapPoint));
            }

            vh.mMyTapPointSum.setText(strMyTapPoint);

            // The tap point object, passed through the intent in the expire and expired modes or
            // kept from the server's answer, is drawn here whenever the header is bound.
            if(mTapPointObject != null) {
                mTapPointAdapter.updateTapPointRemark(mTapPointObject);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_tappoint);

        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // Set a Toolbar to replace the ActionBar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                // Setting only DISPLAY_SHOW_CUSTOM shows the custom view and turns off the default
                // title and home display options.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            // Fallback title, used when the mode matches none of the four known strings.
            int resourceId = R.string.my_tappoint;

            Intent intent = getIntent();
            mTapPointType = intent.getStringExtra("tp_type");
            // Cleared first so that only the expire and expired branches can supply an object,
            // which also decides at the end of onCreate whether the server is asked.
            mTapPointObject = null;

            if(mTapPointType.equalsIgnoreCase("tp_earn")) {
                resourceId = R.string.tappoint_earn;
                mHeaderTapPoint = intent.getIntExtra("tp_earn", 0);
            }
            else if(mTapPointType.equalsIgnoreCase("tp_avail")) {
                resourceId = R.string.tappoint_available;
                mHeaderTapPoint = intent.getIntExtra("tp_avail", 0);
            }
            else if(mTapPointType.equalsIgnoreCase("tp_expired")) {
                // Expired and expire read the same extras, including the shared "tp_exp" total;
                // they differ only in the title and in the remark that updateTapPointRemark
                // builds.
                resourceId = R.string.tappoint_expired_txt;
                mTapPointObject = (CTapPoint) intent.getSerializableExtra("tp_object");
                mHeaderTapPoint = intent.getIntExtra("tp_exp", 0);
                mExpireDate = intent.getStringExtra("tp_expire_date");
                // A missing duration defaults to 1, which still passes the duration > 0 test for
                // the expire remark.
                mExpireDuration = intent.getIntExtra("tp_expire_duration", 1);
            }
            else if(mTapPointType.equalsIgnoreCase("tp_expire")) {
                resourceId = R.string.tappoint_expire_txt;
                mTapPointObject = (CTapPoint) intent.getSerializableExtra("tp_object");
                mHeaderTapPoint = intent.getIntExtra("tp_exp", 0);
                mExpireDate = intent.getStringExtra("tp_expire_date");
                mExpireDuration = intent.getIntExtra("tp_expire_duration", 1);
            }

            // Tool Bar Title & Back button
            setCustomTitle(resourceId);

            // The back button closes this activity; the null check covers the helper returning no
            // button.
            ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MyTapPointActivity.this.finish();
                    }
                });
            }

            mDataManager = CMcDataManager.getInstance(getApplicationContext());
            mUserManager = mDataManager.getUserManager();

            // Bound to the main looper so the adapter is touched on the UI thread, whichever
            // thread sends the reply. A what value of -1 reports a connection failure. A what
            // value of 3 carries the breakdown object, which is kept before it is drawn so that a
            // header created later still gets it through setTapPointHeaderInfo.
            mTapPointThreadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    switch (inputMessage.what) {
                        // error
                        case -1:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_connect_fail),
                                    Toast.LENGTH_LONG).show();
                            break;
                        // tap point info
                        case 3: {
                            Object obj = inputMessage.obj;
                            if(obj != null)
                                mTapPointObject = obj;
                            if(mTapPointAdapter != null && obj != null)
                                mTapPointAdapter.updateTapPointRemark(obj);
                        }
                        break;
                    }
                    // Runs for every message, errors included; rebinding the header calls
                    // setTapPointHeaderInfo, which redraws the total and any kept object again.
                    if(mTapPointAdapter != null)
                        mTapPointAdapter.notifyDataSetChanged();
                }
            };

            CustomSwipeToRefresh swipeLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
            if(swipeLayout != null) {
                // Pull-to-refresh is turned off; the only request is the one made in onCreate.
                swipeLayout.setEnabled(false);
            }

            // Get a reference to our RecyclerView
            mRecyclerView = (RecyclerView) findViewById(R.id.user_tappoint);

            // Use a linear layout manager
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

            // The adapter shows this list as: position 0 the header, which has no entry here;
            // position 1 the Header added here, drawn as a spacer; and position 2 the enquiry
            // cell, for a count of 3.
            List<Item> items = new ArrayList<Item>();
            Header header = new Header("");
            items.add(header);

            ListItem item2 = new ListItem(R.drawable.tap_point_enquire_icon, getString(R.string.tappoint_enquire));
            items.add(item2);

            // Specify an adapter
            mTapPointAdapter = new TapPointAdapter(items);
            mRecyclerView.setAdapter(mTapPointAdapter);


            // Reached with no object in earn and avail modes, or when an expire or expired intent
            // lacks "tp_object"; the reply comes back as a message to mTapPointThreadHandler.
            if(mTapPointObject == null)
                mUserManager.userTapPoint(mTapPointThreadHandler, mTapPointType, 0);
        }
        catch (Exception e) {
            Log.d(CMcConstant.TAG, e.getMessage());
        }
    }

    /**
     * Builds an ACTION_SEND plain-text email addressed to the enquiry address and lets the user
     * pick the sending app through a chooser with an empty title.
     */
    private void startActivityEnquireTP()
    {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL,new String[] {getString(R.string.tappoint_enqure_email)});

            // Same mode-to-title mapping as onCreate, so the subject names the screen the user was
            // on.
            int resourceId = R.string.my_tappoint;
            if(mTapPointType.equalsIgnoreCase("tp_earn"))
                resourceId = R.string.tappoint_earn;
            else if(mTapPointType.equalsIgnoreCase("tp_avail"))
                resourceId = R.string.tappoint_available;
            else if(mTapPointType.equalsIgnoreCase("tp_expired"))
                resourceId = R.string.tappoint_expired_txt;
            else if(mTapPointType.equalsIgnoreCase("tp_expire"))
                resourceId = R.string.tappoint_expire_txt;

            i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.tappoint_enqure_format), getString(resourceId)));

            String userId = mUserManager.getCurrentUserId();

            // Unlike the header, the body gets the raw total with no grouping and no "p" suffix;
            // for example, 1234567 stays "1234567".
            String strMyTapPoint = String.format("%d", mHeaderTapPoint);
            String appVersion = mUserManager.getAppVersion();

            // The body template is treated as HTML and converted to styled text. Its format
            // arguments are, in order, the app name, user id, total, the platform string "android"
            // and the app version.
            @SuppressWarnings("deprecation")
            final CharSequence emailBody = Html.fromHtml(String.format(getString(R.string.tappoint_enquire_email_body),
                    getString(R.string.app_name), userId, strMyTapPoint, "android", appVersion));
            i.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(i, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves one more row than mItems holds: position 0 is the summary header, and position n maps
     * to mItems[n - 1].
     */
    private class TapPointAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private final TypedValue mTypedValue = new TypedValue();
        /**
         * Resolved in the constructor from selectableItemBackground, so that enquiry cells show
         * the theme's touch feedback.
         */
        private int mBackground;
        /**
         * The last header holder created; updateTapPoint and updateTapPointRemark write into it
         * and do nothing while it is null.
         */
        private HeaderHolder mHeaderHolder;

        public class HeaderHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public final ProgressBar mProgressBar;

            public final TextView mMyTapPointSum;

            public final TextView mTapPointProfileSum;
            public final TextView mTapPointAttendSum;
            public final TextView mTapPointCommentSum;
            public final TextView mTapPointLikeSum;
            public final TextView mTapPointWriteSum;
            public final TextView mTapPointPollSum;
            public final TextView mTapPointAdvSum;
            public final TextView mTapPointReferralSum;
            public final TextView mTapPointBonusSum;
            public final LinearLayout mTapPointUsedLayout;
            public final TextView mTapPointUsedSum;

            public final LinearLayout mTapPointRemarkLayout;
            public final TextView mTapPointRemark;

            /**
             * The used-points and remark rows start hidden; updateTapPoint and
             * updateTapPointRemark reveal them when the data calls for it.
             */
            public HeaderHolder(View view) {
                super(view);
                mView = view;

                mProgressBar = (ProgressBar)view.findViewById(R.id.progress);

                mMyTapPointSum = (TextView)view.findViewById(R.id.tap_point_sum);

                mTapPointProfileSum = (TextView)view.findViewById(R.id.tap_point_profile_sum);
                mTapPointAttendSum = (TextView)view.findViewById(R.id.tap_point_attend_sum);
                mTapPointCommentSum = (TextView)view.findViewById(R.id.tap_point_comment_sum);
                mTapPointLikeSum = (TextView)view.findViewById(R.id.tap_point_like_sum);
                mTapPointWriteSum = (TextView)view.findViewById(R.id.tap_point_write_sum);
                mTapPointPollSum = (TextView)view.findViewById(R.id.tap_point_poll_sum);
                mTapPointAdvSum = (TextView)view.findViewById(R.id.tap_point_adv_sum);
                mTapPointReferralSum = (TextView)view.findViewById(R.id.tap_point_referral_sum);
                mTapPointBonusSum = (TextView)view.findViewById(R.id.tap_point_bonus_sum);
                mTapPointUsedLayout = (LinearLayout)view.findViewById(R.id.tap_point_used_layout);
                if(mTapPointUsedLayout != null)
                    mTapPointUsedLayout.setVisibility(View.GONE);
                mTapPointUsedSum = (TextView)view.findViewById(R.id.tap_point_used_sum);

                mTapPointRemarkLayout = (LinearLayout)view.findViewById(R.id.tap_point_remark_layout);
                if(mTapPointRemarkLayout != null)
                    mTapPointRemarkLayout.setVisibility(View.GONE);

                mTapPointRemark = (TextView)view.findViewById(R.id.tap_point_remark);
            }
        }

        public class DummyHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public DummyHolder(View view) {
                super(view);
                mView = view;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mTitleView;
            public final TextView mUnreadCountView;
            public final TextView mCountView;
            public final ImageView mImageView;
            public final ProgressBar mProgressBar;


            /**
             * The profile cell layout is reused for the enquiry row, so its unread count, count
             * and progress views are hidden.
             */
            public ViewHolder(View view) {
                super(view);
                mView = view;

                mImageView = (ImageView) view.findViewById(R.id.profileImage);
                mTitleView = (TextView) view.findViewById(R.id.profileName);
                mUnreadCountView = (TextView) view.findViewById(R.id.profileUnReadCount);
                if(mUnreadCountView != null) mUnreadCountView.setVisibility(View.GONE);
                mCountView = (TextView) view.findViewById(R.id.profileCount);
                if(mCountView != null) mCountView.setVisibility(View.GONE);
                mProgressBar = (ProgressBar)view.findViewById(R.id.progress);
                if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
            }
        }

        public TapPointAdapter(List<Item> items) {

            // Resolves the theme attribute to a drawable resource id; mItems then refers to the
            // caller's list itself, since the constructor makes no copy.
            getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mItems = items;
        }


        private List<Item> mItems;


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            View itemLayoutView;
            // Any other viewType leaves holder null; getItemViewType only produces these three
            // values.
            if (viewType == TYPE_CELL) {
                itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_profile_list, parent, false);
                itemLayoutView.setBackgroundResource(mBackground);
                // create a new view holder
                holder = new ViewHolder(itemLayoutView);
            }
            else if (viewType == TYPE_DUMMY) {
                itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_dummy_header, parent, false);
                holder = new DummyHolder(itemLayoutView);
            } else if(viewType == TYPE_HEADER) {
                itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_tappoint_header, parent, false);
                holder = new HeaderHolder(itemLayoutView);
                // Only the most recently created header holder is kept; updateTapPoint and
                // updateTapPointRemark write into this one directly and do nothing until it
                // exists, and binding it re-applies the kept tap point object.
                mHeaderHolder = (HeaderHolder)holder;
            }

            return holder;
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            // Header binding ignores the position, and the spacer row has nothing to bind.
            if (viewHolder instanceof HeaderHolder) {
                HeaderHolder vh = (HeaderHolder) viewHolder;
                setTapPointHeaderInfo(vh);
            } else if (viewHolder instanceof DummyHolder) {
            } else if (viewHolder instanceof ViewHolder) {

                ViewHolder vh = (ViewHolder) viewHolder;

                // Converts the adapter position to the list index, position - 1.
                Item cellItem = getCellItem(position);
                if(cellItem == null) {
                    return;
                }

                if (cellItem instanceof ListItem) {
                    ListItem cell = (ListItem) cellItem;
                    String title = cell.getTitle();
                    vh.mTitleView.setText(title);
                    vh.mImageView.setImageResource(cell.getImageId());

                    // A new listener is set on every bind, replacing any earlier one on a recycled
                    // view.
                    vh.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityEnquireTP();
                        }
                    });
                }
            }
        }



        @Override
        public int getItemViewType(int position) {

            // Position 0 is always the header, even though mItems[0] is also a Header; that Header
            // becomes the spacer at position 1.
            if(position == 0) {
                return TYPE_HEADER;
            }

            Item item = getCellItem(position);
            if(item instanceof Header) {
                return TYPE_DUMMY;
            } else
                return TYPE_CELL;
        }


        @Override
        public int getItemCount() {
            // The extra slot is for the header row, which has no entry in mItems.
            return mItems.size() + 1;
        }


        public Item getCellItem(int position) {
            // Expects position >= 1; position 2, for example, reads mItems[1], the enquiry item.
            return mItems.get(position - 1);
        }


        /**
         * Hides the header's loading indicator and fills the nine category sums from the
         * breakdown's text getters.
         */
        public void updateTapPoint(CTapPoint tapPoint) {
            if(mHeaderHolder != null) {
                mHeaderHolder.mProgressBar.setVisibility(View.GONE);

                mHeaderHolder.mTapPointProfileSum.setText(tapPoint.getProfilePointText());
                mHeaderHolder.mTapPointAttendSum.setText(tapPoint.getAttendPointText());
                mHeaderHolder.mTapPointCommentSum.setText(tapPoint.getCommentPointText());
                mHeaderHolder.mTapPointLikeSum.setText(tapPoint.getLikePointText());
                mHeaderHolder.mTapPointWriteSum.setText(tapPoint.getWritePointText());
                mHeaderHolder.mTapPointPollSum.setText(tapPoint.getPollPointText());
                mHeaderHolder.mTapPointAdvSum.setText(tapPoint.getAdvPointText());
                mHeaderHolder.mTapPointReferralSum.setText(tapPoint.getReferralPointText());
                mHeaderHolder.mTapPointBonusSum.setText(tapPoint.getBonusPointText());
                // Only a nonzero used total reveals the used row, and this method never hides that
                // row.
                if(tapPoint.getUsedPoint() != 0) {
                    mHeaderHolder.mTapPointUsedLayout.setVisibility(View.VISIBLE);
                    mHeaderHolder.mTapPointUsedSum.setText(tapPoint.getUsedPointText());
                }
            }

        }

        /**
         * Draws the mode-specific remark and the breakdown. The object's type must match the mode:
         * CTapPoint for earn, expired and expire, and CTapPointAvail for avail. A mismatched cast
         * is caught and printed by the outer catch, leaving whatever was already drawn. A mode
         * outside the four known ones draws nothing.
         */
        public void updateTapPointRemark(Object object) {
            if(mHeaderHolder != null) {
                try {
                    if (mTapPointType.equalsIgnoreCase("tp_earn")) {
                        updateTapPoint((CTapPoint) object);


                        // Earn mode always shows the fixed remark string.
                        mHeaderHolder.mTapPointRemarkLayout.setVisibility(View.VISIBLE);
                        mHeaderHolder.mTapPointRemark.setText(R.string.tappoint_earn_remark);
                    } else if (mTapPointType.equalsIgnoreCase("tp_expired")) {
                        updateTapPoint((CTapPoint) object);

                        // The layout is made visible first and hidden again when there is no
                        // expiry date, so an empty date gives no remark row.
                        mHeaderHolder.mTapPointRemarkLayout.setVisibility(View.VISIBLE);
                        if (mExpireDate != null && mExpireDate.length() > 0) {
                            String strRemark = String.format(getString(R.string.tappoint_expired_remark), mExpireDate);
                            mHeaderHolder.mTapPointRemark.setText(strRemark);
                        } else
                            mHeaderHolder.mTapPointRemarkLayout.setVisibility(View.GONE);
                    } else if (mTapPointType.equalsIgnoreCase("tp_expire")) {
                        updateTapPoint((CTapPoint) object);

                        mHeaderHolder.mTapPointRemarkLayout.setVisibility(View.VISIBLE);
                        // Needs both a date and a positive duration; for example, a duration of 0
                        // hides the remark row.
                        if (mExpireDate != null && mExpireDate.length() > 0 && mExpireDuration > 0) {
                            String strRemark = String.format(getString(R.string.tappoint_expire_remark), mExpireDate, mExpireDuration);
                            mHeaderHolder.mTapPointRemark.setText(strRemark);
                        } else
                            mHeaderHolder.mTapPointRemarkLayout.setVisibility(View.GONE);
                    } else if (mTapPointType.equalsIgnoreCase("tp_avail")) {
                        // The remark row is shown before parsing, so on a parse failure it stays
                        // visible with its previous text, while the breakdown below is still
                        // drawn.
                        mHeaderHolder.mTapPointRemarkLayout.setVisibility(View.VISIBLE);

                        CTapPointAvail tapPointAvail = (CTapPointAvail) object;

                        try {
                            // The date must arrive in yyyy-MM-dd form; it is shown again as a
                            // long-style date in the Korean locale, whatever the device locale is.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = df.parse(tapPointAvail.getAvailDate());

                            DateFormat formater = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.KOREAN);
                            String strDate = formater.format(date);
                            String strRemark = String.format(getString(R.string.tappoint_availalbe_remark), strDate);
                            mHeaderHolder.mTapPointRemark.setText(strRemark);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The CTapPoint nested in the avail object fills the category sums.
                        updateTapPoint(tapPointAvail.getAvailTapPoint());
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }


        }
    }

}
