package com.sydabex.gamersarmyknife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * Stores settings as the settings screen does: lists as strings, check boxes as booleans.
	 */
	static void prefs(String... aKeyValues) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < aKeyValues.length; i += 2) {
			if (aKeyValues[i + 1].equals("true") || aKeyValues[i + 1].equals("false")) {
				e.putBoolean(aKeyValues[i], Boolean.parseBoolean(aKeyValues[i + 1]));
			} else {
				e.putString(aKeyValues[i], aKeyValues[i + 1]);
			}
		}
		e.commit();
	}

	/**
	 * The sound pool of the private static soundplayer of aOwner.
	 */
	static ShadowSoundPool sounds(Class<?> aOwner) {
		MySoundPlayer player = ReflectionHelpers.getStaticField(aOwner, "soundplayer");
		return shadowOf(player.soundpool);
	}
}
