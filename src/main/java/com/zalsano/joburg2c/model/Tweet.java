/*
 * Gson fills the three string fields from the "text", "from_user_name" and "profile_image_url"
 * keys, and each has a setter as well, so a status can also be built or changed by hand.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * One status of the Twitter feed: its text, the poster's screen name and avatar URL.
 */
public class Tweet {
    private static final String TAG = Tweet.class.getSimpleName();

    @SerializedName("text")
    private String text;

    /**
     * The key must be exactly from_user_name; a reply without it leaves getFromUserName returning
     * null.
     */
    @SerializedName("from_user_name")
    private String fromUserName;

    @SerializedName("profile_image_url")
    private String profileImageUrl;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
