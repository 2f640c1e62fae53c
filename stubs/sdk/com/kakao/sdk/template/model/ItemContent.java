/*
 * Stand-in for com.kakao.sdk.template.model.ItemContent (Kakao SDK for Android): the item block
 * of a feed, which the app leaves out.
 */
package com.kakao.sdk.template.model;

public class ItemContent {
}
