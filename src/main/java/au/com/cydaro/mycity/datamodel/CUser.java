/*
 * Holds a user's profile: ids, name parts, contact details, password fields, picture paths,
 * referral and validation codes, type, grade, language and push token. Most string getters return
 * "" in place of null. getUserId, getPasswd, getNewPasswd and getRegisterDate return the raw
 * value, which may be null. getFullUserName builds a display name from userName, then from the
 * first and last names ordered by language, then from userId. getUserPictureLocal checks the file
 * system on every call.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.File;

public class CUser {
	/**
	 * Static and not final, so an assignment anywhere changes it for every user.
	 */
	public static int mMaxProfileImageSize = 1024;          // max profile picture size

	private String userId;
	private String fname;
	private String lname;
	private String userName;
	private String userPicture;
    private String userPictureLocal;
	private String phone;
	private String mobile;
	private String email;
    private String gender;
	private String passwd;
	private String newPasswd;
	private String location;
	private String locale;
	private String registerDate;
    private String referralCode;
    private String validateCode;
    private int type;
    private int grade;

    /**
     * Defaults to "ko". setLanguage ignores null or empty input, so this is never null, which
     * getFullUserName relies on when it calls equalsIgnoreCase.
     */
    private String language = "ko";

    private String pushToken;   // push token key

	public void setLanguage(String currentLang) {
	    if (currentLang != null && currentLang.length() > 0)
            this.language = currentLang;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    /**
     * Precedence is a non-empty userName first, then both names, then whichever single name is
     * non-empty, then userId. With fname "A" and lname "B", language "en" gives "A B" and any
     * other language gives "B A". The result is null when every source is null or empty.
     */
    public String getFullUserName() {
		String full_name = null;
		if (userName != null && userName.length() > 0) {
			full_name = userName;
		} else {
			if (fname != null && fname.length() > 0 &&
					lname != null && lname.length() > 0) {
				if (language.equalsIgnoreCase("en")) {
					full_name = String.format("%s %s", fname, lname);
				} else {
					full_name = String.format("%s %s", lname, fname);
				}
			} else if (fname != null && fname.length() > 0) {
				full_name = fname;
			} else if (lname != null && lname.length() > 0) {
				full_name = lname;
			}
		}

        // userId is used only when no name source produced anything.
        if (full_name == null && userId != null && userId.length() > 0) {
            full_name = userId;
        }

		return full_name;
	}

	/**
	 * Returns userName when it is non-empty. Otherwise it defers to getFullUserName, which then
	 * skips userName and may still return null.
	 */
	public String getUserName() {
	    String name = userName;
        if (name == null || (name != null && name.length() < 1))
            name = getFullUserName();
		return name;
	}

	public void setUserName(String name) {
		this.userName = name;
	}

	/**
	 * Returns "" rather than null when no picture is set.
	 */
	public String getUserPicture() {
    	if (userPicture == null) {
    		return "";
		} else {
            return userPicture;
        }
	}

	public void setUserPicture(String picture) {
		this.userPicture = picture;
	}

    /**
     * Returns the stored path only if a file exists there at call time, otherwise "". A path whose
     * file was deleted therefore reads as "" without clearing the field.
     */
    public String getUserPictureLocal() {
        String picture = "";
        File file = null;

        if (userPictureLocal != null) {
            file = new File(userPictureLocal);
            if (file != null && file.exists())
                picture = userPictureLocal;
        }

        return picture;
    }

    public void setUserPictureLocal(String local) {
        this.userPictureLocal = local;
    }

	public String getFname() {
	    String fstring = "";
	    if (fname != null)
	        fstring = fname;
		return fstring;
	}

	public void setFname(String firstname) {
		this.fname = firstname;
	}

	public String getLname() {
        String lstring = "";
        if (lname != null)
            lstring = lname;
        return lstring;
	}

	public void setLname(String lastname) {
		this.lname = lastname;
	}

	public String getPhone() {
        String res = "";
        if (phone != null)
            res = phone;
        return res;
	}

	public void setPhone(String phoneNo) {
		this.phone = phoneNo;
	}

	public String getMobile() {
        String res = "";
        if (mobile != null)
            res = mobile;
        return res;
	}

	public void setMobile(String mobileNo) {
		this.mobile = mobileNo;
	}

	public String getEmail() {
        String res = "";
        if (email != null)
            res = email;
        return res;
	}

	public void setEmail(String emailid) {
		this.email = emailid;
	}

    public String getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(String date) {
        this.registerDate = date;
    }

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returned raw, unlike most string getters here, so it may be null.
	 */
	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getGender() {
        String res = "";
        if (gender != null)
            res = gender;
        return res;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getNewPasswd() {
		return newPasswd;
	}

	public void setNewPasswd(String newPasswd) {
		this.newPasswd = newPasswd;
	}

	public String getLocation() {
        String res = "";
        if (location != null)
            res = location;
        return res;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocale() {
        String res = "";
        if (locale != null)
            res = locale;
        return res;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setPushToken(String token) {
	    this.pushToken = token;
    }

    public String getPushToken() {
        String token = "";
        if (pushToken != null)
            token = pushToken;
        return token;
    }

    public void setReferralCode(String code) {
        this.referralCode = code;
    }

    public String getReferralCode() {
        String code = "";
        if (referralCode != null)
            code = referralCode;
        return code;
    }

    public void setValidateCode(String code) {
        this.validateCode = code;
    }

    public String getValidateCode() {
        String code = "";
        if (validateCode != null)
            code = validateCode;
        return code;
    }
}
