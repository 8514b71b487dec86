/*
 * Gson response model that adds an UploadPicture object read from the "data" key to the shared
 * response fields.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

public class UploadPictureResponse extends BaseResponse {
    private static final String TAG = UploadPictureResponse.class.getSimpleName();

    @SerializedName("data")
    private UploadPicture data;

    public UploadPicture getData() {
        return data;
    }

    public void setData(UploadPicture data) {
        this.data = data;
    }
}
