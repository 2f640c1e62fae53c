/*
 * Holds the settings of one server: identity, language, time zone, country code, intervals, client
 * and category versions, base URLs, a category sequence list and a status notice. All methods but
 * one store or return a field as is; isSameCountry compares the stored country code with another.
 * The constructor gives the status notice non-null defaults, while every other reference field
 * starts as null.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;
import java.util.List;

public class CServer implements Serializable {
    /**
     * Fixed serialization id; changing it stops previously serialized server records from reading
     * back.
     */
    private static final long serialVersionUID = -3414626371737912582L;
    private int seqno;			//Server No
    private String title;		//Server
    private String language;	//Server language
    private String timeZone;	//Server timeZone
    private String cc;       // country code ex: au, us
    private int    initInterval;      //Init interval
    private int    weatherInterval;   //Weather Refresh Interval
    private int    notifcationCount;  //Notification Default Count
    private String cate_ver;     //Category version
    private String ios_ver;       //iOS version
    private String android_ver;         //Android version
    private String base_url;       //Server base url
    private String secure_url;    //Service secure base url
    /**
     * For the record to serialize, the list object assigned here must itself be serializable, as
     * ArrayList is.
     */
    private List<String> cate_list;   //category sequence list
    private int status_code;				// default: 0
    private String status_subject;
    private String status_content;

    /**
     * Status code 0 and empty subject and content are the defaults, so readers of these three
     * fields need no null checks unless a setter stores null.
     */
    public CServer() {
        status_code = 0;
        status_subject = "";
        status_content = "";
    }

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    //Country code ex: au
    public String getCountryCode() { return cc; };
    public void setCountryCode(String cc) { this.cc = cc; }

    //Init interval
    public int getInitInterval() {
        return initInterval;
    }

    public void setInitInterval(int initInterval) {
        this.initInterval = initInterval;
    }

    //Weather Refresh Interval
    public int getWeatherInterval() {
        return weatherInterval;
    }

    public void setWeatherInterval(int weatherInterval) {
        this.weatherInterval = weatherInterval;
    }

    //Notification Default Count
    public int getNotifcationCount() {
        return notifcationCount;
    }

    public void setNotifcationCount(int notifcationCount) {
        this.notifcationCount = notifcationCount;
    }

    //Category version
    public String getCategoryVersion() { return cate_ver; }

    public void setCategoryVersion(String version) {
        this.cate_ver = version;
    }

    //iOS version
    public String getIOSVersion() {
        return ios_ver;
    }

    public void setIOSVersion(String ios_ver) {
        this.ios_ver = ios_ver;
    }

    //Android version
    public String getAndroidVersion() {
        return android_ver;
    }

    public void setAndroidVersion(String android_ver) {
        this.android_ver = android_ver;
    }

    //Server base url
    public String getBaseUrl() {
        return this.base_url;
    }

    public void setBaseUrl(String base_url) {
        this.base_url = base_url;
    }

    //Server secure url
    public String getSecureUrl() {
        return this.secure_url;
    }

    public void setSecureUrl(String secure_url) {
        this.secure_url = secure_url;
    }

    //category sequence list
    public List<String> getCateList() {
        // Returns the stored list itself, so changes made through it alter this server record.
        return this.cate_list;
    }

    public void setCateList(List<String> cate_list) {
        this.cate_list = cate_list;
    }

    //Check if the two country code is same
    public boolean isSameCountry(String cc) {
        // Matching ignores case, so "AU" and "au" match; if either code is null the result is
        // false rather than an exception.
        if(this.cc != null && cc != null && this.cc.compareToIgnoreCase(cc) == 0)
            return true;

        return false;
    }

    //Status Code
    public int getStatusCode() { return this.status_code; }
    /**
     * Setters store values as given; setting a null subject or content undoes the constructor's
     * empty-string defaults.
     */
    public void setStatusCode(int status_code) { this.status_code = status_code; }

    //Status Subject
    public String getStatusSubject() { return this.status_subject; }
    public void setStatusSubject(String status_subject) { this.status_subject = status_subject; }

    //Status Content
    public String getStatusContent() { return this.status_content; }
    public void setStatusContent(String status_content) { this.status_content = status_content; }
}
