package org.cocos2dx.utils;

import android.app.Activity;

/**
 * Stand-in for the engine's network helpers: it keeps the activity that it is given.
 */
public class PSNetwork {

	public static Activity activity;

	public static void init(Activity activity) {
		PSNetwork.activity = activity;
	}
}
