package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson base of every race web service reply. Every body carries "status" (200 on success,
 * e.g. 401 for an unknown rider) and "message"; a missing status reads as 0.
 */
public class BaseResponse {
    private static final String TAG = BaseResponse.class.getSimpleName();

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
