/*
 * Lists the sub-categories of the stores category and opens the screen for the one tapped.
 * onCreate fixes the category id to CMcConstant.CATEGORY_STORES, reads the language and country
 * code from the shared CMcDataManager, and builds a DirectoryAdapter over that category's children
 * selected by those two values. onCreateView restores the saved values and the manager's own
 * state, then binds the adapter to a vertical RecyclerView. Each tap records the category with the
 * data manager before opening either its sub-category screen or its shop list.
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
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.MyRecyclerScroll;
import au.com.cydaro.mycity.widget.PhotoView;

import java.util.ArrayList;

public class MainDirectoryFragment extends BaseFragment {

    /**
     * Set to CATEGORY_STORES in onCreate.
     */
    private int mCategoryId;

    private DirectoryAdapter mListAdapter;
    private CMcDataManager mDataManager;

    private CCategory mCategory;
    private String mCurrentLang;
    /**
     * Passed with the language to getChildren to choose which children are listed.
     */
    private String mCountryCode;

    private RecyclerView mRecyclerView;

    public static MainDirectoryFragment newInstance() {
        MainDirectoryFragment fragment = new MainDirectoryFragment();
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

        // If anything here throws, it is only printed and mListAdapter stays null, so the
        // RecyclerView gets no adapter and shows no rows.
        try {
            mCategoryId = CMcConstant.CATEGORY_STORES;

            // Obtain the DataManager Instance
            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            // Get the Current Language
            mCurrentLang = mDataManager.getCurrentLang();
            mCountryCode = mDataManager.getCountryCode();

            // Get the Category List
            mCategory = mDataManager.getCategory(mCategoryId);

            // The child list is taken once, for the language and country read above.
            ArrayList<CCategory> cateList = mCategory.getChildren(mCountryCode, mCurrentLang);
            mListAdapter = new DirectoryAdapter(getActivity(), cateList);

        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save the application data
        outState.putInt("state_categoryid", mCategoryId);
        outState.putString("state_currentlanguage", mCurrentLang);
        outState.putString("state_countrycode", mCountryCode);
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

        // Save the data manager
        CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
        if (dataManager != null)
            dataManager.saveInstanceState();

        super.onSaveInstanceState(outState);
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

        // Restoring runs before inflation but after onCreate has built the adapter, so a restored
        // language only reaches rows bound from now on, through mCurrentLang.
        if (savedInstanceState != null) {
            // Restore the application data
            if (mCategoryId == 0)
                mCategoryId = savedInstanceState.getInt("state_categoryid");
            mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
            // Falls back to "ko" and "au" when the Bundle lacks these keys.
            mCountryCode = savedInstanceState.getString("state_countrycode", "au");
            MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
            MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");

            // Restore the data manager
            CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            if (dataManager != null)
                dataManager.loadInstanceState();
        }

        View view = inflater.inflate(R.layout.main_listview, container, false);

        try {

            mRecyclerView = (RecyclerView) view.findViewById(R.id.main_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
            mRecyclerView.setAdapter(mListAdapter);

            mRecyclerView.addOnScrollListener(new MyRecyclerScroll() {
                @Override
                public void show() {
                }

                @Override
                public void hide() {
                }
            });

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {

            // Update the layout
            if (mListAdapter != null) {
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

    private class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder> {

        /**
         * Holds the caller's list itself rather than a copy.
         */
        private ArrayList<CCategory> items;

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;

        /**
         * Swaps the list reference without notifying RecyclerView.
         */
        public void setItems(ArrayList<CCategory> items) {
            this.items = items;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;

            public final TextView mTextViewName;
            public final TextView mTextViewSubName;
            public final PhotoView mImageView;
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

        public DirectoryAdapter(Context context, ArrayList<CCategory> items) {

            // Resolves the theme's selectable-item background so each row inflated below gets
            // press feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;

            this.items = items;
        }

        @Override
        public DirectoryAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category_list, parent, false);
            view.setBackgroundResource(mBackground);

            return new DirectoryAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final DirectoryAdapter.ViewHolder holder, int position) {

            // A null entry returns before any view is set, so a recycled holder keeps its old
            // content.
            final CCategory c = items.get(position);
            if (c == null)
                return;

            // Register onClick
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Mark the category as checked in
                    mDataManager.checkedInCategory(c);

                    // Check if sub-categories exist
                    if (c.getChildren().size() > 0) {
                        int categoryIdSelected = c.getCategoryId();

                        // Built with the application context but started through the fragment's
                        // startActivity, which launches from the hosting activity.
                        Intent intent = new Intent(getActivity().getApplicationContext(), MyCityCategoryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("categoryId", categoryIdSelected);

                        startActivity(intent);
                    } else {
                        // Open the shop list
                        Intent intent = new Intent(getActivity().getApplicationContext(), MyCityListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("categoryId", c.getCategoryId());
                        startActivity(intent);
                    }
                }
            });

            // Category Name
            holder.mTextViewName.setText(c.getName(mCurrentLang));

            // Category Sub Name
            String subName = c.getSubName();
            // GONE removes an empty sub-name's space; VISIBLE is set again in the other branch
            // because holders are recycled.
            if (subName.length() > 0) {
                holder.mTextViewSubName.setVisibility(View.VISIBLE);
                holder.mTextViewSubName.setText(subName);
            }
            else {
                holder.mTextViewSubName.setVisibility(View.GONE);
            }

            // Image View - thumb-nail
            holder.mImageView.setImageBitmap(c.getThumbnail());

            // ImageView for Right Arrow
            if (holder.mImageViewSubRight != null) {
                // The arrow is hidden on every row.
                holder.mImageViewSubRight.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }
}
