/*
 * Contract for a pager indicator that holds a page size and current index.
 */
package au.com.cydaro.mycity.widget;

public interface IPageControl {
	void setPageSize(int nSize);
	void setPageIndex(int nIndex);
	int getCurrentPageIndex();
	int getPageSize();
}
