/*
 * Shows one category's content as swipeable tabs, using a ViewPager2 and a TabLayout, where each
 * page is a MyCityFragment that can display a list or a map. onCreate reads the category from the
 * intent, sets the title and wires the buttons, and builds the pager adapter without attaching it.
 * setAdapterAndTabs later receives the tab list, attaches the adapter and tabs, and hides the
 * loading spinner. mViewMode, mFilterHashMap, mDisplayType and mCurrentCategory are shared by the
 * click handlers, the page-change callback and the three result launchers. The add button opens an
 * add screen for logged-in users; for anyone else a dialog offers login, and a successful login
 * continues the same add action.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCityListActivity extends BaseFragmentActivity {
	private static final int DIALOG_LOADING = 0;
	
	/**
	 * Public so fragments can compare against getViewMode() and the value passed to updateView().
	 */
	public static final int VIEW_MODE_LIST = 0;
	public static final int VIEW_MODE_MAP  = 1;
    /**
     * Switches to map only when the fragment's showMap() reports success, or when setup finds
     * display type 6.
     */
    private int mViewMode = VIEW_MODE_LIST;
	
    private ViewPager2 mViewPager;
    private TabLayout mTabLayout;
    private MyCityPagerAdapter mPageAdapter;
    /**
     * String key/value filter parameters that always carry "cid". Page changes clear and rebuild
     * the map, and FilterActivity's result replaces it as a whole.
     */
    public HashMap<String, String> mFilterHashMap = new HashMap<String, String>();

	private CMcDataManager mDataManager;
	private CMcUserManager mUserManager;
	private int mCategoryId = 0;
	private int mSubCategoryId = 0;
	/**
	 * Taken from the current tab's getDt(); it stays 1 when no tab is available.
	 */
	private int mDisplayType;
	private String mCurrentLang;
	/**
	 * Stays null until setAdapterAndTabs runs; until then, category-type checks fall back to type
	 * 1.
	 */
	private CCategory mCurrentCategory = null;

    /**
     * On RESULT_OK the returned "filter_key" map replaces the current filters and the current page
     * reloads in its present mode. A null map is ignored, and any failure reading the extra is
     * caught and printed.
     */
    private ActivityResultLauncher<Intent> filterActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        HashMap<String, String> tempHashMap = (HashMap<String, String>)result.getData().getSerializableExtra("filter_key");
                        if (tempHashMap != null) {
                            mFilterHashMap = tempHashMap;
                            // reload it
                            MyCityFragment f = getCurrentFragment();
                            if (f != null) {
                                if (mViewMode == VIEW_MODE_LIST) {
                                    f.refreshList();
                                } else {
                                    f.refreshMap();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

    /**
     * Called after the login screen returns RESULT_OK, and routes to addPoll or addShop by the
     * same category-type 600 / action-type 13 rule as the add button.
     */
    private ActivityResultLauncher<Intent> loginActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        CCategory category = mDataManager.getCategory(mCategoryId);
                        if (category.getCategoryType() == 600
                                || category.getActionType() == 13) {
                            addPoll();
                        } else {
                            addShop();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

    /**
     * Shared by addShop and addPoll; a successful add always refreshes the list, even when the
     * page is in map mode.
     */
    private ActivityResultLauncher<Intent> boardActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        MyCityFragment f = getCurrentFragment();
                        if (f != null) {
                            f.refreshList();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.listview_list);

    	// The category ids are restored only if still 0, the language defaults to "ko", and the
    	// static base and secure URLs plus the data manager state are reloaded before anything
    	// reads them below.
    	if (savedInstanceState != null) {
    		if (mCategoryId == 0) mCategoryId = savedInstanceState.getInt("state_categoryid");
    		if (mSubCategoryId == 0) mSubCategoryId = savedInstanceState.getInt("state_subcategoryid");
    		mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
    		MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
    		MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");
    		CMcDataManager l_DataManager = CMcDataManager.getInstance(getApplicationContext());
    		if (l_DataManager != null) {
    			l_DataManager.loadInstanceState();
    		}
    	}
    	
    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    	if (toolbar != null) {
    		setSupportActionBar(toolbar);
    	}
    	
    	ActionBar actionbar = getSupportActionBar();
    	if (actionbar != null) {
    		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	}
    	    	
    	try {
	    	Intent intent = getIntent();
	    	// The intent extras are read after the saved-state restore, so these values are the
	    	// ones the rest of onCreate uses.
	    	mCategoryId = intent.getIntExtra("categoryId", 0);
	    	mSubCategoryId = intent.getIntExtra("subCategoryId", 0);
	    	mDataManager = CMcDataManager.getInstance(getApplicationContext());
	    	CCategory category = mDataManager.getCategory(mCategoryId);
	    	mCurrentLang = mDataManager.getCurrentLang();
	    	mUserManager = CMcUserManager.getInstance(getApplicationContext());
	    	
	    	mFilterHashMap.put("cid", Integer.toString(mCategoryId));
	    	
	    	String mTitleText = intent.getStringExtra("title");
	    	// A missing title or one shorter than two characters falls back to the category name,
	    	// e.g. an extra of "A" gives category.getName(mCurrentLang).
	    	if (mTitleText == null || (mTitleText != null && mTitleText.length() < 2)) {
				mTitleText = category.getName(mCurrentLang);
	    	}
	    	setCustomTitle(mTitleText);
	    	
			ImageButton navBack = setCustomImageButton(R.drawable.btnback, false);
			if (navBack != null) {
				navBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyCityListActivity.this.finish();
					}
				});
			}

	    	// The spinner stays visible until setAdapterAndTabs hides it.
	    	View loadingView = findViewById(R.id.listview_loading_spinner);
	    	if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
	    	
	    	// Only created here; it is attached to the pager in setAdapterAndTabs, so
	    	// getCurrentTab and getCurrentFragment return null until then.
	    	mPageAdapter = new MyCityPagerAdapter(this, mCategoryId, mSubCategoryId);

	    	//
	    	// FloatingButton
	    	//
	    	LinearLayout fab_layout = (LinearLayout)findViewById(R.id.fab_layout);
	    	if (fab_layout != null) {
	    		// Hidden by default; updateAddButtonStatus shows it once the tabs decide whether
	    		// adding is allowed.
	    		fab_layout.setVisibility(View.GONE);
	    		
	    		FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
	    		if (fab != null) {
		    		fab.setBackgroundTintList(getResources().getColorStateList(R.color.fab_color));
				    fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Logged-in users go straight to the add screen; others get a dialog
							// whose login button leads to loginActivityResultLauncher.
							if (mUserManager.isLoggedIn()) {
								CCategory category = mDataManager.getCategory(mCategoryId);
								if (category.getCategoryType() == 600
										|| category.getActionType() == 13) {
									addPoll();
								} else {
									addShop();
								}
							} else {
								DialogSimple(getString(R.string.app_name), getString(R.string.alert_add));
							}
						}
				    });
	    		}
	    	}
	    	
	    	//
	    	// Toggle button
	    	//
        	ToggleButton btnToggleType = (ToggleButton) findViewById(R.id.btn_toggle_type);
        	if (btnToggleType != null) {
        		btnToggleType.setOnClickListener(onBtnMapList);
        	}

        	Button btnFilter = (Button) findViewById(R.id.btn_filter);
	    	if (btnFilter != null) {
	    		btnFilter.setOnClickListener(onBtnFilter);
	    	}
    	
    } catch (Exception e) {
    	e.printStackTrace();
    }
    
    }
	
	/**
	 * These keys must match the ones read in onCreate; the data manager persists its own state
	 * separately.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("state_categoryid", mCategoryId);
		savedInstanceState.putInt("state_subcategoryid", mSubCategoryId);
		savedInstanceState.putString("state_currentlanguage", mCurrentLang);
		savedInstanceState.putString("state_baseurl", MyCityApplication.BASE_URL);
		savedInstanceState.putString("state_secureurl", MyCityApplication.SECURE_URL);
		CMcDataManager l_DataManager = CMcDataManager.getInstance(getApplicationContext());
		if (l_DataManager != null) {
			l_DataManager.saveInstanceState();
		}
		super.onSaveInstanceState(savedInstanceState);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		if (menuinflater != null)
			menuinflater.inflate(R.menu.search_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The category type comes from mCurrentCategory and is overridden by a positive tab OC type.
	 * Example: a category of type 3 with a tab OCType of 1 gives type 1, so the search uses
	 * SEARCH_TYPE_DIRECTORY_MAIN instead of SEARCH_TYPE_CATEGORY.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int searchType = CMcConstant.SEARCH_TYPE_CATEGORY;

		int categoryType = 1;
		if (mCurrentCategory != null) {
			categoryType = mCurrentCategory.getCategoryType();
		} 
		
		// check tab's category type
		CTab curTab = getCurrentTab();
		if (curTab != null) {
			int OCType = curTab.getOCType();
			if (OCType > 0) {
				categoryType = OCType;
			}
		}
		
		if (categoryType == 1) {
			searchType = CMcConstant.SEARCH_TYPE_DIRECTORY_MAIN;
		}
		
		switch (item.getItemId()) {
		case R.id.action_search:
			Intent intent = new Intent(getApplicationContext(), MyCitySearchActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("categoryId", mCategoryId);
			intent.putExtra("search_type", searchType);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This method only adds or overwrites keys and never removes them, so a caller that wants a
	 * clean filter must clear the map first, as onPageSelected does. "tabid" and "tabisall" are
	 * added only for tabs with a positive id.
	 */
	private void updateDisplayInfoWTabInfo() {
		// update display type & filter
		mDisplayType = 1;
		
		CTab curTab = getCurrentTab();
		if (curTab != null) {
			mDisplayType = curTab.getDt();
			if (curTab.getTabId() > 0) {
				mFilterHashMap.put("tabid", Integer.toString(curTab.getTabId()));			
				mFilterHashMap.put("tabisall", Integer.toString(curTab.getAll()));			
			}
		}
		
		// for real estate, pass the titles and ids of the first two non-"all" tabs to the filter
		if (mCategoryId == CMcConstant.CATEGORY_REALESTATE) {
			ArrayList<CTab> tabList = mPageAdapter.getTabList();

			// cnt counts only non-"all" tabs. For tabs [all, A, B, C], A fills
			// tabname1/tabactualid1, B fills tabname2/tabactualid2, and C is counted but not
			// stored.
			int cnt = 0;
			for (CTab tab : tabList) {
				if (tab.getAll() == 0) {
					if (cnt == 0) {
						mFilterHashMap.put("tabname1", tab.getTabTitle(mCurrentLang));
						mFilterHashMap.put("tabactualid1", Integer.toString(tab.getTabId()));
					} else if (cnt == 1) {
						mFilterHashMap.put("tabname2", tab.getTabTitle(mCurrentLang));
						mFilterHashMap.put("tabactualid2", Integer.toString(tab.getTabId()));
					}
					cnt ++;
				}
			}
		}
	}
	
	View.OnClickListener onBtnMapList = new View.OnClickListener() {
		@Override
		public void onClick(View btn) {
			// If the pager is not attached yet, the toggle's automatic check is undone so the
			// button does not show a mode that was never entered.
			if (mViewPager == null) {
				((ToggleButton)btn).setChecked(false);
				return;
			}
			
			if (mViewMode == VIEW_MODE_LIST) {
				showMapView((ToggleButton)btn);
			} else {
				showListView((ToggleButton)btn);
			}
		}
	};
	
	View.OnClickListener onBtnFilter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// if category filter info is changed then re-update FilterHashMap
			updateDisplayInfoWTabInfo();

			Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	intent.putExtra("filter_key", mFilterHashMap);
	    	filterActivityResultLauncher.launch(intent);
		}
	};
	
	public int getViewMode() {
		return mViewMode;
	}
	
	/**
	 * The bar appears only for display type 6 or 7, or for category type 1 after the tab override.
	 * In list mode bShow chooses VISIBLE or INVISIBLE, and in map mode the bar is always visible;
	 * INVISIBLE keeps its layout space.
	 */
	public void showControlBar(boolean bShow) {
		try {
			LinearLayout controlLayout = findViewById(R.id.control_layout);
			int categoryType = 1;
			if (mCurrentCategory != null) {
				categoryType = mCurrentCategory.getCategoryType();
			}
			
			// check tab's category type
			CTab curTab = getCurrentTab();
			if (curTab != null) {
				int OCType = curTab.getOCType();
				if (OCType > 0) {
					categoryType = OCType;
				}
			}
			
			// show control_layout						
			if (mDisplayType == 6
					|| mDisplayType == 7
						|| categoryType == 1) {
				ToggleButton btnToggleType = (ToggleButton) findViewById(R.id.btn_toggle_type);
				Button btnFilter = (Button)findViewById(R.id.btn_filter);
				if (categoryType == 1) {
					// For category type 1 the filter button and divider are removed, and the
					// toggle gets zero width with weight 1 so it fills the bar.
					findViewById(R.id.control_layout_divider).setVisibility(View.GONE);
					btnFilter.setVisibility(View.GONE);
					// 1 ==> weight
					LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					btnToggleType.setLayoutParams(newParams);
				}

				if (mViewMode == VIEW_MODE_LIST) {
					btnToggleType.setChecked(false);
					if (controlLayout != null) {
						controlLayout.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
					}
				} else {
					btnToggleType.setChecked(true);
					controlLayout.setVisibility(View.VISIBLE);
				}
			} else {
				controlLayout.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * The mode and button change only when a current fragment exists, but the control bar is
     * refreshed either way.
     */
    private void showListView(ToggleButton btn) {
		MyCityFragment f = getCurrentFragment();
		if (f != null) {
			f.showList();
	    	// update ViewMode
			mViewMode = VIEW_MODE_LIST;            	
        	// update buttons
			if (btn != null) {
				btn.setChecked(false);
			}
		}	    
		showControlBar(true);
    }
    
    /**
     * The button's checked state mirrors showMap()'s result, so a failed map switch leaves the
     * toggle unchecked and the mode still set to list. btn is null when called from setup.
     */
    private void showMapView(ToggleButton btn) {
		MyCityFragment f = getCurrentFragment();
		if (f != null) {    		
			boolean mapSet = f.showMap();
			if (mapSet) {
				// Update ViewMode
				mViewMode = VIEW_MODE_MAP;            	
			}
			// update buttons
			if (btn != null) {
				btn.setChecked(mapSet);
			}
		}
		showControlBar(true);
    }

    /**
     * Builds the adapter's fragments and attaches the pager and tabs, then sets the category, add
     * button, display info and initial mode in that order. Each step depends on the pager being
     * attached first.
     */
    public void setAdapterAndTabs(ArrayList<CTab> tabList) {
		try {
	    	mViewPager = (ViewPager2) findViewById(R.id.pager);
	    	if (mViewPager != null) {
	    		mPageAdapter.updateFragments();
	    		mViewPager.setAdapter(mPageAdapter);
	    		// Keeps every tab's page alive. With an empty list the limit would be 0, which
	    		// ViewPager2 rejects with an exception; the catch below then skips the rest of the
	    		// setup.
	    		mViewPager.setOffscreenPageLimit(tabList.size());
	    		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
					// Becomes true only on SCROLL_STATE_SETTLING, so page 0 is processed only
					// after some scroll has settled; the first setup is instead done by the
					// explicit calls after the mediator.
					private boolean mSettled = false;
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
						super.onPageScrolled(position, positionOffset, positionOffsetPx);
						updateMenuAndAddButton();		
					}
					@Override
					public void onPageSelected(int position) {
						super.onPageSelected(position);
						
						if (position == 0 && mSettled == false) {
							// ignore the initial selection of the first page until a scroll has settled
							return;
						}
						
						try {
							updateMenuAndAddButton();
							// Clearing and re-adding "cid" drops the previous tab's filter choices
							// before the new tab's keys are added.
							mFilterHashMap.clear();
							mFilterHashMap.put("cid", Integer.toString(mCategoryId));
							// update display info
							updateDisplayInfoWTabInfo();

							MyCityFragment f = (MyCityFragment) mPageAdapter.getFragment(position);
							if (f != null) {
								// Passing mViewMode makes the newly selected page match the
								// list/map mode chosen on the previous page.
								f.updateView(mViewMode);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					@Override
					public void onPageScrollStateChanged(int state) {
						super.onPageScrollStateChanged(state);
						if (state == ViewPager2.SCROLL_STATE_SETTLING) {
							mSettled = true;
						}
					}
				});
	    	}
	    	
	    	mTabLayout = (TabLayout) findViewById(R.id.list_tabs);
			if (mTabLayout != null) {
				// Give the TabLayout the ViewPager
				mTabLayout.setTabMode(TabLayout.MODE_FIXED);
				mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
				// Titles come from tabList by position; a position past the list's end leaves that
				// tab without text.
				new TabLayoutMediator(mTabLayout, mViewPager, (tab, position) -> {
					if (position < tabList.size()) {
						tab.setText(tabList.get(position).getTabTitle(mCurrentLang));
					}
				}).attach();
				mTabLayout.requestFocus();
			}

	    	// update current category & canAdd info
			mCurrentCategory = mDataManager.getCategory(mCategoryId);
			updateMenuAndAddButton();

	    	View loadingView = findViewById(R.id.listview_loading_spinner);
	    	if (loadingView != null) loadingView.setVisibility(View.INVISIBLE);
	    
	    	// update display type & filter
	    	updateDisplayInfoWTabInfo();
	    	
	    	// map-type tabs open directly in map mode
			if (mDisplayType == 6) {
				mViewMode = VIEW_MODE_MAP;
				showMapView(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Later sources override earlier ones: the category's flag, then the adapter's canAdd()
	 * whenever the adapter exists, then the tab when its id is positive. Example: a tab whose
	 * OCategoryId 12 differs from mCategoryId 3, with OCType 2 and OCCanAdd 0, hides the button
	 * even if the adapter allows adding.
	 */
	private void updateMenuAndAddButton() {
		boolean canAdd = mCurrentCategory != null ? mCurrentCategory.getCanAdd() : false;		
		if (mPageAdapter != null) {
			canAdd = mPageAdapter.canAdd();
		}
		
		CTab curTab = getCurrentTab();
		if (curTab != null) {
			if (curTab.getTabId() > 0) {								
				if (curTab.getOCType() > 0 && curTab.getOCategoryId() > 0 && curTab.getOCategoryId() != mCategoryId) {
					canAdd = curTab.getOCCanAdd() > 0;
				} else {
					canAdd = curTab.getTabCanAdd() > 0;
				}
			}
		}
		// Makes the options menu rebuild through onCreateOptionsMenu.
		supportInvalidateOptionsMenu();
		
		// update Floating Action Button
		updateAddButtonStatus(canAdd);
	}
	
	/**
	 * GONE removes the layout from the flow entirely rather than just hiding it.
	 */
	private void updateAddButtonStatus(boolean canAdd) {
    	LinearLayout fab_layout = (LinearLayout)findViewById(R.id.fab_layout);
		if (fab_layout != null) {
			if (!canAdd) {
				fab_layout.setVisibility(View.GONE);
			} else {
				fab_layout.setVisibility(View.VISIBLE);
			}	
			
		}
	}
	
	/**
	 * Reads the text of the toolbar's title view, returning "" if either view is missing.
	 */
	public String getTitleText() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			TextView titleview = (TextView) toolbar.findViewById(R.id.title);
			if (titleview != null) {
				return titleview.getText().toString();
			}
		}		
		return "";
	}
	
	/**
	 * Returns null until the pager is attached, or if the adapter has no tab for the current
	 * position.
	 */
	private CTab getCurrentTab() {
		CTab curTab = null;
		if (mViewPager != null && mPageAdapter != null) {
			int curItem = mViewPager.getCurrentItem();
			curTab = mPageAdapter.getTab(curItem);
		}
		return curTab;
	}
	
	private MyCityFragment getCurrentFragment() {
		MyCityFragment f = null;
		if (mViewPager != null && mPageAdapter != null) {
			int curItem = mViewPager.getCurrentItem();
			f = (MyCityFragment)mPageAdapter.getFragment(curItem);
		}	    
		return f;
	}
	
	/**
	 * The positive button opens the profile screen with request_login=1 through
	 * loginActivityResultLauncher; the negative button only cancels.
	 */
	private void DialogSimple(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	    builder.setMessage(msg)
	        .setCancelable(true)
	        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		Intent loginIntent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
	        		loginIntent.putExtra("request_login", 1);
	        		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        		loginActivityResultLauncher.launch(loginIntent);
	            }
	        })
	        .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.setTitle(title);
	    alert.setIcon(R.drawable.icon_alert);
	    alert.show();

	    // Write button color
	    final Button okbutton = (Button) alert.getButton(DialogInterface.BUTTON_POSITIVE);
	    if (okbutton != null ) {
	        okbutton.setTextColor(getResources().getColor(R.color.positive_button_color));
	    }
	}
	
	@Override
	public void onStop() {
		super.onStop();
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

	/**
	 * Categories other than stores that are not type 1 go to RegisterContentActivity after the
	 * data manager's param data is cleared; everything else goes to MyCityAddShopActivity. A
	 * missing category counts as type 0.
	 */
	private void addShop() {
		try {
	    	CTab curTab = getCurrentTab();

	    	CCategory category = mDataManager.getCategory(mCategoryId);
			int categoryType = category != null ? category.getCategoryType() : 0;
			Intent intent = null;
	    	if (mCategoryId != CMcConstant.CATEGORY_STORES
	    			&& categoryType != 1) {
	    		mDataManager.setParamData(null);
	    		intent = new Intent(getApplicationContext(), RegisterContentActivity.class);
	    	} else {
	    		intent = new Intent(getApplicationContext(), MyCityAddShopActivity.class);
	    	}

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("categoryId", mCategoryId);
			intent.putExtra("subCategoryId", mSubCategoryId);
			// Tab extras are sent only when a current tab exists; the receiving screen then gets
			// just the category ids.
			if (curTab != null) {
				intent.putExtra("o_categoryId", curTab.getOCategoryId());
				intent.putExtra("categoryType", curTab.getOCType());
				intent.putExtra("tabId", curTab.getTabId());
			}
			boardActivityResultLauncher.launch(intent);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}
	
    /**
     * Always opens AddPollActivity with the same category and tab extras as addShop, and uses the
     * shared result launcher so a successful poll also refreshes the list.
     */
    private void addPoll() {
	    try {
	    	CTab curTab = getCurrentTab();
	    	Intent intent = new Intent(getApplicationContext(), AddPollActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("categoryId", mCategoryId);
			intent.putExtra("subCategoryId", mSubCategoryId);
			if (curTab != null) {
				intent.putExtra("o_categoryId", curTab.getOCategoryId());
				intent.putExtra("categoryType", curTab.getOCType());
				intent.putExtra("tabId", curTab.getTabId());
			}
			boardActivityResultLauncher.launch(intent);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}
}
