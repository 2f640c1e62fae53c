/*
 * Stand-in for com.twitter.sdk.android.core.models.User (Twitter Kit for Android): the profile
 * fields the app reads. Only a test makes one (see TwitterCore.setTestAccount).
 */
package com.twitter.sdk.android.core.models;

public class User {
    public final String name;
    public final String email;
    public final String location;
    public final String profileImageUrlHttps;

    public User(String name, String email, String location, String profileImageUrlHttps) {
        this.name = name;
        this.email = email;
        this.location = location;
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
