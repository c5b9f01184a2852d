package org.cocos2dx.utils;

import android.app.Activity;

/**
 * Stand-in for the engine's native helpers: it keeps the activity that it is given.
 */
public class PSNative {

	public static Activity activity;

	public static void init(Activity activity) {
		PSNative.activity = activity;
	}
}
