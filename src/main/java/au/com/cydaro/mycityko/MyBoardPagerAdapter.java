/*
 * Supplies two fixed board tabs to a ViewPager2. The constructor builds the tab list, and
 * createFragment makes a MyBoardFragment from the tab at a position. Tab ids serve as stable item
 * ids, so getItemId and containsItem must agree for the pager to match saved fragments to tabs.
 */
package au.com.cydaro.mycityko;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import au.com.cydaro.mycity.datamodel.CTab;

import java.util.ArrayList;

class MyBoardPagerAdapter extends FragmentStateAdapter {

    private ArrayList<CTab> mTabList;

    public MyBoardPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        try {
            mTabList = new ArrayList<>();
            setDefaultTab();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        try {
            // An out-of-range position is caught and printed, and null is returned.
            CTab tab = mTabList.get(position);
            return MyBoardFragment.newInstance(tab);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return mTabList.size();
    }

    @Override
    public long getItemId(int position) {
        // Position 0 maps to id 1 and position 1 to id 2.
        return mTabList.get(position).getTabId();
    }

    @Override
    public boolean containsItem(long itemId) {
        for (CTab tab : mTabList) {
            if (tab.getTabId() == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Insertion order sets tab order: the tab with id 1 is position 0, the one MyBoardFragment
     * passes true for to its adapter.
     */
    private void setDefaultTab() {
        CTab tab2 = new CTab();
        tab2.setCategoryId(-100);
        tab2.setTabId(1);
        mTabList.add(tab2);
        CTab tab3 = new CTab();
        tab3.setCategoryId(-200);
        tab3.setTabId(2);
        mTabList.add(tab3);
    }


}
