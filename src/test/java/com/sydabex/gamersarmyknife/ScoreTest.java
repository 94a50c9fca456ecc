/*
 * Checks the score-keeping tool started from the launcher. Button clicks and TV digit keys change
 * per-player scores, which the test reads back from the activity's text views and from the default
 * shared preferences under score0 to score7. The static field shown holds the activity from the
 * last launch, so score() needs no activity argument, and relaunching replaces it. The step in
 * pref_score_values sets how far each plus or minus moves a score, and settings reach the activity
 * through the settings result or a direct settings_init call.
 */
package com.sydabex.gamersarmyknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Set by launch(); score() reads whichever activity was launched last.
	 */
	static ActivityScore shown;

	static ActivityScore launch() {
		shown = Launch.tool(R.id.button_main_score, ActivityScore.class).get();
		return shown;
	}

	static String score(int aPlayer) {
		return shown.tvscore[aPlayer].getText().toString();
	}

	/**
	 * Opens the menu, calls its click listener directly with the item, and returns the intent that
	 * the item started, or null if it started none.
	 */
	static Intent choose(ActivityScore aA, int aItemId) {
		aA.findViewById(R.id.button_score_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(aItemId));
		return shadowOf(aA).getNextStartedActivity();
	}

	static void key(ActivityScore aA, int aCode) {
		aA.onKeyDown(aCode, new KeyEvent(KeyEvent.ACTION_DOWN, aCode));
	}

	@Test
	public void plusMinusBigByStepStoredAcrossRestart() {
		// Step 5, with both the minus and the big button shown.
		prefs().edit().putString("pref_score_values", "5").putBoolean("pref_score_enableminus", true)
			.putBoolean("pref_score_enablebig", true).commit();
		ActivityScore a = launch();
		assertTrue("the player rows get height", a.bp[1].getHeight() > 0);

		a.bp[1].performClick();
		assertEquals("5", score(1));
		// bpp adds ten steps: 5 + 50 = 55. bm then takes away one step: 55 - 5 = 50.
		a.bpp[1].performClick();
		assertEquals("55", score(1));
		a.bm[1].performClick();
		assertEquals("50", score(1));
		assertEquals("0", score(0));
		// Three clicks play three click sounds.
		assertEquals(3, Launch.sounds(ActivityScore.class).getResourcePlaybacks(R.raw.soundclick).size());
		// The score is stored as a string under score1, so launching again restores 50.
		assertEquals("50", prefs().getString("score1", null));

		launch();
		assertEquals("50", score(1));
	}

	@Test
	public void stepZeroHiddenButtonsAndRowsChangeNothing() {
		ActivityScore a = launch();
		// By default the minus and big buttons are hidden and four player rows show.
		assertEquals(View.GONE, a.bm[0].getVisibility());
		assertEquals(View.GONE, a.bpp[0].getVisibility());
		assertEquals(View.VISIBLE, a.ll[3].getVisibility());
		assertEquals(View.GONE, a.ll[4].getVisibility());

		// Player 5 is beyond the default four players.
		a.bp[4].performClick();
		assertEquals("0", score(4));
		// A click on a hidden player's button changes no score, writes no key and plays no sound.
		assertFalse(prefs().contains("score4"));
		assertFalse(Launch.sounds(ActivityScore.class).wasResourcePlayed(R.raw.soundclick));

		a.bp[3].performClick();
		assertEquals("1", score(3));

		// Step 0 shows the scores only.
		prefs().edit().putString("pref_score_values", "0").commit();
		// settings_init rereads the preferences, after which plus no longer changes the score or
		// clicks.
		a.settings_init();
		Launch.sounds(ActivityScore.class).clearPlayed();
		a.bp[3].performClick();
		assertEquals("1", score(3));
		assertFalse(Launch.sounds(ActivityScore.class).wasResourcePlayed(R.raw.soundclick));
	}

	@Test
	public void resetSetsAllScoresToZero() {
		// A stored score for index 7 is loaded at launch.
		prefs().edit().putString("score7", "42").commit();
		ActivityScore a = launch();
		a.bp[0].performClick();
		assertEquals("1", score(0));
		assertEquals("42", score(7));

		choose(a, R.id.score_action_reset);
		// Reset zeroes all eight players, shown or not, both on screen and in storage.
		for (int i = 0; i < 8; ++i) {
			assertEquals("0", score(i));
			assertEquals("0", prefs().getString("score" + i, null));
		}
	}

	@Test
	public void settingsChangePlayersStepAndButtons() {
		ActivityScore a = launch();
		Intent settings = choose(a, R.id.score_action_settings);
		assertEquals(MyPreferencesActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(R.xml.pref_score, settings.getIntExtra("prefxmlres", 0));

		// The settings screen loads; names are pro-only, so they stay disabled in this build.
		MyPreferencesActivity p = Robolectric.buildActivity(MyPreferencesActivity.class, settings).setup().get();
		PreferenceFragment f = (PreferenceFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
		// The step summary shows the default of 1.
		assertEquals("1", f.findPreference("pref_score_values").getSummary().toString());
		assertFalse(f.findPreference("pref1_score_players_1").isEnabled());
		assertNotNull(f.findPreference("pref_score_custom_info"));

		// Two players, step 10, minus on, big off, all applied when the result arrives.
		prefs().edit().putString("pref_score_players_n", "2").putString("pref_score_values", "10")
			.putBoolean("pref_score_enableminus", true).putBoolean("pref_score_enablebig", false).commit();
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, a.ll[1].getVisibility());
		assertEquals(View.GONE, a.ll[2].getVisibility());
		assertEquals(View.VISIBLE, a.bm[0].getVisibility());
		assertEquals(View.GONE, a.bpp[0].getVisibility());

		a.bm[0].performClick();
		// Minus from 0 with step 10 gives a negative score, -10.
		assertEquals("-10", score(0));
	}

	@Test
	public void tvKeysPressPlusMenuAndHelp() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE))
			.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		ActivityScore a = launch();
		assertTrue(App.isTV);

		// Digit keys press plus for the matching player: key 1 for index 0, key 3 for index 2.
		key(a, KeyEvent.KEYCODE_1);
		key(a, KeyEvent.KEYCODE_3);
		key(a, KeyEvent.KEYCODE_8); // beyond four players: ignored
		assertEquals("1", score(0));
		assertEquals("0", score(1));
		assertEquals("1", score(2));
		assertEquals("0", score(7));

		// Key 0 opens the menu and key 9 the help dialog.
		key(a, KeyEvent.KEYCODE_0);
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
		key(a, KeyEvent.KEYCODE_9);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
