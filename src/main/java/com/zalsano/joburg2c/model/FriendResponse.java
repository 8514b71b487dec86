package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wrapper of the rider_search reply. getData returns the "data" list, or null when that key
 * is absent.
 */
public class FriendResponse extends BaseResponse {
    private static final String TAG = FriendResponse.class.getSimpleName();

    @SerializedName("data")
    private List<Friend> data;

    public List<Friend> getData() {
        return data;
    }

    public void setData(List<Friend> data) {
        this.data = data;
    }
}
