/*
 * Gson response model that adds a PhotoOfTheDay object read from the "data" key to the shared
 * response fields.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

public class PhotoOfTheDayResponse extends BaseResponse {
    private static final String TAG = PhotoOfTheDayResponse.class.getSimpleName();

    @SerializedName("data")
    private PhotoOfTheDay data;

    public PhotoOfTheDay getData() {
        return data;
    }

    public void setData(PhotoOfTheDay data) {
        this.data = data;
    }
}
