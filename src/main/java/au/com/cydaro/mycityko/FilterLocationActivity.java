/*
 * Lets the user pick a location filter in two levels, using two instances of this same screen.
 * With no "state" extra, it lists six fixed state rows. Checking one writes the state into the
 * shared filter map and launches another instance with that state. That instance asks the data
 * manager for the state's suburb list, and the rows arrive through a main-looper handler. Checking
 * a suburb fills suburb, postcode and coordinates into the map and reveals a submit button that
 * returns the map. The first instance passes that result on to its own caller and closes, so one
 * selection ends both screens.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.serverapi.CMcDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterLocationActivity extends BaseFragmentActivity {
    /**
     * Taken from the data manager singleton; only the suburb-level request uses it.
     */
    private CMcDataManager mDataManager;
    /**
     * Filter criteria received from the caller under "filter_key". Checking a row writes into this
     * map, and it is the map returned as the result. Keys used here: cid, state, suburb, post,
     * lat, lng.
     */
    private HashMap<String, String> mFilterHashMap;
    /**
     * Category id parsed from the map's "cid". It is also copied into every row, so rows carry the
     * same id.
     */
    private int mCategoryId;
    /**
     * Empty at the state level; holds the chosen state name at the suburb level. Its length picks
     * the mode in onCreate, in binding and in selection handling.
     */
    private String mFilterState;
    /**
     * Created only at the suburb level; receives the progress and the result of the list request.
     */
    private Handler mThreadHandler;

    private FilterLocationAdapter mFilterLocationAdapter;
    private RecyclerView mRecyclerView;

    private static final int FILTER_TYPE_CELL = 1;

    // Receives the selection made on the sub-location screen and passes it back to the caller
    private ActivityResultLauncher<Intent> filterLocationActivityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        try {
                            // Only a successful return closes this screen. A sub-screen left
                            // through its back button sets no result, so the state list stays open
                            // for another choice. On success this screen finishes even when no
                            // criteria came back, and then its own caller gets no criteria.
                            if(result.getResultCode() == Activity.RESULT_OK) {
                                // set result
                                HashMap<String, String> criteria = (HashMap<String, String>)result.getData().getSerializableExtra("filter_key");
                                if (criteria != null) {
                                    Intent intent = new Intent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("filter_key", criteria);
                                    setResult(Activity.RESULT_OK, intent);
                                }
                                // exit activity
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.filter_location);

            // Restores what onSaveInstanceState stored: the category id, the static base and
            // secure URLs, and the data manager's own saved state. This happens before anything
            // below uses them.
            if (savedInstanceState != null) {
                if (mCategoryId == 0) {
                    mCategoryId = savedInstanceState.getInt("state_categoryid");
                }
                MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
                MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");
                mDataManager = CMcDataManager.getInstance(this.getApplicationContext());
                if (mDataManager != null) {
                    mDataManager.loadInstanceState();
                }
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            ImageButton imgBtn = setCustomImageButton(R.drawable.btnback, false);
            // The back button finishes without setResult, so the caller receives RESULT_CANCELED.
            if (imgBtn != null) {
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            mDataManager = CMcDataManager.getInstance( this);

            Intent intent = getIntent();
            // The caller must supply this map. Without it the next line throws, and the outer
            // catch only logs the error, so the screen is left with no list or adapter.
            mFilterHashMap = (HashMap<String, String>)intent.getSerializableExtra("filter_key");

            String theCategory = mFilterHashMap.get("cid");
            if (theCategory != null) {
                // A non-numeric cid throws here and is caught the same way. When the intent has a
                // cid, its value replaces any id restored from saved state.
                mCategoryId = Integer.parseInt(theCategory);
            }
            mFilterState = "";
            String theState = intent.getStringExtra("state");
            if (theState != null && theState.length() > 0) {
                mFilterState = theState;
            }

            ArrayList<HashMap<String, String>> llist = new ArrayList<HashMap<String, String>> ();
            // State level: six fixed rows, each a map with the category id and a localized state
            // name. No network request is made.
            if (mFilterState.length() < 1) {
                setCustomTitle(R.string.filter_location);

                // create the filter list with nsw, qld, vic, wa, sa, act
                HashMap<String, String> titleMap = new HashMap<String, String>();
                titleMap.put("cid", Integer.toString(mCategoryId));
                titleMap.put("state", getString(R.string.filter_location_nsw));
                llist.add(titleMap);

                titleMap = new HashMap<String, String>();
                titleMap.put("cid", Integer.toString(mCategoryId));
                titleMap.put("state", getString(R.string.filter_location_qld));
                llist.add(titleMap);

                titleMap = new HashMap<String, String>();
                titleMap.put("cid", Integer.toString(mCategoryId));
                titleMap.put("state", getString(R.string.filter_location_vic));
                llist.add(titleMap);

                titleMap = new HashMap<String, String>();
                titleMap.put("cid", Integer.toString(mCategoryId));
                titleMap.put("state", getString(R.string.filter_location_wa));
                llist.add(titleMap);

                titleMap = new HashMap<String, String>();
                titleMap.put("cid", Integer.toString(mCategoryId));
                titleMap.put("state", getString(R.string.filter_location_sa));
                llist.add(titleMap);

                titleMap = new HashMap<String, String>();
                titleMap.put("cid", Integer.toString(mCategoryId));
                titleMap.put("state", getString(R.string.filter_location_act));
                llist.add(titleMap);
            } else {
                setCustomTitle(mFilterState);

                // Runs on the main looper, so list and view updates happen on the UI thread
                // whichever thread sends the messages. The adapter checks guard the case where it
                // is still null, since the adapter is assigned only further down in onCreate.
                mThreadHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        // 1: loading started, 3: list retrieved, -1: connection error
                        switch (inputMessage.what) {
                            case 1:
                                if (mFilterLocationAdapter != null) {
                                    mFilterLocationAdapter.showLoading(true);
                                }
                                break;
                            case 3:
                            case -1:
                                if (mFilterLocationAdapter != null) {
                                    mFilterLocationAdapter.showLoading(false);
                                }
                                break;
                        }

                        // Every message first hides any earlier error, including the
                        // loading-started message.
                        showError(null, false);
                        if (inputMessage.what == -1) {
                            // A failed connection empties the list and shows the connection error
                            // text.
                            mFilterLocationAdapter.clear();
                            showError(getResources().getString(R.string.error_connect_fail), true);
                        } else if (inputMessage.what == 3) {
                            ArrayList<HashMap<String, String>> listData = (ArrayList<HashMap<String, String>>)inputMessage.obj;
                            if (listData != null && (listData == null || listData.size() >= 1)) {
                                // Each row gets the category id before it is appended, so it
                                // carries the same cid as the filter map. For example, with
                                // category 7 a row holding suburb and post also gains "cid"="7".
                                // The view is refreshed once after all rows are added; a null or
                                // empty list shows the no-data message instead.
                                for (HashMap<String, String>tempData : listData) {
                                    tempData.put("cid", Integer.toString(mCategoryId));
                                    mFilterLocationAdapter.add(tempData);
                                }
                                mFilterLocationAdapter.notifyDataSetChanged();
                            } else {
                                showError(getResources().getString(R.string.no_item_data), true);
                            }
                        }
                    }
                };

                // Asks for the first page of suburbs in mFilterState; progress and results come
                // back through the handler above.
                getLocationList(0);
            }

            mRecyclerView = (RecyclerView)findViewById(R.id.id_filter_list);
            // Set the adapter
            Context context = mRecyclerView.getContext();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            mRecyclerView.setLayoutManager(linearLayoutManager);

            // Wraps llist directly, so the handler's adds go into the same list. At the suburb
            // level it starts empty.
            mFilterLocationAdapter = new FilterLocationAdapter(llist);
            mRecyclerView.setAdapter(mFilterLocationAdapter);

            Button btnSubmitFilter = (Button)findViewById(R.id.btn_submit_filter);
            if (btnSubmitFilter != null) {
                // Hidden until a suburb is checked. Pressing it returns the filter map as built so
                // far, with RESULT_OK.
                btnSubmitFilter.setVisibility(View.GONE);
                btnSubmitFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("filter_key", mFilterHashMap);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves the values onCreate restores when savedInstanceState is non-null; the data manager
        // saves its own state alongside them.
        state.putInt("state_categoryid", mCategoryId);
        state.putString("state_baseurl", MyCityApplication.BASE_URL);
        state.putString("state_secureurl", MyCityApplication.SECURE_URL);
        CMcDataManager dataManager = CMcDataManager.getInstance(this.getApplicationContext());
        if (dataManager != null) {
            dataManager.saveInstanceState();
        }
        super.onSaveInstanceState(state);
    }

    private void getLocationList(int startNo) {
        try {
            // The only call passes startNo 0. An exception thrown by this call itself shows the
            // connection error; failures reported later arrive as handler message -1.
            mDataManager.getLocationListInThread( mThreadHandler, mCategoryId, mFilterState, startNo);
        } catch(Exception e) {
            showError(getString(R.string.error_connect_fail), true);
            e.printStackTrace();
        }
    }

    /**
     * Toggles the shared error text view. msg is used only when bShow is true, so null is fine
     * when hiding.
     */
    public void showError(String msg, boolean bShow) {
        TextView errTxt = (TextView) findViewById(R.id.id_txtErrorMsg);
        if (errTxt != null) {
            if (bShow) {
                errTxt.setVisibility(View.VISIBLE);
                errTxt.setText(msg);
            } else {
                errTxt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows one checkbox row per map in mItems. Rows read the outer mFilterHashMap and
     * mFilterState, so the same adapter serves both levels.
     */
    private class FilterLocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<HashMap<String, String>>mItems;
        public FilterLocationAdapter(ArrayList<HashMap<String, String>> items) {
            mItems = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_filter_loc_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder currentHolder = (ViewHolder)holder;

                final HashMap<String, String> listItem = mItems.get(position);
                if (listItem != null) {
                    String curLocation = listItem.get("state");
                    // The state level compares state names. The suburb level compares a "suburb,
                    // post" string: suburb Ashfield and post 2131 give "Ashfield, 2131". Missing
                    // keys format as the text null.
                    String existSelection = mFilterHashMap.get("state");
                    if (mFilterState.length() > 0) {
                        curLocation = String.format("%s, %s", listItem.get("suburb"), listItem.get("post"));
                        existSelection = String.format("%s, %s", mFilterHashMap.get("suburb"), mFilterHashMap.get("post"));
                    }
                    currentHolder.mTitleTextView.setText(curLocation);
                    // The check state is recomputed from the filter map on every bind. After
                    // notifyDataSetChanged, a row stays checked only if it matches the current
                    // selection, and recycled views never keep an old check.
                    if (curLocation.equalsIgnoreCase(existSelection)) {
                        currentHolder.mCheckBox.setChecked(true);
                    } else {
                        currentHolder.mCheckBox.setChecked(false);
                    }

                    // A CheckBox has already toggled itself when its click listener runs, so its
                    // new state is passed straight on.
                    currentHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CheckBox cBoxView = (CheckBox)view;
                            if (cBoxView instanceof CheckBox) {
                                updateLocationCell(cBoxView, listItem);
                            }
                        }
                    });

                    // Add listener to handle the click event
                    currentHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox locSel = (CheckBox)v.findViewById(R.id.checkbox_location);
                            if (locSel != null) {
                                // A tap elsewhere on the row does not toggle the box, so it is
                                // flipped here before the same handling as a direct checkbox tap.
                                locSel.setChecked(locSel.isChecked() ? false : true);
                                updateLocationCell(locSel, listItem);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mTitleTextView;
            private CheckBox mCheckBox;
            public final View mView;

            public ViewHolder(View view) {
                super(view);
                mView = view;

                mTitleTextView = (TextView) view.findViewById(R.id.location_title);
                mCheckBox = (CheckBox)view.findViewById(R.id.checkbox_location);
            }
        }

        /**
         * Appends without notifying; the handler calls notifyDataSetChanged after its loop.
         */
        public void add(HashMap<String, String>list) {
            mItems.add(list);
        }

        /**
         * Also hides the spinner, but leaves refreshing the view to the caller.
         */
        public void clear() {
            showLoading(false);
            mItems.clear();
        }

        /**
         * Uses the activity's findViewById, because the spinner is in the activity layout and not
         * in any row.
         */
        public void showLoading(boolean bShow) {
            View loadingView = findViewById(R.id.loading_spinner);
            if (loadingView != null) {
                loadingView.setVisibility(bShow ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Linear scan using HashMap.equals, so it compares key and value contents. It returns the
         * first matching index, or -1. Rows passed in from binding are elements of mItems, so they
         * are found.
         */
        public int getItemPosition(HashMap<String, String>list) {
            int posIndex = 0;
            for (HashMap<String, String>tempData : mItems) {
                if (tempData.equals(list)) {
                    return posIndex;
                }
                posIndex++;
            }
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            // There is one row layout, so every position reports the same view type.
            return FILTER_TYPE_CELL;
        }
    }

    //==============================================================================================
    // handle view event related function
    //==============================================================================================
    private void updateLocationCell(CheckBox checkBox, HashMap<String, String>listItem) {
        // Applies a checkbox change to the filter map, then rebinds every row. When checked,
        // non-empty row values for suburb, post, lat and lng overwrite the map's; absent or empty
        // ones leave the earlier values in place. At the suburb level the state comes from
        // mFilterState, not from the row.
        if (checkBox.isChecked()) {
            if (mFilterState.length() < 1) {
                String theState = listItem.get("state");
                if (theState != null && theState.length() > 0) {
                    mFilterHashMap.put("state", theState);
                }
            } else {
                mFilterHashMap.put("state", mFilterState);
            }
            String theSuburb = listItem.get("suburb");
            if (theSuburb != null && theSuburb.length() > 0) {
                mFilterHashMap.put("suburb", theSuburb);
            }
            String thePost = listItem.get("post");
            if (thePost != null && thePost.length() > 0) {
                mFilterHashMap.put("post", thePost);
            }
            String theLat = listItem.get("lat");
            if (theLat != null && theLat.length() > 0) {
                mFilterHashMap.put("lat", theLat);
            }
            String theLng = listItem.get("lng");
            if (theLng != null && theLng.length() > 0) {
                mFilterHashMap.put("lng", theLng);
            }

            // State level: opens the suburb list for the chosen state, passing the updated map.
            // The launcher above handles its result.
            if (mFilterState.length() < 1) {
                // open sub-locations
                String theState = mFilterHashMap.get("state");
                Intent subLocs = new Intent(getApplicationContext(), FilterLocationActivity.class);
                subLocs.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                subLocs.putExtra("filter_key", mFilterHashMap);
                subLocs.putExtra("state", theState);
                filterLocationActivityResultLauncher.launch(subLocs);
            } else {
                // Suburb level: shows the submit button and gives the list a bottom margin equal
                // to the listview_photo_height dimension. The unchecked branch sets that margin
                // back to zero.
                Button btnSubmitFilter = (Button)findViewById(R.id.btn_submit_filter);
                btnSubmitFilter.setVisibility(View.VISIBLE);

                // handle the margin
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
                p.setMargins(0, 0, 0, (int)(this.getResources().getDimension(R.dimen.listview_photo_height)));
                mRecyclerView.setLayoutParams(p);

                // scroll to selected position
                int position = mFilterLocationAdapter.getItemPosition(listItem);
                if (position != -1) {
                    mRecyclerView.scrollToPosition(position);
                }
            }
        } else {
            // Unchecking removes only the state; suburb, post and coordinates stay in the map.
            mFilterHashMap.remove("state");

            Button btnSubmitFilter = (Button)findViewById(R.id.btn_submit_filter);
            btnSubmitFilter.setVisibility(View.GONE);

            // handle the margin
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            mRecyclerView.setLayoutParams(p);
        }
        mFilterLocationAdapter.notifyDataSetChanged();
    }
}
