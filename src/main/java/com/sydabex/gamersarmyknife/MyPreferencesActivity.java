/*
 * Opens one settings screen: it registers itself with App and picks the TV or normal theme before
 * super.onCreate builds the window, then adds the fragment; onStop clears App's current activity
 * only if it is still this one.
 */
package com.sydabex.gamersarmyknife;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts a MyPreferencesFragment; the intent's extras ("prefxmlres") become its arguments.
 */
@SuppressWarnings("deprecation")
public class MyPreferencesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.activity_init(this);
		setTheme(App.isTV ? R.style.AppThemeTV : R.style.AppTheme);
		super.onCreate(savedInstanceState);

		// When restoring, the framework recreates the fragment itself, so adding another here
		// would stack a second copy.
		if (savedInstanceState == null) {
			MyPreferencesFragment fragment = new MyPreferencesFragment();
			fragment.activity = this;
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.activity_done(this);
	}
}
