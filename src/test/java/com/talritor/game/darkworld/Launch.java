package com.talritor.game.darkworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android does, and reads what reached the Lua side and the channel SDK. */
final class Launch {

	private Launch() {
	}

	/** Builds the activity that the package's launch intent names, through onCreate to onResume. */
	static ActivityController<? extends Darkworld> game() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Darkworld> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Darkworld.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Each Lua global function called so far, as "name value". */
	static List<String> lua() {
		return messages("Lua");
	}

	/** Each ChannelInterface call so far, as "name arguments". */
	static List<String> channel() {
		return messages("ChannelInterface");
	}

	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Idles the main looper until done holds, for a minute at most. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
