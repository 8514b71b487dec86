package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a rider as the race web service returns it: a rider_search hit or a friend's
 * results row. date_of_birth is "yyyy-MM-dd"; in_use is true while another user is signed in as
 * this rider; time is the overall time and today_time the day's time ("HH:mm:ss").
 */
public class Friend {
    private static final String TAG = Friend.class.getSimpleName();

    @SerializedName("system_id")
    private long systemId;

    @SerializedName("race_number")
    private String raceNumber;

    @SerializedName("name")
    private String name;

    @SerializedName("team_name")
    private String teamName;

    @SerializedName("date_of_birth")
    private String dateOfBirth;

    @SerializedName("in_use")
    private boolean inUse;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("time")
    private String time;

    @SerializedName("today_time")
    private String todayTime;

    public long getSystemId() {
        return systemId;
    }

    public String getRaceNumber() {
        return raceNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public boolean inUse() {
        return inUse;
    }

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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTodayTime() {
        return todayTime;
    }

    public void setTodayTime(String todayTime) {
        this.todayTime = todayTime;
    }
}
