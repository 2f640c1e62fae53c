/*
 * Holds one tab's position under a category and subcategory, its title in up to four language
 * variants, and a set of integer settings. getTabTitle picks the title for an app language,
 * falling back through the other variants when the preferred one is empty. getOCCanAdd merges the
 * tab-level add setting with the category-level one. The tab value wins whenever it is zero or
 * more. Setters only store values and do no checks.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcConstant;

public class CTab {
    private int categoryId;
    private int subCategoryId;
    private int tabId;

    // multi languages tab title in server
	private String zhs = "";
	private String zht = "";
	private String ko = "";
	private String local = "";

    private int all;
    private int info;
    private int st;
    private int dt;
    private int dp;
    /**
     * -1 marks the tab value as unset, so getOCCanAdd falls back to c_add. Any value of zero or
     * more overrides c_add.
     */
    private int t_add = -1; // if -1, use OCCanAdd

    private int t_type;

    private int c_type;
    private int c_at;
    private int c_no;
    private int c_nt;
    private int c_rt;
    private int c_rv;
    /**
     * Also -1 by default; getOCCanAdd returns this unchanged when t_add is negative, so -1 comes
     * back when neither level was set.
     */
    private int c_add = -1;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int cid) {
        categoryId = cid;
    }

    public int getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(int cid) {
        subCategoryId = cid;
    }

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    /**
     * Starts from local, so an unrecognised language code returns local, which may be empty. For
     * each known code it tries that language's field first, then local, then the remaining
     * variants in a fixed order, skipping empty strings. For example, with lang ZH_HANT, zht ""
     * and local "" but zhs "X", the result is "X". lang must not be null because equals is called
     * on it.
     */
    public String getTabTitle(String lang) {
        String rt_title;
        rt_title = local;
        if (lang.equals(CMcConstant.APP_LANG_KO)) {
            if (ko.length() > 0)
                rt_title = ko;
            else if (local.length() > 0)
                rt_title = local;
            else if (zht.length() > 0)
                rt_title = zht;
            else if (zhs.length() > 0)
                rt_title = zhs;
        } else if (lang.equals(CMcConstant.APP_LANG_ZH_HANS)) {
            if (zhs.length() > 0)
                rt_title = zhs;
            else if (local.length() > 0)
                rt_title = local;
            else if (zht.length() > 0)
                rt_title = zht;
            else if (ko.length() > 0)
                rt_title = ko;
        } else if (lang.equals(CMcConstant.APP_LANG_ZH_HANT)) {
            if (zht.length() > 0)
                rt_title = zht;
            else if (local.length() > 0)
                rt_title = local;
            else if (zhs.length() > 0)
                rt_title = zhs;
            else if (ko.length() > 0)
                rt_title = ko;
        } else if (lang.equals(CMcConstant.APP_LANG_EN)) {
            // English has no field of its own and uses local first, then ko, zht and zhs in that
            // order.
            if (local.length() > 0)
                rt_title = local;
            else if (ko.length() > 0)
                rt_title = ko;
            else if (zht.length() > 0)
                rt_title = zht;
            else if (zhs.length() > 0)
                rt_title = zhs;
        }

        return rt_title;
    }

    public String getZhs() {
        return zhs;
    }

    public void setZhs(String zhs) {
        this.zhs = zhs;
    }

    public String getZht() {
        return zht;
    }

    public void setZht(String zht) {
        this.zht = zht;
    }

    public String getKo() {
        return ko;
    }

    public void setKo(String ko) {
        this.ko = ko;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public int getAll() {
        return all;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public int getInfo() {
        return info;
    }

    public void setInfo(int info) {
        this.info = info;
    }

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public int getDt() {
        return dt;
    }

    public void setDt(int dt) {
        this.dt = dt;
    }

    public int getDp() {
        return dp;
    }

    public void setDp(int dp) {
        this.dp = dp;
    }

    /**
     * Returns the raw tab value, including the -1 unset marker. getOCCanAdd gives the effective
     * value.
     */
    public int getTabCanAdd() {
        return t_add;
    }

    public void setTabCanAdd(int ta) {
        this.t_add = ta;
    }

    public int getTabType() {
        return t_type;
    }

    public void setTabType(int type) {
        this.t_type = type;
    }

    /**
     * Reads c_no, which is stored separately from categoryId.
     */
    public int getOCategoryId() {
        return c_no;
    }

    public void setOCategoryId(int cid) {
        c_no = cid;
    }

    public int getOCType() {
        return c_type;
    }

    public void setOCType(int type) {
        c_type = type;
    }

    public int getOCAcitonType() {
        return c_at;
    }

    public void setOCActionType(int type) {
        c_at = type;
    }

    /**
     * Example: t_add -1 and c_add 1 gives 1; t_add 0 and c_add 1 gives 0, because the tab-level
     * value overrides once it is zero or more.
     */
    public int getOCCanAdd() {
        int ca = c_add;

        if (t_add >= 0)
            ca = t_add;

        return ca;
    }

    public void setOCCanAdd(int ca) {
        c_add = ca;
    }

    public int getOCCanNote() {
        return c_nt;
    }

    public void setOCCanNote(int nt) {
        c_nt = nt;
    }

    public int getOCCanRate() {
        return c_rt;
    }

    public void setOCCanRate(int rt) {
        c_rt = rt;
    }

    public int getOCCanReview() {
        return c_rv;
    }

    public void setOCCanReview(int rv) {
        c_rv = rv;
    }
}
