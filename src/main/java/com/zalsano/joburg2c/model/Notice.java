package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one notice board entry. date is "yyyy-MM-dd HH:mm:ss"; a deleted notice stays in
 * the reply with deleted true and is filtered out by PreferencesHelper.getNotices.
 */
public class Notice {
    private static final String TAG = Notice.class.getSimpleName();

    @SerializedName("notice_id")
    private long noticeId;

    @SerializedName("title")
    private String title;

    @SerializedName("date")
    private String date;

    @SerializedName("notice")
    private String notice;

    @SerializedName("deleted")
    private boolean deleted;

    public long getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public String getNotice() {
        return notice;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
