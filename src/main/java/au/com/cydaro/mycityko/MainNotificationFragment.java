/*
 * Shows a notifications page and, for a logged-in user, an inbox page in a ViewPager2, with a
 * TabLayout kept in step by a TabLayoutMediator. Selecting a page or calling fragmentClicked runs
 * getNotifList, which passes mThreadHandler to the data manager, and the results come back as
 * messages handled on the main looper. The handler sends each result through the inner adapter,
 * and the adapter's forwarding methods act only when the current page is of the expected fragment
 * type. setRequireRefresh rebuilds the tab set. Saved state carries the language and the server
 * URLs.
 */
package au.com.cydaro.mycityko;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.datamodel.CNotifListRet;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.datamodel.CUserCount;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainNotificationFragment extends BaseFragment {
    private TabLayout mTabLayout;
    private View mNotificationView;
	private NotificationPagerAdapter mPageAdapter;
    private ViewPager2 mViewPager;
    private CMcDataManager mDataManager;
    private String mCurrentLang;
    private Handler mThreadHandler;
    /**
     * Total count from the latest list result, passed on to the notification page through
     * updateList.
     */
    private int mTotalCount = 0;
    private TabLayoutMediator mTabLayoutMediator;

    public static MainNotificationFragment newInstance() {
        return new MainNotificationFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			// If this throws, the handler below is never created, so getNotifList later does
			// nothing.
			mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
	        mCurrentLang = mDataManager.getCurrentLang();
	        
	        // Bound to the main looper, so handleMessage always runs on the UI thread, whatever
	        // thread sends the message.
	        mThreadHandler = new Handler(Looper.getMainLooper()) {
		        @Override
		        public void handleMessage(Message inputMessage) {
			        // Messages that arrive after the fragment has detached are dropped, because
			        // the code below needs the activity for strings and the badge update.
			        if (getActivity() == null) {
				        return;
			        }
			        // -1: request failed, 3: notification list received
			        switch (inputMessage.what) {
			        	case -1:
			        	case 3:
							if(mPageAdapter != null) {
								mPageAdapter.setHidden(true);
							}
			        		break;
				        case 1:
							if(mPageAdapter != null) {
								mPageAdapter.setHidden(false);
							}
					        break;
			        }

					// The error text is hidden for every message and shown again only for a
					// failure or an empty result.
					showError(null, false);
			        
		            if (inputMessage.what == -1) {
			            showError(getActivity().getString(R.string.error_connect_fail), true);
		            }
		            else if (inputMessage.what == 3) {
		                CNotifListRet listRet = (CNotifListRet) inputMessage.obj;
		                ArrayList<CShop> shopList = listRet.getShopList();
		                mTotalCount = listRet.getCount();

		                // Passes only for a non-null, non-empty list.
		                if (shopList != null && (shopList == null || shopList.size() != 0)) {
			                // The server counts are stored only while the current page holds no
			                // items yet. When the inbox is current, getNotificationCount returns
			                // 0, so they are stored on every result.
			                if(mPageAdapter.getNotificationCount() == 0 && mDataManager != null) {
                                mDataManager.setNotificationLastCount(listRet.getNotificationTotalCount());
                                CMcUserManager userManager = mDataManager.getUserManager();
                                if(userManager != null) {
                                    userManager.saveUnReadNoteCount(listRet.getRecvUnReadNoteCount());
                                }
                            }
			                
			                // Each shop is appended to the current page only if it is a
			                // NotificationFragment; otherwise add does nothing.
			                for(CShop shopItem: shopList) {
				                mPageAdapter.add(shopItem);
			                }
			                
							// Gets the server total and this batch's size, for example 40 and 10,
							// so the page can compare how many items it has with how many exist.
							mPageAdapter.updateList(mTotalCount, shopList.size());
							// Two tabs exist only when the user is logged in. updateNoteCount then
							// reaches an InboxFragment only if that page is current.
							if(mPageAdapter.getTabList().size() > 1) {
								CUserCount userCount = new CUserCount();
								userCount.setRecvUnReadNoteCount(listRet.getRecvUnReadNoteCount());
								userCount.setSentNoteCount(listRet.getSentNoteCount());
								userCount.setRecvNoteCount(listRet.getRecvNoteCount());

								mPageAdapter.updateNoteCount(userCount);
							}
                        } else {
							// A null or empty batch hides the page. The "no data" message appears
							// only when the page had nothing before this batch.
							mPageAdapter.setHidden(true);

							if(mPageAdapter.getNotificationCount() == 0) {
				                showError(getActivity().getString(R.string.no_item_data), true);
			                }
						}
						//reset notification count on tab item
                        MyCityServerInterfaceActivity mainActivity = (MyCityServerInterfaceActivity)getActivity();
                        // Runs after each received list, whether it was empty or not.
                        if(mainActivity != null && mainActivity instanceof MyCityServerInterfaceActivity) {
                            mainActivity.updateNotificationCount();
                        }

                    }
                }
            };
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the keys written in onSaveInstanceState. The language falls back to "ko". The
        // static URLs are set before the data manager reloads its own state.
        if (savedInstanceState != null) {
	        mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
            // Restore value of members from saved state
	        MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
	        MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");
            CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
	        if(dataManager != null) {
		        dataManager.loadInstanceState();
	        }
        }
        
		try {
	        mNotificationView = inflater.inflate(R.layout.main_notification_tabs, container, false);
	        mTabLayout = mNotificationView.findViewById(R.id.main_notification_tabs);
	
	        // The adapter outlives the view: onDestroyView only unhooks it. It is created once,
	        // with the tab list built at that time.
	        if (mPageAdapter == null) {
		        mPageAdapter = new NotificationPagerAdapter(MainNotificationFragment.this);
	        }
	
            mViewPager = mNotificationView.findViewById(R.id.notification_viewpager);
	        if(mViewPager != null) {
		        // Rebuilds the position-to-page map from the child fragment manager, which may
		        // hold restored pages after recreation.
		        mPageAdapter.updateFragments();
                mViewPager.setAdapter(mPageAdapter);
                mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Every page selection, the inbox included, fetches from the start. The
                        // result is routed to whichever page is then current.
                        getNotifList(0);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }
                });

		        if(mTabLayout != null) {
			        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
			        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    // Tab count follows the adapter's item count. Position 1 gets a label only
                    // while logged in.
                    mTabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager, (tab, position) -> {
                        if (position == 0) {
                            tab.setText(getString(R.string.notification_text));
                        } else if (position == 1) {
                            if (mDataManager != null && mDataManager.getUserManager().isLoggedIn()) {
                                tab.setText(getString(R.string.inbox_text));
                            }
                        }
                    });
                    mTabLayoutMediator.attach();
		        }
                
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return mNotificationView;
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroyView() {
        // Unhooks the mediator and the adapter from the view being torn down. The adapter object
        // stays in mPageAdapter and is set again in onCreateView.
        if(mTabLayoutMediator != null) {
            mTabLayoutMediator.detach();
            mTabLayoutMediator = null;
        }
        if(mViewPager != null) {
            mViewPager.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops any queued result messages so none are handled after destruction.
        if(mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current language and server URLs
    	outState.putString("state_currentlanguage", mCurrentLang);
        // The URLs are static application fields, saved here and written back in onCreateView.
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);
        CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
        if(dataManager != null) {
            dataManager.saveInstanceState();
        }
        super.onSaveInstanceState(outState);        
    }
    
    @Override
    public void fragmentClicked() {
		// A tap refreshes from the first item only when the notifications page is showing.
		Fragment tabFragment = getCurrentFragment();
		
		if(tabFragment != null && tabFragment instanceof NotificationFragment) {
            getNotifList(0);
		}
    }
        
    @Override
    public void scrollToTop() {
    	try {
			Fragment tabFragment = getCurrentFragment();
			
			if(tabFragment != null && tabFragment instanceof NotificationFragment) {
				((NotificationFragment)tabFragment).scrollToTop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public void setRequireRefresh(boolean bState) {
    	try {
			updateTabs();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Inner class, so it can use the outer fragment's mDataManager, child fragment manager and
     * getActivity. mTabList sets the page count (1 or 2). mPageReferenceMap caches created pages
     * by position.
     */
    class NotificationPagerAdapter extends FragmentStateAdapter {
        private ArrayList<CTab> mTabList = new ArrayList<>();
        private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

        /**
         * setDefaultTab calls getActivity(), so the adapter must be built while the fragment is
         * attached, as it is in onCreateView.
         */
        public NotificationPagerAdapter(Fragment fragment) {
            super(fragment);
		    setDefaultTab();
        }

        @Override
        public Fragment createFragment(int position) {
            try {
                Fragment fragment = null;
                if(fragment == null) {
                    // Position 0 is notifications; any other position gets an inbox page. Each new
                    // page is cached under its position.
                    if(position == 0) {
                        fragment = NotificationFragment.newInstance();
                    } else {
                        fragment = InboxFragment.newInstance();
                    }

                    mPageReferenceMap.put(position, fragment);
                }
                return fragment;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return mTabList.size();
        }

        public void updateFragments() {
            try {
                FragmentManager fragmentManager = getChildFragmentManager();
                if(fragmentManager != null) {
                    List<Fragment> currentFragments = fragmentManager.getFragments();
                    // The map is cleared and refilled only when the manager already holds
                    // fragments; otherwise the existing entries stay.
                    if (currentFragments != null && currentFragments.size() > 0) {
                        // Pages are looked up by the tag ViewPager2 gives each one, so each is
                        // mapped to its own position.
                        mPageReferenceMap.clear();
                        for (int count = 0; count < mTabList.size(); count++) {
                            Fragment fragment = fragmentManager.findFragmentByTag("f" + count);
                            if (fragment != null) {
                                mPageReferenceMap.put(count, fragment);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Checks the cache first, then the manager by tag. Returns null when the page has not been
         * created yet.
         */
        public Fragment getFragment(int pos) {
            Fragment fragment = null;
            try {
                fragment = mPageReferenceMap.get(pos);
                if(fragment == null) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    if(fragmentManager != null) {
                        // Fallback by the tag ViewPager2 gives each page.
                        fragment = fragmentManager.findFragmentByTag("f" + pos);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }
        
        public void setDefaultTab() {
		    // Rebuilds the list from empty: the notifications tab always, and the inbox tab only
		    // when logged in. For example, a logged-out user gets one tab, so getItemCount returns
		    // 1.
		    mTabList.clear();
		    
		    CTab notificationTab = new CTab();
		    notificationTab.setCategoryId(-100);
		    notificationTab.setTabId(1);
		    notificationTab.setKo(getActivity().getString(R.string.notification_text));
		    mTabList.add(notificationTab);
		    
		    if(mDataManager != null && mDataManager.getUserManager().isLoggedIn()) {
		    	CTab inboxTab = new CTab();
			    inboxTab.setCategoryId(-200);
			    inboxTab.setTabId(2);
			    inboxTab.setKo(getActivity().getString(R.string.inbox_text));
			    mTabList.add(inboxTab);
		    }

		}

		/**
		 * This and the forwarding methods below do nothing unless the current page has the
		 * matching type.
		 */
		public void setHidden(boolean bTrue) {
			Fragment fragment = getCurrentFragment();
			
			if(fragment != null && fragment instanceof NotificationFragment) {
				((NotificationFragment)fragment).setHidden(bTrue);
			}
		}
		
		public int getNotificationCount() {
			Fragment fragment = getCurrentFragment();
			
			if(fragment != null && fragment instanceof NotificationFragment) {
				return ((NotificationFragment)fragment).getCount();
			}
			// Also returns 0 when no page is available or the inbox is current.
			return 0;
		}
		
		public void add(CShop shopData) {
			Fragment fragment = getCurrentFragment();
			
			if(fragment != null && fragment instanceof NotificationFragment) {
				((NotificationFragment)fragment).add(shopData);
			}
		}
		
		public void updateList(int totalCount, int addedCount) {
			Fragment fragment = getCurrentFragment();
			
			if(fragment != null && fragment instanceof NotificationFragment) {
				((NotificationFragment)fragment).updateList(totalCount, addedCount);
			}
		}
	    
	    public void updateNoteCount(CUserCount userCount) {
		    Fragment fragment = getCurrentFragment();
		    if(fragment != null && fragment instanceof InboxFragment) {
			    ((InboxFragment)fragment).updateNoteCount(userCount); 
		    }
	    }
	    
		/**
		 * Returns the live list, not a copy; the handler only reads its size.
		 */
		public ArrayList<CTab> getTabList() {
	        return mTabList;
	    }
		
	}
	
	/**
	 * Uses the ViewPager2's current position. Returns null before the view exists or when the
	 * adapter has not yet been set.
	 */
	private Fragment getCurrentFragment() {
        Fragment fragment = null;
        if(mViewPager != null && mPageAdapter != null) {
            int currentItem = mViewPager.getCurrentItem();
            fragment = mPageAdapter.getFragment(currentItem);
        }
        return fragment;
	}
	
	/**
	 * Order matters: the tab list is reset and the adapter notified first, then the old mediator
	 * is detached. Attaching a new mediator while the old one is still attached to the same
	 * TabLayout would fail. removeAllTabs clears the old tab views before the new mediator fills
	 * them from the adapter.
	 */
	private void updateTabs() {
		if(mPageAdapter != null) {
			mPageAdapter.setDefaultTab();
			mPageAdapter.notifyDataSetChanged();
			
			if(mTabLayout != null && mViewPager != null) {
				if(mTabLayoutMediator != null) {
					mTabLayoutMediator.detach();
				}
				mTabLayout.removeAllTabs();
				mTabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager, (tab, position) -> {
					if (position == 0) {
						tab.setText(getString(R.string.notification_text));
					} else if (position == 1) {
						if (mDataManager != null && mDataManager.getUserManager().isLoggedIn()) {
							tab.setText(getString(R.string.inbox_text));
						}
					}
				});
				mTabLayoutMediator.attach();
			}
		}
	}
	
	/**
	 * startNo is the offset passed to the data manager; every caller here passes 0. The reply
	 * reaches the handler in onCreate, and a failure is only logged.
	 */
	public void getNotifList(int startNo) {
        try {
			if(mThreadHandler != null) {
                mDataManager.getNotifListInThread(mThreadHandler, startNo);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Looks the text view up on each call. Hiding uses GONE, so the view takes no layout space.
	 */
	private void showError(String err_msg, boolean bVisible) {
		if(mNotificationView != null) {
			TextView errView = mNotificationView.findViewById(R.id.id_txtErrorMsg);
			if(errView != null) {
				if(bVisible == true) {
			    	errView.setVisibility(View.VISIBLE);
			    	errView.setText(err_msg);
			    } else {
			    	errView.setVisibility(View.GONE);
			    }
			}
		}
	}
}
