/*
 * Supplies a ViewPager2 with one MyCityFragment per tab of a category. The constructor starts a
 * filtered shop-list fetch through CMcDataManager and passes it mThreadHandler. The handler, on
 * the main looper, builds mTabList from the reply or falls back to a single default tab. It also
 * keeps the first page's shop list and counts, works out whether adding is allowed, and returns
 * the tabs through MyCityListActivity.setAdapterAndTabs. Created fragments are recorded by
 * position in mPageReferenceMap, which updateFragments rebuilds from the fragment manager and
 * getFragment reads with a tag fallback.
 */
package au.com.cydaro.mycityko;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.serverapi.CMcDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MyCityPagerAdapter extends FragmentStateAdapter
{
	private MyCityListActivity mActivity;
	private ArrayList<CTab> mTabList;
	private String mCurrentLang;
	private int mCategoryId;
	private int mTabId = 0;
	private Map<Integer, MyCityFragment> mPageReferenceMap;
	private CMcDataManager mDataManager;
	private CCategory mCurrentCategory;
	private Handler mThreadHandler;

	private int mSubCategoryId;
	private ArrayList<CShop> mList;
	/**
	 * Stays true until a shop-list reply is handled.
	 */
	private boolean mCanAdd = true;
	private int mTotalCount = 0;
	private int mSubListCount = 0;
	
	public MyCityPagerAdapter(FragmentActivity fragmentActivity, int categoryId, int subCategoryId) {
		super(fragmentActivity);
		try {
			mActivity = (MyCityListActivity) fragmentActivity;			
			mCategoryId = categoryId;
			mSubCategoryId = subCategoryId;
			mDataManager = CMcDataManager.getInstance(fragmentActivity.getApplicationContext());
			mCurrentCategory = mDataManager.getCategory(mCategoryId);
			mCurrentLang = mDataManager.getCurrentLang();

			mTabList = new ArrayList<CTab>();
			mPageReferenceMap = new HashMap<Integer, MyCityFragment>();

			// Uses the main looper, so the handler's changes to the tab list and shop fields run
			// on the main thread.
			mThreadHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message inputMessage) {
						// -1 is sent from the catch below when the fetch cannot be started, and it
						// leaves only the default tab.
						if (inputMessage.what == -1) { 
							setDefaultTab();
							mActivity.setAdapterAndTabs(mTabList);
						} else if (inputMessage.what == 3) { // filtered shop list result
							CShopListRet ret = (CShopListRet)inputMessage.obj;
							if (ret != null) {
									ArrayList<CTab> tabList = ret.getTabList();
									if (tabList != null && tabList.size() > 0) {
											for (int i = 0; i < tabList.size(); i++) {
												CTab tab = tabList.get(i);
												if (tab !=  null) {
													// Each returned tab is given this adapter's
													// subcategory id before it is added.
													tab.setSubCategoryId(mSubCategoryId);
													mTabList.add(tab);
												}
											}
									}
							}

							// A null reply or one with no tabs falls back to the default tab.
							if (mTabList.size() == 0) {
								setDefaultTab();
							}

							if (ret != null) {
					  			mList = ret.getShopList();
								mTotalCount = ret.getCount();
								mSubListCount = ret.getSubListCount();
								
								mCanAdd = true;
								// Any shop with action type 4 disables adding, and so does a
								// category whose getCanAdd is false; e.g. one such shop among
								// twenty makes canAdd return false.
								if (mList != null && mList.size() > 0 ) {
									for (CShop shop : mList) {
										if (shop.getActionType() == 4) {			
											mCanAdd = false;
											break;
										}
									}				
								}

								CCategory category = mDataManager.getCategory(mCategoryId);
								if (category != null && !category.getCanAdd()) {
									mCanAdd = false;
								}

								// The event tab (tab id -1) is appended after all other tabs
								// whenever the reply counts at least one event.
								if (ret.getEventCount() > 0) {
										CTab t = new CTab();
										t.setCategoryId(mCategoryId);
										t.setTabId(-1); // EVENT
										t.setKo(mActivity.getResources().getString(R.string.event));
										mTabList.add(t);	
								}
							}

							// Called for every type 3 message, even with a null reply, in which
							// case the activity receives only the default tab.
							mActivity.setAdapterAndTabs(mTabList);
					}
				}
			};

			try {
				mDataManager.getFilterShopListInThread(mThreadHandler, mActivity.mFilterHashMap, mSubCategoryId, mTabId, 0);					
			} catch (Exception e) {
				e.printStackTrace();
				mThreadHandler.sendEmptyMessage(-1);
			}

		}catch (final Exception e){
			e.printStackTrace();
			}
		}

	@Override
	public Fragment createFragment(int position)
	{
		try {
			CTab tab = null;
			// A new fragment is created for each request and cached per position for getFragment.
			// updateFragments can rebuild this cache.
			MyCityFragment listFragment = null;
			if (listFragment == null) {
				tab = mTabList.get(position);	
				// Only position 0 gets the prefetched shop list and total count; every other tab
				// gets just the category, the tab and the sub-list count.
				if (position == 0) {
	 				listFragment = MyCityFragment.newInstance(mList, mCategoryId, tab, mTotalCount, mSubListCount);	
				} else {
					listFragment = MyCityFragment.newInstance(mCategoryId, tab, mSubListCount);						
				}

				mPageReferenceMap.put(position, listFragment);
			}

			return listFragment;
		} catch (Exception e) {
			e.printStackTrace();
			// A null result comes from any exception here, for example a position outside
			// mTabList.
			return null;		
		}
	}
	
	@Override
	public int getItemCount()
	{
		// Zero until the handler fills mTabList, so no pages exist before the reply arrives.
		return mTabList.size();
	}
	
	private void setDefaultTab() {
		// The default tab's name is the by-date label, or the nearby label for category types 1
		// and 610.
		String name = mActivity.getString(R.string.by_date);
		// Category types 1 and 610 are sorted by distance
		if (mCurrentCategory != null && (mCurrentCategory.getCategoryType() == 1 ||
				mCurrentCategory.getCategoryType() == 610 )) {				
			name = mActivity.getString(R.string.nearby);
		}	
		
		CTab t = new CTab();
		t.setCategoryId(mCategoryId);	
		t.setSubCategoryId(mSubCategoryId);	
		t.setTabId(0); // NORMAL
		t.setKo(name);
		
		mTabList.add(t);
	}
	
	public void updateFragments() {
		try {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			if (fm != null) {
				// When the manager holds no fragments, the cache is not cleared and earlier
				// entries remain.
				List<Fragment> fragments = fm.getFragments();
				if (fragments != null && fragments.size() > 0) {
					// The cache is rebuilt from the tag ViewPager2 gives each page, so only
					// held MyCityFragment pages are mapped, each to its own position.
					mPageReferenceMap.clear();
					for (int index = 0; index < mTabList.size(); index++) {
						Fragment f = fm.findFragmentByTag("f" + index);
						if (f instanceof MyCityFragment) {
							mPageReferenceMap.put(index, (MyCityFragment)f);
						}
					}
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CTab getTab(int position) 
	{ 
		// Throws for a position outside the current tab list.
		return mTabList.get(position); 
	}
	
	public ArrayList<CTab> getTabList() 
	{ 
		// Returns the adapter's own list, so changes made by callers change the tabs the adapter
		// counts.
		return mTabList; 
	}
	
	public Fragment getFragment(int position) {
		Fragment f = null;
		try {
			// The cached fragment is tried first, and only a missing entry falls back to the
			// fragment manager.
			f = mPageReferenceMap.get(position);
			if (f == null) {
				FragmentManager fm = mActivity.getSupportFragmentManager();
		            
				if (fm != null) {						
					// Fallback by the tag ViewPager2 gives each page. The result is null when
					// no fragment for the position is held.
					f = fm.findFragmentByTag("f" + position);
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
					
		return f;
	}

	
	public CMcDataManager getDataManager() { return mDataManager; }
	public int getCategoryId() { return mCategoryId; };
	/**
	 * False once a handled reply contains a shop with action type 4 or the category disallows
	 * adding.
	 */
	public boolean canAdd() { return mCanAdd; }
}
