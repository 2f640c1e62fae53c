/*
 * Stand-in for com.twitter.sdk.android.tweetcomposer.ComposerActivity (Twitter Kit for Android),
 * which no registry here serves. It shows the tweet text and a Tweet button, posts nothing, and
 * reports the result the way the Kit does, as a broadcast to the app: UPLOAD_FAILURE, or
 * UPLOAD_SUCCESS with the tweet id a test handed setTestTweetId.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.twitter.sdk.android.core.TwitterSession;

public class ComposerActivity extends Activity {
    public static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    public static final String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
    public static final String EXTRA_TWEET_ID = "EXTRA_TWEET_ID";
    static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";
    static final String EXTRA_TEXT = "EXTRA_TEXT";

    private static Long sTestTweetId;

    /** Test hook: the id of the tweet a test has Twitter accept (null: the upload fails). */
    public static void setTestTweetId(Long tweetId) {
        sTestTweetId = tweetId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("@" + getIntent().getStringExtra(EXTRA_USER_NAME));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setText(getIntent().getStringExtra(EXTRA_TEXT));
        layout.addView(text);
        Button tweet = new Button(this);
        tweet.setText("Tweet");
        tweet.setOnClickListener(v -> {
            Intent result = new Intent(sTestTweetId != null ? UPLOAD_SUCCESS : UPLOAD_FAILURE);
            if (sTestTweetId != null)
                result.putExtra(EXTRA_TWEET_ID, sTestTweetId.longValue());
            result.setPackage(getPackageName());
            sendBroadcast(result);
            finish();
        });
        layout.addView(tweet);
        setContentView(layout);
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            if (session == null)
                throw new IllegalStateException("Must set a TwitterSession");
            Intent intent = new Intent(context, ComposerActivity.class);
            intent.putExtra(EXTRA_USER_NAME, session.getUserName());
            intent.putExtra(EXTRA_TEXT, text);
            return intent;
        }
    }
}
