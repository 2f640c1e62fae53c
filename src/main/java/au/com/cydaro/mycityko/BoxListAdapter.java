/*
 * Turns a flat sequence of CShop records into RecyclerView rows: each row is a list of shops held
 * in mListItems, and a loading footer follows the last row unless it is hidden. add() does the
 * grouping, packing countable shops into rows of up to maxColoume cells in box layout and giving
 * every other shop a row of its own. getItemViewType maps the layout type of a row's first shop to
 * a view type, onCreateViewHolder builds the matching cell, and onBindViewHolder fills it, often
 * from that shop's first inner shop. Group rows save their scroll offset back into their shop, and
 * pager calls go to the last created MainListPager.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CPoll;
import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.CardViewItem;
import au.com.cydaro.mycity.widget.CategoryShortcut;
import au.com.cydaro.mycity.widget.GroupItemView;
import au.com.cydaro.mycity.widget.ListViewItem;
import au.com.cydaro.mycity.widget.MainListPager;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.TopCropImageView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class BoxListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; the numbers
     * only need to differ from each other. TYPE_NORMAL is also the fallback for empty rows and
     * unknown layout types, and TYPE_FOOTER marks the extra row at index mListItems.size().
     */
    private static final int TYPE_NORMAL = 1000;
    private static final int TYPE_FOOTER = -1;
    private static final int TYPE_MAIN = 1500;
    private static final int TYPE_ADV = 2000;
    private static final int TYPE_NOTIFICATION = 2100;
    private static final int TYPE_TEXT_NEWS = 2200;
    private static final int TYPE_GROUP = 3000;
    private static final int TYPE_GROUP_CATE = 3100;
    private static final int TYPE_GROUP_HL = 3200;
    private static final int TYPE_GROUP_CMT = 3300;
    private static final int TYPE_GROUP_ADV = 3400;
    private static final int TYPE_LIST = 4000;
    private static final int TYPE_LIST_ADV = 4010;
    private static final int TYPE_REALESTATE = 4100;

    /**
     * Cells per row in box layout. add() fills rows up to this size, box-mode binding pads shorter
     * rows with placeholder shops up to it, and getCount multiplies the row count by it.
     */
    private static int maxColoume = 2;
    private static int mMaxStringWidth = 150;
	private Context mContext;
    private CMcDataManager mDataManager;
    /**
     * One entry per adapter row, footer excluded. In box mode a row holds up to maxColoume shops
     * and may contain placeholder shops whose store id is -1; in list mode each row holds a single
     * shop.
     */
    private ArrayList<ArrayList<CShop>> mListItems;
    /**
     * Read from the "setting_option_view_type" preference in the constructor and again in clear().
     * It selects both how add() groups items and whether DefaultHolder rows draw one list item or
     * a row of cards.
     */
    private boolean mIsBoxLayout = true;
    private View.OnClickListener mClickListen;
    private View.OnLongClickListener mLongClickListen;
    private int mScreenWidth;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once in the constructor and
     * set as the background of cells so they show touch feedback.
     */
    private int mBackground;
    private TypedValue mTypedValue = new TypedValue();
    /**
     * When true, getItemCount leaves out the footer row, and a footer that is still bound hides
     * its view through FooterHolder.
     */
    private boolean mFooterHidden = false;
    private boolean mShowAll = false;
    /**
     * Expiry state of the poll bound most recently. bindAdvViewHolder seeds it from
     * CPoll.isExpired and getRemainDates can force it to true; as one field shared by all rows it
     * only describes the last poll bound.
     */
    private boolean mIsExpired = false;
    /**
     * Cache directory path with a trailing slash, built in the constructor.
     */
    private String mCurrentLang, mPATH;
    /**
     * Set each time a TYPE_MAIN holder is created, so it refers only to the most recently created
     * pager; resumeScroll and pauseScroll act on that one.
     */
    private MainListPager mMainListPager;

    /**
     * All setup runs inside one try: if a step throws, the trace is printed and the fields after
     * it keep their defaults. A null or empty item list leaves the adapter with no rows and only
     * the footer.
     */
    public BoxListAdapter(Context context, ArrayList<CShop> item, boolean showAll) {
        try {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;

            // The preference defaults to false, so list mode is used until box layout has been
            // chosen and stored.
            SharedPreferences pref = context.getSharedPreferences("setting_option", Context.MODE_PRIVATE);
            // Has to be read before the add() loop below, because add() decides between box
            // grouping and one row per item from this flag.
            mIsBoxLayout = pref.getBoolean("setting_option_view_type", false);
            mShowAll = showAll;
            mContext = context;
            mDataManager = CMcDataManager.getInstance(context);
            mCurrentLang = mDataManager.getCurrentLang();

            mPATH = context.getCacheDir().getAbsolutePath();
            mPATH += "/";
            // Stable ids come from getItemId, which returns the position itself.
            setHasStableIds(true);
            mListItems = new ArrayList<ArrayList<CShop>>();

            // Every initial item passes through add(), so duplicates are dropped and countable
            // items are packed into rows exactly as for items added later.
            if (item != null && item.size() > 0) {
                for (CShop obj : item) {
                    add(obj);
                }
            }//item

            // A fixed width; the widths of group items are computed separately by
            // getGroupItemWidth from the real display size.
            mScreenWidth = 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One row per entry of mListItems plus the loading footer: with 5 rows this returns 6, and 5
     * once setHidden(true) has been called.
     */
    @Override
    public int getItemCount() {
        int count = mListItems.size() + 1;
        
        if (mFooterHidden)
        	count = mListItems.size();
        
        return count;
    }
    
    /**
     * The footer sits at index mListItems.size(). Other rows take their type from the layout type
     * of their first shop: 10 gives TYPE_MAIN, 1 TYPE_GROUP, 13 TYPE_GROUP_ADV, 7 TYPE_GROUP_CATE,
     * 8 TYPE_GROUP_HL, 9 TYPE_GROUP_CMT, 2 TYPE_ADV, 5 TYPE_NOTIFICATION, 6 TYPE_TEXT_NEWS, 12
     * TYPE_LIST_ADV, 4 TYPE_LIST and 11 TYPE_REALESTATE. An empty row or any other layout type,
     * such as 3, stays TYPE_NORMAL.
     */
    @Override
	public int getItemViewType(int position) {
    	int type = TYPE_NORMAL;
    	int nLayoutType = 0;
    	
    	if (position == mListItems.size()) {
    		type = TYPE_FOOTER;
    	} else {
	        ArrayList<CShop> shops = mListItems.get(position);
	        if ((shops != null) && (shops.size() > 0)) {
	            CShop shop = shops.get(0);

	            nLayoutType = shop.getLayoutType();
                if (nLayoutType == 10) {
                    type = TYPE_MAIN;
                } else if (nLayoutType == 1) {
                    type = TYPE_GROUP;
                } else if (nLayoutType == 13) {
                    type = TYPE_GROUP_ADV;
                } else if (nLayoutType == 7) {
                    type = TYPE_GROUP_CATE;
                } else if (nLayoutType == 8) {
                    type = TYPE_GROUP_HL;
                } else if (nLayoutType == 9) {
                    type = TYPE_GROUP_CMT;
                } else if (nLayoutType == 2) {
                    type = TYPE_ADV;
                } else if (nLayoutType == 5) {
                    type = TYPE_NOTIFICATION;
                } else if (nLayoutType == 6) {
                    type = TYPE_TEXT_NEWS;
                } else if (nLayoutType == 12) {
                    type = TYPE_LIST_ADV;
                } else if (shop.getLayoutType() == 4) {
                    type = TYPE_LIST;
                } else if (shop.getLayoutType() == 11) {
                    type = TYPE_REALESTATE;
                }
	        } //shops
    	}//footer
    	
        return type;
    }

    /**
     * Returns the position of the row's first shop, or null when the adapter has no rows, the
     * position is past the row count, the row is empty, or a coordinate is exactly 0. Any
     * exception, including one from an index equal to the row count, is printed and null is
     * returned.
     */
    public LatLng getItemCoordinate(int position) {
        LatLng latlng = null;

        try {
            if ((position > mListItems.size()) || (mListItems.size() == 0)) {
                return null;
            }

            ArrayList<CShop> shops = mListItems.get(position);
            if ((shops != null) && (shops.size() > 0)) {
                CShop shop;

                shop = shops.get(0);
                if (shop != null) {
                    double latitude = shop.getLatitude();
                    double longitude = shop.getLongitude();

                    // A zero in either coordinate counts as no location, so a shop with latitude 0
                    // and a set longitude also yields null.
                    if ((latitude != 0) && (longitude != 0)) {
                        latlng = new LatLng(latitude, longitude);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latlng;
    }

	/**
	 * The item count depends on this flag, so the whole list is refreshed rather than just the
	 * footer.
	 */
	public void setHidden(boolean hidden) {
		mFooterHidden = hidden;
		
		notifyDataSetChanged();
	}
	
	/**
	 * The listener is attached to cells while they are bound, so one set after binding only
	 * reaches rows when they are bound again. It is shared by every row type and finds the tapped
	 * shop through the view's tag.
	 */
	public void setOnClickListen(View.OnClickListener listen) {
		mClickListen = listen;
	}
	
	public void setOnLongClickListen(View.OnLongClickListener listen) {
		mLongClickListen = listen;
	}

	/**
	 * TYPE_MAIN is the only type not inflated from XML: a MainListPager is built directly and also
	 * stored in mMainListPager, replacing any earlier reference. Every other type inflates its own
	 * cell without attaching it to parent, and TYPE_NORMAL or any unlisted type falls back to the
	 * card-view cell handled by DefaultHolder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v = null;

        if (viewType == TYPE_MAIN) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mMainListPager = new MainListPager(mContext, inflater);
            holder = new MainItemHolder(mMainListPager);
        } else if (viewType == TYPE_ADV) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_adv_list, parent, false);
            holder = new AdvHolder(v);
        } else if (viewType == TYPE_NOTIFICATION) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_notification_list, parent, false);
            holder = new NotificationHolder(v);
        } else if (viewType == TYPE_TEXT_NEWS) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_main_news_list, parent, false);
            holder = new MainNewsHolder(v);
        } else if (viewType == TYPE_GROUP) {
        	v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_group_list, parent, false);
        	holder = new GroupHolder(v);
        } else if (viewType == TYPE_GROUP_CATE) {
        	v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_group_cate_list, parent, false);
        	holder = new GroupCateHolder(v);
        } else if (viewType == TYPE_GROUP_HL) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_group_headline_list, parent, false);
            holder = new GroupHeadlineHolder(v);
        } else if (viewType == TYPE_GROUP_CMT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_group_cmt_list, parent, false);
            holder = new GroupCmtHolder(v);
        } else if (viewType == TYPE_GROUP_ADV) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_group_adv_list, parent, false);
            holder = new GroupAdvHolder(v);
        } else if (viewType == TYPE_LIST) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category_list, parent, false);
            holder = new ListHolder(v);
        } else if (viewType == TYPE_LIST_ADV) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_list_adv, parent, false);
            holder = new ListAdvHolder(v);
        } else if (viewType == TYPE_REALESTATE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_list_realestate, parent, false);
            holder = new RealEstateHolder(v);
        } else if (viewType == TYPE_FOOTER) {
        	v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loading, parent, false);
        	holder = new FooterHolder(v);
        } else {
            // TYPE_NORMAL
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cardview_list, parent, false);
            holder = new DefaultHolder(v);
        }

        return holder;
	}
    
	/**
	 * Dispatches on the holder's class. Several branches bind from a chosen shop: the first entry
	 * of the row shop's inner list when that list is non-empty, otherwise the row shop itself.
	 * Most branches catch and print bind failures, so one bad record leaves its cell partly filled
	 * instead of stopping the list.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// The footer is rebound rather than removed, so setHidden also collapses a footer that is
		// already on screen.
		if (holder instanceof FooterHolder) {
			((FooterHolder)holder).setHidden(mFooterHidden);
		} else if (holder instanceof MainItemHolder) {
            // The pager is updated only when the row shop carries a non-empty inner list;
            // otherwise it keeps what it showed before.
            ArrayList<CShop> shops = mListItems.get(position);
            if (shops != null && shops.size() > 0) {
                CShop shop = shops.get(0);
                ArrayList<CShop> list = shop.getShopList();
                if (list != null && list.size() > 0) {
                    ((MainItemHolder)holder).updateContents(list);
                }
            }
        } else if (holder instanceof GroupHolder) {
        	GroupHolder gHolder = (GroupHolder)holder;
        	LinearLayout detailBoard = (LinearLayout)gHolder.mView.findViewById(R.id.detail_board);
        	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)detailBoard.getLayoutParams();
        	
        	// hasMargin returning true means no top margin: the first row and rows right after a
        	// group-style row sit flush, while all others get the default margin dimension. The
        	// group-style branches below apply the same rule.
        	if (hasMargin(position))
        		mlp.topMargin = 0;
        	else
        		mlp.topMargin = (int)mContext.getResources().getDimension(R.dimen.defalut_margin_size);

            LinearLayout group_layout = (LinearLayout)gHolder.mView.findViewById(R.id.group_layout);
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                CShop shop = shopList.get(0);
                String groupName = "";
                // Items split the screen into 2 columns when the header is hidden and 3 when the
                // header with its show-all button is shown.
                int nColumns = 2;
                LinearLayout groupHeader = (LinearLayout)gHolder.mView.findViewById(R.id.group_header);

                groupName = shop.getName(mCurrentLang);

                // The itap-only group is shown without a header
                if (groupName.equalsIgnoreCase(mContext.getString(R.string.itap_only_group))) {
                    groupHeader.setVisibility(View.GONE);
                } else {
                    groupHeader.setVisibility(View.VISIBLE);

                    gHolder.txtTitle.setText(groupName);
                    // A new listener replaces the previous one on each bind, so a recycled holder
                    // always opens the group of its current row. The extras carry the group's
                    // localized name, its category id, its store id as "seqno" and the fixed type
                    // "g".
                    gHolder.showAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;

                            intent = new Intent(mContext, GroupItemShowAllActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.putExtra("title", shop.getName(mCurrentLang));
                            intent.putExtra("categoryId", shop.getCategoryId());
                            intent.putExtra("seqno", shop.getStoreId());
                            intent.putExtra("type", "g");
                            mContext.startActivity(intent);
                        }
                    });
                    nColumns = 3;
                }

                // After this, getChildAt in the loop below always returns null, so a fresh
                // GroupItemView is created for each item on every bind and the row holds exactly
                // the current items.
                group_layout.removeAllViews();

                ArrayList<CShop> items = shop.getShopList();
                if ((items != null) && (items.size() > 0)) {
                    GroupItemView groupItemView;
                    int width;

                    // All items of the row share one width from getGroupItemWidth; with more items
                    // than columns the side offset is larger, so each item comes out narrower.
                    width = getGroupItemWidth(items.size(), nColumns, true);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                    int index = 0;

                    for (CShop item : items) {
                        groupItemView = (GroupItemView)group_layout.getChildAt(index);
                        if (groupItemView == null) {
                            groupItemView = new GroupItemView(mContext, item);

                            groupItemView.setBackgroundResource(mBackground);
                            groupItemView.setLayoutParams(params);
                            group_layout.addView(groupItemView);
                        }

                        groupItemView.setVisibility(View.VISIBLE);

                        try {
                            // -1 is passed as the text colour; GroupAdvHolder rows pass their
                            // parsed colour or the same -1. A failure for one item is printed and
                            // the loop carries on with the next.
                            groupItemView.setItem(item, mCurrentLang, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The tag lets the shared click listener know which shop was tapped;
                        // without a listener the freshly created views get neither.
                        if (mClickListen != null) {
                            groupItemView.setTag(item);
                            groupItemView.setOnClickListener(mClickListen);
                        }

                        index++;
                    }//for
                }

                HorizontalScrollView hs = (HorizontalScrollView)gHolder.mView.findViewById(R.id.group_scrollview);
                if (hs != null) {
                    // One scroll listener is kept per scroll view, and it writes into the shop of
                    // the current bind.
                    bindGroupScroll(hs, shop);
                    // Restores the offset the scroll listener last saved in this shop, so a
                    // recycled row reopens at the position the user left that row.
                    hs.scrollTo(shop.getGroupItemX(), 0);
                }
            }
        } else if (holder instanceof GroupCateHolder) {
        	GroupCateHolder gHolder = (GroupCateHolder)holder;
        	GridLayout group_cate_grid = (GridLayout)gHolder.mView.findViewById(R.id.group_cate_grid);
        	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)group_cate_grid.getLayoutParams();
        	
        	if (hasMargin(position))
        		mlp.topMargin = 0;
        	else
        		mlp.topMargin = (int)mContext.getResources().getDimension(R.dimen.defalut_margin_size);

            // The grid is rebuilt from scratch on every bind; shortcut views are never reused.
            group_cate_grid.removeAllViews();

            // A failure anywhere below is printed and leaves the grid with whatever cells were
            // added before it.
            try {
                ArrayList<CShop> shopList = mListItems.get(position);
                if ((shopList != null) && (shopList.size() > 0)) {
                    CShop shop = shopList.get(0);

                    ArrayList<CShop> items = shop.getShopList();
                    if (items != null) {
                        CCategory category;
                        CategoryShortcut categoryShortcut;
                        int count = items.size();
                        int nColoume = 3;
                        // Each cell gets a third of the display width, with no side offset.
                        int width = getGroupItemWidth(count, nColoume, false);
                        // Rows round up: 7 items in 3 columns need 3 rows, that is 9 cells, and
                        // the padding loop below adds the 2 missing ones. With no items the grid
                        // gets 0 rows and no cells.
                        int totalRows = (int)Math.ceil(count/(double)nColoume);
                        int index = 0;
                        int nCol = 0;    //col number

                        group_cate_grid.setColumnCount(nColoume);
                        group_cate_grid.setRowCount(totalRows);

                        while (index < count) {
                            CShop item = items.get(index);
                            // Each item starts from black, so a colour picked for one item never
                            // carries over to the next.
                            int color = mContext.getResources().getColor(R.color.black);

                            if (nCol == nColoume) {
                                nCol = 0;
                            }

                            categoryShortcut = new CategoryShortcut(mContext);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                            categoryShortcut.setBackgroundResource(mBackground);
                            categoryShortcut.setLayoutParams(params);
                            categoryShortcut.setCurrentLang(mCurrentLang);
                            // A category the data manager does not know leaves the shortcut
                            // without one; it still gets its text colour and click handling.
                            category = mDataManager.getCategory(item.getCategoryId());
                            if (category != null) {
                                categoryShortcut.setCategory(category);
                            }
                            
               		 		String groupName = item.getLocaleCode();
                		 	if (groupName != null) {
	                		 	// The locale code holds a number that picks the text color here. A
	                		 	// value that is not numeric keeps the default color.
	                		 	int nType = 0;
	                		 	try {
	                		 		nType = Integer.parseInt(groupName);
	                		 	} catch (NumberFormatException e) {
	                		 		e.printStackTrace();
	                		 	}
	                		 	
	                			if (nType == 1) {
	                				color = mContext.getResources().getColor(R.color.blue);
	                			} else if (nType == 2) {
	                				color = mContext.getResources().getColor(R.color.red);
	                			} else if (nType == 3) {
	                				color = mContext.getResources().getColor(R.color.actionbarbg_color);
	                			}
                		 	}
                		 	
                		 	categoryShortcut.setTextColor(color);

                            if (mClickListen != null) {
                                // The group's store type is copied onto the item before tagging,
                                // so the click handler sees the group's store type; this changes
                                // the item held in the shop list.
                                item.setStoreType(shop.getStoreType());
                                categoryShortcut.setTag(item);
                                categoryShortcut.setOnClickListener(mClickListen);
                            }

                            group_cate_grid.addView(categoryShortcut);

                            index++;
                            nCol++;
                        }//while

                        // This holds the grid's total cell count, rows times columns. Filler cells
                        // take the default cell background, have no tag or listener, and keep the
                        // columns of the last row aligned.
                        int lastRowCellCount = totalRows * nColoume;
                        if (index < lastRowCellCount) {
                            while (index < lastRowCellCount) {
                                categoryShortcut = new CategoryShortcut(mContext);

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                                categoryShortcut.setLayoutParams(params);
                                categoryShortcut.setBackgroundColor(mContext.getResources().getColor(R.color.list_cell_default));
                                group_cate_grid.addView(categoryShortcut);

                                index++;
                                nCol++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
       } else if (holder instanceof GroupHeadlineHolder) {
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                try {
                    CShop shop1 = shopList.get(0);
                    ArrayList<CShop> items = shop1.getShopList();
                    // The headline shows the first entry of the row shop's inner list, or the row
                    // shop itself when that list is null or empty; the tag and click listener use
                    // the same shop.
                    CShop shop = (items != null && items.size() > 0)? items.get(0) : shopList.get(0);
                    bindGroupHeadlineHolder((GroupHeadlineHolder)holder, shop, position);
                    if (mClickListen != null) {
                        ((GroupHeadlineHolder) holder).mView.setTag(shop);
                        ((GroupHeadlineHolder) holder).mView.setOnClickListener(mClickListen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (holder instanceof GroupCmtHolder) {
            GroupCmtHolder gHolder = (GroupCmtHolder)holder;
            LinearLayout detailBoard = (LinearLayout)gHolder.mView.findViewById(R.id.detail_board);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)detailBoard.getLayoutParams();

            if (hasMargin(position))
                mlp.topMargin = 0;
            else
                mlp.topMargin = (int)mContext.getResources().getDimension(R.dimen.defalut_margin_size);

            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                final CShop shop = shopList.get(0);

                // The title is a fixed string resource, not the group's name.
                gHolder.txtTitle.setText(mContext.getResources().getString(R.string.list_viewrecent_comment));
                // Clearing first means a recycled holder never keeps the comments of the row it
                // showed before; this row's items are then appended one by one.
                gHolder.resetCmts();
                ArrayList<CShop> items = shop.getShopList();
                if ((items != null) && (items.size() > 0)) {
                    try {
                        for (CShop item : items) {
                            gHolder.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Opens the full comment list for this group with SINGLE_TOP and CLEAR_TOP,
                // passing the category id and the store id as "seqno"; the listener captures the
                // shop of this bind.
                gHolder.showAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;

                        intent = new Intent(mContext, GroupCmtItemShowAllActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("categoryId", shop.getCategoryId());
                        intent.putExtra("seqno", shop.getStoreId());
                        mContext.startActivity(intent);
                    }
                });

                HorizontalScrollView hs = (HorizontalScrollView)gHolder.mView.findViewById(R.id.group_scrollview);
                if (hs != null) {
                    // Saves and restores the horizontal offset just as plain group rows do.
                    bindGroupScroll(hs, shop);
                    hs.scrollTo(shop.getGroupItemX(), 0);
                }
            }
        } else if (holder instanceof GroupAdvHolder) {
            GroupAdvHolder gHolder = (GroupAdvHolder)holder;
            LinearLayout detailBoard = (LinearLayout)gHolder.mView.findViewById(R.id.detail_board);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)detailBoard.getLayoutParams();

            if (hasMargin(position))
                mlp.topMargin = 0;
            else
                mlp.topMargin = (int)mContext.getResources().getDimension(R.dimen.defalut_margin_size);

            LinearLayout group_layout = (LinearLayout)gHolder.mView.findViewById(R.id.group_layout);
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                CShop shop = shopList.get(0);
                // The value from getTitleKo is used as the background colour and the one from
                // getTitleLocal as the title and item text colour. A value longer than one
                // character gets a leading '#' when it lacks one, so "FF336699" becomes
                // "#FF336699"; a value parseColor rejects keeps the current colour.
                String sTitle = shop.getTitleKo();

                // Handed to each GroupItemView when no text colour was parsed; as an ARGB int, -1
                // has the same bits as opaque white.
                int textColor = -1;
                int nColumns = 2;
                // Text colour and column count are only looked at when the background colour value
                // is present, so without it the row uses -1 and 2 columns.
                if ((sTitle != null) && (sTitle.length() > 1)) {
                    if (sTitle.charAt(0) != '#') {
                        sTitle =String.format("#%s", sTitle);
                    }
                    try {
                        gHolder.mBgView.setBackgroundColor(Color.parseColor(sTitle));
                    } catch (IllegalArgumentException e) {
                        // invalid colour: keep the default background
                    }

                    sTitle = shop.getTitleLocal();
                    if ((sTitle != null) && (sTitle.length() > 1)) {
                        if (sTitle.charAt(0) != '#') {
                            sTitle = String.format("#%s", sTitle);
                        }

                        try {
                            int color = Color.parseColor(sTitle);
                            textColor = color;
                            gHolder.txtTitle.setTextColor(color);
                        } catch (IllegalArgumentException e) {
                            // invalid colour: keep the default text colour
                        }
                    }

                    ArrayList<CShop> shops = shop.getShopList();
                    if ((shops != null) && (shops.size() > 0)) {
                        CShop obj = shops.get(0);

                        // A first inner shop with store type 720 switches the row to 3 columns;
                        // any other store type keeps 2.
                        if (obj.getStoreType() == 720) {
                            nColumns = 3;
                        }
                    }
                }

                String groupName = "";

                groupName = shop.getName(mCurrentLang);
                // A null or empty name leaves the title text as it was.
                if ((groupName != null) && (groupName.length() > 0)) {
                    gHolder.txtTitle.setText(groupName);
                }

                group_layout.removeAllViews();

                ArrayList<CShop> items = shop.getShopList();
                if ((items != null) && (items.size() > 0)) {
                    GroupItemView groupItemView;
                    int width;

                    width = getGroupItemWidth(items.size(), nColumns, true);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                    int index = 0;

                    for (CShop item : items) {
                        groupItemView = (GroupItemView)group_layout.getChildAt(index);
                        if (groupItemView == null) {
                            groupItemView = new GroupItemView(mContext, item);

                            groupItemView.setBackgroundResource(mBackground);
                            groupItemView.setLayoutParams(params);
                            group_layout.addView(groupItemView);
                        }

                        groupItemView.setVisibility(View.VISIBLE);

                        try {
                            groupItemView.setItem(item, mCurrentLang, textColor);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mClickListen != null) {
                            groupItemView.setTag(item);
                            groupItemView.setOnClickListener(mClickListen);
                        }

                        index++;
                    }//for
                }

                HorizontalScrollView hs = (HorizontalScrollView)gHolder.mView.findViewById(R.id.group_scrollview);
                if (hs != null) {
                    bindGroupScroll(hs, shop);
                    hs.scrollTo(shop.getGroupItemX(), 0);
                }
            }  //shoplist
        } else if (holder instanceof AdvHolder) {
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                try {
                    CShop shop1 = shopList.get(0);
                    ArrayList<CShop> items = shop1.getShopList();
                    // Same shop choice as the headline row. An exception thrown while binding, for
                    // example from a malformed image URL, skips the tag and listener below.
                    CShop shop = (items != null && items.size() > 0)? items.get(0) : shopList.get(0);
                    bindAdvViewHolder((AdvHolder)holder, shop, position);
                    if (mClickListen != null) {
                        ((AdvHolder)holder).mView.setTag(shop);
                        ((AdvHolder)holder).mView.setOnClickListener(mClickListen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (holder instanceof NotificationHolder) {
        	ArrayList<CShop> shopList = mListItems.get(position);
        	if ((shopList != null) && (shopList.size() > 0)) {
				try {
					CShop shop1 = shopList.get(0);
					ArrayList<CShop> items = shop1.getShopList();
					CShop shop = (items != null && items.size() > 0)? items.get(0) : shopList.get(0);
                    // A notification row shows only the chosen shop's localized name on a
                    // selectable background.
                    bindNotificationViewHolder((NotificationHolder)holder, shop);
	        		if (mClickListen != null) {
	                	((NotificationHolder)holder).mView.setTag(shop);
	                	((NotificationHolder)holder).mView.setOnClickListener(mClickListen);
	                }
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        } else if (holder instanceof MainNewsHolder) {
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                try {
                    CShop shop1 = shopList.get(0);
                    ArrayList<CShop> items = shop1.getShopList();
                    CShop shop = (items != null && items.size() > 0)? items.get(0) : shopList.get(0);
                    // News rows take the same chosen shop; its news type, date line, counts and
                    // image are bound in bindMainNewsViewHolder.
                    bindMainNewsViewHolder((MainNewsHolder)holder, shop);
                    if (mClickListen != null) {
                        ((MainNewsHolder)holder).mView.setTag(shop);
                        ((MainNewsHolder)holder).mView.setOnClickListener(mClickListen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (holder instanceof ListHolder) {
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                try {
                    CShop shop1 = shopList.get(0);
                    ArrayList<CShop> items = shop1.getShopList();
                    CShop shop = (items != null && items.size() > 0)? items.get(0) : shopList.get(0);
                    // The list cell shows the chosen shop with its group total count.
                    bindListViewHolder((ListHolder)holder, shop);
                    if (mClickListen != null) {
                        ((ListHolder)holder).mView.setTag(shop);
                        ((ListHolder)holder).mView.setOnClickListener(mClickListen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (holder instanceof ListAdvHolder) {
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                try {
                    CShop shop1 = shopList.get(0);
                    ArrayList<CShop> items = shop1.getShopList();
                    CShop shop = (items != null && items.size() > 0)? items.get(0) : shopList.get(0);
                    // The list advert cell shows the chosen shop with image count and video icons.
                    bindListAdvViewHolder((ListAdvHolder)holder, shop);
                    if (mClickListen != null) {
                        ((ListAdvHolder)holder).mView.setTag(shop);
                        ((ListAdvHolder)holder).mView.setOnClickListener(mClickListen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (holder instanceof RealEstateHolder) {
            ArrayList<CShop> shopList = mListItems.get(position);
            if ((shopList != null) && (shopList.size() > 0)) {
                try {
                    CShop shop1 = shopList.get(0);
                    ArrayList<CShop> items = shop1.getShopList();
                    CShop shop = (items != null && items.size() > 0)? items.get(0) : shopList.get(0);
                    // bindRealEstateViewHolder catches its own exceptions, so the tag and click
                    // listener here are always set when a listener exists.
                    bindRealEstateViewHolder((RealEstateHolder)holder, shop);
                    if (mClickListen != null) {
                        ((RealEstateHolder)holder).mView.setTag(shop);
                        ((RealEstateHolder)holder).mView.setOnClickListener(mClickListen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (holder instanceof DefaultHolder) {
		    // The root is a LinearLayout whose children switch between ListViewItem and
		    // CardViewItem with mIsBoxLayout, which clear() can change between two binds of the
		    // same holder.
		    LinearLayout mView = (LinearLayout) ((DefaultHolder)holder).mView;
            ArrayList<CShop> shops = mListItems.get(position);

            // List mode shows only the row's first shop, in a single child of weight 1 out of a
            // weight sum of 1 that fills the row.
            if (!mIsBoxLayout) {
                mView.setWeightSum(1);

                if (mView != null && mView.getChildCount() > 0) {
                    View subItem = (View) mView.getChildAt(0);

                    // A child of the other kind means the holder was last bound in box mode; all
                    // children are removed so a ListViewItem is built below.
                    if (subItem != null && !(subItem instanceof ListViewItem)) {
                        mView.removeAllViews();
                    }
                }

                // A row with no shops adds or updates nothing.
                if (shops.size() > 0) {
                    CShop shop = shops.get(0);
                    ListViewItem subView = (ListViewItem) mView.getChildAt(0);

                    if (subView == null) {
                        subView = new ListViewItem(mContext, shop, mShowAll, mCurrentLang);
                        subView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        mView.addView(subView);
                    }

                    // Shops with action type 4 are drawn through setSubListItem, all others
                    // through setItem, whose failure is printed without ending the bind.
                    if (shop.getActionType() == 4) {
                        subView.setSubListItem(shop, mCurrentLang);
                    } else {
                        try {
                            subView.setItem(shop, mCurrentLang);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (mClickListen != null) {
                        subView.setTag(shop);
                        subView.setOnClickListener(mClickListen);
                    }
                }

            } else {
                // Box mode pads the row's own list, not a copy: a row with 1 shop and maxColoume 2
                // gets one new CShop with store id -1. That placeholder stays in mListItems, where
                // add() may later replace it and getCount leaves it out.
                int  len = shops.size();

                if (len < maxColoume) {
                    for (int i = 0; i < maxColoume - len; i++) {
                        CShop cell = new CShop();
                        cell.setStoreId(-1);
                        shops.add(cell);
                    }
                }

                // Each cell has weight 1 out of a sum of maxColoume, so with 2 columns every cell,
                // placeholder included, takes half the row width.
                mView.setWeightSum(maxColoume);

                if (mView != null && mView.getChildCount() > 0) {
                    View subItem = (View)mView.getChildAt(0);

                    // A ListViewItem left from list mode is removed so the cards below are built
                    // fresh.
                    if (subItem != null && !(subItem instanceof CardViewItem)) {
                        mView.removeAllViews();
                    }
                }

                int i = 0;
                for (CShop shop : shops) {
                    // Children are reused by index, so a holder rebound for another full row keeps
                    // its CardViewItems and only rebinds them.
                    CardViewItem subView = (CardViewItem)mView.getChildAt(i);

                    if (subView == null) {
                        subView = new CardViewItem(mContext, shop, mShowAll, mCurrentLang);

                        if (shop.getStoreId() == -1) {
                            subView.setVisibility(View.INVISIBLE);
                        }

                        subView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        subView.setBackgroundResource(mBackground);
                        mView.addView(subView);
                    }

                    // Visibility is set on every bind because a reused cell may have shown a real
                    // shop before; INVISIBLE keeps its space, so the real cells keep their widths.
                    if (shop.getStoreId() == -1) {
                        subView.setVisibility(View.INVISIBLE);
                    } else {
                        subView.setVisibility(View.VISIBLE);

                        if (shop.getActionType() == 4) {
                            subView.setSubListItem(shop, mCurrentLang);
                        } else {
                            try {
                                subView.setItem(shop, mCurrentLang);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (mClickListen != null) {
                            subView.setTag(shop);
                            subView.setOnClickListener(mClickListen);
                        }
                    }

                    i++;
                }
            }
        }
    }
    
    /**
     * Returns true for position 0 and when the row above is one of the eight group-style types
     * listed; callers then set a top margin of 0. A row below a TYPE_NORMAL or TYPE_LIST row gets
     * false and the default margin, while one below a group row gets true and sits flush.
     */
    private boolean hasMargin(int position) {
    	boolean hasMargin = true;
    	
    	if (position > 0) {
        	int previousPos = position - 1;
        	int type = getItemViewType(previousPos);
        	
        	// true (no top margin) for the first row and for rows that follow a group-style row
        	if (!((type == TYPE_MAIN) || (type == TYPE_ADV) || (type == TYPE_NOTIFICATION) ||
                    (type == TYPE_GROUP) || (type == TYPE_GROUP_CATE) || (type == TYPE_GROUP_HL)||
                    (type == TYPE_GROUP_CMT) || (type == TYPE_GROUP_ADV))) {
                hasMargin = false;
            }
        }//position

        return hasMargin;
    }
    
    /**
     * Splits the display width in pixels evenly into groupVisibleItems parts after taking an
     * offset off both sides. The offset applies only with hasOffset: one group_item_padding when
     * all items fit, four when there are more than groupVisibleItems. For a 1080 px display, 8 px
     * padding, 5 items and 3 columns: offset 32, width 1080 - 64 = 1016, item width 338 after
     * integer division.
     */
    private int getGroupItemWidth(int totalItems, int groupVisibleItems, boolean hasOffset) {
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int offset = 0;
        if (hasOffset) {
        	try {
        		int nItemCount = 1;
        		
        		if (totalItems > groupVisibleItems) {
        			nItemCount = 4;
        		}

				// A missing dimension is printed and the offset stays 0, giving the plain split of
				// the display.
				offset = mContext.getResources().getDimensionPixelSize(R.dimen.group_item_padding) * nItemCount;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        int screenWidth = size.x - (offset * 2);

        return screenWidth / groupVisibleItems;
    }

    private void bindGroupScroll(final HorizontalScrollView hs, CShop shop) {
        // The shop of the current bind is kept in a tag, so a single listener per scroll view
        // always writes into the right shop.
        if (hs.getTag(R.id.group_scrollview) == null) {
            // The listener belongs to the view tree observer and can fire for scroll changes
            // anywhere in that tree; it always stores this scroll view's own X offset, so extra
            // calls write the same value.
            hs.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    Object tag = hs.getTag(R.id.group_scrollview);
                    if (tag instanceof CShop) {
                        ((CShop)tag).setGroupItemX(hs.getScrollX());
                    }
                }
            });
        }
        // Set after registering so the first bind is covered too; each later bind switches the
        // shop that the one listener writes into.
        hs.setTag(R.id.group_scrollview, shop);
    }

	/**
	 * Fills a headline cell: the margin rule, the top-cropped image from its download URL, the
	 * news-type decorations, the play icon, the name and the creation date through getShopDate. A
	 * malformed URL throws out of this method, and the caller's catch then skips the fields after
	 * the image.
	 */
	private void bindGroupHeadlineHolder(GroupHeadlineHolder holder, CShop shop, int position) throws Exception {
        RelativeLayout v = (RelativeLayout)holder.mView.findViewById(R.id.advlist_cell);
        if (v != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();

            if (hasMargin(position))
                mlp.topMargin = 0;
            else
                mlp.topMargin = (int)mContext.getResources().getDimension(R.dimen.defalut_margin_size);
        }

        CShopImage shopImage = shop.getLargeImage();
        if (shopImage != null) {
            String downloadPath = shopImage.getImageDownloadPath();

            if ((downloadPath != null) && (downloadPath.length() > 0)) {
                URL url = new URL(downloadPath);
                String urlString = shopImage.getImageName();

                holder.fgImageView.setImageURL(url, urlString, true, holder.mEmptyDrawable);
            }//downloadPath
        }//shopImage

        holder.setNewsTypeInfo(shop);

        if (shop.isVideoAvailable()) {
            if (holder.playImage != null) {
                holder.playImage.setVisibility(View.VISIBLE);
                // bringToFront keeps the play icon drawn above the image inside its parent.
                holder.playImage.bringToFront();
            }
        } else {
            if (holder.playImage != null) {
                holder.playImage.setVisibility(View.GONE);
            }
        }

        holder.txtName.setText(shop.getName(mCurrentLang));
        holder.txtDateOrBHour.setText(getShopDate(shop));
    }

    /**
     * Binds an advert cell that shows either a poll, for poll type 2, or a photo. The banner
     * height from CMcHelper is applied only when it is positive, and the top margin rule only in
     * that case too. Distance, locality, rating and today's business hours appear only for store
     * type 1.
     */
    private void bindAdvViewHolder(AdvHolder holder, CShop shop, int position) throws Exception {
        boolean bPoll = false;
        CPoll poll = shop.getPoll();

        if ((poll != null) && (poll.getPollType() == 2)) {
            bPoll = true;
        }

        int nHeight = CMcHelper.getListBannerHeight(mContext);
        if (nHeight > 0) {
            View v = (RelativeLayout)holder.mView.findViewById(R.id.advlist_cell);
            if (v != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                mlp.height = nHeight;

                if (hasMargin(position))
                    mlp.topMargin = 0;
                else
                    mlp.topMargin = (int)mContext.getResources().getDimension(R.dimen.defalut_margin_size);
            }
        }

        if (bPoll) {
            RelativeLayout photoLayout = (RelativeLayout)holder.mView.findViewById(R.id.main_notice_photo);
            photoLayout.setVisibility(View.GONE);

            RelativeLayout pollLayout = (RelativeLayout)holder.mView.findViewById(R.id.main_notice_poll);
            pollLayout.setVisibility(View.VISIBLE);
            pollLayout.setOnTouchListener(mTouchListener);

            // Vs type 1 shows the image pair layout; any other value shows the text pair layout.
            int tpVsType = poll.getVsType();

            if (tpVsType == 1) {
                RelativeLayout subLayout = (RelativeLayout)holder.mView.findViewById(R.id.poll_vs_image_layout);
                if (subLayout != null) {
                    subLayout.setVisibility(View.VISIBLE);
                }

                subLayout = (RelativeLayout)holder.mView.findViewById(R.id.poll_vs_text_layout);
                if (subLayout != null) {
                    subLayout.setVisibility(View.GONE);
                }
            } else {
                RelativeLayout subLayout = (RelativeLayout)holder.mView.findViewById(R.id.poll_vs_image_layout);
                if (subLayout != null) {
                    subLayout.setVisibility(View.GONE);
                }

                subLayout = (RelativeLayout)holder.mView.findViewById(R.id.poll_vs_text_layout);
                if (subLayout != null) {
                    subLayout.setVisibility(View.VISIBLE);
                }
            }

            ArrayList<CPollAnswer> answerList = poll.getAnswerList();
            if (answerList != null && answerList.size() > 0) {
                int i = 0;

                // Only the first two answers have views, so the loop stops after the second answer.
                for (CPollAnswer item : answerList) {
                    TextView txtView = null;
                    PhotoView imgPhotoView = null;

                    if (i == 0) {
                        imgPhotoView = (PhotoView)holder.mView.findViewById(R.id.cardview_poll_vs_image1);
                        txtView = (TextView)holder.mView.findViewById(R.id.cardview_poll_vs_text1);
                    } else if (i == 1) {
                        imgPhotoView = (PhotoView)holder.mView.findViewById(R.id.cardview_poll_vs_image2);
                        txtView = (TextView)holder.mView.findViewById(R.id.cardview_poll_vs_text2);
                    } else {
                        break;
                    }

                    // Answers are written as text only for vs type 2; for any other type the
                    // answer image is loaded, with the photo placeholder drawable, and only when
                    // the answer has a download path.
                    if (tpVsType == 2) {
                        txtView.setText(item.getAnswerText());
                    } else {
                        Drawable phDrawable = mContext.getResources().getDrawable(R.drawable.photo_placeholder);
                        String imgUrl = item.getImageDownloadPath();

                        if ((imgUrl != null) && (imgUrl.length() > 0)) {
                            String imgName = item.getAnswerImageName();

                            imgPhotoView.setImageURL(new URL(imgUrl), imgName, true, phDrawable);
                        }
                    }

                    i++;
                }//for
            }//if

            LinearLayout bLayout = (LinearLayout)holder.mView.findViewById(R.id.poll_bottom_layout);
            bLayout.setVisibility(View.VISIBLE);

            // Builds "<total label> <count><joined label>", so 42 participants print as the total
            // label, a space, 42 and the joined label.
            String strJTotal = String.format("%s %d%s", mContext.getResources().getString(R.string.poll_total), poll.getTotalUserCount(), mContext.getResources().getString(R.string.poll_joined_user_count));
            TextView pollTView = (TextView) holder.mView.findViewById(R.id.poll_joining_count);
            pollTView.setText(strJTotal);

            // Order matters: mIsExpired first takes the poll's own flag, getRemainDates then sets
            // it to true if the end date has passed, and only afterwards is the colour picked, red
            // when expired and the action-bar colour otherwise.
            mIsExpired = poll.isExpired();
            String pollEndDate = shop.getEndDate();
            String strPollTime = String.format("%s", getRemainDates(pollEndDate));
            int nColor = mContext.getResources().getColor(R.color.actionbarbg_color);
        		
            if (mIsExpired) {
            	nColor = mContext.getResources().getColor(R.color.red);
            }

            pollTView = (TextView)holder.mView.findViewById(R.id.poll_remain_day);
            pollTView.setTextColor(nColor);
            pollTView.setText(strPollTime);
        } else {
            RelativeLayout photoLayout = (RelativeLayout)holder.mView.findViewById(R.id.main_notice_photo);
            photoLayout.setVisibility(View.VISIBLE);

            RelativeLayout pollLayout = (RelativeLayout)holder.mView.findViewById(R.id.main_notice_poll);
            pollLayout.setVisibility(View.GONE);

            LinearLayout pollLayout1 = (LinearLayout)holder.mView.findViewById(R.id.poll_bottom_layout);
            pollLayout1.setVisibility(View.GONE);

            CShopImage shopImage = shop.getLargeImage();
            if (shopImage != null) {
                String downloadPath = shopImage.getImageDownloadPath();

                if ((downloadPath != null) && (downloadPath.length() > 0)) {
                    URL url = new URL(downloadPath);
                    String urlString = shopImage.getImageName();

                    holder.fgImageView.setImageURL(url, urlString, true, holder.mEmptyDrawable);
                }//downloadPath

            }//shopImage
        }

        if (shop.isVideoAvailable()) {
            if (holder.playImage != null) {
                holder.playImage.setVisibility(View.VISIBLE);
                holder.playImage.bringToFront();
            }
        } else {
            if (holder.playImage != null) {
                holder.playImage.setVisibility(View.GONE);
            }
        }

        holder.txtName.setText(shop.getName(mCurrentLang));

        // Hidden first, so every row other than store type 1, recycled ones included, ends without
        // the store info block.
        LinearLayout storeLayout = (LinearLayout)holder.mView.findViewById(R.id.adv_storeinfo_layout);
        storeLayout.setVisibility(View.GONE);

        if (shop.getStoreType() == 1) {
            storeLayout.setVisibility(View.VISIBLE);
            holder.txtDistance.setVisibility(View.VISIBLE);
            String strDistance = "";
            float[] res = new float[2];
            LatLng centerPos = mDataManager.getLastCoordinate();

            // Without a last known coordinate the distance text is set to an empty string.
            if (centerPos != null) {
                // distanceBetween writes metres into res[0]; dividing by 1000 gives kilometres,
                // and mile locales divide again by 1.60934. "%,.0f" rounds to a whole number with
                // grouping separators: 12345 m shows as "12 km", or as "8 mile" from 7.67.
                Location.distanceBetween(centerPos.latitude, centerPos.longitude, shop.getLatitude(), shop.getLongitude(), res);
                String locale = mDataManager.getCurrentLocale();
                float dist = res[0]/1000;

                if (CMcHelper.isMile(locale)) {
                    double distnace = dist/1.60934;
                    strDistance =  String.format("%,.0f", distnace);
                    strDistance += " mile";
                } else {
                    strDistance =  String.format("%,.0f", dist);
                    strDistance += " km";
                }
            }

            holder.txtDistance.setText(strDistance);
            holder.txtLocality.setText(shop.getLocality());

            // Falls back to the root category when the shop's own category is unknown and a root
            // id above 0 exists.
            CCategory category = mDataManager.getCategory(shop.getCategoryId());
            if ((category == null) && (shop.getRootCategoryId() > 0)) {
                category = mDataManager.getCategory(shop.getRootCategoryId());
            }

            int nRateCmtType = 0;

            if (category != null) {
                nRateCmtType = category.getRateCommentType();
            }

            // Rating comment type 10 shows the stars and the review count; the singular string is
            // used for counts of 0 or 1 and the plural string from 2 up.
            if (nRateCmtType == 10) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.txtPhoneOrCmtCount.setVisibility(View.VISIBLE);

                holder.ratingBar.setRating(shop.getRating());

                String word = mContext.getString(R.string.ReviewText_En);
                if (shop.getReviewCount() > 1) {
                    word = mContext.getString(R.string.ReviewsText_En);
                }

                String countString = shop.getReviewCount() + " " + word;
                holder.txtPhoneOrCmtCount.setText(countString);
            } else {
                holder.ratingBar.setVisibility(View.GONE);
                holder.txtPhoneOrCmtCount.setVisibility(View.GONE);
            }

            if (shop.isBusinessHourAvailable()) {
                CBusinessHour bHour = shop.getBusinessHour();

                if (bHour != null) {
                    // Today's hours come as a map: "bh_string" holds the text to show, and
                    // "bh_open" is compared with "yes" below.
                    Map<String, String> todayBH = bHour.getTodayBH(0);

                    if (todayBH != null) {
                        holder.txtDateOrBHour.setVisibility(View.VISIBLE);

                        String bHourString = todayBH.get("bh_string");
                        String bHourOpen = todayBH.get("bh_open");

                        if ((bHourString != null && bHourString.length() > 0) || (bHourOpen != null && bHourOpen.length() > 0)) {
                            if (bHourString != null && bHourString.length() > 0) {
                                String bHourText = String.format("%s %s", mContext.getString(R.string.BH_Today), bHourString);

                                // When the text contains the 24-hours string, the open word is
                                // inserted between the today label and the hours.
                                if (bHourString.contains(mContext.getString(R.string.BH_24Hours))) {
                                    bHourText = String.format("%s %s %s", mContext.getString(R.string.BH_Today), mContext.getString(R.string.BH_open), bHourString);
                                }

                                holder.txtDateOrBHour.setText(bHourText);
                            }

                            // An open value of "yes", in any case, colours the text green
                            // (0xff00cc00); any other value replaces the text with the
                            // today-closed wording in red.
                            if (bHourOpen.equalsIgnoreCase("yes")) {
                                holder.txtDateOrBHour.setTextColor(0xff00cc00);
                            } else {
                                String bHourText;

                                bHourText = String.format("%s %s", mContext.getString(R.string.BH_Today), mContext.getString(R.string.BH_closed));
                                holder.txtDateOrBHour.setText(bHourText);
                                holder.txtDateOrBHour.setTextColor(Color.RED);
                            }
                        }
                    }
                } else {
                    holder.txtDateOrBHour.setVisibility(View.GONE);
                }
            } else {
                holder.txtDateOrBHour.setVisibility(View.GONE);
            }
        }
    }

	private void bindNotificationViewHolder(NotificationHolder holder, CShop shop) throws Exception {
        holder.mView.setBackgroundResource(mBackground);
        holder.mTitleText.setText(shop.getName(mCurrentLang));
    }

    /**
     * Fills a text news cell. The line under the title shows the remaining time from the creation
     * date, with a clock icon, when the sub category id is 2, and the category name otherwise; the
     * "today" string remains when neither value is found. Store type 270 hides the like and
     * comment counts.
     */
    private void bindMainNewsViewHolder(MainNewsHolder holder, CShop shop) throws Exception {
        holder.setNewsTypeInfo(shop);
        holder.mTitleName.setText(shop.getName(mCurrentLang));

        String dateText = mContext.getResources().getString(R.string.today);

        holder.mIconImage.setImageResource(R.drawable.category_icon);

        if (shop.getSubCategoryId() == 2) {
            holder.mIconImage.setImageResource(R.drawable.clock_icon);

            String timeString = shop.getCreationDate();
            if (timeString != null) {
                dateText = mDataManager.getRemainTimes(timeString);
            }
        } else {
            CCategory category = mDataManager.getCategory(shop.getCategoryId());
            if (category != null) {
                dateText = category.getName(mCurrentLang);
            }
        }
        holder.mCateDateName.setText(dateText);

        // Visibility is set both ways on every bind, so a recycled cell never keeps the hidden or
        // shown state of its previous shop.
        if (shop.getStoreType() != 270) {
            holder.mLikeIcon.setVisibility(View.VISIBLE);
            holder.mLikeText.setVisibility(View.VISIBLE);
            holder.mLikeText.setText(shop.getLikeCountText());

            holder.mCmtIcon.setVisibility(View.VISIBLE);
            holder.mCmtText.setVisibility(View.VISIBLE);
            holder.mCmtText.setText(shop.getReviewCountText());
        } else {
            holder.mLikeIcon.setVisibility(View.GONE);
            holder.mLikeText.setVisibility(View.GONE);
            holder.mCmtIcon.setVisibility(View.GONE);
            holder.mCmtText.setVisibility(View.GONE);
        }

        boolean bOnline = false;

        // The image name falls back to the shop's own image name, and bOnline only turns true once
        // a URL was built and handed to the view; a malformed path falls through to the thumbnail
        // fallback below.
        CShopImage shopImage = shop.getLargeImage();
        if (shopImage != null) {
            String urlString = shopImage.getImageName();
            if (urlString == null) {
                urlString = shop.getImageName();
            }
            String downloadPath = shopImage.getImageDownloadPath();

            if ((downloadPath != null) && (downloadPath.length() > 0)) {
                try {
                URL url = new URL(downloadPath);

                holder.mImageView.setImageURL(url, urlString, true, holder.mEmptyDrawable);
                bOnline = true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }//downloadPath

        }//large image

        // With no download path, a category thumbnail is shown instead, or the bundled default
        // asset as a last resort. The asset stream is closed after decoding.
        if (!bOnline) {
            /*
             * Set default image for each shop type.
             */
            Bitmap thumbnail = null;
            CCategory category = mDataManager.getCategory(shop.getCategoryId());
            if ((category == null) && (shop.getRootCategoryId() > 0)) {
                category = mDataManager.getCategory(shop.getRootCategoryId());
            }

            if (category != null) {
                thumbnail = category.getThumbnail();
            }
            if (thumbnail == null) {
                InputStream defaultThumbnail;
                try {
                    defaultThumbnail = mContext.getAssets().open("category_default.png");
                    if (defaultThumbnail != null) {
                        thumbnail = BitmapFactory.decodeStream(defaultThumbnail);
                        defaultThumbnail.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (thumbnail != null) {
                holder.mImageView.setImageBitmap(thumbnail);
            }
        }//!bOnline

        if (holder.mPlayImage != null) {
            if (shop.isVideoAvailable()) {
                holder.mPlayImage.setVisibility(View.VISIBLE);
                holder.mPlayImage.bringToFront();
            } else {
                // INVISIBLE rather than GONE keeps the play icon's space in the layout.
                holder.mPlayImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds a list cell: the name, the sub name always hidden, the image from its URL or a
     * fallback thumbnail, the right icon hidden, and the group total shown as "( 12 )" for a count
     * of 12.
     */
    private void bindListViewHolder(ListHolder holder, CShop shop) throws Exception {
        holder.mView.setBackgroundResource(mBackground);
        holder.mTextViewName.setText(shop.getName(mCurrentLang));

        holder.mTextViewSubName.setVisibility(View.GONE);
        boolean bOnline = false;

        CShopImage shopImage = shop.getLargeImage();
        if (shopImage != null) {
            String urlString = shopImage.getImageName();
            if (urlString == null) {
                urlString = shop.getImageName();
            }
            String downloadPath = shopImage.getImageDownloadPath();

            if ((downloadPath != null) && (downloadPath.length() > 0)) {
                try {
                URL url = new URL(downloadPath);

                holder.mImageView.setImageURL(url, urlString, true, holder.mEmptyDrawable);
                bOnline = true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }//downloadPath

        }//large image

        // Same fallback as the news cell: the category's thumbnail, then the root category's, then
        // the bundled category_default.png asset.
        if (!bOnline) {
            /*
             * Set default image for each shop type.
             */
            Bitmap thumbnail = null;
            CCategory category = mDataManager.getCategory(shop.getCategoryId());
            if ((category == null) && (shop.getRootCategoryId() > 0)) {
                category = mDataManager.getCategory(shop.getRootCategoryId());
            }
            if (category != null) {
                thumbnail = category.getThumbnail();
            }
            if (thumbnail == null) {
                InputStream defaultThumbnail;
                try {
                    defaultThumbnail = mContext.getAssets().open("category_default.png");
                    if (defaultThumbnail != null) {
                        thumbnail = BitmapFactory.decodeStream(defaultThumbnail);
                        defaultThumbnail.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }//thumbnail

            if (thumbnail != null) {
                holder.mImageView.setImageBitmap(thumbnail);
            }
        }//!bOnline

        if (holder.mImageViewSubRight != null) {
            holder.mImageViewSubRight.setVisibility(View.INVISIBLE);
        }

        String countString = String.format("( %d )", shop.getGroupTotalCount());
        holder.mTextSubRight.setText(countString);
    }

    /**
     * Binds a list advert cell: the name, the image with the same fallback, a count icon only for
     * more than one image and a play icon only for shops with video.
     */
    private void bindListAdvViewHolder(ListAdvHolder holder, CShop shop) throws Exception {
        holder.mTextViewName.setText(shop.getName(mCurrentLang));
        boolean bOnline = false;

        CShopImage shopImage = shop.getLargeImage();
        if (shopImage != null) {
            String urlString = shopImage.getImageName();
            if (urlString == null) {
                urlString = shop.getImageName();
            }
            String downloadPath = shopImage.getImageDownloadPath();

            if ((downloadPath != null) && (downloadPath.length() > 0)) {
                try {
                URL url = new URL(downloadPath);

                holder.mImageView.setImageURL(url, urlString, true, holder.mEmptyDrawable);
                bOnline = true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }//downloadPath

        }//large image

        if (!bOnline) {
            /*
             * Set default image for each shop type.
             */
            Bitmap thumbnail = null;
            CCategory category = mDataManager.getCategory(shop.getCategoryId());
            if ((category == null) && (shop.getRootCategoryId() > 0)) {
                category = mDataManager.getCategory(shop.getRootCategoryId());
            }
            if (category != null) {
                thumbnail = category.getThumbnail();
            }
            if (thumbnail == null) {
                InputStream defaultThumbnail;
                try {
                    defaultThumbnail = mContext.getAssets().open("category_default.png");
                    if (defaultThumbnail != null) {
                        thumbnail = BitmapFactory.decodeStream(defaultThumbnail);
                        defaultThumbnail.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }//thumbnail

            if (thumbnail != null) {
                holder.mImageView.setImageBitmap(thumbnail);
            }
        }//!bOnline

        if (holder.mCountIcon != null) {
            if (shop.getImageCount() > 1) {
                holder.mCountIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mCountIcon.setVisibility(View.GONE);
            }
        }

        if (holder.mPlayImage != null) {
            if (shop.isVideoAvailable()) {
                holder.mPlayImage.setVisibility(View.VISIBLE);
                holder.mPlayImage.bringToFront();
            } else {
                holder.mPlayImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Every failure inside is caught and printed here, so nothing is thrown back to
     * onBindViewHolder despite the declaration.
     */
    private void bindRealEstateViewHolder(RealEstateHolder holder, CShop shop) throws Exception {
        try {
            holder.mView.setBackgroundResource(mBackground);

            CShopImage shopImage = shop.getLargeImage();
            LinearLayout cell_content_layout = (LinearLayout)holder.mView.findViewById(R.id.cell_content_layout);
            RelativeLayout cardview_photo = (RelativeLayout)holder.mView.findViewById(R.id.cardview_photo);

            if (shopImage != null) {
                String download_path = shopImage.getImageDownloadPath();

                // Only with a download path does the cell show its photo block and give the
                // content layout zero width with a weight of 7.2; the count and play icons are
                // updated only in that case.
                if (download_path != null && download_path.length() > 0) {
                    URL url = new URL(download_path);
                    String imageName = shopImage.getImageName();
                    imageName = imageName == null? shop.getImageName(): imageName;

                    holder.mImageView.setImageURL(url, imageName, true, holder.mEmptyDrawable);

                    if (cell_content_layout != null) {
                        cell_content_layout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 7.2f));
                    }
                    if (cardview_photo != null) {
                        cardview_photo.setVisibility(View.VISIBLE);
                    }

                    if (holder.mCountIcon != null) {
                        if (shop.getImageCount() > 1) {
                            holder.mCountIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.mCountIcon.setVisibility(View.GONE);
                        }
                    }

                    if (holder.mPlayImage != null) {
                        if (shop.isVideoAvailable()) {
                            holder.mPlayImage.setVisibility(View.VISIBLE);
                            holder.mPlayImage.bringToFront();
                        } else {
                            holder.mPlayImage.setVisibility(View.INVISIBLE);
                        }
                    }
                }//downloadPath
            }

            String rt_adminName = shop.getAdminName();
            // An admin name has to be longer than one character to be shown; otherwise its view is
            // hidden.
            if (rt_adminName != null && rt_adminName.length() > 1) {
                holder.mTextViewAdminName.setVisibility(View.VISIBLE);
                holder.mTextViewAdminName.setText(rt_adminName);
            } else {
                holder.mTextViewAdminName.setVisibility(View.GONE);
            }

            String rt_priceTitle = shop.getRealEstatePrice();
            if (rt_priceTitle != null) {
                holder.mTextViewPriceTitle.setText(rt_priceTitle);
            }

            String rt_address = shop.getAddressLine(mCurrentLang);
            if (rt_address != null) {
                holder.mTextViewAddress.setText(rt_address);
            }

            int rt_roomCnt = shop.getRoomCnt();
            holder.mTextViewRoomCnt.setText(String.valueOf(rt_roomCnt));
            int rt_bathCnt = shop.getBathCnt();
            holder.mTextViewBathCnt.setText(String.valueOf(rt_bathCnt));
            int rt_garageCnt = shop.getGarageCnt();
            // A negative garage count shows as 0, while room and bath counts are shown exactly as
            // returned.
            if (rt_garageCnt < 0) {
                rt_garageCnt = 0;
            }
            holder.mTextViewGarageCnt.setText(String.valueOf(rt_garageCnt));

            String rt_pType = shop.getPropertyType();
            if (rt_pType != null) {
                holder.mTextViewPType.setText(rt_pType);
            }

            // The category label follows the adapter-wide mShowAll flag given to the constructor.
            holder.showCategoryName(shop, mShowAll);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the text for the time left until the end of endDate, given as "yyyy-MM-dd". Under 24
	 * hours it shows hours, from 24 on whole days, and at zero or less the date with the finished
	 * text while setting mIsExpired. With the end date two days ahead and the time 18:00, the
	 * cutoff is 54 hours away and shows as 2 days. An unparseable date returns an empty string.
	 */
	public String getRemainDates(String endDate) {
    	String dateString = "";
    	
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date endtDate = sdf.parse(endDate);
			Calendar calStartDate = Calendar.getInstance();
			Calendar calEndDate = Calendar.getInstance();
			
			calStartDate.setTime(new Date());
			calEndDate.setTime(endtDate);
			// Adding one day moves the cutoff to midnight after the end date, so the end date
			// itself still counts as open.
			calEndDate.add(Calendar.DAY_OF_MONTH, 1);
			
			// Integer division truncates to whole hours, so 23 hours 59 minutes counts as 23.
			long mDiff = (calEndDate.getTimeInMillis() - calStartDate.getTimeInMillis()) / (1000 * 60 * 60);
			
			if (mDiff <= 0) { //expired
				dateString = String.format("%s %s", endDate, mContext.getResources().getString(R.string.poll_finished));
				mIsExpired = true;
			} else {
				if (mDiff < 24) {
					dateString = String.format("%d%s %s", mDiff, mContext.getResources().getString(R.string.poll_time), mContext.getResources().getString(R.string.poll_remain_times));
				} else {
					dateString = String.format("%d%s %s", mDiff/24, mContext.getResources().getString(R.string.poll_day), mContext.getResources().getString(R.string.poll_remain_times));
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateString;
    }
	
	/**
	 * Adds one shop under the row rules. In box mode, for a countable item when rows exist, rows
	 * are scanned in order: a cell with the same ad type and store id, or a placeholder with store
	 * id -1, is replaced by the item; a non-countable cell ends the scan of its row; a row with
	 * room and no match takes the item at its end. The first row that takes it ends the search, so
	 * a part-filled earlier row fills before a new row is made.
	 */
	public void add(CShop item) {
		try {
			boolean bFound = false;
			
			if (mListItems.size() != 0) {
				if (item.isCountableLayout() && mIsBoxLayout) {
					for (ArrayList<CShop> cells: mListItems) {
						int i = 0;
						boolean bStopped = false;
						
						for (CShop subShop: cells) {
							if (((subShop.getAdType() == item.getAdType()) &&
                                    (subShop.getStoreId() == item.getStoreId())) ||
                                    (subShop.getStoreId() == -1)) {
								bFound = true;
								// Replacing in place lets a placeholder added during box binding
								// become a real shop, and lets an updated copy of a shop take its
								// old cell.
								cells.set(i, item);
								break;
							} else if (!subShop.isCountableLayout()) {
								// a non-countable cell closes this row
								bStopped = true;
								break;
							}
							
							i++;
						}//for
						
						// Rows stay at most maxColoume cells long; a row stopped by a
						// non-countable cell never takes the item.
						if ((!bFound) && (!bStopped) && ((cells.size() < maxColoume))) {
							cells.add(item);
							bFound = true;
						}
						
						// The search ends when the item was placed, or when it duplicates a row
						// whose first shop has the same store id while being ad type 9 with a
						// store type other than 700, 720, 730 and 740; in that second case the
						// item is dropped without a trace.
						if (bFound || ((cells.get(0).getStoreId() == item.getStoreId())
                                && (item.getAdType() == 9
                                && item.getStoreType() != 700
                                && item.getStoreType() != 720
                                && item.getStoreType() != 730
                                && item.getStoreType() != 740))) {
							bFound = true;
							break;
						}
					}//for
					
					if (!bFound) {
						ArrayList<CShop> cells;
						
						cells = new ArrayList<CShop>();
						cells.add(item);
						mListItems.add(cells);
					}
					
					// Box-mode handling ends here, so the duplicate check below serves the first
					// item, non-countable items and list mode.
					return;
				}//only for isBoxLayout
				
			}
			
			for (ArrayList<CShop> cells: mListItems) {
				// The same duplicate rule: adding an ad type 9 shop with store id 55 and store
				// type 1 when a row starts with store 55 adds nothing, while store types 700, 720,
				// 730 and 740 are always added.
				if ((cells.get(0).getStoreId() == item.getStoreId()) && (item.getAdType() == 9 && 
						item.getStoreType() != 700 &&
						item.getStoreType() != 720 &&
						item.getStoreType() != 730 &&
						item.getStoreType() != 740)) {
					bFound = true;
					break;
				}
			}
			
			if (!bFound) {
				ArrayList<CShop> cells;
				
				cells = new ArrayList<CShop>();
				cells.add(item);
				mListItems.add(cells);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Flattens all rows in order into a new list, placeholders included. A shop with layout type 2
     * and a non-empty inner list is replaced by its first inner shop, which receives the outer
     * shop's ad type; this changes that inner shop in place.
     */
    public ArrayList<CShop> getItems() {
	    ArrayList<CShop> items = new ArrayList<CShop>();
	    
	    for (ArrayList<CShop> cells: mListItems) {
			for (CShop shop: cells) {
				if (shop.getLayoutType() == 2) {
					ArrayList<CShop> adObjs = shop.getShopList();
					
					if ((adObjs != null) && (adObjs.size() > 0)) {
						int nAdType = shop.getAdType();
						
						shop = adObjs.get(0);
						shop.setAdType(nAdType);
					}
				}
				
	    		items.add(shop);
	    	}
	    }//cells
	    
	    return items;
	}
    
    /**
     * Starts from the cell capacity, rows times maxColoume in box mode and rows otherwise, but
     * returns the number of shops whose store id is not -1 whenever there is at least one. Rows
     * [A, B] and [C, placeholder] give 4 at first and then 3; the capacity value survives only
     * when every cell is a placeholder or there are no rows.
     */
    public int getCount() {
		int count = 0;

        if (mIsBoxLayout) {
	    	count = mListItems.size() * maxColoume;
	    } else {
	    	count = mListItems.size();
	    }
    	
    	int nReal = 0;
    	
    	for (ArrayList<CShop> cells: mListItems) {
			for (CShop item: cells) {
			    if (item.getStoreId() != -1) {
			    	nReal += 1;
			    }
			}
	    }//cells
    	
    	if (nReal > 0) {
    		count = nReal;
    	}
    	
        return count;
    }
    
    /**
     * Counts countable shops across all rows and falls back to getCount() when there are none.
     */
    public int getStartNumber() {
    	int count = 0;
    	
    	for (ArrayList<CShop> cells: mListItems) {
			for (CShop item: cells) {
			    if (item.isCountableLayout()) {
                    count += 1;
			    }
			}
	    }//cells
    	
    	if (count == 0) {
    		count = getCount();
    	}
    	
        return count;
    }
    
 	/**
 	 * Ids equal positions, matching the stable-ids setting in the constructor, so an id follows
 	 * the position and not the shop.
 	 */
 	@Override
    public long getItemId(int position) {
        return position;
    }
  
    /**
     * Re-reads the view-type preference first, so later add() calls and DefaultHolder binds use
     * the current setting, then empties every row and the row list. No change notification is sent
     * here; the caller has to notify the list after refilling it.
     */
    public void clear() {
    	try {
            SharedPreferences pref = mContext.getSharedPreferences("setting_option", Context.MODE_PRIVATE);
            boolean isSetting = pref.getBoolean("setting_option_view_type", false);
            mIsBoxLayout = isSetting;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	for (ArrayList<CShop> s: mListItems) {
    		s.clear();
    	}//for
    	
    	mListItems.clear();
    }

    /**
     * Passes the part of the creation date before its first space to the data manager's
     * getBetweenDates with false, and returns an empty string when the date is null or contains no
     * space, so a "day time" value contributes only its day part.
     */
    private String getShopDate(CShop shop) {
        String creationDate = shop.getCreationDate();

        if (creationDate != null) {
            String[] parts = creationDate.split(" ", 2);

            if (parts.length == 2) {
                return mDataManager.getBetweenDates(parts[0], false);
            }
        }

        return "";
    }
    
    public class DefaultHolder extends RecyclerView.ViewHolder {
        public View mView;
        
        public DefaultHolder (View v) {
            super(v);
            
            mView = v;
        }
    }
    
    public class FooterHolder extends RecyclerView.ViewHolder {
        public View mView;
        
        public FooterHolder (View v) {
            super(v);
            
            mView = v;
        }
        
        /**
         * GONE removes the footer's space as well as hiding it.
         */
        public void setHidden(boolean hidden) {
        	if (hidden)
        		mView.setVisibility(View.GONE);
        	else
        		mView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The pager itself is the item view, and updateContents hands the row's shop list straight to
     * it.
     */
    public class MainItemHolder extends RecyclerView.ViewHolder {
    	public final MainListPager mPager;
        
        public MainItemHolder (MainListPager pager) {
            super(pager);
            
            mPager = pager;
        }
        
        public void updateContents(final ArrayList<CShop> list) {
            mPager.updateContents(list);
        }
    }
    
	public class AdvHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TopCropImageView fgImageView;
        public ImageView playImage;
        public TextView txtDistance;
        public TextView txtName;
        public TextView txtLocality;
        public RatingBar ratingBar;
        public TextView txtPhoneOrCmtCount;
        public TextView txtDateOrBHour;
        private Drawable mEmptyDrawable;

        public AdvHolder (View v) {
            super (v);
            
            mView = v;
			fgImageView = (TopCropImageView) mView.findViewById(R.id.advlist_image);
			playImage = (ImageView) mView.findViewById(R.id.videopreview_playbutton);
			txtDistance = (TextView) mView.findViewById(R.id.shoplist_distance);
			txtName = (TextView) mView.findViewById(R.id.shoplist_name);
			txtLocality = (TextView) mView.findViewById(R.id.shoplist_locality);

			ratingBar = (RatingBar) mView.findViewById(R.id.ratingBar);
			txtPhoneOrCmtCount = (TextView) mView.findViewById(R.id.commentCount);

			txtDateOrBHour = (TextView) mView.findViewById(R.id.business_hour);

			// The image gets the shared press-feedback listener, which darkens it briefly on touch
			// without taking the event away from click handling.
			fgImageView.setOnTouchListener(mTouchListener);
			// Placeholder passed to every image load of this holder.
			mEmptyDrawable = mContext.getResources().getDrawable(R.drawable.adv_photo_placeholder);
        }
    }

    public class NotificationHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mTitleText;

        public NotificationHolder (View v) {
            super (v);

            mView = v;
            mTitleText = (TextView) mView.findViewById(R.id.titleText);
        }
    }

    public class MainNewsHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mTitleName;
        public ImageView mIconImage;
        public TextView mCateDateName;
        public PhotoView mImageView;
        public ImageView mPlayImage;
        public ImageView mLikeIcon;
        public TextView mLikeText;
        public ImageView mCmtIcon;
        public TextView mCmtText;
		public Drawable mEmptyDrawable;

        public MainNewsHolder (View v) {
            super (v);

            mView = v;
            mTitleName = (TextView) mView.findViewById(R.id.title);
            mIconImage = (ImageView) mView.findViewById(R.id.category_icon_id);
            mCateDateName = (TextView) mView.findViewById(R.id.category_text_id);
            mImageView = (PhotoView) mView.findViewById(R.id.cardview_image);
            // Invoke round corner for thumbnail image
			mImageView.setRoundedCorner(true);
            mPlayImage = (ImageView) mView.findViewById(R.id.videopreview_playbutton);

            // Like and comment views start visible; bindMainNewsViewHolder hides them again for
            // store type 270.
            mLikeIcon = (ImageView) mView.findViewById(R.id.c_like_icon_id);
            mLikeIcon.setVisibility(View.VISIBLE);
            mLikeText = (TextView) mView.findViewById(R.id.c_like_text_id);
            mLikeText.setVisibility(View.VISIBLE);

            mCmtIcon= (ImageView) mView.findViewById(R.id.c_cmt_icon_id);
            mCmtIcon.setVisibility(View.VISIBLE);
            mCmtText = (TextView) mView.findViewById(R.id.c_cmt_text_id);
            mCmtText.setVisibility(View.VISIBLE);
            mEmptyDrawable = mContext.getResources().getDrawable(R.drawable.photo_placeholder);
        }

        /**
         * Shows the news-type strip when the shop has a news type: the strip's background and the
         * left line colour are parsed as hex, with '#' added when missing, and the right text gets
         * the type name. The early return only happens when the strip exists, so a layout without
         * it still updates the line and the text.
         */
        public void setNewsTypeInfo(CShop shopItem) {
            boolean bDisplay = shopItem.isNewsTypeAvailable();

            LinearLayout topLayout = (LinearLayout) mView.findViewById(R.id.news_type_id);

            if (topLayout != null) {
                if (!bDisplay) {
                    topLayout.setVisibility(View.GONE);
                    return;
                } else {
                    topLayout.setVisibility(View.VISIBLE);
                    String sTitle = shopItem.getNewsTypeBGColor();
                    if ((sTitle != null) && (sTitle.length() > 1)) {
                        if (sTitle.charAt(0) != '#') {
                            sTitle =String.format("#%s", sTitle);
                        }
                        try {
                            topLayout.setBackgroundColor(Color.parseColor(sTitle));
                        } catch (IllegalArgumentException e) {
                            // invalid colour: keep the default background
                        } //bgColor
                    }//bgColor
                }
            }//topLayout

            View vLine = (View)  mView.findViewById(R.id.left_vertical_line_id);
            if (vLine != null) {
                String sTitle = shopItem.getNewsTypeLeftColor();
                if ((sTitle != null) && (sTitle.length() > 1)) {
                    if (sTitle.charAt(0) != '#') {
                        sTitle =String.format("#%s", sTitle);
                    }
                    try {
                        vLine.setBackgroundColor(Color.parseColor(sTitle));
                    } catch (IllegalArgumentException e) {
                        // invalid colour: keep the default line colour
                    } //left line color
                }//left line color
            }//left vertical line

            TextView rightText = (TextView) mView.findViewById(R.id.right_text_id);
            if (rightText != null) {
                rightText.setText(shopItem.getNewsTypeName());
            }//rightText
        }
    }
    
    public class ListHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mTextViewName;
        public TextView mTextViewSubName;
        public PhotoView mImageView;
        public ImageView mImageViewSubRight;
        public TextView mTextSubRight;
        private Drawable mEmptyDrawable;

        public ListHolder(View v) {
            super(v);

            mView = v;
            mTextViewName = (TextView) mView.findViewById(R.id.categoryName);
            mTextViewSubName = (TextView) mView.findViewById(R.id.categorySubName);
            mImageView = (PhotoView) mView.findViewById(R.id.categoryImage);
            mImageViewSubRight = (ImageView) mView.findViewById(R.id.categorylist_subright);
            mTextSubRight = (TextView) mView.findViewById(R.id.text_subright);
            // The right-hand count text is made visible once here; binding only changes its text.
            if (mTextSubRight != null)
                mTextSubRight.setVisibility(View.VISIBLE);

            mEmptyDrawable = mContext.getResources().getDrawable(R.drawable.photo_placeholder);
        }
    }
    
    public class ListAdvHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mTextViewName;
        public PhotoView mImageView;
        public ImageView mCountIcon;
        public ImageView mPlayImage;

        private Drawable mEmptyDrawable;

        public ListAdvHolder(View v) {
            super(v);

            mView = v;
            mTextViewName = (TextView) mView.findViewById(R.id.list_adv_title);
            mImageView = (PhotoView) mView.findViewById(R.id.cardview_image);
            mImageView.setRoundedCorner(true);
            mCountIcon = (ImageView) mView.findViewById(R.id.count_icon);
            mPlayImage = (ImageView) mView.findViewById(R.id.videopreview_playbutton);

            mEmptyDrawable = mContext.getResources().getDrawable(R.drawable.photo_placeholder);
        }
    }

    public class RealEstateHolder extends RecyclerView.ViewHolder {
        public View mView;
        public PhotoView mImageView;
        public ImageView mCountIcon, mPlayImage, mStatusImage;
        public TextView mTextViewAdminName, mTextViewPriceTitle, mTextViewAddress;
        public TextView mTextViewRoomCnt, mTextViewBathCnt, mTextViewGarageCnt, mTextViewPType;

        private Drawable mEmptyDrawable;

        public RealEstateHolder(View v) {
            super(v);

            mView = v;
            mImageView = (PhotoView) mView.findViewById(R.id.cardview_image);
            mImageView.setRoundedCorner(true);
            mCountIcon = (ImageView) mView.findViewById(R.id.count_icon);
            mPlayImage = (ImageView) mView.findViewById(R.id.videopreview_playbutton);
            mStatusImage = (ImageView) mView.findViewById(R.id.re_status_image);

            mTextViewAdminName = (TextView) mView.findViewById(R.id.adminname_id);
            mTextViewPriceTitle = (TextView) mView.findViewById(R.id.price_title_id);
            mTextViewAddress = (TextView) mView.findViewById(R.id.address_text);
            mTextViewRoomCnt = (TextView) mView.findViewById(R.id.room_cnt_id);
            mTextViewBathCnt = (TextView) mView.findViewById(R.id.bath_cnt_id);
            mTextViewGarageCnt = (TextView) mView.findViewById(R.id.garage_cnt_id);
            mTextViewPType = (TextView) mView.findViewById(R.id.property_type_id);

            mEmptyDrawable = mContext.getResources().getDrawable(R.drawable.photo_placeholder);
        }

        /**
         * Shows "Category" or "Category/Tab" when bShowCategoryName is set; the tab part is added
         * only when a tab of the shop's category has the shop's tab id. The whole block is hidden
         * when the flag is off or no category name is found.
         */
        public void showCategoryName(CShop shopItem, boolean bShowCategoryName) {
            LinearLayout category_name_layout = (LinearLayout)mView.findViewById(R.id.category_name);

            if (bShowCategoryName) {
                category_name_layout.setVisibility(View.VISIBLE);

                TextView category_text_id = (TextView) mView.findViewById(R.id.category_text_id);
                if (category_text_id != null) {
                    String cCategoryName = "";
                    String tabName = "";

                    CCategory category = mDataManager.getCategory(shopItem.getCategoryId());
                    if ((category == null) && (shopItem.getRootCategoryId() > 0)) {
                        category = mDataManager.getCategory(shopItem.getRootCategoryId());
                    }
                    int nTabId = shopItem.getTabId();
                    if (category != null) {
                        cCategoryName = category.getName(mCurrentLang);
                    }//category

                    // Tabs are looked up only when a category was found, so a shop without one
                    // never gets a tab suffix.
                    ArrayList<CTab> tabs = (category != null) ? category.getTabList() : null;

                    if ((tabs != null) && (tabs.size() > 0)) {
                        for (int i = 0; i< tabs.size(); i++) {
                            CTab tab = tabs.get(i);
                            if (tab != null) {
                                if (nTabId == tab.getTabId()) {
                                    tabName = tab.getTabTitle(mCurrentLang);
                                    break;
                                }
                            }
                        }
                    }

                    if (cCategoryName.length() > 0) {

                        if (tabName.length() > 0) {
                            cCategoryName = String.format("%s/%s", cCategoryName, tabName);
                        }

                        category_text_id.setText(cCategoryName);
                    } else {
                        category_name_layout.setVisibility(View.GONE);
                    }
                }//category_text_id
            } else {
                category_name_layout.setVisibility(View.GONE);
            }
        }
    }

    public class GroupHolder extends RecyclerView.ViewHolder {
    	public View mView;
    	public TextView txtTitle;
		public Button showAllButton;
    	
    	public GroupHolder (View v) {
            super (v);
            
            mView = v;
            txtTitle = (TextView)mView.findViewById(R.id.group_title);
            showAllButton = (Button)mView.findViewById(R.id.btn_group_showall);
        }
    }
    
    public class GroupCateHolder extends RecyclerView.ViewHolder {
        public View mView;
        
        public GroupCateHolder (View v) {
            super (v);
            
            mView = v;
        }
    }

    public class GroupHeadlineHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView txtName, txtDateOrBHour;
        public TopCropImageView fgImageView;
        public ImageView playImage;

        private Drawable mEmptyDrawable;

        public GroupHeadlineHolder (View v) {
            super (v);

            mView = v;
            fgImageView = (TopCropImageView) mView.findViewById(R.id.advlist_image);
            fgImageView.setRoundedCorner(true);
            playImage = (ImageView) mView.findViewById(R.id.videopreview_playbutton);
            txtName = (TextView) mView.findViewById(R.id.shoplist_name);
            txtDateOrBHour = (TextView) mView.findViewById(R.id.date_text_id);
            txtDateOrBHour.setTextColor(mContext.getResources().getColor(R.color.gray));

            fgImageView.setOnTouchListener(mTouchListener);
            mEmptyDrawable = mContext.getResources().getDrawable(R.drawable.adv_photo_placeholder);
        }

        /**
         * Same decoration rules as MainNewsHolder.setNewsTypeInfo, applied to the headline cell's
         * strip, line and text.
         */
        public void setNewsTypeInfo(CShop shopItem) {
            boolean bDisplay = shopItem.isNewsTypeAvailable();

            LinearLayout topLayout = (LinearLayout) mView.findViewById(R.id.news_type_id);

            if (topLayout != null) {
                if (!bDisplay) {
                    topLayout.setVisibility(View.GONE);
                    return;
                } else {
                    topLayout.setVisibility(View.VISIBLE);
                    String sTitle = shopItem.getNewsTypeBGColor();
                    if ((sTitle != null) && (sTitle.length() > 1)) {
                        if (sTitle.charAt(0) != '#') {
                            sTitle =String.format("#%s", sTitle);
                        }
                        try {
                            topLayout.setBackgroundColor(Color.parseColor(sTitle));
                        } catch (IllegalArgumentException e) {
                            // invalid colour: keep the default background
                        } //bgColor
                    }//bgColor
                }
            }//topLayout

            View vLine = (View) mView.findViewById(R.id.left_vertical_line_id);
            if (vLine != null) {
                String sTitle = shopItem.getNewsTypeLeftColor();
                if ((sTitle != null) && (sTitle.length() > 1)) {
                    if (sTitle.charAt(0) != '#') {
                        sTitle =String.format("#%s", sTitle);
                    }
                    try {
                        vLine.setBackgroundColor(Color.parseColor(sTitle));
                    } catch (IllegalArgumentException e) {
                        // invalid colour: keep the default line colour
                    } //left line color
                }//left line color
            }//left vertical line

            TextView rightText = (TextView) mView.findViewById(R.id.right_text_id);
            if (rightText != null) {
                rightText.setText(shopItem.getNewsTypeName());
            }//rightText
        }
    }

    public class GroupCmtHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView txtTitle;
        public Button showAllButton;
        private RecyclerView mRecyclerView;
        private TextCmtAdapter mTextCmtAdapter;
        private LinearLayoutManager mCmtLinearLayoutManager;

        /**
         * Each holder owns a vertical inner RecyclerView with its own TextCmtAdapter, created once
         * and refilled on every bind of the outer row.
         */
        public GroupCmtHolder (View v) {
            super (v);

            mView = v;
            txtTitle = (TextView)mView.findViewById(R.id.group_title);
            showAllButton = (Button)mView.findViewById(R.id.btn_group_showall);
            mRecyclerView = (RecyclerView) mView.findViewById(R.id.cmt_recyclerview);
            mCmtLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setLayoutManager(mCmtLinearLayoutManager);

            mTextCmtAdapter = new TextCmtAdapter(new ArrayList<CShop>());
            mRecyclerView.setAdapter(mTextCmtAdapter);
        }

        /**
         * Appends without a change notification of its own; resetCmts has already notified before
         * the row's items are appended.
         */
        public void add(CShop item) {
            if (mTextCmtAdapter != null) {
                mTextCmtAdapter.add(item);
            }
        }

        public void resetCmts() {
            if (mTextCmtAdapter != null) {
                mTextCmtAdapter.clear();
                mTextCmtAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Lists one text cell per comment shop from the list it was built with; its ids are
         * positions, as in the outer adapter.
         */
        public class TextCmtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private ArrayList<CShop> mItems;

            public TextCmtAdapter(ArrayList<CShop> items) {
                mItems = items;
                setHasStableIds(true);
            }

            public void add(CShop item) {
                mItems.add(item);
            }

            public void clear() {
                mItems.clear();
                notifyDataSetChanged();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text_list, parent, false);
                RecyclerView.ViewHolder holder = new ViewHolder(v);

                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final ViewHolder cmtHolder = (ViewHolder) holder;

                try {
                    final CShop item = mItems.get(position);
                    if (item != null) {
                        int textColor = mContext.getResources().getColor(R.color.black);

                        // The text is set once as returned and again cleaned when non-empty:
                        // blocked or reported statuses turn grey, and CR and LF become spaces, so
                        // a two-line comment shows on one line.
                        String nameCmt = item.getNameCmt(mDataManager);
                        cmtHolder.mTitleText.setTextColor(textColor);
                        cmtHolder.mTitleText.setText(nameCmt);
                        if ((nameCmt != null) && (nameCmt.length() > 0)) {
                            if (nameCmt.equalsIgnoreCase(mContext.getResources().getString(R.string.ugc_review_blocked_status)) ||
                                    nameCmt.equalsIgnoreCase(mContext.getResources().getString(R.string.ugc_review_reported_status))) {
                                textColor = mContext.getResources().getColor(R.color.detail_gray_text_color);
                            }

                            nameCmt = nameCmt.replace("\n"," ").replace("\r", " ");
                            cmtHolder.mTitleText.setTextColor(textColor);
                            cmtHolder.mTitleText.setText(nameCmt);
                        }//nameCmt

                        cmtHolder.mView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cast requires mContext to be an Activity; the tap is handed
                                // to the data manager's setDefaultClickListener with the comment's
                                // shop.
                                mDataManager.setDefaultClickListener((Activity)mContext, item, null);
                            }
                        });
                    } //item
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            public class ViewHolder extends RecyclerView.ViewHolder {
                public View mView;
                public TextView mTitleText;

                public ViewHolder(View itemView) {
                    super(itemView);

                    mView = itemView;
                    mTitleText = (TextView) mView.findViewById(R.id.titleText);
                }
            }
        }
    }

    public class GroupAdvHolder extends RecyclerView.ViewHolder {
        /**
         * mBgView is the detail_board, whose background takes the group colour parsed in
         * onBindViewHolder.
         */
        public View mView, mBgView;
        public TextView txtTitle;

        public GroupAdvHolder (View v) {
            super (v);

            mView = v;
            mBgView = (View)mView.findViewById(R.id.detail_board);
            txtTitle = (TextView)mView.findViewById(R.id.group_title);
        }
    }

    /**
     * Initialized with the adapter, before any holder that installs it exists. On press it darkens
     * an ImageView with a translucent black SRC_ATOP filter and clears it 500 ms later through a
     * Handler on the current thread's looper. Returning false leaves the event unconsumed, so the
     * view's own click handling still runs.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                if ((v != null) && (v instanceof ImageView)) {
                    ((ImageView)v).setColorFilter(0x64000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                }
                
                Handler handle = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if ((v != null) && (v instanceof ImageView)) {
                            ((ImageView)v).clearColorFilter();
                            v.invalidate();
                        }
                    }
                };

                handle.postDelayed(runnable, 500);
            }
            return false;
        }
    };

	/**
	 * Replaces, in every row, the first shop with the same store id by shopObj and refreshes the
	 * whole list only when something was replaced, so the same object can end up in several rows.
	 */
	public void updateCurrentData(CShop shopObj) {
		try {
			boolean bUpdated = false;
			
			for (ArrayList<CShop> cells: mListItems) {
				for (CShop shop: cells) {
					if (shop.getStoreId() == shopObj.getStoreId()) {
						int index = cells.indexOf(shop);
						
						if (index != -1) {
							cells.set(index, shopObj);
							bUpdated = true;
						}//!exist
						
						break;
					}
				}//for
			}//for	
				
			if (bUpdated == true) {
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Forwards to the pager created last; before any TYPE_MAIN row has been created this does
     * nothing.
     */
    public void resumeScroll() {
        if (mMainListPager != null) {
            mMainListPager.resumeScroll();
        }
    }

    /**
     * Same forwarding as resumeScroll, and likewise a no-op without a pager.
     */
    public void pauseScroll() {
        if (mMainListPager != null) {
            mMainListPager.pauseScroll();
        }
    }
}
