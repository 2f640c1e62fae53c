/*
 * Stand-in for com.kakao.sdk.template.model.Social (Kakao SDK for Android): a feed's counts.
 */
package com.kakao.sdk.template.model;

public class Social {
    public final Integer likeCount;
    public final Integer commentCount;

    public Social(Integer likeCount, Integer commentCount) {
        this.likeCount = likeCount;
        this.commentCount = commentCount;
    }
}
