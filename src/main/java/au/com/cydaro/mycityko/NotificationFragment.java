/*
 * Shows a date-grouped list of notified shops in a RecyclerView inside a ViewFlipper with
 * pull-to-refresh. Data flows in from the parent MainNotificationFragment, which is asked for a
 * page through getNotifList(startNumber). The parent then pushes each shop in through add() and
 * finishes with updateList(). The inner adapter merges shops into one CNotifItemList per calendar
 * day and shows up to five images per row, followed by an optional loading footer. Scrolling near
 * the end asks the parent for the next page, a swipe reloads from zero, and tapping a row opens
 * NotificationItemActivity for that day.
 */
package au.com.cydaro.mycityko;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CNotifItemList;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;
import au.com.cydaro.mycity.widget.PhotoView;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class NotificationFragment extends BaseFragment {

    /**
     * View type for the trailing loading row; getItemViewType returns it only for the position
     * just past the last date group.
     */
    private static final int TYPE_FOOTER = -1;
    /**
     * View type for a date-group row; every position except the footer position gets this type.
     */
    private static final int TYPE_NOTIF = 1000;

    /**
     * Snapshot of the list's scroll state, overwritten on every onScrolled call and used only to
     * decide whether to request the next page.
     */
    int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;

    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;

    private CustomSwipeToRefresh mSwipeRefreshLayout;
    private NotificationListAdapter mAdapter;
    /**
     * Together with mLastSavedCount, records where the last page request was made so that repeated
     * scroll events at the same spot do not request the same page again; -1 means no request has
     * been made since the last refresh.
     */
    private int mLastSavedFirstVisibleItem = -1;
    private int mLastSavedCount = -1;

    /**
     * The scroll trigger runs only while this is false; refreshList and updateList reset it to
     * false.
     */
    private boolean mLoadingMore = false;

    /**
     * Language code that picks the date title style in getBetweenDates, where "ko" or "kr" selects
     * the Korean pattern and any other value selects English.
     */
    private String mCurrentLang;

    private CMcDataManager mDataManager;

    private ViewFlipper mViewFlipper;

    /**
     * Takes no arguments, so the fragment reads everything it needs from CMcDataManager and the
     * parent fragment.
     */
    public static NotificationFragment newInstance() {
        NotificationFragment instance = new NotificationFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure here, such as a detached activity, is only printed, which leaves
        // mDataManager and mAdapter null; later calls such as updateList then depend on this step
        // having succeeded.
        try {
            Context appContext = getActivity().getApplicationContext();
            mDataManager = CMcDataManager.getInstance(appContext);
            mCurrentLang = mDataManager.getCurrentLang();
            // The adapter is created here rather than in onCreateView, so its items stay with the
            // fragment instance when the view is destroyed and inflated again.
            mAdapter = new NotificationListAdapter();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mirrors onSaveInstanceState: it restores the language (default "ko"), the global server
        // URLs and the data manager's own saved state. A missing URL key sets the static field to
        // null.
        if (savedInstanceState != null) {
            mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
            MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
            MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");

            Context appContext = getActivity().getApplicationContext();
            CMcDataManager dataManager = CMcDataManager.getInstance(appContext);
            if (dataManager != null)
                dataManager.loadInstanceState();
        }

        // The flipper is both the root view that is returned and the container searched for the
        // refresh layout, the list and the error text.
        mViewFlipper = (ViewFlipper) inflater.inflate(R.layout.listview_pager, container, false);

        mSwipeRefreshLayout = (CustomSwipeToRefresh) mViewFlipper.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        mRecyclerView = (RecyclerView) mViewFlipper.findViewById(R.id.id_shoplist);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The child count is the number of rows currently laid out, which serves as the
                // visible item count.
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Fires once the last visible row is within three rows of the end.
                // For example, with 23 items, first visible 10 and 10 visible, 10 + 10 >= 23 - 3,
                // so a request is made. The second test keeps a list that already fits on screen
                // from triggering.
                if (mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount - 3 && mVisibleItemCount < mTotalItemCount && !mLoadingMore) {
                    int numItem = mAdapter.getCount();

                    // Skip if a load was already requested for this position and count
                    if (mFirstVisibleItem != mLastSavedFirstVisibleItem || numItem != mLastSavedCount) {
                        mLastSavedFirstVisibleItem = mFirstVisibleItem;
                        mLastSavedCount = numItem;

                        // The next page starts at the number of shops already held across all
                        // groups, not at the number of date rows.
                        int startNumber = mAdapter.getStartNumber();

                        MainNotificationFragment fragment = (MainNotificationFragment) getParentFragment();
                        if (fragment != null && fragment instanceof MainNotificationFragment)
                            fragment.getNotifList(startNumber);
                    }
                }
            }
        });
        return mViewFlipper;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows on return, so the date titles ("today", "yesterday") are computed again
        // against the current time.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones read back in onCreateView, and the data manager saves its own
        // state next to them.
        outState.putString("state_currentlanguage", mCurrentLang);
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

        Context appContext = getActivity().getApplicationContext();
        CMcDataManager dataManager = CMcDataManager.getInstance(appContext);
        if (dataManager != null)
            dataManager.saveInstanceState();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void scrollToTop() {
        try {
            if (mRecyclerView != null) {
                // Scroll to first position
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same instant moved to 00:00:00.000 in the default time zone; for example,
     * 2024-03-05 17:42:10 becomes 2024-03-05 00:00:00.
     */
    public Date getZeroTimeDate(Date fecha) {
        Date res = fecha;
        Calendar calendar = Calendar.getInstance();

        calendar.setTime( fecha );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        res = calendar.getTime();
        return res;
    }

    public String getBetweenDates(String notificationDate){
        String SUNDAY = getString(R.string.sunday);
        String MONDAY = getString(R.string.monday);
        String TUESDAY = getString(R.string.tuesday);
        String WEDNESDAY = getString(R.string.wednesday);
        String THURSDAY = getString(R.string.thursday);
        String FRIDAY = getString(R.string.friday);
        String SATURDAY = getString(R.string.saturday);

        try {
            Date currDate = new Date();

            // Parsing "yyyy-MM-dd" gives local midnight of that day, while currDate keeps the
            // current time of day, so diff includes the hours elapsed today.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date oldDate = df.parse(notificationDate);

            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(currDate);

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(oldDate);

            long milliseconds1 = calendar1.getTimeInMillis();
            long milliseconds2 = calendar2.getTimeInMillis();
            long diff = milliseconds1 - milliseconds2;

            // ex. Tuesday, 12 August
            String titleStr = null;
            // Integer division truncates toward zero. If it is 15:00 now, today's date gives 15 h,
            // so 0 and "today". Yesterday's date gives 39 h, so 1 and "yesterday". A date three
            // days ago gives 87 h, so 3, and is formatted. A date later today or tomorrow within
            // 24 h also truncates to 0.
            long diffDays = diff / (24 * 60 * 60 * 1000);
            if(diffDays == 0){
                titleStr = getString(R.string.today);
            }else if(diffDays == 1){
                titleStr = getString(R.string.yesterday);
            }else {
                Locale locale = Locale.ENGLISH;
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM", locale);
                // If mCurrentLang is null, the exception thrown here is caught below and the
                // method returns null, which the row then shows as its title.
                if (mCurrentLang.equalsIgnoreCase("ko") || mCurrentLang.equalsIgnoreCase("kr")) {
                    locale = Locale.KOREAN;
                    sdf = new SimpleDateFormat("MMMM d일 (EEEE)", locale);
                }

                titleStr = sdf.format(oldDate);
            }

            return titleStr;
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when both strings parse and fall on the same calendar day; null or
     * unparseable input gives false.
     */
    public boolean isSameDate(String notificationDate, String shopDate){
        try {
            if(notificationDate != null && shopDate != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date oldDate = df.parse(notificationDate);
                Date strDate = df.parse(shopDate);

                // returns +ve if oldDate is newer than strDate
                if(getZeroTimeDate(oldDate).compareTo(getZeroTimeDate(strDate)) == 0){
                    return true;
                }
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resets paging to a clean state, which shows the footer, empties the adapter and clears the
     * saved request position so that the next scroll trigger is not suppressed. It then asks the
     * parent for the page starting at 0.
     */
    private void refreshList() {
        Log.d(CMcConstant.TAG, "refreshList");
        showError(null, false);

        mLoadingMore = false;
        if (mAdapter != null) {
            mAdapter.setHidden(false);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
        mLastSavedFirstVisibleItem = -1;
        mLastSavedCount = -1;

        MainNotificationFragment fragment = (MainNotificationFragment) getParentFragment();
        if (fragment != null && fragment instanceof MainNotificationFragment)
            fragment.getNotifList(0);

        // The spinner is stopped straight after the request is issued, without waiting for the
        // parent to deliver data.
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The message is set only when the view is shown; hiding it leaves the old text in place.
     */
    private void showError(String msg, boolean isVisible) {
        if (mViewFlipper != null) {
            TextView txtErrorMsg = (TextView) mViewFlipper.findViewById(R.id.id_txtErrorMsg);
            if (txtErrorMsg != null) {
                if (isVisible) {
                    txtErrorMsg.setVisibility(View.VISIBLE);
                    txtErrorMsg.setText(msg);
                }
                else {
                    txtErrorMsg.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void fragmentClicked() {
    }

    /**
     * Passing true hides the loading footer.
     */
    public void setHidden(boolean hidden) {
        if (mAdapter != null) {
            mAdapter.setHidden(hidden);
        }
    }

    /**
     * Counts shops across all date groups, not rows; it is 0 before the adapter exists.
     */
    public int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * Decides footer visibility after the parent has added a page. With 20 held out of 50 and
     * shopCount 10, the footer stays visible. With 50 of 50, it is hidden. With 20 of 50 but
     * shopCount 0, it is hidden because the last page added nothing. It requires mAdapter to be
     * non-null.
     */
    public void updateList(int totalCount, int shopCount) {
        boolean enableFooter = true;
        int currentNumber = mAdapter.getCount();
        if (currentNumber < totalCount) {
            enableFooter = false;
            mLoadingMore = false;
            if (shopCount == 0 && currentNumber > 0)
                enableFooter = true;
        }

        mAdapter.setHidden(enableFooter);
        mAdapter.notifyDataSetChanged();
    }

    public void clear() {
        if (mAdapter != null)
            mAdapter.clear();
    }

    public void add(CShop shop) {
        if (mAdapter != null)
            mAdapter.add(shop);
    }

    /**
     * Holds one CNotifItemList per calendar day in arrival order. Each group becomes one row, and
     * a footer row is appended unless it is hidden.
     */
    private class NotificationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private boolean mFooterHidden = false;
        private ArrayList<CNotifItemList> mNotifItems;

        private Drawable mEmptyDrawable;

        public NotificationListAdapter() {
            try {
                Resources resources = NotificationFragment.this.getResources();
                // This placeholder is passed to each PhotoView to show until its remote image is
                // set.
                mEmptyDrawable = resources.getDrawable(R.drawable.photo_placeholder);
                mNotifItems = new ArrayList<>();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;

            // Only the two types returned by getItemViewType are handled; any other type would
            // give a null holder.
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loading, parent, false);
                vh = new FooterHolder(view);
            }
            else if (viewType == TYPE_NOTIF) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_notif_group_list, parent, false);
                vh = new NotifHolder(view);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (holder instanceof FooterHolder) {
                    FooterHolder footerHolder = (FooterHolder) holder;
                    footerHolder.setHidden(mFooterHidden);
                }
                else {
                    NotifHolder notifHolder = (NotifHolder) holder;
                    // Position maps straight to the group index; the footer never reaches this
                    // branch because its holder type is checked first.
                    CNotifItemList item = mNotifItems.get(position);

                    // The row's tag carries the group's date string, which mClickListen parses to
                    // build the detail screen.
                    if (mClickListen != null) {
                        notifHolder.mView.setTag(item.getNotifDate());
                        notifHolder.mView.setOnClickListener(mClickListen);
                    }
                    String notifDate = item.getNotifDate();
                    if (notifDate != null) {
                        String titleStr = getBetweenDates(notifDate);
                        notifHolder.mTextView.setText(titleStr);
                    }
                    ArrayList<CShop> arrayList = item.getItemList();
                    if (arrayList != null && arrayList.size() > 0)
                        notifHolder.setItemList(arrayList);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Gives the group count plus one footer, or the group count alone when the footer is
            // hidden; three groups give 4 or 3.
            int size = mNotifItems.size() + 1;
            if (mFooterHidden == true)
                size--;
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = TYPE_NOTIF;

            // Index size is one past the last group, which exists only while the footer is counted
            // in getItemCount.
            if (position == mNotifItems.size()) {
                viewType = TYPE_FOOTER;
            }
            return viewType;
        }

        /**
         * Sums the sizes of all group lists, skipping null lists, so the result is a shop total
         * usable as a paging offset.
         */
        public int getCount() {
            int count = 0;
            for (CNotifItemList item : mNotifItems) {
                ArrayList<CShop> arrayList = item.getItemList();
                if (arrayList != null)
                    count += arrayList.size();
            }
            return count;
        }

        public int getStartNumber() {
            int startNumber = 0;
            startNumber = getCount();
            return startNumber;
        }

        /**
         * A shop whose store id already appears in any group is ignored. Otherwise it joins the
         * first group dated the same day, or else a new group appended at the end, so groups keep
         * the order in which their first shop arrived. The caller must notify the adapter
         * afterwards.
         */
        public void add(CShop shop) {
            boolean alreadyExist = false;

            for (CNotifItemList item : mNotifItems) {
                ArrayList<CShop> shopList = item.getItemList();
                for (CShop child : shopList) {
                    if (child.getStoreId() == shop.getStoreId()) {
                        alreadyExist = true;
                        break;
                    }
                }
            }

            if (alreadyExist == false) {
                boolean bUpdate = false;
                for (CNotifItemList item : mNotifItems) {
                    String notifDate = item.getNotifDate();
                    if (isSameDate(notifDate, shop.getNotifDate()) == true) {
                        item.addNotifItem(shop);
                        bUpdate = true;
                        break;
                    }
                }
                if (bUpdate == false) {
                    CNotifItemList newItem = new CNotifItemList();
                    newItem.setNotifDate(shop.getNotifDate());
                    newItem.addNotifItem(shop);

                    mNotifItems.add(newItem);
                }
            }
        }

        public void setHidden(boolean hidden) {
            mFooterHidden = hidden;
            // Notifying here makes the footer appear or disappear even when no items changed.
            notifyDataSetChanged();
        }

        /**
         * Empties each group's own shop list before dropping the groups, so any holder still
         * referring to those lists sees them empty.
         */
        public void clear() {
            for (CNotifItemList item : mNotifItems) {
                ArrayList<CShop> shopList = item.getItemList();
                if (shopList != null)
                    shopList.clear();
            }
            mNotifItems.clear();
        }

        /**
         * Uses GONE rather than INVISIBLE so a hidden footer takes no space.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {
            public View mView;

            public FooterHolder(View view) {
                super(view);
                mView = view;
            }

            public void setHidden(boolean hidden) {
                if (hidden)
                    mView.setVisibility(View.GONE);
                else
                    mView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each row holds five alternative layouts, one per shop count from 1 to 5 or more. All
         * start GONE, and setItemList shows exactly one.
         */
        public class NotifHolder extends RecyclerView.ViewHolder {
            public View mView;
            public TextView mTextView;
            public LinearLayout mNotif_layout1;
            public LinearLayout mNotif_layout2;
            public LinearLayout mNotif_layout3;
            public LinearLayout mNotif_layout4;
            public LinearLayout mNotif_layout5;

            public NotifHolder(View view) {
                super(view);
                mView = view;

                mTextView = (TextView) view.findViewById(R.id.notif_title);

                mNotif_layout1 = (LinearLayout) view.findViewById(R.id.notif_layout1);
                if (mNotif_layout1 != null)
                    mNotif_layout1.setVisibility(View.GONE);
                mNotif_layout2 = (LinearLayout) view.findViewById(R.id.notif_layout2);
                if (mNotif_layout2 != null)
                    mNotif_layout2.setVisibility(View.GONE);
                mNotif_layout3 = (LinearLayout) view.findViewById(R.id.notif_layout3);
                if (mNotif_layout3 != null)
                    mNotif_layout3.setVisibility(View.GONE);
                mNotif_layout4 = (LinearLayout) view.findViewById(R.id.notif_layout4);
                if (mNotif_layout4 != null)
                    mNotif_layout4.setVisibility(View.GONE);
                mNotif_layout5 = (LinearLayout) view.findViewById(R.id.notif_layout5);
                if (mNotif_layout5 != null)
                    mNotif_layout5.setVisibility(View.GONE);
            }

            /**
             * Maps the group size and a shop's index to an image slot in the matching layout; a
             * size of 0 gives null. With five or more shops, index 4 and every later index all map
             * to the fifth slot, so with 7 shops the last one bound there is what remains.
             */
            private PhotoView getPhotoView(int size, int position) {
                PhotoView photoView = null;
                if (size == 1) {
                    photoView = (PhotoView) mNotif_layout1.findViewById(R.id.l1_image1);
                }
                else if (size == 2) {
                    if (position == 0) {
                        photoView = (PhotoView) mNotif_layout2.findViewById(R.id.l2_image1);
                    }
                    else {
                        photoView = (PhotoView) mNotif_layout2.findViewById(R.id.l2_image2);
                    }
                }
                else if (size == 3) {
                    if (position == 0) {
                        photoView = (PhotoView) mNotif_layout3.findViewById(R.id.l3_image1);
                    }
                    else if (position == 1) {
                        photoView = (PhotoView) mNotif_layout3.findViewById(R.id.l3_image2);
                    }
                    else {
                        photoView = (PhotoView) mNotif_layout3.findViewById(R.id.l3_image3);
                    }
                }
                else if (size == 4) {
                    if (position == 0) {
                        photoView = (PhotoView) mNotif_layout4.findViewById(R.id.l4_image1);
                    }
                    else if (position == 1) {
                        photoView = (PhotoView) mNotif_layout4.findViewById(R.id.l4_image2);
                    }
                    else if (position == 2) {
                        photoView = (PhotoView) mNotif_layout4.findViewById(R.id.l4_image3);
                    }
                    else {
                        photoView = (PhotoView) mNotif_layout4.findViewById(R.id.l4_image4);
                    }
                }
                else if (size >= 5) {
                    if (position == 0) {
                        photoView = (PhotoView) mNotif_layout5.findViewById(R.id.l5_image1);
                    }
                    else if (position == 1) {
                        photoView = (PhotoView) mNotif_layout5.findViewById(R.id.l5_image2);
                    }
                    else if (position == 2) {
                        photoView = (PhotoView) mNotif_layout5.findViewById(R.id.l5_image3);
                    }
                    else if (position == 3) {
                        photoView = (PhotoView) mNotif_layout5.findViewById(R.id.l5_image4);
                    }
                    else {
                        photoView = (PhotoView) mNotif_layout5.findViewById(R.id.l5_image5);
                    }
                }

                if (photoView != null) {
                    // Applied on every lookup, so recycled views always end up with rounded
                    // corners.
                    photoView.setRoundedCorner(true);
                }
                return photoView;
            }

            public void setItemList(ArrayList<CShop> arrayList) {
                CCategory category = null;
                CShopImage image = null;
                PhotoView photoView = null;

                try {
                    // Rows are recycled, so all layouts are hidden before the one for this size is
                    // shown, clearing the layout from the previous binding.
                    mNotif_layout1.setVisibility(View.GONE);
                    mNotif_layout2.setVisibility(View.GONE);
                    mNotif_layout3.setVisibility(View.GONE);
                    mNotif_layout4.setVisibility(View.GONE);
                    mNotif_layout5.setVisibility(View.GONE);

                    int size = arrayList.size();
                    if (size == 1)
                        mNotif_layout1.setVisibility(View.VISIBLE);
                    else if (size == 2)
                        mNotif_layout2.setVisibility(View.VISIBLE);
                    else if (size == 3)
                        mNotif_layout3.setVisibility(View.VISIBLE);
                    else if (size == 4)
                        mNotif_layout4.setVisibility(View.VISIBLE);
                    else if (size >= 5)
                        mNotif_layout5.setVisibility(View.VISIBLE);

                    int position = 0;
                    for (CShop shop : arrayList) {
                        boolean bImageSet = false;
                        photoView = getPhotoView(size, position);

                        // A shop's large image is preferred and set only when it has a non-empty
                        // download path and a slot was found; otherwise the category thumbnail is
                        // used.
                        if ((image = shop.getLargeImage()) != null) {
                            String imageName = image.getImageName();
                            String imageDownloadPath = image.getImageDownloadPath();
                            if (imageDownloadPath != null && imageDownloadPath.length() > 0) {
                                // A malformed path throws here; the catch below then ends the
                                // loop, so the remaining shops in the group get no image.
                                URL url = new URL(imageDownloadPath);
                                if (photoView != null) {
                                    photoView.setImageURL(url, imageName, true, mEmptyDrawable);
                                    bImageSet = true;
                                }
                            }
                        }

                        if (bImageSet == false) {
                            Bitmap bitmap = null;
                            // Falls back to the root category only when the shop's own category is
                            // unknown and the root id is positive.
                            category = mDataManager.getCategory(shop.getCategoryId());
                            if (category == null && shop.getRootCategoryId() > 0)
                                category = mDataManager.getCategory(shop.getRootCategoryId());
                            if (category != null)
                                bitmap = category.getThumbnail();
                            if (bitmap != null) {
                                if (photoView != null)
                                    photoView.setImageBitmap(bitmap);
                            }
                        }
                        position++;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created with the fragment instance, so it is already set when onBindViewHolder attaches it
     * to rows. An unparseable tag throws, is printed, and no screen opens.
     */
    public View.OnClickListener mClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String tag = (String) v.getTag();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date oldDate = df.parse(tag);
                // Parsing and formatting back normalises the tag to plain "yyyy-MM-dd", so any
                // text after the date in the tag is dropped.
                String notificationDate = df.format(getZeroTimeDate(oldDate));

                Intent intent = new Intent(getActivity(), NotificationItemActivity.class);
                // If NotificationItemActivity is already in the task, activities above it are
                // cleared, and an instance already on top receives the intent through onNewIntent
                // rather than being recreated.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The title uses the same today, yesterday or full date wording as the row header.
                intent.putExtra("title", getBetweenDates(notificationDate));
                intent.putExtra("date", notificationDate);
                startActivity(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
