/*
 * Tests the tool where the first player to touch wins. Each test opens it from the launcher
 * through Launch.tool, then feeds it taps, key presses and stored settings, and checks the
 * buttons, toasts and sound pool. Robolectric's main-looper clock only moves when Launch.run idles
 * it, so the three-second lock after a win is checked by stepping the clock to just before and
 * just after it. Values written by prefs take effect only once the activity reads them again,
 * through a settings result or a direct settings_init call.
 */
package com.sydabex.gamersarmyknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstTest {

	/**
	 * Each call builds a new launcher and a new ActivityFirst, so no two tests share an activity
	 * instance.
	 */
	static ActivityFirst launch() {
		return Launch.tool(R.id.button_main_first, ActivityFirst.class).get();
	}

	/** A full tap as the screen delivers it: the finger comes down, stays aHoldMsec, then lifts. */
	static void touch(View aV, long aHoldMsec) {
		// The down and up events carry times 0 and aHoldMsec, so the view sees a press of that
		// length. The looper run between them lets callbacks posted on the press fire while the
		// finger is still held.
		aV.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Launch.run(aHoldMsec);
		aV.dispatchTouchEvent(MotionEvent.obtain(0, aHoldMsec, MotionEvent.ACTION_UP, 5, 5, 0));
		// Lets work posted on release run before the caller checks the outcome.
		Launch.run(0);
	}

	/**
	 * Writes the three keys this tool's settings use: player count as a string, as a list
	 * preference stores it, sound as a boolean, and player 5's name under its pref1_ key. commit
	 * makes them readable at once.
	 */
	static void prefs(String aPlayers, boolean aSounds, String aName5) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("pref_first_players_n", aPlayers).putBoolean("pref_first_sounds", aSounds)
			.putString("pref1_first_players_5", aName5).commit();
	}

	/**
	 * Opens the popup through the menu button and checks that the Robolectric shadow and the
	 * activity's static popup_visible flag both report it as showing.
	 */
	static PopupMenu menu(ActivityFirst aA) {
		aA.findViewById(R.id.button_first_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		assertTrue(ActivityFirst.popup_visible);
		return popup;
	}

	/**
	 * Calls the popup's click listener directly with the item, then returns the intent the
	 * activity started, or null if it started none.
	 */
	static Intent choose(ActivityFirst aA, int aItemId) {
		PopupMenu popup = menu(aA);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(aItemId));
		return shadowOf(aA).getNextStartedActivity();
	}

	/**
	 * Checks two things about the eight player buttons: exactly the listed ids are VISIBLE, and
	 * the b array holds those buttons in the given order with null in every later slot. For
	 * example, five ids mean b[0] to b[4] match them in order and b[5] to b[7] are null.
	 */
	static void assertShown(ActivityFirst aA, int... aVisibleIds) {
		int[] all = { R.id.button_first_11, R.id.button_first_12, R.id.button_first_21, R.id.button_first_22,
			R.id.button_first_31, R.id.button_first_32, R.id.button_first_41, R.id.button_first_42 };
		for (int id : all) {
			boolean shown = false;
			for (int v : aVisibleIds) {
				shown |= v == id;
			}
			// Only VISIBLE counts as shown; GONE and INVISIBLE both count as hidden.
			assertEquals(shown, aA.findViewById(id).getVisibility() == View.VISIBLE);
		}
		for (int i = 0; i < 8; ++i) {
			if (i < aVisibleIds.length) {
				assertEquals(aVisibleIds[i], aA.b[i].getId());
			} else {
				assertNull(aA.b[i]);
			}
		}
	}

	@Test
	public void firstTouchWinsAndButtonsComeBackAfterThreeSeconds() {
		ActivityFirst a = launch();
		// With no stored settings the tool starts with six players.
		assertEquals(6, a.pref_first_nplayers);
		Button winner = a.findViewById(R.id.button_first_21);
		assertEquals("Player 3", winner.getText().toString());
		assertTrue("the player rows get height", winner.getHeight() > 0);

		// Lifting the finger a second later neither wins again nor ends the pressed look.
		touch(winner, 1000);
		assertTrue(winner.isPressed());
		assertEquals("Player 3 was faster!", ShadowToast.getTextOfLatestToast());
		// The default has sounds on, so the win plays the scored sound exactly once.
		assertEquals(1, shadowOf(a.soundplayer.soundpool).getResourcePlaybacks(R.raw.soundscored).size());
		// Only index 2, the winner Player 3, stays enabled; the other five are locked.
		for (int i = 0; i < 6; ++i) {
			assertEquals(i == 2, a.b[i].isEnabled());
		}

		// A later touch on a disabled button changes nothing.
		touch(a.b[0], 0);
		assertFalse(a.b[0].isPressed());
		assertEquals("Player 3 was faster!", ShadowToast.getTextOfLatestToast());

		// The 1000 ms hold plus 1900 ms is 2900 ms after the winning touch, still inside the 3 s
		// lock. The next 200 ms reaches 3100 ms, and every button comes back enabled and
		// unpressed.
		Launch.run(1900);
		assertFalse(a.b[0].isEnabled());
		Launch.run(200);
		for (int i = 0; i < 6; ++i) {
			assertTrue(a.b[i].isEnabled());
			assertFalse(a.b[i].isPressed());
		}

		// The next round stays locked for its own 3 s.
		touch(a.b[0], 0);
		// 2800 ms after this second win is still inside its own lock, so b[1] stays disabled.
		Launch.run(2800);
		assertFalse(a.b[1].isEnabled());
	}

	@Test
	public void settingsChangePlayersNamesAndSound() {
		ActivityFirst a = launch();
		// The settings item must start MyPreferencesActivity with this tool's preference XML in
		// the prefxmlres extra.
		Intent settings = choose(a, R.id.first_action_settings);
		assertEquals(MyPreferencesActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(R.xml.pref_first, settings.getIntExtra("prefxmlres", 0));

		// The settings screen loads; names are pro-only, so they stay disabled in this build.
		MyPreferencesActivity p = Robolectric.buildActivity(MyPreferencesActivity.class, settings).setup().get();
		PreferenceFragment f = (PreferenceFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
		// The list summary shows the current count, 6 by default.
		assertEquals("6", f.findPreference("pref_first_players_n").getSummary().toString());
		assertFalse(f.findPreference("pref1_first_players_1").isEnabled());
		assertNotNull(f.findPreference("pref_first_custom_info"));

		// Five players, sounds off, and Eve as player 5's name. None of this shows until the
		// result below is delivered.
		prefs("5", false, "Eve");
		// Delivering RESULT_OK for the settings intent makes the activity reread the stored values
		// and rebuild the button list.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertShown(a, R.id.button_first_11, R.id.button_first_12, R.id.button_first_21, R.id.button_first_22,
			R.id.button_first_31);
		assertEquals("Eve", a.b[4].getText().toString());

		touch(a.b[4], 0);
		assertEquals("Eve was faster!", ShadowToast.getTextOfLatestToast());
		// With sounds off, the win plays no scored sound.
		assertFalse(shadowOf(a.soundplayer.soundpool).wasResourcePlayed(R.raw.soundscored));
	}

	@Test
	public void countMapsToButtons() {
		ActivityFirst a = launch();

		// Four players fill two rows.
		prefs("4", true, "Player 5");
		// settings_init is called directly, without the settings screen or the result round trip.
		a.settings_init();
		assertShown(a, R.id.button_first_11, R.id.button_first_12, R.id.button_first_21, R.id.button_first_22);
		// With four players, row 3 is GONE as a whole, not just its buttons.
		assertEquals(View.GONE, a.findViewById(R.id.ll_first3).getVisibility());

		// Seven players leave the last row half full.
		prefs("7", true, "Player 5");
		a.settings_init();
		assertShown(a, R.id.button_first_11, R.id.button_first_12, R.id.button_first_21, R.id.button_first_22,
			R.id.button_first_31, R.id.button_first_32, R.id.button_first_41);
		// Row 4 must show for its single button even though its second button is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_first4).getVisibility());
		// The seventh slot, b[6], gets its default name.
		assertEquals("Player 7", a.b[6].getText().toString());
	}

	@Test
	public void tvKeysPressSlotsMenuAndHelp() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The UI mode has to be TV before launch, because the test expects App.isTV to be set once
		// the activity has started.
		shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE))
			.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		ActivityFirst a = launch();
		assertTrue(App.isTV);

		// Six players: slot 8 is empty and the key does nothing.
		a.onKeyDown(KeyEvent.KEYCODE_8, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
		assertNull(ShadowToast.getTextOfLatestToast());

		// Digit keys pick player slots. Key 5 wins for Player 5, and that win locks the other
		// buttons, b[0] among them.
		a.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		assertEquals("Player 5 was faster!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.b[0].isEnabled());

		// Key 0 is consumed and opens the menu popup.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());

		// Key 9 opens a help dialog.
		a.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
