/*
 * Stand-in for com.pushwoosh.notification.NotificationServiceExtension (Pushwoosh SDK), the app's
 * hook into arriving pushes. handleMessage runs the SDK's order: onMessageReceived first, and when
 * it returns false (not consumed), startActivityForPushMessage.
 */
package com.pushwoosh.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class NotificationServiceExtension {

    public final void handleMessage(Bundle pushBundle) {
        PushMessage message = new PushMessage(pushBundle);
        if (!onMessageReceived(message))
            startActivityForPushMessage(message);
    }

    public boolean onMessageReceived(PushMessage message) {
        return false;
    }

    /** Opens the app's launcher activity with the push payload as extras. */
    protected void startActivityForPushMessage(PushMessage message) {
        Context context = getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtras(message.toBundle());
            context.startActivity(launch);
        }
    }

    protected Context getApplicationContext() {
        return AndroidPlatformModule.getApplicationContext();
    }
}
