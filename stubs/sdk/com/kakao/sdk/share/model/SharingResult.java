/*
 * Stand-in for com.kakao.sdk.share.model.SharingResult (Kakao SDK for Android): the intent that
 * opens KakaoTalk with the shared message.
 */
package com.kakao.sdk.share.model;

import android.content.Intent;

public class SharingResult {
    private final Intent intent;

    public SharingResult(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
