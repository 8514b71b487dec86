/*
 * Gson fills the name and number strings from the "name" and "number" keys; only the name has a
 * setter, so the number comes solely from parsed JSON.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one entry of data/emergencynumbers.json.
 */
public class EmergencyNumber {
    private static final String TAG = EmergencyNumber.class.getSimpleName();

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
