/*
 * Stand-in for com.kakao.sdk.share.ShareClient (Kakao SDK for Android), which no registry here
 * serves. It reaches no Kakao server: shareDefault answers through the callback with an intent
 * that hands the feed's title, text and link parameters to the KakaoTalk app when the device has
 * one that takes it, and with an error otherwise.
 */
package com.kakao.sdk.share;

import android.content.Context;
import android.content.Intent;

import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.FeedTemplate;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class ShareClient {
    private static final ShareClient sInstance = new ShareClient();
    private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

    public static ShareClient getInstance() {
        return sInstance;
    }

    public void shareDefault(Context context, FeedTemplate template, Map<String, String> serverCallbackArgs,
                             Function2<? super SharingResult, ? super Throwable, Unit> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(KAKAOTALK_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, template.content.title);
        intent.putExtra(Intent.EXTRA_TEXT, template.content.description);
        intent.putExtra("appkey", KakaoSdk.getAppKey());
        if (template.content.link.androidExecutionParams != null) {
            for (Map.Entry<String, String> param : template.content.link.androidExecutionParams.entrySet())
                intent.putExtra(param.getKey(), param.getValue());
        }
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            callback.invoke(null, new IllegalStateException("KakaoTalk is not installed"));
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callback.invoke(new SharingResult(intent), null);
    }
}
