package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of one race info section: its display rows.
 */
public class Section {
    private static final String TAG = Section.class.getSimpleName();

    @SerializedName("items")
    private List<SectionItem> items;

    public void setItems(List<SectionItem> items) {
        this.items = items;
    }
}
