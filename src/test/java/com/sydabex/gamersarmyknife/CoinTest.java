/*
 * Checks the coin tool: tosses by button, tap and swipe, gravity from the accelerometer, impact
 * sound and vibration, and the coin's style. The renderer is read through the static
 * ActivityCoin.r, and pose() and velocity() read its coin body's world transform and linear
 * velocity. rec() builds a recording GL10 whose calls collect in the shared calls list, so a test
 * can run the renderer's drawing and then inspect which textures were bound or which diffuse
 * colours were set. settings() takes the real path to the preference screen, sets values through
 * its widgets and returns the result to the paused coin activity, which then resumes.
 */
package com.sydabex.gamersarmyknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.PopupMenu;

import com.bulletphysics.linearmath.Transform;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Vector3f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CoinTest {

	/** GL calls made through rec(): method name and arguments. */
	final List<Object[]> calls = new ArrayList<>();

	/** A GL10 that records its calls and names textures 100, 101, ... */
	GL10 rec() {
		// A dynamic proxy answers every GL10 method with one handler; nothing is drawn, and
		// results depend only on the calls the renderer makes.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
			// glGenTextures(n, textures, offset) is filled in so stored ids are known: for n = 2
			// at offset 0 the array gets 100 and 101.
			if (m.getName().equals("glGenTextures")) {
				for (int i = 0; i < (int) a[0]; i++) {
					((int[]) a[1])[(int) a[2] + i] = 100 + i;
				}
			}
			calls.add(new Object[] {m.getName(), a});
			Class<?> t = m.getReturnType();
			// Methods returning boolean, int or float get false, 0 or 0f; void and
			// object-returning methods get null.
			return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : null;
		});
	}

	static Transform pose() {
		Transform t = new Transform();
		// A fresh Transform is filled on each call, so a caller can keep it while the coin moves
		// on.
		ActivityCoin.r.coinbody.getMotionState().getWorldTransform(t);
		return t;
	}

	static Vector3f velocity() {
		return ActivityCoin.r.coinbody.getLinearVelocity(new Vector3f());
	}

	/** Menu popup, settings item, the real settings screen with these values set, then back. */
	static PreferenceFragment settings(ActivityController<ActivityCoin> c, Object... kv) {
		ActivityCoin a = c.get();
		a.findViewById(R.id.button_coin_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.coin_action_settings));
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(R.xml.pref_coin, i.getIntExtra("prefxmlres", 0));
		// The coin activity is paused while the settings screen is up and resumed only after the
		// result arrives, in the order a device uses.
		c.pause();
		ActivityController<MyPreferencesActivity> s = Robolectric.buildActivity(MyPreferencesActivity.class, i).setup();
		PreferenceFragment f = (PreferenceFragment) s.get().getFragmentManager().findFragmentById(android.R.id.content);
		// kv holds key, value pairs: a String goes to a ListPreference, a Boolean to a
		// CheckBoxPreference, and any other preference type fails the cast.
		for (int k = 0; k < kv.length; k += 2) {
			Preference p = f.findPreference((String) kv[k]);
			if (p instanceof ListPreference) {
				((ListPreference) p).setValue((String) kv[k + 1]);
			} else {
				((CheckBoxPreference) p).setChecked((Boolean) kv[k + 1]);
			}
		}
		// The settings screen is torn down before the result is delivered; the returned fragment
		// still serves to read summaries.
		s.pause().stop().destroy();
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		c.resume();
		Launch.run(50);
		return f;
	}

	void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void buttonTossLandsInsideWallsShowingTheUpFace() {
		ActivityController<ActivityCoin> c = Launch.tool(R.id.button_main_coin, ActivityCoin.class);
		Launch.run(100);
		MyCoinRenderer r = ActivityCoin.r;
		// Indexed by coinstate, so COIN_HEAD and COIN_TAIL must be below 3.
		boolean[] seen = new boolean[3];
		// Stops once both faces have come up; 12 tosses all alike has odds of 1 in 2048.
		for (int toss = 0; toss < 12 && !(seen[MyCoinRenderer.COIN_HEAD] && seen[MyCoinRenderer.COIN_TAIL]); toss++) {
			// The height before the toss: the toss lifts the coin by one radius but never above
			// COINRADIUS, so a coin at z = -3 goes to -3 + COINRADIUS.
			float z = pose().origin.z;
			c.get().findViewById(R.id.button_coin_toss).performClick();
			Launch.run(0);
			// Right after the toss no face is decided yet.
			assertEquals(MyCoinRenderer.COIN_DONTKNOW, r.coinstate);
			assertEquals("lifted", Math.min(z + MyCoinRenderer.COINRADIUS, MyCoinRenderer.COINRADIUS), pose().origin.z, 0.001f);
			assertTrue("rises", velocity().z >= 5f);
			assertTrue("spins", r.coinbody.getAngularVelocity(new Vector3f()).length() >= 20f);
			// Steps of 16 ms, until the renderer decides a face.
			for (int n = 0; n < 350 && r.coinstate == MyCoinRenderer.COIN_DONTKNOW; n++) {
				Launch.run(16);
			}
			if (r.coinstate == MyCoinRenderer.COIN_DONTKNOW) {
				continue; // still rolling on its rim after 5.6 s: toss again
			}
			Transform t = pose();
			// m22 is the world z of the coin's own z axis; positive means that face points up, and
			// it must read as heads.
			assertEquals(t.basis.m22 > 0 ? MyCoinRenderer.COIN_HEAD : MyCoinRenderer.COIN_TAIL, r.coinstate);
			// x and y within the walls, and z no more than half a coin height below or one radius
			// above the floor at -maxz.
			assertTrue("inside walls " + t.origin, Math.abs(t.origin.x) <= r.maxx && Math.abs(t.origin.y) <= r.maxy
				&& t.origin.z >= -r.maxz - MyCoinRenderer.COINHEIGHT / 2 && t.origin.z <= -r.maxz + MyCoinRenderer.COINRADIUS);
			seen[r.coinstate] = true;
		}
		assertTrue("both faces", seen[MyCoinRenderer.COIN_HEAD] && seen[MyCoinRenderer.COIN_TAIL]);

		// A frame on a fresh surface rebuilds the font; the caption printed last is the state's.
		GL10 gl = rec();
		r.onSurfaceCreated(gl, null);
		r.onDrawFrame(gl);
		int bound = -1;
		for (Object[] call : calls) {
			if (call[0].equals("glBindTexture")) {
				// glBindTexture(target, texture): argument 1 is the texture id, and the loop keeps
				// the last one bound.
				bound = (int) ((Object[]) call[1])[1];
			}
		}
		// Heads expects the first generated id, 100; tails the second, 101.
		assertEquals(r.coinstate == MyCoinRenderer.COIN_HEAD ? 100 : 101, bound);
	}

	@Test
	public void tapHopsAndSwipeThrowsAlongIt() throws Exception {
		ActivityController<ActivityCoin> c = Launch.tool(R.id.button_main_coin, ActivityCoin.class);
		Launch.run(100);
		// As on a device, focus comes after the first layout: the swipe speed is scaled by the view's diagonal.
		c.windowFocusChanged(true);
		View gl = c.get().findViewById(R.id.surfaceviewcoin);

		// Tap: up and down at one spot hop the coin straight up from where it is.
		Transform t = pose();
		touch(gl, MotionEvent.ACTION_DOWN, 160, 200);
		touch(gl, MotionEvent.ACTION_UP, 160, 200);
		Launch.run(0);
		// The tap lifts the coin one radius, capped at COINRADIUS, like the toss button.
		assertEquals(Math.min(t.origin.z + MyCoinRenderer.COINRADIUS, MyCoinRenderer.COINRADIUS), pose().origin.z, 0.01f);
		// The x velocity is a pull toward the centre of half the offset: at x = 2 it is -1.
		assertEquals(-0.5f * t.origin.x, velocity().x, 0.01f);
		assertTrue(velocity().z >= 5f);
		assertEquals(MyCoinRenderer.COIN_DONTKNOW, ActivityCoin.r.coinstate);

		// Swipe up the screen: a push along +y on top of the pull to the centre, none along x.
		t = pose();
		touch(gl, MotionEvent.ACTION_DOWN, 160, 300);
		touch(gl, MotionEvent.ACTION_MOVE, 160, 250);
		Thread.sleep(40);
		// Screen y grows downward, so going from 300 to 100 is up the screen, which the world
		// takes as +y.
		touch(gl, MotionEvent.ACTION_UP, 160, 100);
		Launch.run(0);
		Vector3f v = velocity();
		assertEquals(-0.5f * t.origin.x, v.x, 0.01f);
		// Adding back 0.5 times y removes the centre pull and leaves the swipe's own push along y,
		// which must be about 0.5 or more.
		assertTrue("pushed up " + v, v.y + 0.5f * t.origin.y >= 0.49f);

		// Swipe to the left: a push along -x, none along y.
		t = pose();
		touch(gl, MotionEvent.ACTION_DOWN, 250, 200);
		touch(gl, MotionEvent.ACTION_MOVE, 200, 200);
		Thread.sleep(40);
		touch(gl, MotionEvent.ACTION_UP, 50, 200);
		Launch.run(0);
		v = velocity();
		assertEquals(-0.5f * t.origin.y, v.y, 0.01f);
		// The same with the x pull removed, leaving a push along -x of about 0.5 or more.
		assertTrue("pushed left " + v, v.x + 0.5f * t.origin.x <= -0.49f);
	}

	@Test
	public void gravityFollowsAccelerometerTurnedWithScreen() {
		// Set before launch so the activity sees a display turned a quarter.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		ActivityController<ActivityCoin> c = Launch.tool(R.id.button_main_coin, ActivityCoin.class);
		Launch.run(50);
		MyCoinRenderer r = ActivityCoin.r;
		// With the setting off, gravity is straight down at 9.8.
		assertEquals(new Vector3f(0, 0, -9.8f), r.bullet.getGravity(new Vector3f()));

		SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer exists before gravity is turned on, so the resumed activity has a
		// sensor to register with.
		shadowOf(sm).addSensor(acc);
		settings(c, "pref_coin_gravity", true);
		assertTrue(shadowOf(sm).hasListener(c.get()));
		// The reading (1, 2, 9) must become gravity (2, -1, -9): x takes the device y, y the
		// negated device x, z the negated device z.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1f, 2f, 9f}).build());
		Launch.run(0);
		// Turned a quarter to the left, the device's y is the screen's x.
		assertEquals(new Vector3f(2f, -1f, -9f), r.bullet.getGravity(new Vector3f()));

		settings(c, "pref_coin_gravity", false);
		// Turning the setting off removes the listener and restores the default gravity.
		assertFalse(shadowOf(sm).hasListener(c.get()));
		assertEquals(new Vector3f(0, 0, -9.8f), r.bullet.getGravity(new Vector3f()));
	}

	@Test
	public void impactsSoundAndVibrateOnlyWhenOn() throws Exception {
		ActivityController<ActivityCoin> c = Launch.tool(R.id.button_main_coin, ActivityCoin.class);
		settings(c, "pref_coin_sounds", false, "pref_coin_vibrate", false);
		// sp is a private static field of MyCoinRenderer, so it is read with a null receiver; its
		// SoundPool records which sounds were played.
		Field f = MyCoinRenderer.class.getDeclaredField("sp");
		f.setAccessible(true);
		SoundPool pool = ((MySoundPlayer) f.get(null)).soundpool;
		Vibrator vib = (Vibrator) c.get().getSystemService(Context.VIBRATOR_SERVICE);

		c.get().findViewById(R.id.button_coin_toss).performClick();
		// 3000 ms gives the toss time to land and strike the table.
		Launch.run(3000);
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.sounddice_dice));
		// 0 means no vibration was requested.
		assertEquals(0, shadowOf(vib).getMilliseconds());

		settings(c, "pref_coin_sounds", true, "pref_coin_vibrate", true);
		c.get().findViewById(R.id.button_coin_toss).performClick();
		Launch.run(3000);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sounddice_dice));
		// With both on, the dice sound played and the vibration lasted VIBRATE_DUR.
		assertEquals(MyCoinRenderer.VIBRATE_DUR, shadowOf(vib).getMilliseconds());
	}

	/** The diffuse colours the coin draws: heads, tails, rim. */
	List<float[]> look(MyCoin coin) {
		// Cleared so only this draw's calls are scanned.
		calls.clear();
		coin.draw(rec());
		List<float[]> colors = new ArrayList<>();
		for (Object[] call : calls) {
			Object[] a = (Object[]) call[1];
			// glMaterialfv(face, pname, params): params are kept when pname is GL_DIFFUSE, in the
			// order set.
			if (call[0].equals("glMaterialfv") && (int) a[1] == GL10.GL_DIFFUSE) {
				colors.add((float[]) a[2]);
			}
		}
		return colors;
	}

	@Test
	public void styleSettingRebuildsTheCoin() {
		ActivityController<ActivityCoin> c = Launch.tool(R.id.button_main_coin, ActivityCoin.class);
		Launch.run(100);
		MyCoin before = ActivityCoin.r.coin;
		List<float[]> look1 = look(before);
		// If the faces matched, the later check that heads changed could not tell a rebuilt coin
		// from a recoloured one.
		assertFalse("faces differ", Arrays.equals(look1.get(0), look1.get(1)));

		PreferenceFragment f = settings(c, "pref_coin_style", "2");
		// List value 2 shows this summary.
		assertEquals("Red and blue", f.findPreference("pref_coin_style").getSummary());
		MyCoin after = ActivityCoin.r.coin;
		assertNotSame(before, after);
		// A rebuilt coin starts at COIN_DONTCARE rather than a face.
		assertEquals(MyCoinRenderer.COIN_DONTCARE, ActivityCoin.r.coinstate);
		List<float[]> look2 = look(after);
		assertFalse("heads changed", Arrays.equals(look1.get(0), look2.get(0)));
	}
}
