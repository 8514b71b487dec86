package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one stored location fix, as kept in gps_table and posted to the race web
 * service. remaining is the straight distance to the finish in km; timestamp is ISO 8601 with a
 * colon in the offset, e.g. "2016-04-24T09:15:00+02:00".
 */
public class RiderLocation {
    private static final String TAG = RiderLocation.class.getSimpleName();

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("remaining")
    private double remaining;

    @SerializedName("timestamp")
    private String timestamp;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRemaining() {
        return remaining;
    }

    public void setRemaining(double remaining) {
        this.remaining = remaining;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
