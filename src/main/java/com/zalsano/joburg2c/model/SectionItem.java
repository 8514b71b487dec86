package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one display row: a type ("title", "result", "friend_result") and its data, whose
 * parts are separated by "|".
 */
public class SectionItem {
    private static final String TAG = SectionItem.class.getSimpleName();

    @SerializedName("type")
    private String type;

    @SerializedName("data")
    private String data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
