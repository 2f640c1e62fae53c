/*
 * Stand-in for com.kakao.sdk.template.model.Button (Kakao SDK for Android): a message's button.
 */
package com.kakao.sdk.template.model;

public class Button {
    public final String title;
    public final Link link;

    public Button(String title, Link link) {
        this.title = title;
        this.link = link;
    }
}
