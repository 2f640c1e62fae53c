/*
 * Stand-in for com.pushwoosh.notification.SoundType (Pushwoosh SDK).
 */
package com.pushwoosh.notification;

public enum SoundType {
    NO_SOUND,
    ALWAYS
}
