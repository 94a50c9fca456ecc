/*
 * Loads the preference XML resource named in the fragment arguments, then keeps each preference's
 * summary and enabled state in step with the default shared preferences. onSharedPreferenceChanged
 * is the single entry point. It writes the summary for text and list preferences, then calls
 * checkenabled. checkenabled picks a per-tool helper from a substring of the key, then applies the
 * pro and TV rules to that key. The helpers enable dependent preferences from stored counts and
 * modes, and when App.ispro they remove the info preferences from the custom sub-screens. onCreate
 * runs this once for every stored key; afterwards the listener reacts to changes between onResume
 * and onPause.
 */
package com.sydabex.gamersarmyknife;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Map;

public class MyPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	MyPreferencesActivity activity = null;

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments no resource is added, so every later findPreference call finds nothing
		// and checkenabled only logs and returns; getInt on a bundle without the key yields 0.
		final Bundle b = getArguments();
		if (b!=null) {
			final int prefxmlres = b.getInt("prefxmlres");
			addPreferencesFromResource(prefxmlres);
		}

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.appcontext);

		// These three keys are checked explicitly because getAll below returns only keys that have
		// already been stored, and the player-count rows still need their enabled states when no
		// count has been saved yet.
		checkenabled(sp, "pref_spinner_players_n");
		checkenabled(sp, "pref_first_players_n");
		checkenabled(sp, "pref_score_players_n");

		// Set up a listener whenever a key changes
		sp.registerOnSharedPreferenceChangeListener(this);

		// Initialise summaries and enabled states from the stored values
		final Map<String,?> keys = sp.getAll();
		// Each stored key is passed to the change handler as if it had just changed, so summaries
		// and enabled states match the stored values before the screen is shown; a preference with
		// no stored value gets no summary here.
		for(Map.Entry<String,?> entry : keys.entrySet()) {
			final String prefkey = entry.getKey();
			onSharedPreferenceChanged(sp, prefkey);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unregistering in onPause and registering again here means changes made while the
		// fragment is paused are not reflected until the next change after resume.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * Player 1 main time is enabled for every known mode; player 2 settings follow player 1 only
	 * when "pref_chessclock_sametimes" is false. For example, tc=2002 with sametimes true gives
	 * p2enabled=false, so both player 1 rows are enabled and both player 2 rows are disabled.
	 */
	private void checkenabled_chessclock(final SharedPreferences asharedPreferences, @SuppressWarnings("unused") final String akey) {

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_chessclock_customset");

			final Preference p = findPreference("pref_chessclock_customset_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_chessclock_customset_info");
				tmpScreen.removePreference(p);
			}
		}

		final Preference p1maintime = findPreference("pref_chessclock_maintime1");
		final Preference p1overtime = findPreference("pref_chessclock_overtime1");
		final Preference p2maintime = findPreference("pref_chessclock_maintime2");
		final Preference p2overtime = findPreference("pref_chessclock_overtime2");

		// The list value is stored as a string, and parseInt throws NumberFormatException if it is
		// not a decimal integer; the default "0" matches no case below, so the enabled states stay
		// as they are.
		final int tc = Integer.parseInt(asharedPreferences.getString("pref_chessclock_timecontrols", "0"));

		final boolean p2enabled = (!(asharedPreferences.getBoolean("pref_chessclock_sametimes", true)));

		// Codes 1001 to 1003 enable only the main times, and codes 2001 to 2004 also enable the
		// overtimes; any other code leaves all four rows unchanged.
		switch (tc) {
		case 1001:
			p1maintime.setEnabled(true);
			p1overtime.setEnabled(false);
			p2maintime.setEnabled(p2enabled);
			p2overtime.setEnabled(false);
			break;
		case 1002:
			p1maintime.setEnabled(true);
			p1overtime.setEnabled(false);
			p2maintime.setEnabled(p2enabled);
			p2overtime.setEnabled(false);
			break;
		case 1003:
			p1maintime.setEnabled(true);
			p1overtime.setEnabled(false);
			p2maintime.setEnabled(p2enabled);
			p2overtime.setEnabled(false);
			break;
		case 2001:
			p1maintime.setEnabled(true);
			p1overtime.setEnabled(true);
			p2maintime.setEnabled(p2enabled);
			p2overtime.setEnabled(p2enabled);
			break;
		case 2002:
			p1maintime.setEnabled(true);
			p1overtime.setEnabled(true);
			p2maintime.setEnabled(p2enabled);
			p2overtime.setEnabled(p2enabled);
			break;
		case 2003:
			p1maintime.setEnabled(true);
			p1overtime.setEnabled(true);
			p2maintime.setEnabled(p2enabled);
			p2overtime.setEnabled(p2enabled);
			break;
		case 2004:
			p1maintime.setEnabled(true);
			p1overtime.setEnabled(true);
			p2maintime.setEnabled(p2enabled);
			p2overtime.setEnabled(p2enabled);
			break;
		}

	}

	/**
	 * Null-safe setter, so keys that are absent from the loaded screen are skipped silently.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private void pref_setEnabled(final String akey, final boolean aEnabled) {
		final Preference pn = findPreference(akey);
		if (pn!=null) {
			pn.setEnabled(aEnabled);
		}
	}

	/**
	 * Null-safe title setter for a preference that may be absent from the loaded screen.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private void pref_setTitle(final String akey, final String aText) {
		final Preference pn = findPreference(akey);
		if (pn!=null) {
			pn.setTitle(aText);
		}
	}

	/**
	 * Sector count and colour theme for the second wheel are editable only in style 3, the style
	 * for which MySpinnerRenderer creates a second wheel.
	 */
	private void checkenabled_spinner(final SharedPreferences asharedPreferences, @SuppressWarnings("unused") final String akey) {

		final int style = Integer.parseInt(asharedPreferences.getString("pref_spinner_style", "0"));

		@SuppressWarnings("unused")
		final int npl = Integer.parseInt(asharedPreferences.getString("pref_spinner1_sectors", "0"));

		pref_setEnabled("pref_spinner1_sectors", style==3);
		pref_setEnabled("pref_spinner1_colortheme", style==3);

		// Custom entry i (1 to 32) is enabled only when i is at most the stored count and
		// App.ispro. With the count "5", entries 1 to 5 are enabled and 6 to 32 disabled; entries
		// missing from the screen are skipped.
		final int custom1 = Integer.parseInt(asharedPreferences.getString("pref_spinner_customset1_n", "2"));
		for (int i=1; i<=32; i++) {
			final Preference p = findPreference("pref1_spinner_customset1_" + Integer.toString(i));
			if (p!=null) {
				boolean tmpIsEnabled = false;
				if (i<=custom1 && App.ispro) {
					tmpIsEnabled = true;
				}
				p.setEnabled(tmpIsEnabled);
			}
		}

		final int custom2 = Integer.parseInt(asharedPreferences.getString("pref_spinner_customset2_n", "2"));
		for (int i=1; i<=32; i++) {
			final Preference p = findPreference("pref1_spinner_customset2_" + Integer.toString(i));
			if (p!=null) {
				p.setEnabled( (i<=custom2) && App.ispro );
			}
		}

		// In the pro case the info preference is removed from its sub-screen; once it is removed,
		// findPreference no longer finds it, so the removal runs at most once per loaded screen.
		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_spinner_customset1");

			final Preference p = findPreference("pref_spinner_customset1_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_spinner_customset1_info");
				tmpScreen.removePreference(p);
			}
		}

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_spinner_customset2");

			final Preference p = findPreference("pref_spinner_customset2_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_spinner_customset2_info");
				tmpScreen.removePreference(p);
			}
		}
	}

	/**
	 * The loop index is zero-based while the keys are one-based. With nplayers=3, i=0..2 enables
	 * players 1 to 3 and players 4 to 8 are disabled; without App.ispro all eight are disabled.
	 */
	private void checkenabled_first(final SharedPreferences asharedPreferences, @SuppressWarnings("unused") final String akey) {
		final int nplayers = Integer.parseInt(asharedPreferences.getString("pref_first_players_n", "2"));
		for (int i=0; i<8; i++) {
			final Preference p = findPreference("pref1_first_players_" + Integer.toString(i+1));
			if (p!=null) {
				p.setEnabled( (i<nplayers) && App.ispro );
			}
		}

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_first_custom");

			final Preference p = findPreference("pref_first_custom_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_first_custom_info");
				tmpScreen.removePreference(p);
			}
		}
	}

	/**
	 * Same rule as checkenabled_first, applied to the eight score player rows and their own stored
	 * count.
	 */
	private void checkenabled_score(final SharedPreferences asharedPreferences, @SuppressWarnings("unused") final String akey) {
		final int nplayers = Integer.parseInt(asharedPreferences.getString("pref_score_players_n", "2"));
		for (int i=0; i<8; i++) {
			final Preference p = findPreference("pref1_score_players_" + Integer.toString(i+1));
			if (p!=null) {
				p.setEnabled( (i<nplayers) && App.ispro );
			}
		}

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_score_custom");

			final Preference p = findPreference("pref_score_custom_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_score_custom_info");
				tmpScreen.removePreference(p);
			}
		}
	}

	/**
	 * Reads no stored value; it only removes the two dice info preferences when App.ispro.
	 */
	private void checkenabled_dice(final SharedPreferences asharedPreferences, @SuppressWarnings("unused") final String akey) {

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_dice_customset1");

			final Preference p = findPreference("pref_dice_customset1_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_dice_customset1_info");
				tmpScreen.removePreference(p);
			}
		}

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_dice_customset2");

			final Preference p = findPreference("pref_dice_customset2_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_dice_customset2_info");
				tmpScreen.removePreference(p);
			}
		}

	}

	/**
	 * Reads no stored value; it only removes the two coin info preferences when App.ispro.
	 */
	private void checkenabled_coin(final SharedPreferences asharedPreferences, @SuppressWarnings("unused") final String akey) {

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_coin_customset1");

			final Preference p = findPreference("pref_coin_customset1_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_coin_customset1_info");
				tmpScreen.removePreference(p);
			}
		}

		if (App.ispro) {
			final PreferenceScreen tmpScreen = (PreferenceScreen)findPreference("pref_coin_customset2");

			final Preference p = findPreference("pref_coin_customset2_info");
			if (p!=null && tmpScreen!=null) {
				App.debug("MyPreferencesFragment.onSharedPreferenceChanged: removing preference pref_coin_customset2_info");
				tmpScreen.removePreference(p);
			}
		}

	}

	/**
	 * Returns early when the key is not on this screen, so the helpers run only for screens that
	 * contain the changed key. The branches are tested in order, so a key containing several tags
	 * goes to the first one that matches.
	 */
	private void checkenabled(final SharedPreferences asharedPreferences, final String akey) {

		final Preference p = findPreference(akey);
		if (p==null) {
			App.debug("MyPreferencesFragment.checkenabled: p==null key=" + akey);
			return;
		}

        if (akey.contains("_chessclock")) {
			checkenabled_chessclock(asharedPreferences, akey);
		} else if (akey.contains("_spinner")) {
			checkenabled_spinner(asharedPreferences, akey);
		} else if (akey.contains("_first")) {
			checkenabled_first(asharedPreferences, akey);
		} else if (akey.contains("_score")) {
			checkenabled_score(asharedPreferences, akey);
		} else if (akey.contains("_dice")) {
			checkenabled_dice(asharedPreferences, akey);
		} else if (akey.contains("_coin")) {
			checkenabled_coin(asharedPreferences, akey);
		}

		// Applies only to the changed preference itself, after the helper ran, so a "pref1_" key
		// without App.ispro ends disabled whatever the helper set.
		if (akey.startsWith("pref1_") && !App.ispro) {
			p.setEnabled(false);
		}

		// Checked last, so the TV rule decides the final enabled state of this key: "_tv1_" keys
		// are usable only on TV and "_tv0_" keys only off TV.
		if (akey.contains("_tv1_")) {
			p.setEnabled(App.isTV);
		} else if (akey.contains("_tv0_")) {
			p.setEnabled(!App.isTV);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences asharedPreferences,
			final String akey) {

		final Preference p = findPreference(akey);
		if (p==null) {
			App.debug("MyPreferencesFragment.onSharedPreferenceChanged: p==null key=" + akey);
			return;
		}

		//Set summary to be the user-description for the selected value
		if (p.getClass() == EditTextPreference.class) {
			final String strval = asharedPreferences.getString(akey, "");
			p.setSummary(strval);
		}
		if (p.getClass() == ListPreference.class) {
			final ListPreference lp = (ListPreference) p;
			final String strval = asharedPreferences.getString(akey, "");
			// When the stored value is not among the list's values, the index is -1 and the
			// summary is cleared to null instead of indexing the entries.
			final int index = lp.findIndexOfValue(strval);
			final CharSequence[] entries = lp.getEntries();
			p.setSummary(index >= 0 ? entries[index] : null);
		}

        // Runs for every key found on the screen, whether or not it got a summary.
        checkenabled(asharedPreferences, akey);

	}
}
