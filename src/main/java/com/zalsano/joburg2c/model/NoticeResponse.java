/*
 * Gson response model whose "data" key holds a list of notices. toJson turns the whole object,
 * inherited fields included, back into JSON with a fresh Gson instance.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NoticeResponse extends BaseResponse {
    private static final String TAG = NoticeResponse.class.getSimpleName();

    @SerializedName("data")
    private List<Notice> data;

    public NoticeResponse() {
        data = new ArrayList<>();
    }

    public NoticeResponse(List<Notice> notices) {
        // data is still null when this runs, so setNotices keeps the given list itself instead of
        // copying it.
        setNotices(notices);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public List<Notice> getNotices() {
        return data;
    }

    public void setNotices(List<Notice> notices) {
        if (data != null) {
            // When a list already exists, its contents are replaced in place, so a list obtained
            // earlier from getNotices sees the new items.
            data.clear();
            data.addAll(notices);
        } else {
            data = notices;
        }
    }
}
