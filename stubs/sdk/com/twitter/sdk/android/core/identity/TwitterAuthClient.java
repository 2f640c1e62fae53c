/*
 * Stand-in for com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit for Android),
 * which no registry here serves. It opens no Twitter sign-in: authorize fails unless a test handed
 * TwitterCore.setTestAccount an account, which it then makes the active session and returns.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = TwitterCore.getTestSession();
        if (session == null) {
            callback.failure(new TwitterException("Twitter sign-in is not available in this build"));
            return;
        }
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session, null));
    }

    /** No sign-in screen is started, so no result of one comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
