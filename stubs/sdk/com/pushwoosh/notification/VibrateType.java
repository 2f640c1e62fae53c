/*
 * Stand-in for com.pushwoosh.notification.VibrateType (Pushwoosh SDK).
 */
package com.pushwoosh.notification;

public enum VibrateType {
    NO_VIBRATE,
    ALWAYS
}
