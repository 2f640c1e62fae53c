/*
 * Runs a keyword search screen that starts by showing the saved search history under a filter row,
 * and swaps the list over to shop results once a query is submitted. A query goes through
 * searchDataFromServer and getSearchResult to the data manager, which is handed
 * mSearchThreadHandler. That handler, on the main looper, reacts to message codes 1, -1 and 3 by
 * showing progress state, errors or appended shops, and it puts the query at the front of the
 * stored history. Scrolling near the end asks for the next page from the adapter's start number.
 * Filter choices are kept in one of two preference files, picked by the search type passed in the
 * launching intent.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;

import java.util.ArrayList;

public class MyCitySearchActivity extends BaseFragmentActivity {
    private CMcDataManager mDataManager;
    private String mCurrentLang;
    private CCategory mCurrentCategory;
    private int mCategoryId;
    private String mSearchText;
    private int mSearchType;
    private ArrayList<CShop> mShopList;

    private EditText    mTextKeyword;
    private BoxListAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Scroll metrics, overwritten on every onScrolled call and read only inside that call.
     */
    int mFirstVisibleItem, mVisibleItemCount, mTotalItemCount;
    /**
     * The first visible position and result count at the last page request. -1 means no request
     * yet, so the first scroll that qualifies always fires. They are reset to -1 for each new
     * search and when the cancel button clears the text.
     */
    private int mLastSavedFirstVisibleItem = -1, mLastSavedCount = -1;
    /**
     * True when the last result message showed no more pages, which blocks scroll paging. A new
     * search resets it to false before the first request.
     */
    private boolean mLoadingMore = false;

    /**
     * Delivers search progress and results on the main looper, so its handleMessage can touch
     * views directly.
     */
    private Handler mSearchThreadHandler;
    /**
     * Cap on stored history entries, applied after each result message puts the current query at
     * the front.
     */
    private static int MAX_SEARCH_RESULT = 50;
    /**
     * Preference file and keys for main and category searches; the keys starting with "search_d_"
     * below belong to the second file, used for every other search type.
     */
    private static String mSearchFilterKey = "search_filters";
    private static String mSearchRangeKey = "search_range";
    private static String mSearchTypeKey = "search_ct_type";
    private static String mSearchSortTypeKey = "search_sort_type";
    private static String mSearchDFilterKey = "search_d_filters";
    private static String mSearchDRangeKey = "search_d_range";
    private static String mSearchDTypeKey = "search_d_ct_type";
    private static String mSearchDSortTypeKey = "search_d_sort_type";
    /**
     * View types for the history adapter: position 0 is the filter row and every later row is a
     * history entry.
     */
    private static final int CELL_TYPE_FILTER = 4000;
    private static final int CELL_TYPE_HISTORY = 4001;

    /**
     * Filter values saved as plain ints in preferences, so changing these numbers would misread
     * values stored earlier.
     */
    private int SEARCH_CT_ALL = 1;
    private int SEARCH_CT_DIR = 2;
    private int mSearchContextType = SEARCH_CT_ALL;

    private int SEARCH_RANGE_TITLE = 1;
    private int SEARCH_RANGE_ALL = 2;
    private int mSearchRange = SEARCH_RANGE_ALL;

    private int SEARCH_SORT_TITLE = 1;
    private int SEARCH_SORT_DATE = 2;
    private int SEARCH_SORT_LOC = 3;
    private int mSearchSortType = SEARCH_SORT_TITLE;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_search_list);

        // Set Toolbar as ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        Intent oldIntent = getIntent();
        // The search type must be read before loadSearchFilters, because it picks which preference
        // file and defaults to use.
        mSearchType = oldIntent.getIntExtra("search_type", CMcConstant.SEARCH_TYPE_MAIN);
        loadSearchFilters();

        // A category id of 0 leaves mCurrentCategory null, and that null is passed along to every
        // search request.
        mCategoryId = oldIntent.getIntExtra("categoryId", 0);

        mDataManager = CMcDataManager.getInstance(getApplicationContext());
        if (mCategoryId != 0)
            mCurrentCategory = mDataManager.getCategory(mCategoryId);
        mCurrentLang = mDataManager.getCurrentLang();

        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (toolbar != null) {
            // Cancel behaves in two ways: with no text it closes the screen, otherwise it brings
            // back the history list and drops the results adapter. mTextKeyword is assigned
            // further down, but this listener only runs later on a click, so it is set by then.
            final ImageButton btnCancel = toolbar.findViewById(R.id.cancelButton);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTextKeyword.getText().toString().length() < 1)
                            finish();
                        else {
                            // remove error msg
                            TextView txtErrorMsg = findViewById(R.id.id_txtErrorMsg);
                            if (txtErrorMsg != null) {
                                txtErrorMsg.setVisibility(View.GONE);
                            }
                            // init recent search list
                            ArrayList<String> resultArray = mDataManager.loadSearchedList();
                            SearchRecentListAdapter recentListAdapter = new SearchRecentListAdapter(resultArray);
                            mRecyclerView.setAdapter(recentListAdapter);

                            mTextKeyword.setText("");
                            mTextKeyword.requestFocus();

                            // Setting the adapter to null makes the next searchDataFromServer
                            // build a fresh results adapter instead of reusing this one.
                            if (mAdapter != null) {
                                mAdapter.clear();
                                mAdapter = null;
                            }
                            mLastSavedFirstVisibleItem = mLastSavedCount = -1;
                        }
                    }
                });
            }
        }

        mTextKeyword = findViewById(R.id.id_searchText);
        mTextKeyword.requestFocus();

        // Handles the keyboard submit action for the keyword field.
        mTextKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String searchText = v.getText().toString();
                // Empty input is consumed by returning true and no search starts. Text made only
                // of spaces passes this check and is trimmed to an empty query.
                if (searchText.length() < 1) {
                    return true;
                }
                mSearchText = searchText.trim();

                // Before a repeat search the old results are cleared, the adapter is hidden and
                // any error text is removed, so stale rows and messages do not show while the new
                // request runs.
                if (mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    mAdapter.setHidden(true);

                    // remove error msg
                    TextView txtErrorMsg = findViewById(R.id.id_txtErrorMsg);
                    if (txtErrorMsg != null) {
                        txtErrorMsg.setVisibility(View.GONE);
                    }
                }

                searchDataFromServer();

                // Returning false lets the framework go on with its default handling of the action
                // after the search has started.
                return false;
            }
        });

        mRecyclerView = findViewById(R.id.id_searchlist);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Until a search runs, the list shows the history adapter, which always has at least the
        // filter row.
        ArrayList<String> resultArray = mDataManager.loadSearchedList();
        SearchRecentListAdapter recentListAdapter = new SearchRecentListAdapter(resultArray);
        mRecyclerView.setAdapter(recentListAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Paging fires once the last visible row reaches three rows before the end or
                // later, and only when the list is longer than the screen. For example, with 20
                // rows, the first visible at 10 and 7 visible, 10 + 7 >= 20 - 3.
                if (mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount - 3 && mVisibleItemCount < mTotalItemCount) {
                    // Each request needs a results adapter and no end-of-data flag. Both saved
                    // markers must also differ from the last request, so repeated scroll events at
                    // the same spot do not send the same page twice.
                    if (!mLoadingMore) {
                        if (mAdapter != null) {
                            int nCount = mAdapter.getCount();
                            if (mFirstVisibleItem != mLastSavedFirstVisibleItem && nCount != mLastSavedCount) {
                                mLastSavedFirstVisibleItem = mFirstVisibleItem;
                                mLastSavedCount = nCount;
                                // The adapter supplies the offset of the next page;
                                // getSearchResult passes it on as startNo.
                                int nStartNumber = mAdapter.getStartNumber();
                                getSearchResult(nStartNumber);
                            }
                        }
                    }
                }
            }
        });

        // Message 1 marks a request as started, -1 carries an optional error string, and 3 carries
        // a CShopListRet. The keyword field is enabled again at the end for every message code.
        mSearchThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case 1:
                        if (mAdapter != null)
                            mAdapter.setHidden(false);
                        TextView txtErrorMsg = findViewById(R.id.id_txtErrorMsg);
                        if (txtErrorMsg != null) {
                            txtErrorMsg.setVisibility(View.GONE);
                        }
                        mTextKeyword.setEnabled(false);
                        break;
                    // Both the error and result cases hide the adapter first; the result branch
                    // below can then unhide it based on paging state.
                    case -1:
                    case 3:
                        if (mAdapter != null)
                            mAdapter.setHidden(true);
                        break;
                }

                if (inputMessage.what == -1) {
                    TextView txtView = findViewById(R.id.id_txtErrorMsg);
                    if (txtView != null) {
                        String errorMsg = (String) inputMessage.obj;
                        // A null or empty error string falls back to the generic connection
                        // failure text.
                        if (errorMsg == null || (errorMsg != null && errorMsg.length() == 0))
                            errorMsg = getString(R.string.error_connect_fail);
                        txtView.setText(errorMsg);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else if (inputMessage.what == 3) {
                    // obj is cast without a check, so the sender must attach a CShopListRet to
                    // every code-3 message.
                    CShopListRet retValue = (CShopListRet) inputMessage.obj;
                    ArrayList<CShop> arrShop = retValue.getShopList();
                    if (arrShop != null && mAdapter != null) {
                        boolean loadingMore = true;
                        int nCount = retValue.getCount();
                        // The no-data message shows only when this page is empty and nothing was
                        // loaded before. An empty later page goes to the else branch and just
                        // updates the paging flags.
                        if (arrShop.size() == 0 && mAdapter.getItemCount() == 0) {
                            TextView txtView = findViewById(R.id.id_txtErrorMsg);
                            if (txtView != null) {
                                String errorMsg = getString(R.string.no_search_data);
                                txtView.setText(errorMsg);
                                txtView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Shops are appended, never replacing rows, because paged requests
                            // build up in the same adapter.
                            for (CShop member : arrShop) {
                                mAdapter.add(member);
                            }
                            mAdapter.notifyDataSetChanged();

                            mShopList = mAdapter.getItems();
                            int count2 = mAdapter.getCount();
                            // Paging stops by default, and is allowed again only while the adapter
                            // holds fewer rows than the server's total. For example, 40 rows
                            // against a total of 120 keeps paging on; 120 of 120 stops it.
                            mLoadingMore = true;
                            loadingMore = true;
                            if (count2 < nCount) {
                                mLoadingMore = false;
                                loadingMore = false;
                                // If the server sent an empty page while rows exist and the total
                                // is not yet reached, the adapter is hidden, but mLoadingMore
                                // stays false so scrolling can still ask again.
                                if (arrShop.size() == 0 && count2 > 0)
                                    loadingMore = true;
                            }

                            mAdapter.setHidden(loadingMore);
                        }
                    }

                    // update recent search list
                    ArrayList<String> arrSearch = mDataManager.loadSearchedList();
                    // Removes the first entry equal to the query, ignoring case, so it is not
                    // listed twice. The loop breaks right after the removal so the for-each
                    // iterator is not advanced over the changed list.
                    for (String item : arrSearch) {
                        if (item.equalsIgnoreCase(mSearchText)) {
                            arrSearch.remove(item);
                            break;
                        }
                    }
                    arrSearch.add(0, mSearchText);
                    // With 51 entries after the insert, index 50 is removed and 50 remain.
                    if (arrSearch.size() > MAX_SEARCH_RESULT) {
                        for (int i = MAX_SEARCH_RESULT; i < arrSearch.size(); i++)
                            arrSearch.remove(i);
                    }
                    mDataManager.saveSearchedList(arrSearch);
                }
                mTextKeyword.setEnabled(true);
            }
        };
    }

    /**
     * Starts a request for results beginning at startNo, using the current text, category and
     * filters. Exceptions thrown while starting it are printed and otherwise ignored, and the UI
     * is not updated here.
     */
    private void getSearchResult(int startNo) {
        try {
            mDataManager.getSearchListInThread(mSearchThreadHandler, mSearchText, mCurrentCategory, mSearchType, mSearchContextType, mSearchRange, mSearchSortType, startNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the field with a history entry and puts the cursor at its end. Null or empty text
     * leaves both the field and mSearchText unchanged.
     */
    private void setSearchText(String textSearch) {
        if (textSearch != null && textSearch.length() > 0) {
            mTextKeyword.setText(textSearch);
            mTextKeyword.setSelection(textSearch.length());
            mSearchText = textSearch;
        }
    }

    /**
     * Click handler given to the results adapter. Rows whose tag is a CShop are passed to the data
     * manager's default click handling, and any other tag is ignored.
     */
    public View.OnClickListener mClickListen = new View.OnClickListener() {
        public void onClick(View v) {
            CShop shop = (CShop)v.getTag();
            if (shop != null) {
                mDataManager.setDefaultClickListener(MyCitySearchActivity.this, shop, null);
            }
        }
    };

    /**
     * Starts a new search from the first result, reusing the results adapter when one exists. The
     * markers are reset so the first qualifying scroll can page again.
     */
    private void searchDataFromServer() {
        mLastSavedFirstVisibleItem = -1;
        mLastSavedCount = -1;

        if (mAdapter == null) {
            mAdapter = new BoxListAdapter(MyCitySearchActivity.this, new ArrayList<CShop>(), true);
            // New results stay hidden until message 1 or a result message changes that.
            mAdapter.setHidden(true);
            mAdapter.setOnClickListen(mClickListen);
        } else
            mAdapter.clear();
        // Setting the adapter here also replaces the history adapter when coming from the history
        // view.
        mRecyclerView.setAdapter(mAdapter);

        mLoadingMore = false;
        getSearchResult(0);
    }

    /**
     * Main and category searches write to one preference file; every other search type writes to
     * the second, using the "d" keys.
     */
    private void saveSearchFilters() {
        if (mSearchType == CMcConstant.SEARCH_TYPE_MAIN || mSearchType == CMcConstant.SEARCH_TYPE_CATEGORY) {
            SharedPreferences preferences = getSharedPreferences(mSearchFilterKey, MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(mSearchTypeKey, mSearchContextType);
            editor.putInt(mSearchRangeKey, mSearchRange);
            editor.putInt(mSearchSortTypeKey, mSearchSortType);
            editor.apply();
        } else {
            SharedPreferences preferences = getSharedPreferences(mSearchDFilterKey, MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(mSearchDTypeKey, mSearchContextType);
            editor.putInt(mSearchDRangeKey, mSearchRange);
            editor.putInt(mSearchDSortTypeKey, mSearchSortType);
            editor.apply();
        }
    }

    /**
     * Fills the three filter fields from defaults, then overrides them with any stored values.
     * Search types other than the three checked keep whatever values the fields already hold.
     */
    private void loadSearchFilters() {
        if (mSearchType == CMcConstant.SEARCH_TYPE_MAIN || mSearchType == CMcConstant.SEARCH_TYPE_CATEGORY) {
            mSearchContextType = SEARCH_CT_ALL;
            mSearchRange = SEARCH_RANGE_ALL;
            mSearchSortType = SEARCH_SORT_TITLE;
            SharedPreferences preferences = getSharedPreferences(mSearchFilterKey, MODE_PRIVATE);
            mSearchContextType = preferences.getInt(mSearchTypeKey, mSearchContextType);
            mSearchRange = preferences.getInt(mSearchRangeKey, mSearchRange);
            mSearchSortType = preferences.getInt(mSearchSortTypeKey, mSearchSortType);
        } else if (mSearchType == CMcConstant.SEARCH_TYPE_DIRECTORY_MAIN) {
            mSearchContextType = SEARCH_CT_DIR;
            mSearchRange = SEARCH_RANGE_ALL;
            mSearchSortType = SEARCH_SORT_LOC;
            SharedPreferences preferences = getSharedPreferences(mSearchDFilterKey, MODE_PRIVATE);
            mSearchContextType = preferences.getInt(mSearchDTypeKey, mSearchContextType);
            mSearchRange = preferences.getInt(mSearchDRangeKey, mSearchRange);
            mSearchSortType = preferences.getInt(mSearchDSortTypeKey, mSearchSortType);
        }
    }

    /**
     * Shows a dialog of three radio groups bound to the filter fields. Each change writes to the
     * field at once, so OK saves it, while Cancel or dismissing reloads the stored values to undo
     * unsaved changes. Errors while building the dialog are printed and otherwise ignored.
     */
    private void showSearchFilterLayout() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.search_filter, (ViewGroup) findViewById(R.id.layout_root));

            final RadioGroup rgSearchType = layout.findViewById(R.id.search_type_radio_group);
            final RadioGroup rgSearchRange = layout.findViewById(R.id.search_range_radio_group);
            final RadioGroup rgSearchSortType = layout.findViewById(R.id.search_sort_radio_group);

            // Any context value other than ALL is shown as the directory choice, and any range
            // other than ALL as the title choice.
            if (mSearchContextType == SEARCH_CT_ALL)
                rgSearchType.check(R.id.radio_search_type_all);
            else
                rgSearchType.check(R.id.radio_search_type_directory);

            if (mSearchRange == SEARCH_RANGE_ALL)
                rgSearchRange.check(R.id.radio_search_range_desc);
            else
                rgSearchRange.check(R.id.radio_search_range_title);

            // Sort values other than title or date are shown as location.
            if (mSearchSortType == SEARCH_SORT_TITLE)
                rgSearchSortType.check(R.id.radio_search_sort_title);
            else if (mSearchSortType == SEARCH_SORT_DATE)
                rgSearchSortType.check(R.id.radio_search_sort_date);
            else
                rgSearchSortType.check(R.id.radio_search_sort_loc);

            // Listeners are attached after the initial check() calls, so setting up the groups
            // does not change the fields.
            rgSearchType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.radio_search_type_all:
                            mSearchContextType = SEARCH_CT_ALL;
                            break;
                        case R.id.radio_search_type_directory:
                            mSearchContextType = SEARCH_CT_DIR;
                            break;
                    }
                }
            });

            rgSearchRange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.radio_search_range_desc:
                            mSearchRange = SEARCH_RANGE_ALL;
                            break;
                        case R.id.radio_search_range_title:
                            mSearchRange = SEARCH_RANGE_TITLE;
                            break;
                    }
                }
            });

            rgSearchSortType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.radio_search_sort_title:
                            mSearchSortType = SEARCH_SORT_TITLE;
                            break;
                        case R.id.radio_search_sort_date:
                            mSearchSortType = SEARCH_SORT_DATE;
                            break;
                        case R.id.radio_search_sort_loc:
                            mSearchSortType = SEARCH_SORT_LOC;
                            break;
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Saving here is what makes the choices last; the next search reads the fields
                    // directly, without reloading from preferences.
                    saveSearchFilters();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Reloading from preferences undoes radio changes made while the dialog was
                    // open.
                    loadSearchFilters();
                    dialog.dismiss();
                }
            }).setNeutralButton(getString(R.string.search_sort_default), null)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    loadSearchFilters();
                }
            });
            final AlertDialog alert = builder.create();
            // The neutral button gets its listener only after the dialog is shown. A listener set
            // through getButton replaces the builder's default handling, so the dialog stays open
            // for the reset.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // The reset restores the default values of the current search type but does
                    // not save them. OK must still be pressed to store them.
                    Button button = (Button) alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // reset filters to the defaults of the current search type
                            if (mSearchType == CMcConstant.SEARCH_TYPE_MAIN || mSearchType == CMcConstant.SEARCH_TYPE_CATEGORY) {
                                mSearchContextType = SEARCH_CT_ALL;
                                mSearchRange = SEARCH_RANGE_ALL;
                                mSearchSortType = SEARCH_SORT_TITLE;
                            } else if (mSearchType == CMcConstant.SEARCH_TYPE_DIRECTORY_MAIN) {
                                mSearchContextType = SEARCH_CT_DIR;
                                mSearchRange = SEARCH_RANGE_ALL;
                                mSearchSortType = SEARCH_SORT_LOC;
                            }

                            // Calling check() here also fires the group listeners, which write the
                            // same values back to the fields.
                            if (mSearchContextType == SEARCH_CT_ALL)
                                rgSearchType.check(R.id.radio_search_type_all);
                            else
                                rgSearchType.check(R.id.radio_search_type_directory);

                            if (mSearchRange == SEARCH_RANGE_ALL)
                                rgSearchRange.check(R.id.radio_search_range_desc);
                            else
                                rgSearchRange.check(R.id.radio_search_range_title);

                            if (mSearchSortType == SEARCH_SORT_TITLE)
                                rgSearchSortType.check(R.id.radio_search_sort_title);
                            else if (mSearchSortType == SEARCH_SORT_DATE)
                                rgSearchSortType.check(R.id.radio_search_sort_date);
                            else
                                rgSearchSortType.check(R.id.radio_search_sort_loc);
                        }
                    });
                }
            });
            // The dialog buttons exist only after show(), so the colouring below has to come after
            // this call.
            alert.show();

            // Set color of dialog buttons
            Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null)
                button.setTextColor(getResources().getColor(R.color.positive_button_color));
            button = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null)
                button.setTextColor(getResources().getColor(R.color.blue));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the history view. Position 0 is the filter row, and position n shows
     * mItems[n-1]. Deleting entries changes mItems in place and writes it back through the data
     * manager.
     */
    class SearchRecentListAdapter extends RecyclerView.Adapter<SearchRecentListAdapter.ViewHolder>{
        private ArrayList<String> mItems;

        // get data set
        public SearchRecentListAdapter(ArrayList<String> arrItems) {
            mItems = arrItems;
        }

        @Override
        public SearchRecentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_searched_list, parent, false);
            // The view type is passed in so the holder can style the row and decide whether to
            // show the delete button.
            ViewHolder vh = new ViewHolder(v, viewType);
            return vh;
        }

        // replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Row 0 always shows the filter label. A null or empty history entry leaves the text
            // from whatever row this view showed before.
            if (position == 0) {
                holder.mTextView.setText(getString(R.string.search_filter));
            } else {
                String strItem = mItems.get(position - 1);
                if (strItem != null && strItem.length() > 0)
                    holder.mTextView.setText(strItem);
            }
        }

        @Override
        public int getItemCount(){
            // The extra row is for the filter cell, so an empty history still shows one row.
            return mItems.size() + 1;
        }

        // first row is the filter cell, the rest are history entries
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return CELL_TYPE_FILTER;
            else
                return CELL_TYPE_HISTORY;
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView mTextView;
            public int mType;

            public ImageButton mButton;
            public ImageView mIcon;

            /**
             * Click and delete handlers look up the current position at click time, not at bind
             * time, so they still map to the right entry after rows are removed.
             */
            public ViewHolder(final View itemView, int nType){
                super(itemView);
                mType = nType;

                itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Row 0 opens the filter dialog. Any other row loads its entry into the
                        // field and runs the search from the first page.
                        int pos = mRecyclerView.getChildAdapterPosition(itemView);
                        if (pos == 0) {
                            // show filter view
                            showSearchFilterLayout();
                        } else {
                            String strItem = mItems.get(pos - 1);
                            if (strItem != null && strItem.length() > 0) {
                                setSearchText(strItem);
                                searchDataFromServer();
                            }
                        }
                    }
                });

                mIcon = itemView.findViewById(R.id.search_icon);
                mTextView = itemView.findViewById(R.id.search_text);
                // Styling depends on the view type given at creation; RecyclerView reuses holders
                // only within the same view type.
                if (mType == CELL_TYPE_FILTER) {
                    mIcon.setBackgroundResource(R.drawable.search_filter);
                    mTextView.setTextColor(getResources().getColor(R.color.fab_color));
                } else {
                    mIcon.setBackgroundResource(R.drawable.search_selected);
                    mTextView.setTextColor(getResources().getColor(R.color.detail_text_color));
                }

                // The filter row hides the delete button; history rows show it and remove their
                // entry.
                mButton = itemView.findViewById(R.id.delete_button);
                if (mButton != null) {
                    if (mType == CELL_TYPE_FILTER)
                        mButton.setVisibility(View.GONE);
                    else {
                        mButton.setVisibility(View.VISIBLE);
                        mButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                int pos = mRecyclerView.getChildAdapterPosition(itemView);
                                // Position 0 is the filter row, so it is skipped. A position of
                                // -1, when the view is not bound, fails this check as well.
                                if (pos > 0) {
                                    String strItem = mItems.get(pos - 1);
                                    // remove() by value drops the first equal string, then the
                                    // shortened list is saved and the whole list is redrawn.
                                    if (strItem != null && strItem.length() > 0) {
                                        // Remove item
                                        mItems.remove(strItem);
                                        // Save search
                                        mDataManager.saveSearchedList(mItems);
                                        // reload
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
