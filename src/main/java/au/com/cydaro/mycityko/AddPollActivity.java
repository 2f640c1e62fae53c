/*
 * Sets up a two-tab screen for adding a poll, with a custom toolbar whose image button closes the
 * activity. onCreate reads the category ids from the launching Intent, then gives PollPageAdapter
 * to the ViewPager2 and lets a TabLayoutMediator label the tabs. The adapter reads mCategoryId
 * when it builds each page, so the id has to be settled before the pager is given its adapter. Any
 * exception during this setup is printed, and the screen keeps whatever parts were already set up.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.serverapi.CMcDataManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class AddPollActivity extends BaseFragmentActivity {

    public AddPollActivity() {

    }

    private int mCategoryId;
    private int mSubCategoryId;
    private ViewPager2 mViewPager;
    private PollPageAdapter mPageAdapter;
    private int mTabId;
    private CMcDataManager mDataManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poll_add_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        }

        setCustomTitle(R.string.request_register);
        ImageButton btnback = setCustomImageButton(R.drawable.btnback, false);
        if (btnback != null) {

            btnback.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        try {
            Intent intent = getIntent();
            // Extras that are missing default to 0.
            mCategoryId = intent.getIntExtra("categoryId", 0);
            mSubCategoryId = intent.getIntExtra("subCategoryId", 0);

            mDataManager = CMcDataManager.getInstance(getApplicationContext());

            // A positive "o_categoryId" replaces categoryId. For example, categoryId 3 with
            // o_categoryId 7 gives mCategoryId 7, while o_categoryId 0 leaves it at 3.
            int o_categoryId = intent.getIntExtra("o_categoryId", 0);
            if (o_categoryId > 0) {

                mCategoryId = o_categoryId;
            }
            mTabId = intent.getIntExtra("tabId", 0);
            mPageAdapter = new PollPageAdapter(this);
            mViewPager = findViewById(R.id.pager);
            if (mViewPager != null) {
                // The adapter must be set before attach(), because TabLayoutMediator throws when
                // the ViewPager2 has no adapter; such an exception would land in the catch below.
                mViewPager.setAdapter(mPageAdapter);

                TabLayout downtabLayout = findViewById(R.id.list_tabs);
                if (downtabLayout != null) {
                    downtabLayout.setTabMode(TabLayout.MODE_FIXED);
                    downtabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    new TabLayoutMediator(downtabLayout, mViewPager, (tab, position) -> {

                        // These labels match the adapter's two pages; no other positions exist
                        // because getItemCount is fixed at 2.
                        if (position == 0) {
                            tab.setText(getString(R.string.poll_general_type));
                        } else if (position == 1) {
                            tab.setText(getString(R.string.poll_vs_type));

                        }

                    }).attach();
                    downtabLayout.requestFocus();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class PollPageAdapter extends FragmentStateAdapter {

        PollPageAdapter(FragmentActivity fm) {

            super(fm);
        }

        @Override
        public int getItemCount() {
            // Fixed page count that keeps the tab labels and createFragment in step.
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            // Page 0 is the general poll, page 1 the versus poll.
            try {

                // Every position other than 0 gets poll type 2. The null return below is reached
                // only if newInstance throws.
                if (position == 0) {

                    return PollFragment.newInstance(mCategoryId, 1);
                } else
                {

                    return PollFragment.newInstance(mCategoryId, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }
}
