package com.zalsano.joburg2c.model;

/**
 * Gson payload of LookupResponse. No caller reads any member of it yet.
 */
public class Lookup {
    private static final String TAG = Lookup.class.getSimpleName();
}
