/*
 * Stand-in for com.kakao.sdk.template.model.FeedTemplate (Kakao SDK for Android): a feed message.
 */
package com.kakao.sdk.template.model;

import java.util.List;

/**
 * Unlike the SDK's FeedTemplate, this stub has no buttonTitle field.
 */
public class FeedTemplate {
    public final Content content;
    public final ItemContent itemContent;
    public final Social social;
    public final List<Button> buttons;

    public FeedTemplate(Content content, ItemContent itemContent, Social social, List<Button> buttons) {
        this.content = content;
        this.itemContent = itemContent;
        this.social = social;
        this.buttons = buttons;
    }
}
