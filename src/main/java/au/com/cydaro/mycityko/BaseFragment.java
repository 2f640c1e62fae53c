package au.com.cydaro.mycityko;

import androidx.fragment.app.Fragment;

/**
 * Base of the main tab fragments and of the pages inside them. MyCityServerInterfaceActivity's
 * pager calls these on whatever fragment a tab holds: fragmentClicked when the tab is chosen,
 * scrollToTop when it is tapped again, and setRequireRefresh on every tab when the data has to be
 * reloaded. Subclasses override the ones they act on; by default they do nothing beyond keeping
 * the refresh flag.
 */
public class BaseFragment extends Fragment {
    protected boolean mRequireRefresh = false;

    public void fragmentClicked() {
    }

    public void scrollToTop() {
    }

    public void setRequireRefresh(boolean bState) {
        mRequireRefresh = bState;
    }
}
