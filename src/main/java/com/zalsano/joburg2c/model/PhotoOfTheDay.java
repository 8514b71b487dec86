package com.zalsano.joburg2c.model;

/**
 * Gson payload of PhotoOfTheDayResponse. No caller reads any member of it yet.
 */
public class PhotoOfTheDay {
    private static final String TAG = PhotoOfTheDay.class.getSimpleName();
}
