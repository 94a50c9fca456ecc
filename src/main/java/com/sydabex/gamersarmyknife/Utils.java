package com.sydabex.gamersarmyknife;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Window setup, store and button helpers shared by the tools' activities.
 */
public class Utils {
	static final int PRESSED_MSEC = 150;

	public static void setup_fullscreen_beforeaddingcontent(Activity aActivity) {
		aActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@SuppressWarnings("deprecation")
	public static void setup_fullscreen_onfocuschanged(Activity aActivity) {
		aActivity.getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Clicks the button as a tap would, so a missing or disabled button does nothing; with
	 * aShowPressed it also looks pressed for a moment.
	 */
	public static void buttonClick(final Button aButton, boolean aShowPressed) {
		if (aButton == null || !aButton.isEnabled()) {
			return;
		}
		if (aShowPressed) {
			aButton.setPressed(true);
			aButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					aButton.setPressed(false);
				}
			}, PRESSED_MSEC);
		}
		aButton.performClick();
	}

	/**
	 * Opens aUrl, a store page; on a device with no app store, as on many TVs, it does nothing.
	 */
	public static void openStore(Activity aActivity, String aUrl) {
		try {
			aActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));
		} catch (ActivityNotFoundException e) {
			// nothing to open it with
		}
	}
}
