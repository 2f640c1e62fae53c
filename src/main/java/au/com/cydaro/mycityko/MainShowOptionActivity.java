/*
 * Lets the user choose which categories to show: each filtered category gets a checkbox row, with
 * a synthetic All entry (id -100) at the top. setCateList builds mCateList and sets the initial
 * checks from the user's saved category list. A tap on a row or on its checkbox goes through
 * updateRadioButtons, which keeps All in step with the other boxes and refreshes the adapter. On
 * back, closeActivity will not leave while nothing is checked. It then uses isSelected to compare
 * the checks with the saved list, and returns RESULT_OK with a "catelist" of ids only when they
 * differ.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.PhotoView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainShowOptionActivity extends BaseFragmentActivity {

    /**
     * Name of the preferences file opened in onCreate.
     */
    private static String OPTION_STATE_KEY = "main_option_state";
    private static String OPTION_SHOW_TYPE = "main_option_show_type";

    /*
     * Categories shown as options; the checked ones are returned as the result.
     */
    private ArrayList<CCategoryData> mCateList;

    private RecyclerView mRecyclerView;
    private MainOptionAdapter mMainOptionAdapter = null;

    private CMcDataManager mDataManager;
    /**
     * Language code passed to CCategory.getName when rows are bound.
     */
    private String mCurrentLang;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_show_option);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        setCustomTitle(R.string.main_show_option_title);
        ImageButton imageButton = setCustomImageButton(R.drawable.btnback, false);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) { closeActivity(); }
            });
        }

        // Any exception during setup is logged and swallowed, and the activity stays open.
        try {
            getApplicationContext().getSharedPreferences(OPTION_STATE_KEY, MODE_PRIVATE);

            mDataManager = CMcDataManager.getInstance(getApplicationContext());
            mCurrentLang = mDataManager.getCurrentLang();

            // setCateList reads mDataManager and fills mCateList, so both must exist before it
            // runs; the adapter is created only after the list is filled.
            mCateList = new ArrayList<>();
            setCateList(mDataManager.getCategoryList());

            mRecyclerView = (RecyclerView) findViewById(R.id.user_tappoint);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mMainOptionAdapter = new MainOptionAdapter();
            mRecyclerView.setAdapter(mMainOptionAdapter);

        } catch (Exception e) {
            Log.d(CMcConstant.TAG, e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // closeActivity() may call finish(); the back event is consumed here and not passed on to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Close activity
     */
    private void closeActivity() {

        // Stays RESULT_CANCELED unless isSelected reports a change, so leaving with an unchanged
        // selection returns an intent without catelist.
        int resultCode = RESULT_CANCELED;
        int countChecked = 0;
        boolean isCheckedAll = false;
        ArrayList<String> cateIds = new ArrayList<>();

        // Counts every checked row, the All entry included, and notes whether All itself is
        // checked.
        for (CCategoryData cdata: mCateList) {
            if (cdata.mIsChecked) {
                countChecked++;
            }

            if (cdata.mIsChecked) {
                if (cdata.mCategory.getCategoryId() == -100) {
                    isCheckedAll = true;
                }
            }
        }

        // With nothing checked, the dialog is shown and the method returns without finish(), which
        // keeps the user on this screen.
        if (countChecked == 0) {
            // required check, at least one category.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.required_one_category))
                    .setCancelable(true)
                    .setPositiveButton((R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setIcon(R.drawable.icon_alert);
            alert.show();

            // getButton returns the button only after show() has built the dialog's views, which
            // is why the color is set here and null is checked.
            Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
            }

            return;
        }
        Intent i = new Intent();

        boolean result = isSelected();
        if (result) {
            resultCode = RESULT_OK;
            // When All is checked, the list holds only "-100" instead of every id; with All and
            // three categories checked, catelist is ["-100"].
            if (isCheckedAll == true) {
                // "All" checked
                cateIds.add(Integer.toString(-100));
            } else {
                // store checked item to the array list.
                for (CCategoryData cdata : mCateList) {
                    if (cdata.mIsChecked) {
                        cateIds.add(Integer.toString(cdata.mCategory.getCategoryId()));
                    }
                }
            }
            // Ids are sent as strings, the same form in which loadUserCategoryList returns them.
            i.putStringArrayListExtra("catelist", cateIds);
        }

        setResult(resultCode, i);
        finish();
    }

    /*
     * UI Adapter
     */

    private class MainOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Resolved once in the constructor, so every row gets the theme's selectableItemBackground
         * resource as its touch feedback.
         */
        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;

        public class ViewHolder extends RecyclerView.ViewHolder  {
            public final View mView;
            public final CheckBox mCheckBox;
            public final TextView mTextViewName;
            public final TextView mTextViewSubName;
            public final PhotoView mImageView;

            public ViewHolder(View view) {
                super(view);

                mView = view;
                mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_cate);
                mTextViewName = (TextView) view.findViewById(R.id.categoryName);
                mTextViewSubName = (TextView) view.findViewById(R.id.categorySubName);
                mImageView = (PhotoView) view.findViewById(R.id.categoryImage);
            }
        }

        public MainOptionAdapter() {
            MainShowOptionActivity.this.getTheme().resolveAttribute(
                    R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_main_cate_list, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {
                ViewHolder mHolder = (ViewHolder) holder;
                final CCategoryData cdata = mCateList.get(position);

                if (cdata != null) {
                    mHolder.mCheckBox.setChecked(cdata.mIsChecked);
                    // A row tap sets the opposite of the checkbox's current state. The box itself
                    // is not flipped here; it is redrawn when updateRadioButtons calls
                    // notifyDataSetChanged.
                    mHolder.mView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox_cate);
                            if (checkBox != null) {
                                boolean isChecked = true;
                                if (checkBox.isChecked()) {
                                    isChecked = false;
                                }

                                updateRadioButtons(cdata, isChecked);
                            }
                        }
                    });

                    // A direct tap has already flipped the checkbox, so its new isChecked value is
                    // the state wanted. Both listeners are rebuilt on each bind and capture this
                    // position's cdata.
                    mHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v;
                            if (checkBox instanceof CheckBox) {
                                boolean isChecked = checkBox.isChecked();
                                updateRadioButtons(cdata, isChecked);
                            }
                        }
                    });

                    mHolder.mTextViewName.setText(cdata.mCategory.getName(mCurrentLang));

                    // An empty sub name hides the second line with GONE so the row collapses; any
                    // other text is shown.
                    String subTitle = cdata.mCategory.getSubName();
                    if (subTitle.length() > 0) {
                        mHolder.mTextViewSubName.setVisibility(View.VISIBLE);
                        mHolder.mTextViewSubName.setText(subTitle);
                    } else {
                        mHolder.mTextViewSubName.setVisibility(View.GONE);
                    }

                    mHolder.mImageView.setImageBitmap(cdata.mCategory.getThumbnail());
                }
            } catch (Exception e) {
                // A failure leaves the row as it was and only prints the stack trace.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mCateList.size();
        }
    }

    /*
     * Update check-boxes status.
     */
    private void updateRadioButtons(CCategoryData cdata, boolean checked) {
        try {
            // Toggling All gives every row the same state. When All is unchecked, rows whose ids
            // are in the saved list (ignoring "-100") are checked again, so the user falls back to
            // the stored selection. For example, with saved ["3","7"], unchecking All leaves only
            // 3 and 7 checked.
            if (cdata.mCategory.getCategoryId() == -100) {
                List<String> cateIds = mDataManager.loadUserCategoryList();

                for (CCategoryData cd: mCateList) {
                    cd.mIsChecked = checked;
                    if (checked == false && cateIds != null) {
                        if (cateIds.size() > 0) {
                            for (String cateId : cateIds) {
                                int value = Integer.parseInt(cateId);
                                if (value != -100) {
                                    if (value == cd.mCategory.getCategoryId()) {
                                        cd.mIsChecked = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // For an ordinary row, only the other non-All rows are counted to decide All's
                // state.
                int countSelectItem = 0;
                boolean isAllChecked = false;

                cdata.mIsChecked = checked;
                for (CCategoryData cd: mCateList) {
                    if (cd.mCategory.getCategoryId() == -100) {
                        if (cd.mIsChecked) {
                            isAllChecked = true;
                        }
                    } else {
                        if (cd.mIsChecked) {
                            countSelectItem++;
                        }
                    }
                }

                // Index 0 is taken to be All, as setCateList inserts it there. With All plus 4
                // categories (size 5), checking the fourth category gives countSelectItem 4 == 5 -
                // 1, so All is checked. Unchecking any category while All is checked unchecks All.
                CCategoryData cd = mCateList.get(0);
                if (isAllChecked == false && countSelectItem == mCateList.size() - 1) {
                    // automatically checked All check-box
                    cd.mIsChecked = true;
                } else if (isAllChecked == true && cdata.mIsChecked ==false) {
                    // uncheck All check-box
                    cd.mIsChecked = false;
                }
            }

            // Redraws every row, since one tap can change All and all the other boxes.
            mMainOptionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Check if the selections is changed
     */
    private boolean isSelected() {
        // Stays false when every row matches the saved list, or when an exception such as a
        // non-numeric saved id is thrown.
        boolean result = false;

        try {
            List<String> cateIds = mDataManager.loadUserCategoryList();
            for (CCategoryData cdata: mCateList) {
                boolean isExistedValue = false;

                // All sits first, so when it is checked the answer comes on the first pass. It is
                // a change only if the saved list is null, empty, or does not hold one id per real
                // category; 6 rows with 5 saved ids gives false.
                if (cdata.mCategory.getCategoryId() == -100) {
                    if (cdata.mIsChecked) {
                        if (cateIds == null) {
                            return true;
                        }
                        if (cateIds.size() <= 0) {
                            return true;
                        }
                        if (mCateList.size() - 1 != cateIds.size()) {
                            return true;
                        }
                        return false;
                    }
                }

                // Otherwise, a change is a row whose id is saved but now unchecked, or checked but
                // not saved. The unchecked All row is tested too, so a saved "-100" with All
                // unchecked reports a change.
                if (cateIds != null && cateIds.size() > 0) {
                    for (String cateId : cateIds) {
                        int value = Integer.parseInt(cateId);
                        if (cdata.mCategory.getCategoryId() == value) {
                            isExistedValue = true;
                            if (cdata.mIsChecked == false) {
                                return true;
                            }
                            break;
                        }
                    }
                }

                if (cdata.mIsChecked == true && isExistedValue == false) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rebuilds mCateList from categories and seeds the checks; it relies on mDataManager and
     * mCateList already being set.
     */
    public void setCateList(ArrayList<CCategory> categories) {
        mCateList.clear();
        List<String> cateIds = mDataManager.loadUserCategoryList();

        for (CCategory category : categories) {

            // Rows with these ids, and children of CATEGORY_STORES, are never offered as options.
            if (category.getCategoryId() == CMcConstant.CATEGORY_STORES) continue;
            if (category.getParentCategoryId() == CMcConstant.CATEGORY_STORES) continue;
            if (category.getCategoryId() == CMcConstant.CATEGORY_NEWS_ONLINE) continue;
            if (category.getCategoryId() == CMcConstant.CATEGORY_WEB_CNT_ONLINE) continue;
            if (category.getCategoryId() == CMcConstant.CATEGORY_NEWS_STAND) continue;
            if (category.getCategoryId() == CMcConstant.CATEGORY_RADIO) continue;

            CCategoryData cdata = new CCategoryData();
            cdata.mCategory = category;
            cdata.mIsChecked = false;

            mCateList.add(cdata);
        }

        // All is added only when at least one category remains. An IOException while reading its
        // icon skips the insertion as well.
        if (mCateList.size() > 0) {
            // add All category
            try {
                CCategory cate = new CCategory();
                cate.setCategoryId(-100);
                cate.setNameKo(getString(R.string.category_all));

                String night = "";
                // In night mode the icon is read from the night asset folder, so
                // "category_all.png" becomes "night/category_all.png".
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    // night mode
                    night = "night";
                }
                cate.setIconName("category_all.png");

                AssetManager mg = getApplicationContext().getAssets();
                String iconName = cate.getIconName();
                if (night.length() > 0) {
                    iconName = String.format("%s/%s", night, iconName);
                }

                InputStream is = mg.open(iconName);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    // Closes the asset stream even if decoding throws.
                    is.close();
                }
                cate.setThumbnail(bitmap);
                CCategoryData cdata = new CCategoryData();
                cdata.mCategory = cate;
                cdata.mIsChecked = false;

                mCateList.add(0, cdata);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Saved ids restore the checks: "-100" checks every row, and any other id checks the row
        // with that id, while ids with no matching row are ignored. With no saved ids, every row
        // starts checked.
        if (cateIds != null && cateIds.size() > 0) {
            for (String cateId: cateIds) {
                int value = Integer.parseInt(cateId);
                if (value == -100) {
                    for (CCategoryData cd : mCateList) {
                        cd.mIsChecked = true;
                    }
                } else {
                    for (CCategoryData cd : mCateList) {
                        if (value == cd.mCategory.getCategoryId()) {
                            cd.mIsChecked = true;
                            break;
                        }
                    }
                }
            }
        } else {
            for (CCategoryData cd : mCateList) {
                cd.mIsChecked = true;
            }
        }
    }


    /**
     * Pairs a category with its check state; mIsChecked is the selection that the adapter,
     * closeActivity and isSelected all read.
     */
    public class CCategoryData {
        public CCategory mCategory;
        public boolean mIsChecked;
    }

}
