/*
 * Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit for Android), which no
 * registry here serves. It reaches no Twitter server: nobody is signed in unless a test hands it
 * an account through setTestAccount; then TwitterAuthClient.authorize signs that account in and
 * the account service's verifyCredentials answers with the test's User.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterCore {
    private static final TwitterCore sInstance = new TwitterCore();
    private static TwitterSession sTestSession;
    private static User sTestUser;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return sInstance;
    }

    /** Test hook: the account a sign-in returns (null: sign-in fails), and its profile. */
    public static void setTestAccount(TwitterSession session, User user) {
        sTestSession = session;
        sTestUser = user;
        if (session == null)
            sInstance.sessionManager.setActiveSession(null);
    }

    public static TwitterSession getTestSession() {
        return sTestSession;
    }

    public static User getTestUser() {
        return sTestUser;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient(session);
    }
}
