/*
 * Fills the shop detail screen from mCurrentShop in one pass of UpdateView. That pass covers the
 * back button and title, names and dates, distance, the description (a WebView for HTML, linkified
 * text otherwise), the comment or review list, an auto-scrolling image pager with a page
 * indicator, a contact list whose rows launch actions, the map and the business-hour block.
 * Adapters, the footer and the day-button list live in fields. They are created on the first call
 * and emptied or refilled on later calls, so UpdateView can run again on the same views.
 * mDataManager, mAdManager, mButtonList, mCurrentLang and the two listener fields must be set
 * before UpdateView runs, because it dereferences them.
 */
package au.com.cydaro.mycityko;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.MyCityListView;
import au.com.cydaro.mycity.widget.PageControl;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailViewActivity extends BaseFragmentActivity implements
        OnMapReadyCallback,
        OnLikeListener,
        OnAnimationEndListener {

    private CMcDataManager mDataManager;
    /**
     * Receives one impression per advertising image shown in the gallery, keyed by the image
     * sequence number and the tag "D".
     */
    private CMcAdvertiseManager mAdManager;

    /**
     * Copied from the shop on every UpdateView and read later by the review footer's click handler
     * when it opens the review board.
     */
    private int mCategoryId;
    private CShop mCurrentShop;

    /**
     * Set to the gallery pager each time the gallery is shown; the weak reference does not keep
     * the pager alive once its views are released.
     */
    private WeakReference<ViewPager2> mGalleryReference;

    /**
     * Page indicator sized to the image count and moved to the selected page by the pager
     * callback.
     */
    private PageControl mPageCtrl;
    /**
     * Created on the first UpdateView that shows contacts; later calls clear it and add the new
     * rows instead of replacing it.
     */
    private ContactAdapter mContactAdapter;

    /**
     * Footer row inflated together with the review adapter and hidden at first; a click on it
     * reaches the list listener with id -1.
     */
    private View mFooter;
    private ReviewAdapter mReviewAdapter;
    private MyCityListView mReviewListView;
    /**
     * Cached result of getCmtReviewType(): 0 or 2 keeps the comment labels, any other value
     * switches to review labels, and 1 or 10 also sets a list offset height of 10.
     */
    private int mCmtReviewType;

    /**
     * Day buttons of the business-hour block in Monday-to-Sunday order; cleared and refilled on
     * every UpdateView so repeated calls never duplicate entries.
     */
    private ArrayList<Button> mButtonList;

    private String mCurrentLang;
    /**
     * Day number taken from the business hours for today; nSelectedDay starts at the same value
     * before updateDayButton runs.
     */
    private int nCurrentDay;
    private int nSelectedDay;
    /**
     * Non-null only while the map is shown; cleared when the shop has no usable location.
     */
    private MapView mMapView;
    /**
     * Handed to MapView.onCreate so the map can restore its own state.
     */
    private Bundle mSavedInstanceState;
    /**
     * When true, the back button finishes with RESULT_OK; otherwise the result is left as it was.
     */
    private boolean mIsChangedCollectStatus;
    WebView mWebView;

    /**
     * Set to true when the shop has an event title, after the event button has been relabelled for
     * editing.
     */
    private boolean bEventEditMode = false;

    /**
     * Used to open both the review board and a single review, so their results come back to this
     * activity.
     */
    private ActivityResultLauncher<Intent> refreshResultLauncher;

    /**
     * Attached to the comment/review add button each time the section is shown.
     */
    View.OnClickListener onBtnCmtReviewEvent;

    /**
     * Attached as the touch listener of every day button collected into mButtonList.
     */
    View.OnTouchListener onBtnTouchBusinessHour;

    /**
     * Shows a mixed list of header and contact rows; each Item builds its own row view, so this
     * adapter only routes by position.
     */
    private class ContactAdapter extends ArrayAdapter<Item> {

        private LayoutInflater inflater;

        public ContactAdapter(Context context, List<Item> items) {
            super(context, 0, items);
            inflater = LayoutInflater.from(context);
        }

        /**
         * One view type per RowType constant, so the ListView keeps separate recycle pools for
         * headers and contact rows.
         */
        @Override
        public int getViewTypeCount() {
            return RowType.values().length;
        }

        /**
         * The ordinal acts as the view type, so a convertView handed to an Item was built by an
         * Item of the same kind; that is why getView can reuse it without checking its layout.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(inflater, convertView);
        }

    }

    /**
     * Separator row; UpdateView adds it with an empty name only between the contact rows and the
     * address row.
     */
    private class Header implements Item {
        private final String name;

        public Header(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }

        /**
         * Reuses convertView when given; the ListView only passes one of the same view type, so it
         * already holds R.id.separator.
         */
        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;
            if (convertView == null) {
                // Inflated with no parent, so layout parameters from the row's root element are
                // not applied.
                view = (View) inflater.inflate(R.layout.cell_contact_header, null);
            } else {
                view = convertView;
            }
            TextView text = (TextView) view.findViewById(R.id.separator);
            text.setText(name);
            return view;
        }
    }

    /**
     * Contact row whose drawable id also serves as the action key in the contact list's click
     * handler, and whose title is the value dialled, mailed or opened.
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

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }

        /**
         * Both views are looked up with null checks, so a recycled or alternative layout lacking
         * one of them still shows the other.
         */
        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;
            if (convertView == null) {
                view = (View) inflater.inflate(R.layout.cell_contact_list, null);
            } else {
                view = convertView;
            }
            TextView textView = (TextView) view.findViewById(R.id.contactName);
            if (textView != null) textView.setText(title);
            ImageView imageView = (ImageView) view.findViewById(R.id.contactImage);
            if (imageView != null) imageView.setImageResource(imageId);
            return view;
        }
    }

    /**
     * Common row contract: getViewType must return a RowType ordinal below getViewTypeCount, or
     * the ListView's recycling breaks.
     */
    private interface Item {
        public int getViewType();

        public View getView(LayoutInflater inflater, View convertView);
    }

    private void UpdateView() {
        // With no shop loaded, every section is skipped and only the toolbar actions are set.
        if (mCurrentShop != null) {

            // A blocked store hides the image gallery and the whole contact block further down.
            boolean isBlockedUGC = mDataManager.isBlockedUGC(mCurrentShop.getStoreId());

            int categoryId = mCurrentShop.getCategoryId();
            mCategoryId = categoryId;
            int type = getCmtReviewType();
            mCmtReviewType = type;

            // The listener is set again on every call, so the latest mIsChangedCollectStatus is
            // read when the button is pressed.
            ImageButton imgBtn1 = setCustomImageButton(R.drawable.btnback, false);
            if (imgBtn1 != null) {
                imgBtn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mIsChangedCollectStatus == true) {
                            setResult(RESULT_OK, null);
                        }
                        finish();
                    }
                });
            }

            String boardTitle = getBoardTitleText();
            setCustomTitle(boardTitle);


            CCategory category = mDataManager.getCategory(categoryId);

            //Display Full Address (for RealEstate only)
            String strFullAddress = CMcHelper.getShopAddressString(mCurrentShop);

            TextView txtView = (TextView) findViewById(R.id.detail_text_shopname);
            if (txtView != null) {
                // Selecting the view lets a marquee ellipsis scroll, if the layout sets one, since
                // marquee only runs on selected views.
                txtView.setSelected(true);
                txtView.setText(mCurrentShop.getName(mCurrentLang));
            }
            // Store type 5 shows administrator, address, room counts, property type and available
            // date; every other type shows a sub name and a creation date instead.
            if (mCurrentShop.getStoreType() == 5) {
                //Admin Name
                TextView txtAdminName = findViewById(R.id.detail_admin_name);
                if (txtAdminName != null) {
                    txtAdminName.setText(mCurrentShop.getAdminName());
                }

                //Address
                txtView = findViewById(R.id.detail_text_address);
                if (txtView != null && strFullAddress != null) {
                    txtView.setText(strFullAddress);
                }

                //Rooms
                int nCount = mCurrentShop.getRoomCnt();
                txtView = findViewById(R.id.room_cnt_id);
                if (txtView != null)
                    txtView.setText(String.valueOf(nCount));
                //Bathrooms
                nCount = mCurrentShop.getBathCnt();
                txtView = findViewById(R.id.bath_cnt_id);
                if (txtView != null)
                    txtView.setText(String.valueOf(nCount));
                //Garage
                nCount = mCurrentShop.getGarageCnt();
                // A negative garage count is clamped, so a value of -1 displays as 0 rather than
                // as a negative number.
                if (nCount < 0)
                    nCount = 0;     //For bad case
                txtView = findViewById(R.id.garage_cnt_id);
                if (txtView != null)
                    txtView.setText(String.valueOf(nCount));
                //Property Type
                String strProperty = mCurrentShop.getPropertyType();
                txtView = findViewById(R.id.property_type_id);
                if (strProperty != null && txtView != null)
                    txtView.setText(strProperty);

                //Available Date
                RelativeLayout availableLayout = findViewById(R.id.detail_available_date_layout);
                if (availableLayout != null) {
                    String strAvailableDate = mCurrentShop.getAvailableDate();
                    // A value of one character or less hides the whole row, as does a null one.
                    if (strAvailableDate != null && strAvailableDate.length() > 1) {
                        availableLayout.setVisibility(View.VISIBLE);
                        TextView availableDate = findViewById(R.id.detail_available_date);
                        if (availableDate != null) {
                            Date dt = null;
                            try {
                                // Parsed as year-month-day and shown in the long Korean date style
                                // inside the format string; on a parse failure the row stays
                                // visible with whatever text it had.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                dt = sdf.parse(strAvailableDate);
                                DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.KOREAN);
                                final String displayTime = df.format(dt);
                                availableDate.setText(String.format(getString(R.string.realestate_available_date), displayTime));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        availableLayout.setVisibility(View.GONE);
                    }
                }

            } else {
                TextView txtViewSubName = (TextView) findViewById(R.id.detail_text_subName);
                if (txtViewSubName != null) {
                    String subName;
                    // The sub name is the other-language name: with the language "ko" it shows the
                    // local name, otherwise the Korean one; an empty result hides the view.
                    if (mCurrentLang.equals("ko")) {
                        subName = mCurrentShop.getNameLocal();
                    } else {
                        subName = mCurrentShop.getNameKo();
                    }

                    if (subName != null && subName.length() > 0) {
                        txtViewSubName.setVisibility(View.VISIBLE);
                        txtViewSubName.setText(subName);
                    } else {
                        txtViewSubName.setVisibility(View.GONE);
                    }
                }

                txtView = (TextView) findViewById(R.id.detail_text_date);
                if (txtView != null) {
                    String date = mCurrentShop.getCreationDate();
                    String strDate = null;
                    if (date != null) {
                        // Only the part before the first space is kept, so a value such as
                        // "yyyy-MM-dd hh:mm:ss" yields its date; a value without a space gives no
                        // date part.
                        String[] temp = date.split(" ", 2);
                        if (temp.length == 2) {
                            strDate = temp[0].toString();
                        }
                    }

                    Date dt = null;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        dt = sdf.parse(strDate);
                        // Shown in the FULL date style of the locale chosen from the data
                        // manager's country code.
                        Locale curLocale = CMcHelper.getLocaleByCountryCode(mDataManager.getCountryCode());
                        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.FULL, curLocale);
                        final String displayTime = df.format(dt);

                        txtView.setText(displayTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            txtView = (TextView) findViewById(R.id.detail_text_distance);
            if (txtView != null) {
                // distanceBetween writes the distance in metres to index 0 and, with an array of
                // two, the initial bearing to index 1; only index 0 is used.
                float[] results = new float[2];
                String text = "";

                LatLng latLng = mDataManager.getLastCoordinate();
                // Without a last known coordinate the distance text is set to an empty string.
                if (latLng != null) {
                    Location.distanceBetween(latLng.latitude, latLng.longitude,
                            mCurrentShop.getLatitude(), mCurrentShop.getLongitude(), results);

                    String unit = "km";
                    String distanceBy = mDataManager.getCurrentLocale();
                    // Metres become kilometres and print with no decimals and grouping: 12,345 m
                    // gives 12.345, shown as "12 km"; in miles 12.345 / 1.60934 ≈ 7.67, shown as
                    // "8 mile".
                    float distance = results[0] / 1000;

                    double convertedDistance = 0.0;
                    if (CMcHelper.isMile(distanceBy)) {
                        convertedDistance = distance / 1.60934;
                        unit = "mile";
                        text = String.format("%,.0f", convertedDistance) + " " + unit;
                    } else {
                        text = String.format("%,.0f", distance) + " " + unit;
                    }
                }

                txtView.setText(text);
            }

            // Any failure while filling the description is caught and printed, so the remaining
            // sections are still filled in.
            try {
                TextView txtInfoView = (TextView) findViewById(R.id.shop_detail_info_txt);
                String title = mCurrentShop.getTitle(mCurrentLang);
                if (title != null && title.length() > 0) {
                    // Text with HTML tags goes to the WebView and hides the TextView; plain text
                    // does the reverse, and an empty or null description hides both.
                    if (CMcHelper.hasHTMLTags(title) == true) {
                        if (txtInfoView != null) {
                            txtInfoView.setVisibility(View.GONE);
                        }
                        if (mWebView != null) {
                            mWebView.setVisibility(View.VISIBLE);

                            String strBaseURL = getString(R.string.baseURL);
                            // The base URL resource lets relative links and images inside the HTML
                            // resolve against it.
                            mWebView.loadDataWithBaseURL(strBaseURL, title, "text/html", "utf-8", null);
                        }
                    } else {
                        if (txtInfoView != null) {
                            txtInfoView.setVisibility(View.VISIBLE);
                            txtInfoView.setText(mCurrentShop.getTitle(mCurrentLang));

                            // Turns detected web addresses, e-mail addresses and phone numbers in
                            // the plain text into tappable links.
                            Linkify.addLinks(txtInfoView, Linkify.ALL);
                        }
                        if (mWebView != null) {
                            mWebView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (txtInfoView != null) {
                        txtInfoView.setVisibility(View.GONE);
                    }
                    if (mWebView != null) {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateAttachedFileInfo();

            // Store type 1 also gets a rating bar, a review count and the event title and detail.
            if (mCurrentShop.getStoreType() == 1) {
                txtView = (TextView) findViewById(R.id.detail_ratingcount);
                if (txtView != null) {
                    // Only counts above 1 use the plural label, so both 0 and 1 are shown with the
                    // singular one.
                    String commentText = getString(mCurrentShop.getReviewCount() > 1 ? R.string.ReviewsText_En : R.string.ReviewText_En);
                    txtView.setText(mCurrentShop.getReviewCount() + " " + commentText);
                }

                RatingBar ratingBar = (RatingBar) findViewById(R.id.detail_ratingBar);
                if (ratingBar != null) {
                    ratingBar.setRating(mCurrentShop.getRating());
                }

                /*****************************************
                 *      Event Title                     *
                 *****************************************/
                TextView txtTitleView = (TextView) findViewById(R.id.shop_detail_event_title_txt);
                if (txtTitleView != null) {
                    String title = mCurrentShop.getEventTitle(mCurrentLang);
                    // A present event title relabels the event button for editing and sets edit
                    // mode; a null title only hides the title view.
                    if (title != null) {
                        txtTitleView.setVisibility(View.VISIBLE);
                        txtTitleView.setText(title);

                        Button btnEventAddButton = (Button) findViewById(R.id.btn_event_add);
                        btnEventAddButton.setText(getString(R.string.edit_event));
                        bEventEditMode = true;
                    } else {
                        txtTitleView.setVisibility(View.GONE);
                    }
                }

                /*****************************************
                 *      Event Detail                    *
                 *****************************************/
                TextView eventTextView = (TextView) findViewById(R.id.shop_detail_event_detail_txt);
                if (eventTextView != null) {
                    String eventDetail = mCurrentShop.getEventDetail(mCurrentLang);
                    // A null event detail leaves the view's existing text in place.
                    if (eventDetail != null) {
                        eventTextView.setText(eventDetail);
                    }
                }
            }

            View commentReviewView = findViewById(R.id.comment_review_id);
            // The whole comment/review section depends on the category allowing ratings or
            // comments; a missing category hides it.
            if (category != null && category.isRateCommentAvailable()) {
                if (commentReviewView != null) commentReviewView.setVisibility(View.VISIBLE);

                String title = getString(R.string.CommentsText_Ko);
                int reviewCount = mCurrentShop.getReviewCount();
                // This reads the adapter before it is cleared further down, so on a refresh the
                // first review of the previous load supplies the count. For example, a shop count
                // of 12 with a restricted total of 9 shows 9; a restricted total of 0 keeps 12.
                if (mReviewAdapter != null && mReviewAdapter.getCount() > 0) {
                    CReview review = (CReview) mReviewAdapter.items.get(0);
                    if (review != null) {
                        int restrictedCount = review.getRestrictedTotalCount();
                        if (restrictedCount > 0) {
                            reviewCount = restrictedCount;
                        }
                    }
                }
                // A count of zero keeps the plain section label instead of a number plus suffix.
                if (reviewCount > 0) {
                    title = String.format("%d%s", reviewCount, getString(R.string.comment_number_text));
                }
                String buttonTitle = getString(R.string.CommentButtonTitle);
                if (mCmtReviewType == 0 ||
                        mCmtReviewType == 2) {
                    // 댓글
                } else {
                    title = getString(R.string.ReviewText_Ko);
                    buttonTitle = getString(R.string.request_review);
                    if (reviewCount > 0) {
                        title = String.format("%d%s", reviewCount, getString(R.string.review_number_text));
                    }
                }

                TextView txtCmtReviewView = (TextView) findViewById(R.id.comment_review_txt);
                if (txtCmtReviewView != null) {
                    txtCmtReviewView.setText(title);
                }

                Button cmtReviewBtnView = (Button) findViewById(R.id.btn_comment_review_add);
                if (cmtReviewBtnView != null) {
                    cmtReviewBtnView.setOnClickListener(onBtnCmtReviewEvent);
                    cmtReviewBtnView.setText(buttonTitle);
                }

                MyCityListView reviewCmtListView = (MyCityListView) findViewById(R.id.comment_review_listview);
                mReviewListView = reviewCmtListView;
                if (reviewCmtListView != null) {
                    reviewCmtListView.setScrollingEnabled(false);

                    if (mCmtReviewType == 10 ||
                            mCmtReviewType == 1) {
                        mReviewListView.setOffsetHeight(10);
                    }

                    // The adapter and footer are created only once per list. The footer is added
                    // before setAdapter, which older ListView versions require. Later calls only
                    // empty the existing adapter.
                    if (mReviewListView.getAdapter() == null) {
                        mReviewAdapter = new ReviewAdapter(getApplicationContext(), R.layout.cell_note_list, new ArrayList<CReview>());
                        mFooter = this.getLayoutInflater().inflate(R.layout.listview_more, null);
                        mReviewListView.addFooterView(mFooter);
                        mFooter.setVisibility(View.GONE);
                        mReviewListView.setAdapter(mReviewAdapter);
                    } else {
                        mReviewAdapter.clear();
                        mReviewAdapter.notifyDataSetChanged();
                    }

                    // Registered on every call; each registration replaces the previous listener.
                    mReviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                            // Footer rows report id -1 through the ListView's header/footer
                            // wrapping, so a tap on the footer opens the full review board while a
                            // tap on a row opens that review.
                            if (id == -1) {
                                Intent i = new Intent(getApplicationContext(), MyCityBoardReviewActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.putExtra("categoryId", mCategoryId);
                                i.putExtra("seqno", mCurrentShop.getStoreId());
                                i.putExtra("type", mCurrentShop.getStoreType());
                                i.putExtra("title", mCurrentShop.getName(mCurrentLang));
                                i.putExtra("authorId", mCurrentShop.getUserid());
                                CCategory category = mDataManager.getCategory(mCategoryId);
                                if (category != null) {
                                    i.putExtra("reviewType", category.getRateCommentType());
                                }
                                refreshResultLauncher.launch(i);
                            } else {
                                CReview review = mReviewAdapter.getItem(position);
                                // Only reviews with status 0 open a detail screen; taps on other
                                // rows do nothing.
                                if (review != null && review.getReviewStatus() == 0) {
                                    Intent i = new Intent(getApplicationContext(), MyCityReviewDetailActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    i.putExtra("review", review);
                                    i.putExtra("title", mCurrentShop.getName(mCurrentLang));
                                    refreshResultLauncher.launch(i);
                                }
                            }
                        }
                    });
                }

                // Runs after the list has an adapter, or after the existing one was emptied, so
                // the reviews it puts there start from an empty list.
                updateReviewComment();
            } else {
                if (commentReviewView != null) commentReviewView.setVisibility(View.GONE);
            }


            View galleryView = findViewById(R.id.detail_image_gallery);
            ArrayList<CShopImage> images = mCurrentShop.getImages();
            // The gallery appears only with at least one image and a store that is not blocked;
            // otherwise the container is hidden.
            if (images != null && images.size() > 0 && !isBlockedUGC) {
                if (galleryView != null) galleryView.setVisibility(View.VISIBLE);
                ViewPager2 mGallery = findViewById(R.id.shopdetail_gallery);

                if (mGallery != null) {
                    // Unclipped children and two offscreen pages keep neighbouring pages built and
                    // drawn next to the current one.
                    mGallery.setClipChildren(false);
                    mGallery.setClipToPadding(false);
                    mGallery.setOffscreenPageLimit(2);
                }

                TextView txtNoPhoto = (TextView) findViewById(R.id.shopdetail_no_photo_txt);
                if (txtNoPhoto != null) {
                    txtNoPhoto.setVisibility(View.GONE);
                }

                mPageCtrl = findViewById(R.id.page_control);
                if (mPageCtrl != null) {
                    // The indicator is sized to the image list before the adapter is set, and
                    // starts at the first page.
                    mPageCtrl.setPageSize(images.size());
                    mPageCtrl.setPageIndex(0);
                }

                mGalleryReference = new WeakReference<>(mGallery);

                final RecyclerView.Adapter adapter = new PhotoPagerAdapter(images);
                mGallery.setAdapter(adapter);
                // Each call registers another callback on the pager; none are removed here.
                mGallery.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);

                        mPageCtrl.setPageIndex(position);

                        // The image is read again from the shop's list by position, so it matches
                        // the adapter only while both use the same list.
                        CShopImage imgItem = (CShopImage) mCurrentShop.getImages().get(position);
                        // Only advertising images are counted
                        if (imgItem != null && imgItem.getImageType() != 0) {
                            mAdManager.addItem(imgItem.getImageSeqNo(), "D");
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }
                });

                // Any touch pauses the automatic scrolling. Returning false still lets the pager
                // handle the swipe itself.
                mGallery.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        pauseScroll();
                        // Keep the parent from intercepting the swipe.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });

                adapter.notifyDataSetChanged();
                // Automatic scrolling starts only with two or more images, since one image has
                // nowhere to scroll.
                if (images.size() > 1) {
                    resumeScroll();
                }
            } else {
                if (galleryView != null) galleryView.setVisibility(View.GONE);
            }

            MyCityListView contactView = (MyCityListView) findViewById(R.id.detail_contact);
            // Rows are appended in a fixed order: phone, mobile, e-mail, website, video link, then
            // address.
            if (contactView != null && mCurrentShop != null && !isBlockedUGC) {

                contactView.setVisibility(View.VISIBLE);
                contactView.setScrollingEnabled(false);


                List<Item> items = new ArrayList<Item>();
                // Records whether any contact row exists, so a separator header goes before the
                // address only when something precedes it.
                boolean hasContact = false;

                String phone = mCurrentShop.getPhone();
                if (phone != null && phone.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_phone, phone));
                    hasContact = true;
                }


                String mobile = mCurrentShop.getMobile();
                if (mobile != null && mobile.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_mobile, mobile));
                    hasContact = true;
                }


                String email = mCurrentShop.getEmail();
                if (email != null && email.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_email, email));
                    hasContact = true;
                }

                String url = mCurrentShop.getWebSite();
                if (url != null && url.length() > 0) {
                    {
                        // A website that is a valid video link gets the video icon; both icons
                        // open the URL the same way when tapped.
                        if (CMcHelper.isValidVideoLink(url) == true) {
                            items.add(new ListItem(R.drawable.detail_video, url));
                        } else {
                            items.add(new ListItem(R.drawable.detail_web, url));
                        }
                    }
                    hasContact = true;
                }

                url = mCurrentShop.getVideoLink();
                if (url != null && url.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_video, url));
                    hasContact = true;
                }

                // Store types 260, 200 and 220 never show a location; for other types, a latitude
                // or longitude of exactly 0, or an invalid full address, also counts as no
                // location.
                boolean hasLocation = true;
                if (mCurrentShop.getStoreType() == 260
                        || mCurrentShop.getStoreType() == 200
                        || mCurrentShop.getStoreType() == 220) {
                    hasLocation = false;
                }

                if (hasLocation == true) {
                    if ((mCurrentShop.getLatitude() == 0 || mCurrentShop.getLongitude() == 0) || mCurrentShop.isValidFullAddress() == false) {
                        hasLocation = false;
                    }
                }

                // Check if address is available
                if (hasLocation == true) {
                    // Types 200 and 220 already have no location at this point, so in practice
                    // this excludes type 800 from the address row while it can still show the map.
                    if (mCurrentShop.getStoreType() != 200
                            && mCurrentShop.getStoreType() != 220
                            && mCurrentShop.getStoreType() != 800) {
                        String address = mCurrentShop.getAddressLine(mCurrentLang);
                        if (address != null && address.length() > 0) {
                            if (hasContact == true) {
                                items.add(new Header(""));
                            }

                            items.add(new ListItem(R.drawable.detail_address, address));
                        }
                    }
                }


                mMapView = (MapView) findViewById(R.id.mapview);
                // With a location, the map receives the saved state before getMapAsync, which
                // later calls back onMapReady on this activity; without one it is hidden and the
                // field is cleared.
                if (mMapView != null && hasLocation != false) {
                    mMapView.onCreate(mSavedInstanceState);
                    mMapView.getMapAsync(this);
                } else if (mMapView != null && hasLocation == false) {
                    mMapView.setVisibility(View.GONE);
                    mMapView = null;
                }

                // Cleared even when the business-hour block ends up hidden, so a shop without
                // hours leaves no stale buttons behind.
                mButtonList.clear();


                View businessHourContainer = findViewById(R.id.businesshour);
                if (mCurrentShop.isBusinessHourAvailable() && businessHourContainer != null) {
                    businessHourContainer.setVisibility(View.VISIBLE);
                    View businessHourView = businessHourContainer;
                    if (businessHourView != null) {
                        // Buttons are added Monday to Sunday, so list positions follow that order
                        // only while every button exists in the layout.
                        Button btn = (Button) businessHourView.findViewById(R.id.btn_mon);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_tue);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_wed);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_thu);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_fri);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_sat);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_sun);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }

                        // Defaults apply when there are no business hours: day 0 and the "not
                        // provided" text.
                        int currentDay = 0;
                        String bhInfo = getString(R.string.BH_NotProvided);

                        CBusinessHour businessHour = mCurrentShop.getBusinessHour();
                        if (businessHour != null) {
                            // Today's entry is a map with the keys bh_string, bh_open and bh_day;
                            // when there is no entry, the day number comes from getNumberForDay
                            // instead.
                            Map<String, String> todayMap = businessHour.getTodayBH(0);
                            if (todayMap != null) {
                                String bh_string = todayMap.get("bh_string");
                                String bh_open = todayMap.get("bh_open");
                                String bh_day = todayMap.get("bh_day");
                                if (bh_day != null && bh_day.length() > 0) {
                                    currentDay = Integer.parseInt(bh_day);
                                }

                                // Hours text of one character or less gives "today open/closed";
                                // longer text gives "open/closed today" followed by the hours. A
                                // missing bh_open keeps the "not provided" default.
                                if (bh_string == null || bh_string.length() <= 1) {
                                    if (bh_open != null) {
                                        // Only "yes", in any letter case, counts as open; any
                                        // other non-null value counts as closed.
                                        if (bh_open.equalsIgnoreCase("yes")) {
                                            bhInfo = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_open));
                                        } else {
                                            bhInfo = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_closed));
                                        }
                                    }
                                } else {
                                    if (bh_open != null) {
                                        if (bh_open.equalsIgnoreCase("yes")) {
                                            bhInfo = String.format("%s %s %s", getString(R.string.BH_Open), getString(R.string.BH_today), bh_string);
                                        } else {
                                            bhInfo = String.format("%s %s %s", getString(R.string.BH_Closed), getString(R.string.BH_today), bh_string);
                                        }
                                    }
                                }
                            } else {
                                currentDay = businessHour.getNumberForDay();
                            }
                        }

                        TextView txtView2 = (TextView) businessHourView.findViewById(R.id.businesshour_info);
                        if (txtView2 != null) {
                            txtView2.setText(bhInfo);
                        }

                        nCurrentDay = currentDay;
                        // The selected day starts at today before updateDayButton runs.
                        nSelectedDay = nCurrentDay;

                        // Public-holiday type 9 hides the divider and holiday line; type 1 shows
                        // holidays as open and any other type as closed.
                        if (businessHour.getPhType() == 9) {
                            View viewDivider = businessHourView.findViewById(R.id.businesshour_divider);
                            if (viewDivider != null) viewDivider.setVisibility(View.GONE);
                            View viewPublicHoliday = businessHourView.findViewById(R.id.publicholiday_info);
                            if (viewPublicHoliday != null) viewPublicHoliday.setVisibility(View.GONE);
                        } else {
                            TextView txtView3 = (TextView) businessHourView.findViewById(R.id.publicholiday_info);
                            if (txtView3 != null) {
                                String localPH = businessHour.getPhType() == 1 ? String.format("%s: %s", getString(R.string.BH_PublicHoliday), getString(R.string.BH_Open))
                                        : String.format("%s: %s", getString(R.string.BH_PublicHoliday), getString(R.string.BH_Closed));
                                txtView3.setText(localPH);
                            }
                        }

                        updateDayButton();
                    }
                } else {
                    if (businessHourContainer != null) businessHourContainer.setVisibility(View.GONE);
                }


                // Add to contact list view
                if (mContactAdapter == null) {
                    mContactAdapter = new ContactAdapter(getApplicationContext(), items);
                    contactView.setAdapter(mContactAdapter);
                    contactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                            Item item = mContactAdapter.getItem(position);
                            // Header rows are not ListItems and so ignore taps; each ListItem's
                            // drawable id picks the action.
                            if (item != null && item instanceof ListItem) {
                                ListItem listItem = (ListItem) item;
                                try {
                                    switch (listItem.imageId) {
                                        case R.drawable.detail_email:
                                            // The e-mail is sent through a chooser, with the shop
                                            // name in square brackets as the subject and a fixed
                                            // body string.
                                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                            emailIntent.setType("plain/text");
                                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{listItem.title});
                                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + mCurrentShop.getName(mCurrentLang) + "]");
                                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_title));
                                            startActivity(Intent.createChooser(emailIntent, ""));
                                            break;
                                        case R.drawable.detail_address:
                                            findWay();
                                            break;
                                        case R.drawable.detail_phone:
                                        case R.drawable.detail_mobile:
                                            // ACTION_DIAL only fills in the dialler with the
                                            // number and does not place the call.
                                            Uri uri = Uri.parse("tel:" + listItem.title);
                                            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, uri);
                                            startActivity(phoneIntent);
                                            break;
                                        case R.drawable.detail_web:
                                        case R.drawable.detail_video:
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(listItem.title));
                                            startActivity(webIntent);
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    mContactAdapter.clear();
                    for (Item item : items) {
                        mContactAdapter.add(item);
                    }
                }
                // Called on both paths, so the list redraws with the new rows on the first call
                // and on refreshes.
                mContactAdapter.notifyDataSetChanged();
            } else {
                if (contactView != null) contactView.setVisibility(View.GONE);
            }
        }

        // Runs on every call, including when no shop is loaded.
        setToolbarButtonAction();
    }
}
