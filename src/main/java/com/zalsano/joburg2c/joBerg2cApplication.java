package com.zalsano.joburg2c;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. It keeps its own context for the classes that have none
 * of their own, such as LocationTracker.
 */
public class joBerg2cApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
