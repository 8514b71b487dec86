/*
 * Gson response model that adds a single Lookup read from the "data" key to the shared response
 * fields.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

public class LookupResponse extends BaseResponse {
    private static final String TAG = LookupResponse.class.getSimpleName();

    @SerializedName("data")
    private Lookup data;

    public Lookup getData() {
        return data;
    }

    public void setData(Lookup data) {
        this.data = data;
    }
}
