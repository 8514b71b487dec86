package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wrapper of a list of tweets, read from the "data" key.
 */
public class TwitterResponse extends BaseResponse {
    private static final String TAG = TwitterResponse.class.getSimpleName();

    @SerializedName("data")
    private List<Tweet> data;

    public List<Tweet> getTweets() {
        return data;
    }
}
