/*
 * Exercises the hourglass tool end to end, and its MyTimer on its own, on Robolectric's
 * main-looper clock. The activity tests keep the controller and the activity in fields so that
 * recreate can swap them. The renderer and its timer are read from the static ActivityHourglass.r,
 * which a new activity replaces. Settings go through the real menu and activity-result path in
 * settings(). Launch.run advances both queued events and frame drawing, so checks after a click
 * need a short run first. In the assertions, status 0 is ready, 1 running, 2 paused and 3
 * finished: reset gives 0, start 1, pause 2 and running out 3.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HourglassTest {
	/**
	 * Kept so that turningTheDeviceKeepsTheTimer can save state and recreate the activity through
	 * the same controller.
	 */
	ActivityController<ActivityHourglass> controller;
	ActivityHourglass activity;

	void launch() {
		controller = Launch.tool(R.id.button_main_hourglass, ActivityHourglass.class);
		activity = controller.get();
		// 100 ms lets posted work and the first frames run before a test touches the glass or
		// reads the renderer.
		Launch.run(100);
	}


	void click(int aId) {
		activity.findViewById(aId).performClick();
		// 50 ms after each click lets posted work and a few frames run, so the label and the timer
		// reflect the click.
		Launch.run(50);
	}

	String label() {
		return ((Button) activity.findViewById(R.id.button_hourglass_startpauseresume)).getText().toString();
	}

	/** Picks settings in the menu, stores the values and returns to the glass; aScreen opens the screen too. */
	void settings(String aSec, String aTick, boolean aScreen) {
		click(R.id.button_hourglass_menu);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// performIdentifierAction fires the settings item as a tap would. The popup is then
		// dismissed by hand, since the test goes on to the started intent.
		popup.getMenu().performIdentifierAction(R.id.hourglass_action_settings, 0);
		popup.dismiss();
		// The settings screen is started for a result, so its intent is read from the for-result
		// record, not the plain started-activity queue.
		Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(R.xml.pref_hourglass, i.getIntExtra("prefxmlres", 0));
		if (aScreen) {
			// the screen stores its defaults
			Robolectric.buildActivity(MyPreferencesActivity.class, i).setup();
			// Just opening the screen stores 60 as the default duration, before the test
			// overwrites it below.
			assertEquals("60", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_hourglass_sec", null));
		}
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
			.putString("pref_hourglass_sec", aSec).putString("pref_hourglass_tick", aTick).commit();
		// RESULT_OK makes the activity read the new duration and tick values.
		shadowOf(activity).receiveResult(i, Activity.RESULT_OK, null);
		Launch.run(50);
	}

	@Test
	public void startPauseResumeAndRunOut() throws Exception {
		launch();
		// A 5 s glass with tick value 0, going through the real settings screen once.
		settings("5", "0", true);
		assertEquals("Start", label());
		click(R.id.button_hourglass_startpauseresume);
		assertEquals("Pause", label());
		// Start moves the timer to status 1, running.
		assertEquals(1, ActivityHourglass.r.timer.status);
		Launch.run(500);

		click(R.id.button_hourglass_startpauseresume);
		assertEquals("Resume", label());
		// While paused, the remaining time must be the same before and after 500 ms.
		long left = ActivityHourglass.r.timer.getRemaining_msec();
		Launch.run(500);
		assertEquals(left, ActivityHourglass.r.timer.getRemaining_msec());

		click(R.id.button_hourglass_startpauseresume);
		assertEquals("Pause", label());
		// Clearing the playback record means the check at the end sees only sounds from running
		// out.
		Launch.sounds(ActivityHourglass.class).clearPlayed();
		// Running for the remaining time plus 200 ms passes the end, so both the timer and the
		// activity reach status 3 and the button shows Start again.
		Launch.run(left + 200);
		assertEquals(3, ActivityHourglass.r.timer.status);
		assertEquals(3, ActivityHourglass.status);
		assertEquals("Start", label());
		assertTrue(Launch.sounds(ActivityHourglass.class).wasResourcePlayed(R.raw.sounddidado));
	}

	static MotionEvent touch(int aAction, float x, float y) {
		return MotionEvent.obtain(0, 0, aAction, x, y, 0);
	}

	@Test
	public void invertByButtonAndSwipeSwapsTheSand() throws Exception {
		launch();
		MyHourglassRenderer r = ActivityHourglass.r;
		click(R.id.button_hourglass_startpauseresume);
		Launch.run(1000);
		// Invert starts a turn: rotate_state is 1 while the turn animates and returns to 0 within
		// a second.
		click(R.id.button_hourglass_invert);
		assertEquals(1, r.rotate_state);
		Launch.run(1000);
		assertEquals(0, r.rotate_state);
		assertEquals(1, r.timer.status);
		long left = r.timer.getRemaining_msec();
		// After about 1 s of a 60 s glass and a 1 s turn, the sand that had fallen is on top. The
		// wide bounds allow for frame timing.
		assertTrue("fallen sand on top: " + left, left > 500 && left < 4000);

		// the window gets focus after layout, which gives the activity the glass's centre;
		// then a swipe from below the centre, mostly away from it
		controller.windowFocusChanged(true);
		View glass = activity.findViewById(R.id.surfaceviewhourglass);
		int[] loc = new int[2];
		glass.getLocationOnScreen(loc);
		float cx = loc[0] + glass.getWidth() / 2f;
		float cy = loc[1] + glass.getHeight() / 2f;
		Launch.sounds(ActivityHourglass.class).clearPlayed();
		// The swipe starts 50 px below the centre and moves to +80 and then +90, so it heads
		// outward, with a 30 px drift to the side.
		glass.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy + 50));
		glass.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 20, cy + 80));
		glass.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx + 30, cy + 90));
		Launch.run(50);
		// A turn by swipe plays the sounddida sound.
		assertTrue(Launch.sounds(ActivityHourglass.class).wasResourcePlayed(R.raw.sounddida));
		assertTrue(r.rotate_state != 0);
		// the axis leans as the swipe does: mostly radial, a little tangential
		assertTrue(r.rotateaxis[0] > 0.8f && r.rotateaxis[1] < -0.2f && r.rotateaxis[1] > -0.6f);
		Launch.run(1000);
		assertEquals(0, r.rotate_state);
		left = r.timer.getRemaining_msec();
		// Turning back about 2 s after the first turn puts nearly the full 60 s on top again.
		assertTrue("sand back on top: " + left, left > 55000);
	}

	@Test
	public void resetNeedsTwoPresses() {
		launch();
		click(R.id.button_hourglass_startpauseresume);
		Launch.run(300);
		// the presses count in real time, so no frames run between them
		Button reset = (Button) activity.findViewById(R.id.button_hourglass_reset);
		// The first press only shows the help toast and the timer keeps running at status 1. A
		// second press right after it resets the timer to status 0, and the label returns to
		// Start.
		reset.performClick();
		assertEquals(activity.getString(R.string.help_reset), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ActivityHourglass.r.timer.status);
		reset.performClick();
		Launch.run(50);
		assertEquals(0, ActivityHourglass.r.timer.status);
		assertEquals("Start", label());
	}

	@Test
	public void ticksAndDurationFollowSettings() throws Exception {
		launch();
		// the default ticks only in the last ten seconds of 60
		click(R.id.button_hourglass_startpauseresume);
		Launch.run(1200);
		assertFalse(Launch.sounds(ActivityHourglass.class).wasResourcePlayed(R.raw.soundclick));

		settings("10", "0", false);
		// 10 s becomes the timer duration once the result is handled.
		assertEquals(10000, ActivityHourglass.r.timer.duration);
		Launch.run(1200);
		// With tick value 0 there is still no click within 1.2 s.
		assertFalse(Launch.sounds(ActivityHourglass.class).wasResourcePlayed(R.raw.soundclick));

		settings("10", "-1", false);
		Launch.run(1200);
		// With tick value -1 a click is heard within 1.2 s.
		assertTrue(Launch.sounds(ActivityHourglass.class).wasResourcePlayed(R.raw.soundclick));
	}

	@Test
	public void turningTheDeviceKeepsTheTimer() {
		launch();
		click(R.id.button_hourglass_startpauseresume);
		Launch.run(1000);
		long left = ActivityHourglass.r.timer.getRemaining_msec();
		MyHourglassRenderer old = ActivityHourglass.r;
		Bundle saved = new Bundle();
		// saveInstanceState runs the activity's save path, so the bundle holds status 1 under the
		// key status.
		controller.saveInstanceState(saved);
		assertEquals("the timer is in the bundle when the framework takes it", 1, saved.getInt("status"));
		// recreate builds a new activity and renderer, so the timer can only carry over through
		// the bundle.
		controller.recreate();
		assertNotSame(activity, controller.get());
		activity = controller.get();
		Launch.run(100);
		assertNotSame(old, ActivityHourglass.r);
		assertEquals(1, ActivityHourglass.r.timer.status);
		long now = ActivityHourglass.r.timer.getRemaining_msec();
		// The 100 ms run after recreate uses up some time, so the remaining time is below the
		// earlier value, but by less than a second.
		assertTrue(left + " then " + now, now < left && now > left - 1000);
		assertEquals("Pause", label());
	}

	// MyTimer's rules, on Robolectric's clock

	static MyTimer timer(long aDuration) {
		// reset after setting the duration fills the glass, so the remaining time equals the
		// duration until start is called.
		MyTimer t = new MyTimer();
		t.duration = aDuration;
		t.reset();
		return t;
	}

	@Test
	public void timerRunsOutOnlyWhileRunning() {
		MyTimer t = timer(10000);
		// Before start no time passes: 5 s later all 10 s remain.
		Launch.run(5000);
		assertEquals(10000, t.getRemaining_msec());
		t.start();
		Launch.run(3000);
		t.pause();
		Launch.run(5000);
		// 3 s running, then 5 s paused: 10000 - 3000 = 7000.
		assertEquals(7000, t.getRemaining_msec());
		t.start();
		Launch.run(2000);
		// 2 s more running leaves 7000 - 2000 = 5000.
		assertEquals(5000, t.getRemaining_msec());
		Launch.run(6000);
		// 6 s more overshoots the 5 s left, but the remaining time stops at 0 and the status
		// becomes 3.
		assertEquals(0, t.getRemaining_msec());
		assertEquals(3, t.status);
	}

	@Test
	public void invertTurnsTheGlassInEachState() {
		MyTimer t = timer(10000);
		t.invert(); // ready: starts from full
		assertEquals(1, t.status);
		Launch.run(3000);
		t.invert(); // running: 7 s on top become 7 s fallen
		assertEquals(1, t.status);
		assertEquals(3000, t.getRemaining_msec());
		Launch.run(1000);
		t.pause();
		t.invert(); // paused: 2 s left become 8 s and it stays paused
		assertEquals(2, t.status);
		Launch.run(1000);
		// The 1 s run while paused leaves the 8 s untouched.
		assertEquals(8000, t.getRemaining_msec());
		t.start();
		Launch.run(9000);
		// 8 s left and 9 s run out the glass.
		assertEquals(0, t.getRemaining_msec());
		t.invert(); // finished: starts from full
		assertEquals(1, t.status);
		assertEquals(10000, t.getRemaining_msec());
	}

	@Test
	public void restoreKeepsRunningAndPausedTime() {
		// Both renderers post to the main-looper handler, so no activity or view is needed.
		Handler h = new Handler(Looper.getMainLooper());
		Context ctx = RuntimeEnvironment.getApplication();
		MyHourglassRenderer a = new MyHourglassRenderer(ctx, h);
		a.timer.duration = 10000;
		a.hourglass_start();
		Launch.run(4000);
		Bundle running = new Bundle();
		a.savestate(running);
		// Pausing after 4 s of a 10 s glass leaves 6 s.
		a.hourglass_pause();
		Bundle paused = new Bundle();
		a.savestate(paused);
		Launch.run(1000);

		MyHourglassRenderer b = new MyHourglassRenderer(ctx, h);
		// The running bundle was taken with 6 s left. Restoring it 1 s later gives 5 s, so running
		// time keeps counting across the gap, and loadstate returns status 1.
		assertEquals(1, b.loadstate(running));
		assertEquals(5000, b.timer.getRemaining_msec());
		MyHourglassRenderer c = new MyHourglassRenderer(ctx, h);
		// The paused bundle keeps its 6 s, and c stays paused, so another 1 s changes nothing.
		assertEquals(2, c.loadstate(paused));
		Launch.run(1000);
		assertEquals(6000, c.timer.getRemaining_msec());
	}
}
