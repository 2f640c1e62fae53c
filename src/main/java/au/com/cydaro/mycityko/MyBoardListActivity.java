/*
 * Hosts the two board tabs. It sets a toolbar with a custom title and a back button that closes
 * the activity, then joins a ViewPager2 backed by MyBoardPagerAdapter to a TabLayout through
 * TabLayoutMediator. Saved state restores the language and the static server URLs, and
 * onSaveInstanceState writes them under the same keys. The loading spinner is shown and hidden
 * again within onCreate.
 */
package au.com.cydaro.mycityko;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.serverapi.CMcDataManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class MyBoardListActivity extends BaseFragmentActivity {
    private CMcDataManager mDataManager;
    private String mCurrentLang;

    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;
    private MyBoardPagerAdapter mPageAdapter;

    private int mViewMode = 0;
    private final static int DIALOG_LOADING = 0;
    private final static int VIEW_MODE_LIST = 0;
    private final static int VIEW_MODE_MAP = 1;


    /////////////////////////////////
    // Override methods
    /////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_list);

        // Restored before the pager is set up; the keys match onSaveInstanceState, and the
        // language falls back to "ko".
        if (savedInstanceState != null) {
            mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
            MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
            MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");

            CMcDataManager dm = CMcDataManager.getInstance(getApplicationContext());
            if (dm != null) {
                dm.loadInstanceState();
            }
        }

        // Toolbar and action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Setting DISPLAY_SHOW_CUSTOM alone clears the other display options, so the default
            // title and home display are off and the custom title view shows instead.
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        try {
            mDataManager = CMcDataManager.getInstance(getApplicationContext());
            mCurrentLang = mDataManager.getCurrentLang();

            setCustomTitle(getString(R.string.myboard_title));

            // The button set up here only finishes the activity.
            ImageButton btnSettings = setCustomImageButton(R.drawable.btnback, false);
            if (btnSettings != null) {
                btnSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        finish();
                    }
                });
            }

            View viewLoading = findViewById(R.id.listview_loading_spinner);
            if (viewLoading != null) viewLoading.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        mPageAdapter = new MyBoardPagerAdapter(MyBoardListActivity.this);

        mViewPager = findViewById(R.id.pager);
        if (mViewPager != null) {
            mViewPager.setAdapter(mPageAdapter);
        }

        mTabLayout = findViewById(R.id.list_tabs);
        if (mTabLayout != null) {
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            // The mediator calls this once per page to label its tab; positions past 1 get no
            // text.
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager,
                    (tab, position) -> {
                        // Text for tabs.
                        if (position == 0) {
                            tab.setText(getString(R.string.MyBoards));
                        } else if (position == 1) {
                            tab.setText(getString(R.string.directory));
                        }
                    });
            // attach() needs the pager's adapter to be set already, which is why it comes after
            // setAdapter.
            tabLayoutMediator.attach();

            mTabLayout.requestFocus();
        }

        // Hidden again before onCreate returns.
        View viewLoading = findViewById(R.id.listview_loading_spinner);
        if (viewLoading != null) viewLoading.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Same keys as the restore in onCreate; the data manager saves its own state alongside.
        outState.putString("state_currentlanguage", mCurrentLang);
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

        CMcDataManager dm = CMcDataManager.getInstance(getApplicationContext());
        if (dm != null) {
            dm.saveInstanceState();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
