/*
 * Stand-in for com.pushwoosh.Pushwoosh (Pushwoosh SDK), which no registry here serves. It reaches
 * no push service. Registering answers with the push token a test handed setTestPushToken, and
 * fails without one; unregistering drops that token. deliverTestPush hands a test's message to the
 * app's NotificationServiceExtension, named in the manifest's
 * "com.pushwoosh.notification_service_extension" meta-data, as an arriving push would be.
 */
package com.pushwoosh;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.notification.NotificationServiceExtension;

public class Pushwoosh {
    private static final Pushwoosh sInstance = new Pushwoosh();
    private static String sTestPushToken;
    private String mPushToken;

    public static Pushwoosh getInstance() {
        return sInstance;
    }

    /** Test hook: the token a registration returns (null: registration fails). */
    public static void setTestPushToken(String token) {
        sTestPushToken = token;
    }

    /** Test hook: delivers a push message (its data as the Pushwoosh payload bundle). */
    public static void deliverTestPush(Bundle message) throws Exception {
        Context context = AndroidPlatformModule.getApplicationContext();
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String extension = info.metaData == null ? null : info.metaData.getString("com.pushwoosh.notification_service_extension");
        NotificationServiceExtension service = extension == null ? new NotificationServiceExtension()
                : (NotificationServiceExtension) Class.forName(extension).getDeclaredConstructor().newInstance();
        service.handleMessage(message);
    }

    public void registerForPushNotifications() {
        registerForPushNotifications(null);
    }

    public void registerForPushNotifications(Callback<String, PushwooshException> callback) {
        mPushToken = sTestPushToken;
        Result<String, PushwooshException> result = mPushToken != null ? Result.from(mPushToken, null)
                : Result.from(null, new PushwooshException("No push service is available in this build"));
        answer(callback, result);
    }

    public void unregisterForPushNotifications() {
        unregisterForPushNotifications(null);
    }

    public void unregisterForPushNotifications(Callback<String, PushwooshException> callback) {
        String token = mPushToken;
        mPushToken = null;
        answer(callback, Result.from(token, null));
    }

    private static void answer(Callback<String, PushwooshException> callback, Result<String, PushwooshException> result) {
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.process(result));
    }
}
