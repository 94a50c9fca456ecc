/*
 * Launcher screen that starts one tool activity per button, picking the class from the id of the
 * clicked view. App.activity_init and App.activity_done bracket it the same way they do in the
 * tool activities.
 */
package com.sydabex.gamersarmyknife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: one button per tool.
 */
public class ActivityMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Also called in onStart and paired with activity_done in onStop.
		App.activity_init(this);

		// The theme is set before super.onCreate so the window is created with it.
		setTheme(App.isTV ? R.style.AppThemeTV : R.style.AppTheme);

		super.onCreate(savedInstanceState);

		App.debug("ActivityMain.onCreate");
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.activity_init(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.activity_done(this);
	}

	public void onClick(View aV) {
		// aV must not be null. An id that matches no button leaves tool null, and nothing starts.
		int id = aV.getId();
		Class<?> tool = null;

		if (id == R.id.button_main_first) {
			tool = ActivityFirst.class;
		} else if (id == R.id.button_main_score) {
			tool = ActivityScore.class;
		} else if (id == R.id.button_main_card) {
			tool = ActivityCard.class;
		} else if (id == R.id.button_main_coin) {
			tool = ActivityCoin.class;
		} else if (id == R.id.button_main_hourglass) {
			tool = ActivityHourglass.class;
		} else if (id == R.id.button_main_dice) {
			tool = ActivityDice.class;
		} else if (id == R.id.button_main_spinner) {
			tool = ActivitySpinner.class;
		}

		if (tool != null) {
			startActivity(new Intent(this, tool));
		}
	}
}
