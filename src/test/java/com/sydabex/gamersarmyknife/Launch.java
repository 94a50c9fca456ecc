package com.sydabex.gamersarmyknife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a tool as a person would: the launcher, then its button for the tool.
 */
class Launch {

	static <T extends Activity> ActivityController<T> tool(int aButtonId, Class<T> aTool) {
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		main.findViewById(aButtonId).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(aTool.getName())) {
			throw new AssertionError("the launcher started " + intent.getComponent());
		}
		return Robolectric.buildActivity(aTool, intent).setup();
	}

	/**
	 * Runs the main looper for the given time: queued events and, through the GL stand-in, frames.
	 */
	static void run(long aMsec) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMsec));
	}
}
