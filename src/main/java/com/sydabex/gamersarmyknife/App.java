package com.sydabex.gamersarmyknife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

/**
 * State and helpers shared by every screen: the application context, the activity in front, the
 * TV flag and the pro flag.
 */
public class App {
	static final String TAG = "GameTools";

	public static Context appcontext = null;
	public static boolean isTV = false;
	/**
	 * False in this build; the pro version is a separate app.
	 */
	public static boolean ispro = false;

	static Activity currentactivity = null;
	static Toast lasttoast = null;

	/**
	 * Runs before super.onCreate, so it uses only the activity's application context.
	 */
	public static void activity_init(Activity aActivity) {
		appcontext = aActivity.getApplicationContext();
		currentactivity = aActivity;
		UiModeManager uiModeManager = (UiModeManager) appcontext.getSystemService(Context.UI_MODE_SERVICE);
		isTV = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static void activity_done(Activity aActivity) {
		if (currentactivity == aActivity) {
			currentactivity = null;
		}
	}

	public static void debug(String aText) {
		Log.d(TAG, aText);
	}

	public static void debug(String aText, double aValue) {
		Log.d(TAG, aText + " " + aValue);
	}

	public static void debug(String aText, double aValue1, double aValue2) {
		Log.d(TAG, aText + " " + aValue1 + " " + aValue2);
	}

	@SuppressWarnings("deprecation")
	public static void popup_html(String aTitle, String aHtml) {
		if (currentactivity == null) {
			return;
		}
		new AlertDialog.Builder(currentactivity)
			.setTitle(aTitle)
			.setMessage(Html.fromHtml(aHtml))
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * Replaces the toast still showing, so an empty text clears a hint.
	 */
	public static void toast(String aText) {
		if (lasttoast != null) {
			lasttoast.cancel();
		}
		lasttoast = Toast.makeText(appcontext, aText, Toast.LENGTH_SHORT);
		lasttoast.show();
	}
}
