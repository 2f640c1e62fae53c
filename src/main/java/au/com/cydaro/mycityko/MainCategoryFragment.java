/*
 * Shows the top-level category list on the main screen and sends a tap on a row to the screen that
 * fits that category. onCreate takes the shared CMcDataManager, its current language and its
 * category list, and builds a CategoryAdapter that keeps every category except the stores one.
 * onCreateView then binds that adapter to a vertical RecyclerView. The language and the two static
 * server URLs go into the saved-state Bundle, the data manager saves its own state, and both are
 * read back when the view is recreated. onResume compares the manager's language with the last one
 * applied and has the adapter rebind its rows when it differs.
 */
package au.com.cydaro.mycityko;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.PhotoView;

import java.util.ArrayList;

public class MainCategoryFragment extends BaseFragment {

    /**
     * Built in onCreate and stays null if that setup throws, which is why onCreateView,
     * onConfigurationChanged and updateLanguage check it before use.
     */
    private CategoryAdapter mListAdapter;
    private CMcDataManager mDataManager;
    /**
     * Language last applied to the list; onResume compares the data manager's language against it
     * to decide whether rows need rebinding.
     */
    private String mCurrentLang;

    /**
     * Set in onCreateView and null until then, so scrollToTop checks it.
     */
    private RecyclerView mRecyclerView;

    /**
     * Takes no arguments; every value the fragment needs is read from CMcDataManager in onCreate.
     */
    public static MainCategoryFragment newInstance() {
        MainCategoryFragment fragment = new MainCategoryFragment();
        return fragment;
    }

    /**
     * Android system calls this method when it's creating the Fragment.
     *
     * @param savedInstanceState Restore fragment's state from here
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception here is only printed, so the fragment carries on with whatever fields were
        // set before the failure.
        try {

            // Obtain the DataManager Instance
            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            // Get the Current Language
            mCurrentLang = mDataManager.getCurrentLang();

            // Get the Category List
            ArrayList<CCategory> cateList = mDataManager.getCategoryList();
            // The adapter copies mCurrentLang when it is built, so the language must be read
            // before this line.
            mListAdapter = new CategoryAdapter(getActivity(), cateList);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Android system calls this method when it's time to create the UI for the
     * fragment.  Inflate a layout here.
     *
     * @param inflater           Inflater you can use to inflate your layout
     * @param container          Parent container
     * @param savedInstanceState Restore fragment's UI state from here
     * @return The fragment's root view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.main_listview, container, false);

         if (savedInstanceState != null){
             // Restore the application data
             mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
             // The server URLs are static fields on MyCityApplication, so writing them here
             // restores them for the whole app; getString without a default yields null when the
             // key is absent.
             MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
             MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");

             // Restore the data manager
             CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
             // Restore runs after onCreate has already read the category list, so the adapter
             // is refilled once loadInstanceState has run.
             if (dataManager != null)
                 dataManager.loadInstanceState();
             if (mListAdapter != null)
                 updateCategoryList();
         }

         try {
             // If main_list is missing or is not a RecyclerView, the calls below throw, the catch
             // prints it and the fragment returns a view with no list set up.
             mRecyclerView = (RecyclerView) view.findViewById(R.id.main_list);
             mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
             // A null adapter, left by a failed onCreate, is accepted by RecyclerView and simply
             // shows no rows.
             mRecyclerView.setAdapter(mListAdapter);

         } catch (Exception exc) {
             exc.printStackTrace();
         }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save the application data
        outState.putString("state_currentlanguage", mCurrentLang);
        // Stored so onCreateView can put them back into the static fields after the fragment is
        // recreated.
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

        // Save the data manager
        CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
        // saveInstanceState takes no Bundle, so the manager keeps its own copy; onCreateView calls
        // loadInstanceState to read it back.
        if (dataManager != null)
            dataManager.saveInstanceState();

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Check if the language setting changed
        String selectedLang = mDataManager.getCurrentLang();
        // Only a non-null language that differs from the one last applied triggers a rebind;
        // mCurrentLang is updated, so later resumes compare against the latest value.
        if (selectedLang != null && selectedLang.equals(mCurrentLang) == false) {
            mCurrentLang = selectedLang;
            // Only the adapter's language changes here; the category list itself is not reloaded.
            updateLanguage(selectedLang);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Update the layout
            if (mListAdapter != null) {
                // Rebinds every visible row so names and images are set again under the new
                // configuration.
                mListAdapter.notifyDataSetChanged();
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void scrollToTop() {

        try {
            // Scroll to top
            if (mRecyclerView != null) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Reloads rows from the data manager. It clears first, so a null list leaves the adapter empty
     * instead of showing stale rows, and setItems applies the same stores filter as at
     * construction. Needs mListAdapter and mDataManager to be non-null.
     */
    public void updateCategoryList() {

        mListAdapter.clear();

        ArrayList<CCategory> cateList = mDataManager.getCategoryList();
        if (cateList != null) {
            mListAdapter.setItems(cateList);
        }

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Has no effect when the adapter was never built.
     */
    public void updateLanguage(String language) {

        if (mListAdapter != null) {
            mListAdapter.updateLanguage(language);
        }
    }

    /**
     * Adapter over the data manager's categories; it keeps its own language, copied from the
     * fragment at construction and changed only by updateLanguage.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

        /**
         * The adapter's own list: setItems copies entries into it rather than keeping the caller's
         * list, so clear() leaves the data manager's list untouched.
         */
        private ArrayList<CCategory> mItems;

        /**
         * Reused holder for the theme lookup; only resourceId is read, straight after resolving.
         */
        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private String mLanguage;


        public CategoryAdapter(Context context, ArrayList<CCategory> items) {

            // Resolves the theme's selectable-item background with reference resolution on, so
            // resourceId names a drawable that gives each new row press feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mLanguage = mCurrentLang;
            setItems(items);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public final TextView mTextViewName;
            public final TextView mTextViewSubName;
            public final PhotoView mImageView;
            /**
             * May be absent from cell_category_list, which is why onBindViewHolder checks it for
             * null.
             */
            public final ImageView mImageViewSubRight;

            public ViewHolder(View view) {
                super(view);

                mView = view;

                mTextViewName = (TextView) view.findViewById(R.id.categoryName);
                mTextViewSubName = (TextView) view.findViewById(R.id.categorySubName);
                mImageView = (PhotoView) view.findViewById(R.id.categoryImage);

                mImageViewSubRight = (ImageView) view.findViewById(R.id.categorylist_subright);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

            // Inflated against parent without attaching, so RecyclerView can add the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category_list, parent, false);
            view.setBackgroundResource(mBackground);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // A null entry returns before any view is set, so a recycled holder keeps what it
            // showed before.
            final CCategory category = mItems.get(position);
            if (category == null)
                return;

            // Register onClick
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Check if sub-categories exist
                    if (category.getChildren().size() > 0) {
                        int categoryId = category.getCategoryId();

                        Intent intent = new Intent(getActivity(), MyCityCategoryActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an instance of the target activity
                        // already in the task and drops the activities above it, instead of
                        // stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("categoryId", categoryId);
                        getActivity().startActivity(intent);

                    } else {
                        String website = category.getWebsite();

                        if (category.getCategoryType() == 270 || category.getActionType() == 10) {
                            // Directly call Publisher Activity
                            Intent intent = new Intent(getActivity(), MyCityPublisherActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("categoryId", category.getCategoryId());
                            getActivity().startActivity(intent);
                        } else if (category.getCategoryType() == 210 && category.getActionType() == 1 &&
                                website.length() > 0) {
                            // Directly load webview
                            CShop shop = new CShop();
                            shop.setNameKo(category.getNameKo());
                            shop.setNameLocal(category.getNameLocal());
                            shop.setCategoryId(category.getCategoryId());
                            shop.setActionType(category.getActionType());
                            shop.setWebSite(category.getWebsite());

                            // The web view gets its data through the data manager, not an intent
                            // extra, so the CShop must be stored before the activity starts.
                            mDataManager.setParamData(shop);
                            Intent intent = new Intent(getActivity(), MyCityWebViewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            getActivity().startActivity(intent);
                        } else {
                            // Directly call Shop list Activity
                            Intent intent = new Intent(getActivity(), MyCityListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("categoryId", category.getCategoryId());
                            getActivity().startActivity(intent);
                        }
                    }
                }
            });

            // Category Name
            holder.mTextViewName.setText(category.getName(mLanguage));

            // Category Sub Name
            String subName = category.getSubName();
            // An empty sub-name hides the line with GONE so it takes no space; the other branch
            // must set VISIBLE again because holders are recycled.
            if (subName.length() > 0) {
                holder.mTextViewSubName.setVisibility(View.VISIBLE);
                holder.mTextViewSubName.setText(subName);
            }
            else {
                holder.mTextViewSubName.setVisibility(View.GONE);
            }

            // Image View - thumb-nail
            holder.mImageView.setImageBitmap(category.getThumbnail());

            // ImageView for Right Arrow
            if (holder.mImageViewSubRight != null) {
                // The arrow is hidden on every row, whatever the category holds.
                holder.mImageViewSubRight.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Replaces the contents with items minus the stores category, whose children
         * MainDirectoryFragment lists instead; for example ids A, STORES, B give two rows, A and
         * B. Does not notify RecyclerView, so callers must. items must not be null.
         */
        public void setItems(ArrayList<CCategory> items) {

            if (mItems == null) {
                mItems = new ArrayList <CCategory>();
            }
            mItems.clear();

            for (CCategory category : items) {   // Skip the stores category
                if (category.getCategoryId() != CMcConstant.CATEGORY_STORES)
                    mItems.add(category);
            }
        }

        /**
         * Empties the list without notifying; updateCategoryList notifies after refilling.
         */
        public void clear() {
            mItems.clear();
        }

        /**
         * Rebinds every row so each name is read again in the new language.
         */
        public void updateLanguage(String language) {
            mLanguage = language;
            notifyDataSetChanged();
        }
    }
}
