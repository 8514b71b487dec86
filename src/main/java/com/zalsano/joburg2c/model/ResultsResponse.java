package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson wrapper of the results reply. getData returns the "data" payload, or null when that key is
 * absent.
 */
public class ResultsResponse extends BaseResponse {
    private static final String TAG = ResultsResponse.class.getSimpleName();

    @SerializedName("data")
    private Result data;

    public Result getData() {
        return data;
    }

    public void setData(Result data) {
        this.data = data;
    }
}
