/*
 * Gson model of a rider's daily and overall race results plus a friends leaderboard.
 * getSectionItems flattens these into one Section of typed rows for display. Each row's data is a
 * pipe-separated string: "label|value" for results and "rank|name|time" for friends. raceDay and
 * redBullRun are carried but not used in the rows.
 */
package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Result extends BaseResponse {
    private static final String TAG = Result.class.getSimpleName();

    @SerializedName("race_day")
    private int raceDay;

    @SerializedName("today_time")
    private String todayTime;

    @SerializedName("ave_speed")
    private double averageSpeed;

    @SerializedName("red_bull_run")
    private String redBullRun;

    @SerializedName("day_position")
    private int dayPosition;

    @SerializedName("day_cat_position")
    private int dayCategoryPosition;

    @SerializedName("overall_time")
    private String overallTime;

    @SerializedName("overall_position")
    private int overallPosition;

    @SerializedName("overall_cat_position")
    private int overallCategoryPosition;

    @SerializedName("friends")
    private List<Friend> friends;

    /**
     * Appends one row of the given type, for example "title", "result" or "friend_result", with
     * its pipe-separated data.
     */
    private void addSectionItem(List<SectionItem> items, String type, String data) {
        SectionItem item = new SectionItem();
        item.setType(type);
        item.setData(data);

        items.add(item);
    }

    public Section getSectionItems() {
        Section section = new Section();
        List<SectionItem> items = new ArrayList<>();

        section.setItems(items);

        //scoreboard
        addSectionItem(items, "title",  "My Daily Results");
        // String concatenation turns a missing todayTime into the text "null", for example
        // "Today|null".
        addSectionItem(items, "result", "Today|" + todayTime);
        addSectionItem(items, "result", "Position for the Day|" + dayPosition);
        addSectionItem(items, "result", "Category position for the day|" + dayCategoryPosition);
        // The speed is formatted with Double's default text form, so 27.5 gives "Average
        // Speed|27.5" and 30 gives "Average Speed|30.0".
        addSectionItem(items, "result", "Average Speed|" + averageSpeed);

        addSectionItem(items, "title",  "Overall Results");
        addSectionItem(items, "result", "Overall (All days)|" + overallTime);
        addSectionItem(items, "result", "Category position|" + overallCategoryPosition);
        addSectionItem(items, "result", "Overall|" + overallPosition);

        // The Friends title row is added only when at least one friend is present.
        if (friends != null && friends.size() > 0) {
            addSectionItem(items, "title", "Friends");

            //friend leaderboard
            for (int i = 0; i < friends.size(); i++) {
                Friend friend = friends.get(i);
                // The rank is the 1-based position in the received list, so the second friend
                // gives "2|name|time".
                addSectionItem(items, "friend_result", (i + 1) + "|" + friend.getName() + "|" + friend.getTime());
            }
        }

        return section;
    }

    public int getRaceDay() {
        return raceDay;
    }

    public void setRaceDay(int raceDay) {
        this.raceDay = raceDay;
    }

    public String getTodayTime() {
        return todayTime;
    }

    public void setTodayTime(String todayTime) {
        this.todayTime = todayTime;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public String getRedBullRun() {
        return redBullRun;
    }

    public void setRedBullRun(String redBullRun) {
        this.redBullRun = redBullRun;
    }

    public int getDayPosition() {
        return dayPosition;
    }

    public void setDayPosition(int dayPosition) {
        this.dayPosition = dayPosition;
    }

    public int getDayCategoryPosition() {
        return dayCategoryPosition;
    }

    public void setDayCategoryPosition(int dayCategoryPosition) {
        this.dayCategoryPosition = dayCategoryPosition;
    }

    public String getOverallTime() {
        return overallTime;
    }

    public void setOverallTime(String overallTime) {
        this.overallTime = overallTime;
    }

    public int getOverallPosition() {
        return overallPosition;
    }

    public void setOverallPosition(int overallPosition) {
        this.overallPosition = overallPosition;
    }

    public int getOverallCategoryPosition() {
        return overallCategoryPosition;
    }

    public void setOverallCategoryPosition(int overallCategoryPosition) {
        this.overallCategoryPosition = overallCategoryPosition;
    }

    public List<Friend> getFriends() {
        return friends;
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }
}
