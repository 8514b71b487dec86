package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a race info file: a list of sections, one per day or tab.
 */
public class RouteInfo {
    private static final String TAG = RouteInfo.class.getSimpleName();

    @SerializedName("sections")
    private List<Section> sections;

    public List<Section> getSections() {
        return sections;
    }
}
