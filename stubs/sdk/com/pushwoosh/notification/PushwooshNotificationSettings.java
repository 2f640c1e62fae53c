/*
 * Stand-in for com.pushwoosh.notification.PushwooshNotificationSettings (Pushwoosh SDK): keeps
 * how pushes are to sound and vibrate.
 */
package com.pushwoosh.notification;

public class PushwooshNotificationSettings {
    private static SoundType sSoundType;
    private static VibrateType sVibrateType;

    public static void setSoundNotificationType(SoundType soundType) {
        sSoundType = soundType;
    }

    public static void setVibrateNotificationType(VibrateType vibrateType) {
        sVibrateType = vibrateType;
    }
}
