/*
 * Tests the spinner tool through its real activity and renderer. It reads the renderer's private
 * wheels spinner0 and spinner1, and their fields, by reflection through field(). Each test starts
 * from the launcher, then advances Robolectric's main-looper clock with Launch.run so that frames
 * turn the wheels, and reads speed and position between steps. Settings go through the menu and
 * the activity-result path in settings(). Sound is checked on the renderer's sound pool and
 * vibration on the shadow vibrator. The @After method clears the static App.ispro and App.isTV
 * flags that some tests set, so they do not carry over into later tests.
 */
package com.sydabex.gamersarmyknife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The spinner from the launcher: the real activity and renderer, frames drawn by the GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpinnerTest {

	@After
	public void free() {
		App.ispro = false;
		App.isTV = false;
	}

	static Object field(Object aObject, String aName) throws Exception {
		// A Class argument reads a static field of that class; any other object reads an instance
		// field. Either way getDeclaredField finds only fields declared on that exact class, not
		// inherited ones.
		Field f = (aObject instanceof Class ? (Class<?>) aObject : aObject.getClass()).getDeclaredField(aName);
		f.setAccessible(true);
		return f.get(aObject instanceof Class ? null : aObject);
	}

	/** Wheel 0 or 1 of the renderer, null when the style has none. */
	static Object wheel(int aIndex) throws Exception {
		// The renderer is read from the static ActivitySpinner.r, so this follows whichever
		// activity is current.
		return field(ActivitySpinner.r, "spinner" + aIndex);
	}

	static double speed(int aIndex) throws Exception {
		// Unboxes the wheel's double speed. A null wheel makes field() throw a
		// NullPointerException.
		return (Double) field(wheel(aIndex), "speed");
	}


	static ActivitySpinner start() {
		ActivitySpinner a = Launch.tool(R.id.button_main_spinner, ActivitySpinner.class).get();
		// 100 ms lets the first frames run before a test reads the wheels.
		Launch.run(100);
		return a;
	}

	/** Opens the settings from the menu popup, stores the values and comes back. */
	static void settings(ActivitySpinner aActivity, String... aKeyValues) {
		aActivity.findViewById(R.id.button_spinner_menu).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.spinner_action_settings, 0);
		Intent intent = shadowOf(aActivity).getNextStartedActivityForResult().intent;
		assertEquals(R.xml.pref_spinner, intent.getIntExtra("prefxmlres", 0));
		// With no key-value pairs nothing is stored, but the result still makes the activity
		// reload its settings.
		Launch.prefs(aKeyValues);
		shadowOf(aActivity).receiveResult(intent, Activity.RESULT_OK, null);
		Launch.run(50);
	}

	static boolean clicked() throws Exception {
		return Launch.sounds(MySpinnerRenderer.class).wasResourcePlayed(R.raw.soundclick);
	}

	/**
	 * The total vibration time the shadow vibrator recorded, in milliseconds.
	 */
	static long vibrated() {
		return shadowOf((Vibrator) App.appcontext.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** A swipe on the GL view from (x0,y0) past the slop to (x1,y1) in 100 ms, view coordinates. */
	static void swipe(View aView, float aX0, float aY0, float aXm, float aYm, float aX1, float aY1) {
		// Event times count from the current uptime: the move comes at +10 ms and the up at +110
		// ms, so the leg from the move to the up takes 110 - 10 = 100 ms.
		long t = SystemClock.uptimeMillis();
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, aX0, aY0, 0));
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, aXm, aYm, 0));
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, aX1, aY1, 0));
	}

	@Test
	public void spinButtonTurnsSlowsStopsAndClicksEachSector() throws Exception {
		ActivitySpinner a = start();
		double pos = ActivitySpinner.r.spinner_getpos(0);
		a.findViewById(R.id.button_spinner_spin).performClick();
		Launch.run(300);
		// Any change of position after 300 ms shows that the spin has started.
		assertNotEquals(pos, ActivitySpinner.r.spinner_getpos(0), 0.0);
		assertTrue(speed(0) > 0);
		// Six sectors (the default labels 1 to 6), at least a turn a second: new sectors passed.
		assertTrue(clicked());
		// The spin has vibrated for 8 ms in total by this point.
		assertEquals(8, vibrated());

		// From at most 4*pi rad/s the damping stops the wheel within about 4.4 s.
		Launch.run(4700);
		assertEquals(0.0, speed(0), 0.0);
		// A position that stays the same over another 100 ms confirms that the wheel is at rest.
		pos = ActivitySpinner.r.spinner_getpos(0);
		Launch.run(100);
		assertEquals(pos, ActivitySpinner.r.spinner_getpos(0), 0.0);
	}

	@Test
	public void noClickNorVibrationWhenOff() throws Exception {
		// Both switches are turned off before launch and stored as booleans by Launch.prefs.
		Launch.prefs("pref_spinner_sounds", "false", "pref_spinner_vibrate", "false");
		ActivitySpinner a = start();
		double pos = ActivitySpinner.r.spinner_getpos(0);
		a.findViewById(R.id.button_spinner_spin).performClick();
		Launch.run(300);
		assertNotEquals(pos, ActivitySpinner.r.spinner_getpos(0), 0.0);
		assertFalse(clicked());
		assertEquals(0, vibrated());
	}

	@Test
	public void swipeSpinsInTheSwipesDirection() throws Exception {
		ActivitySpinner a = start();
		View gl = a.findViewById(R.id.surfaceviewspinner);
		float cx = gl.getWidth() / 2.0f;
		float cy = gl.getHeight() / 2.0f;
		// The swipe points lie 100 px from the centre, so the view must be more than 200 px in
		// each direction.
		assertTrue(cx > 100 && cy > 100);

		// Clockwise on screen, 12 to 3 o'clock. The wheel (style 2) turns counterclockwise for a
		// positive speed, so it gets a negative one.
		swipe(gl, cx, cy - 100, cx + 30, cy - 95, cx + 100, cy);
		// A 1 ms run lets the swipe reach the wheel before its speed is read.
		Launch.run(1);
		// From the slop point on, 1.265 rad in 100 ms: -12.6 rad/s, times 0.8 to 1.2.
		assertTrue(speed(0) > -15.2 && speed(0) < -9.0);
		double pos = ActivitySpinner.r.spinner_getpos(0);
		Launch.run(100);
		assertNotEquals(pos, ActivitySpinner.r.spinner_getpos(0), 0.0);

		// The pointer (style 1) turns clockwise for a positive speed.
		settings(a, "pref_spinner_style", "1");
		swipe(gl, cx, cy - 100, cx + 30, cy - 95, cx + 100, cy);
		Launch.run(1);
		assertTrue(speed(0) > 0);

		// Counterclockwise, 3 to 12 o'clock: the pointer turns back.
		swipe(gl, cx + 100, cy, cx + 100, cy - 30, cx, cy - 100);
		Launch.run(1);
		assertTrue(speed(0) < 0);

		// A tap spins nothing.
		settings(a);
		// Down and up at the same point, 50 ms apart, never pass the slop.
		gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy - 100, 0));
		gl.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, cx, cy - 100, 0));
		Launch.run(1);
		assertEquals(0.0, speed(0), 0.0);
	}

	@Test
	public void eachStyleSpinsAndStyleThreeTurnsASecondWheelTheOtherWay() throws Exception {
		ActivitySpinner a = start();
		// Styles 1 to 4 in turn, each applied through the settings result.
		for (int style = 1; style <= 4; style++) {
			settings(a, "pref_spinner_style", "" + style);
			assertEquals(style, field(wheel(0), "pref_spinner_style"));
			double pos = ActivitySpinner.r.spinner_getpos(0);
			a.findViewById(R.id.button_spinner_spin).performClick();
			Launch.run(100);
			assertNotEquals(pos, ActivitySpinner.r.spinner_getpos(0), 0.0);
			assertTrue(speed(0) > 0);
			if (style == 3) {
				// Only style 3 has a second wheel, and it turns the other way, with a negative
				// speed.
				assertNotEquals(0.0, ActivitySpinner.r.spinner_getpos(1), 0.0);
				assertTrue(speed(1) < 0);
			} else {
				assertNull(wheel(1));
			}
		}
	}

	@Test
	public void labelSetsAndThemesFromTheSettingsIncludingCustomSets() throws Exception {
		ActivitySpinner a = start();
		// As the assertions show, sector values 501 and 502 give the two custom label sets, sized
		// 3 and 17 by their counts, and each wheel gets its own colour theme, 4 and 5.
		settings(a, "pref_spinner_style", "3", "pref_spinner0_sectors", "501", "pref_spinner1_sectors", "502",
			"pref_spinner0_colortheme", "4", "pref_spinner1_colortheme", "5",
			"pref_spinner_customset1_n", "3", "pref_spinner_customset2_n", "17");
		// The entries are pro-only, so their defaults are the labels.
		assertArrayEquals(new String[] {a.getString(R.string.pref1_spinner_customset1_1_default),
			a.getString(R.string.pref1_spinner_customset1_2_default), a.getString(R.string.pref1_spinner_customset1_3_default)},
			(String[]) field(wheel(0), "alphabet"));
		String[] labels1 = (String[]) field(wheel(1), "alphabet");
		// The count of 17 sets how many labels wheel 1 gets, and the last two are their default
		// strings.
		assertEquals(17, labels1.length);
		assertEquals(a.getString(R.string.pref1_spinner_customset2_16_default), labels1[15]);
		assertEquals(a.getString(R.string.pref1_spinner_customset2_17_default), labels1[16]);
		assertEquals(4, field(wheel(0), "pref_spinner_colortheme"));
		assertEquals(5, field(wheel(1), "pref_spinner_colortheme"));

		// A built-in set: the letters A to F on wheel 0.
		settings(a, "pref_spinner0_sectors", "101");
		assertEquals("F", ((String[]) field(wheel(0), "alphabet"))[5]);
	}

	@Test
	public void turningTheDeviceKeepsTheWheelsPositions() throws Exception {
		// Style 3, so that a second wheel exists to check after recreate.
		Launch.prefs("pref_spinner_style", "3");
		ActivityController<ActivitySpinner> c = Launch.tool(R.id.button_main_spinner, ActivitySpinner.class);
		Launch.run(100);
		c.get().findViewById(R.id.button_spinner_spin).performClick();
		Launch.run(200);
		MySpinnerRenderer old = ActivitySpinner.r;

		// recreate replaces the activity, and with it ActivitySpinner.r.
		c.recreate();
		Launch.run(100);
		assertNotEquals(old, ActivitySpinner.r);
		assertNotNull(wheel(1));
		// The old wheels stopped with their activity's pause; the new ones start there, at rest.
		assertEquals(old.spinner_getpos(0), ActivitySpinner.r.spinner_getpos(0), 0.0);
		assertEquals(old.spinner_getpos(1), ActivitySpinner.r.spinner_getpos(1), 0.0);
		// A non-zero position shows the wheel was carried over, not started fresh at 0.
		assertNotEquals(0.0, ActivitySpinner.r.spinner_getpos(0), 0.0);
	}

	@Test
	public void customLabelCountEnablesProEntriesInThePro() {
		// The counts are the keys MySpinner reads; in the free build every pref1_ entry stays off.
		App.ispro = true;
		// Counts of 3 and 5, so entry 3 of set 1 and entry 5 of set 2 are on, and the entry after
		// each is off.
		Launch.prefs("pref_spinner_customset1_n", "3", "pref_spinner_customset2_n", "5");
		// The settings screen is opened directly with the spinner XML, without the spinner
		// activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPreferencesActivity.class).putExtra("prefxmlres", R.xml.pref_spinner);
		MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(fragment.findPreference("pref1_spinner_customset1_3").isEnabled());
		assertFalse(fragment.findPreference("pref1_spinner_customset1_4").isEnabled());
		assertTrue(fragment.findPreference("pref1_spinner_customset2_5").isEnabled());
		assertFalse(fragment.findPreference("pref1_spinner_customset2_6").isEnabled());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void tvRemoteKeysPressTheButtons() throws Exception {
		// TV mode is set before start so that App.isTV is true; free() clears it afterwards.
		shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
			.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		ActivitySpinner a = start();
		assertTrue(App.isTV);
		// Key 1 spins the wheel.
		a.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		Launch.run(50);
		assertTrue(speed(0) > 0);
		// Key 9 shows the help text, compared after HTML conversion and trimming.
		a.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
		assertEquals(Html.fromHtml(a.getString(R.string.spinner_help)).toString().trim(),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
		// The menu key is consumed and opens the popup.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
	}
}
