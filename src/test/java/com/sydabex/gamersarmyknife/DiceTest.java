/*
 * Runs the dice tool under Robolectric and checks rolling by button, tap, swipe and TV keys,
 * accelerometer gravity, dice counts and caption styles, and impact feedback. Most tests set
 * preferences with Launch.prefs before start(), which launches ActivityDice and lets the dice
 * drop, then read the renderer through the static ActivityDice.r. Dice sit in six slots, 0 to 2
 * for the first colour and 3 to 5 for the second, with unused slots null. A settings change goes
 * through openSettings(), which checks the intent started for a result, then written prefs, then
 * returnFromSettings(), which pauses, delivers RESULT_OK and resumes the tool.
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bulletphysics.linearmath.Transform;

import java.lang.reflect.Field;

import javax.vecmath.Vector3f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DiceTest {
	/**
	 * The application context gives system services and resources before any activity exists.
	 */
	final Context ctx = RuntimeEnvironment.getApplication();

	ActivityController<ActivityDice> start() {
		ActivityController<ActivityDice> c = Launch.tool(R.id.button_main_dice, ActivityDice.class);
		Launch.run(1500); // the dice drop onto the table
		return c;
	}

	static Vector3f pos(int aSlot) {
		Transform t = new Transform();
		ActivityDice.r.dicebody[aSlot].getMotionState().getWorldTransform(t);
		// Copies the origin, so the value stays put while the die moves.
		return new Vector3f(t.origin);
	}

	static float speed(int aSlot) {
		return ActivityDice.r.dicebody[aSlot].getLinearVelocity(new Vector3f()).length();
	}

	/** Opens the settings from the menu popup and returns the settings intent, as started for a result. */
	static Intent openSettings(Activity aActivity) {
		aActivity.findViewById(R.id.button_dice_menu).performClick();
		// performIdentifierAction runs the menu item as a tap on it would.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.dice_action_settings, 0);
		Intent i = shadowOf(aActivity).getNextStartedActivityForResult().intent;
		assertEquals(MyPreferencesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(R.xml.pref_dice, i.getIntExtra("prefxmlres", 0));
		return i;
	}

	/** The settings screen covers the tool, then returns to it. */
	static void returnFromSettings(ActivityController<ActivityDice> aC, Intent aSettings) {
		// Pause, result, resume: the order a device uses when the settings screen returns.
		aC.pause();
		shadowOf(aC.get()).receiveResult(aSettings, Activity.RESULT_OK, null);
		aC.resume();
		Launch.run(100);
	}

	@Test
	public void rollMovesEveryDieAndTheySettleInsideTheWalls() {
		Launch.prefs("pref_dice_A_n", "2", "pref_dice_B_n", "1");
		ActivityController<ActivityDice> c = start();
		MyDiceRenderer r = ActivityDice.r;
		// With 2 of the first colour and 1 of the second, slots 0, 1 and 3 hold dice.
		int[] slots = {0, 1, 3};
		Vector3f[] before = new Vector3f[6];
		for (int i : slots) {
			before[i] = pos(i);
		}
		c.get().findViewById(R.id.button_dice_roll).performClick();
		float[] rise = new float[6];
		float[] maxspin = new float[6];
		// Ten 20 ms steps record each die's highest rise and fastest spin in the first 200 ms.
		for (int n = 0; n < 10; n++) {
			Launch.run(20);
			for (int i : slots) {
				rise[i] = Math.max(rise[i], pos(i).z - before[i].z);
				maxspin[i] = Math.max(maxspin[i], r.dicebody[i].getAngularVelocity(new Vector3f()).length());
			}
		}
		boolean rest = false;
		for (int n = 0; n < 40 && !rest; n++) { // they settle within 10 s
			Launch.run(250);
			rest = true;
			for (int i : slots) {
				// A die is at rest below speed 0.2, and all tracked dice must be at rest at once.
				rest &= speed(i) < 0.2f;
			}
		}
		for (int i : slots) {
			Vector3f p = pos(i);
			assertTrue("die " + i + " rests", rest);
			// Every roll throws toward +y, so a die resting against that wall only hops: its speed
			// and where it lands may barely change, but the roll always lifts it.
			assertTrue("die " + i + " thrown up", rise[i] > 0.5f);
			assertTrue("die " + i + " tumbles", maxspin[i] > 1);
			// Strict bounds on all three axes, so the die lies inside every wall.
			assertTrue("die " + i + " inside " + p, Math.abs(p.x) < r.maxx && Math.abs(p.y) < r.maxy && Math.abs(p.z) < r.maxz);
		}
		assertNull(r.dice[2]);
		assertNull(r.dice[4]);
	}

	@Test
	public void tapRollsOnlyTheColourOfTheNearestDie() {
		Launch.prefs("pref_dice_A_n", "2", "pref_dice_B_n", "2");
		ActivityController<ActivityDice> c = start();
		MyDiceRenderer r = ActivityDice.r;
		GLSurfaceView v = c.get().findViewById(R.id.surfaceviewdice);
		for (int slot : new int[] {0, 3}) {
			// Slots below 3 are white, the rest red.
			int color = slot < 3 ? MyDice.COLOR_WHITE : MyDice.COLOR_RED;
			Vector3f p = pos(slot);
			float z1 = pos(slot + 1).z;
			// Maps the die's world position to view pixels with ±maxx at the edges and y flipped:
			// on a 320 px wide view, x = maxx/2 gives 240.
			float x = v.getWidth() / 2f * (1 + p.x / r.maxx);
			float y = v.getHeight() / 2f * (1 - p.y / r.maxy);
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			Launch.run(0);
			// The tap queued a roll of only that die's colour.
			assertEquals(MyDiceRenderer.COMMAND_DICE_ROLL, r.command);
			assertEquals(color, r.command_param_color);
			float rise = 0;
			for (int n = 0; n < 5; n++) {
				Launch.run(20);
				// The smaller of the two rises counts, so both dice of the colour must leave the
				// table.
				rise = Math.max(rise, Math.min(pos(slot).z - p.z, pos(slot + 1).z - z1));
			}
			assertTrue("both dice of colour " + color + " are thrown up", rise > 0.5f);
			// Lets the dice settle before the next colour is tapped.
			Launch.run(1500);
		}
	}

	@Test
	public void swipeThrowsTheDiceTowardItsDirection() throws Exception {
		Launch.prefs("pref_dice_A_n", "2", "pref_dice_B_n", "1");
		ActivityController<ActivityDice> c = start();
		MyDiceRenderer r = ActivityDice.r;
		GLSurfaceView v = c.get().findViewById(R.id.surfaceviewdice);
		int[] slots = {0, 1, 3};
		float[] x0 = new float[6];
		for (int i : slots) {
			x0[i] = pos(i).x;
		}
		// left and up, fast
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 230, 280, 0));
		Thread.sleep(40);
		// From (250, 300) to (80, 130) is 170 px left and 170 px up the screen.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 80, 130, 0));
		Launch.run(0);
		// A biased roll with colour -1, not a single colour; here x is -1 and y is 1, y flipped
		// from the screen.
		assertEquals(MyDiceRenderer.COMMAND_DICE_ROLLBIAS, r.command);
		assertEquals(-1, r.command_param_color);
		assertEquals(-1f, r.command_param_x, 0);
		assertEquals(1f, r.command_param_y, 0);
		// they fly left until the wall stops them (tumbling may roll them back later)
		float[] minx = x0.clone();
		// Over 300 ms each die must reach more than 1 unit left of where it began.
		for (int n = 0; n < 15; n++) {
			Launch.run(20);
			for (int i : slots) {
				minx[i] = Math.min(minx[i], pos(i).x);
			}
		}
		for (int i : slots) {
			assertTrue("die " + i + " thrown left: " + x0[i] + " -> " + minx[i], minx[i] < x0[i] - 1);
		}
	}

	@Test
	public void gravityFollowsTheAccelerometerWhenOn() {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// The sensor exists before launch so the activity can register with it.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Launch.prefs("pref_dice_A_n", "2", "pref_dice_gravity", "true");
		ActivityController<ActivityDice> c = start();
		MyDiceRenderer r = ActivityDice.r;
		assertTrue(shadowOf(sm).hasListener(c.get()));
		float x0 = pos(0).x;
		float x1 = pos(1).x;
		// device tilted: its left side down
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {9.0f, 0, 3.0f}).build());
		Launch.run(0);
		// With no display rotation the reading is negated: (9, 0, 3) becomes gravity (-9, 0, -3),
		// pulling toward -x.
		assertEquals(new Vector3f(-9.0f, 0, -3.0f), r.bullet.getGravity(new Vector3f()));
		Launch.run(1500);
		// After 1.5 s both dice have slid more than 1 unit toward -x.
		assertTrue(pos(0).x < x0 - 1);
		assertTrue(pos(1).x < x1 - 1);

		// off: gravity points down again and the accelerometer is no longer read
		Intent settings = openSettings(c.get());
		// The preference is written between opening the settings and the result coming back.
		Launch.prefs("pref_dice_gravity", "false");
		returnFromSettings(c, settings);
		assertFalse(shadowOf(sm).hasListener(c.get()));
		assertEquals(new Vector3f(0, 0, -9.8f), r.bullet.getGravity(new Vector3f()));
	}

	@Test
	public void settingsSetCountsAndStylesWithCustomCaptions() throws Exception {
		ActivityController<ActivityDice> c = start();
		MyDiceRenderer r = ActivityDice.r;
		// Defaults give one die of the first colour and none of the second.
		assertNotNull(r.dice[0]);
		assertNull(r.dice[1]);
		assertNull(r.dice[3]);

		Intent settings = openSettings(c.get());
		// The real settings screen, built from the intent, whose preferences show their summaries
		// and enabled states.
		PreferenceFragment f = (PreferenceFragment) Robolectric.buildActivity(MyPreferencesActivity.class, settings)
			.setup().get().getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("1", f.findPreference("pref_dice_A_n").getSummary());
		assertFalse(f.findPreference("pref1_dice_customset1_1").isEnabled());
		assertNotNull(f.findPreference("pref_dice_customset2_info"));

		// 3 of the first colour and 2 of the second fill slots 0 to 4 and leave 5 empty.
		Launch.prefs("pref_dice_A_n", "3", "pref_dice_B_n", "2", "pref_dice_A_style", "11", "pref_dice_B_style", "12");
		returnFromSettings(c, settings);
		Field captions = MyDice.class.getDeclaredField("captions");
		captions.setAccessible(true);
		int[] faces = {2, 1, 5, 6, 3, 4}; // face order of MyDice
		for (int i = 0; i < 6; i++) {
			int color = i < 3 ? 1 : 2;
			if (i == 5) {
				assertNull(r.dice[i]);
				continue;
			}
			assertEquals(color, r.dice[i].color);
			// captions is private in MyDice and is read by reflection; shown[k] is the caption for
			// face faces[k].
			String[] shown = (String[]) captions.get(r.dice[i]);
			for (int k = 0; k < 6; k++) {
				// Looks up the string resource by name: colour 1 with k = 0 gives
				// pref1_dice_customset1_2_default, whose text the die must show.
				int id = ctx.getResources().getIdentifier("pref1_dice_customset" + color + "_" + faces[k] + "_default", "string", ctx.getPackageName());
				assertEquals(ctx.getString(id), shown[k]);
			}
		}
	}

	@Test
	public void impactsSoundAndVibrateOnlyWhenOn() throws Exception {
		Launch.prefs("pref_dice_A_n", "2", "pref_dice_sounds", "false", "pref_dice_vibrate", "false");
		ActivityController<ActivityDice> c = start();
		ShadowSoundPool pool = Launch.sounds(MyDiceRenderer.class);
		// The Vibrator the renderer holds in v.
		Vibrator vibrator = ActivityDice.r.v;
		c.get().findViewById(R.id.button_dice_roll).performClick();
		Launch.run(1500);
		assertFalse(pool.wasResourcePlayed(R.raw.sounddice));
		// 0 means no vibration was requested.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		Intent settings = openSettings(c.get());
		Launch.prefs("pref_dice_sounds", "true", "pref_dice_vibrate", "true");
		returnFromSettings(c, settings);
		c.get().findViewById(R.id.button_dice_roll).performClick();
		Launch.run(1500);
		assertTrue(pool.wasResourcePlayed(R.raw.sounddice));
		// With both on, the dice sound played and the vibration lasted VIBRATE_DUR.
		assertEquals(MyDiceRenderer.VIBRATE_DUR, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void tvKeysPressTheButtons() {
		UiModeManager ui = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
		// Television mode is set before launch, so App.isTV is true in the activity.
		shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		ActivityController<ActivityDice> c = Launch.tool(R.id.button_main_dice, ActivityDice.class);
		ActivityDice a = c.get();
		Launch.run(100);
		assertTrue(App.isTV);

		// Key 1 queues a roll with colour -1, not a single colour.
		a.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		Launch.run(0);
		assertEquals(MyDiceRenderer.COMMAND_DICE_ROLL, ActivityDice.r.command);
		assertEquals(-1, ActivityDice.r.command_param_color);

		// Key 9 opens the help dialog.
		a.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
		assertEquals(a.getString(R.string.help_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// MENU is consumed, returning true, and shows the menu popup.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
	}
}
