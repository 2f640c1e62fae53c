/*
 * Stand-in for com.kakao.sdk.common.KakaoSdk (Kakao SDK for Android), which no registry here
 * serves: keeps the app key that sharing names.
 */
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    private static String sAppKey;

    public static void init(Context context, String appKey) {
        sAppKey = appKey;
    }

    public static String getAppKey() {
        return sAppKey;
    }
}
