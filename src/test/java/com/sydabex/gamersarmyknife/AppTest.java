/*
 * Robolectric tests that drive the real activities through their buttons and menus, then check
 * which activity was started or which dialog was shown. Tools are addressed by name: TOOLS and
 * CLASSES pair up by index, and id() turns names built from a tool's name into view, string and
 * menu ids at run time. settings() opens a screen the way the app does, through
 * MyPreferencesActivity with the XML id as the "prefxmlres" extra, and checkRules walks that
 * screen recursively. App.ispro is static state shared by all tests, so free() resets it after
 * each one.
 */
package com.sydabex.gamersarmyknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.Html;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The parts every tool shares: the launcher, help, the menu popup, the settings screen and about.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Both arrays must keep the same order. A tool added here also needs the ids
	 * button_main_<name>, button_<name>_help, button_<name>_menu, <name>_action_rate and
	 * <name>_action_about, and the string <name>_help.
	 */
	static final String[] TOOLS = {"first", "score", "card", "coin", "hourglass", "dice", "spinner"};
	static final Class<?>[] CLASSES = {ActivityFirst.class, ActivityScore.class, ActivityCard.class, ActivityCoin.class,
		ActivityHourglass.class, ActivityDice.class, ActivitySpinner.class};

	@After
	public void free() {
		App.ispro = false;
	}

	/**
	 * getIdentifier returns 0 when no resource of that type and name exists, so a misspelt name
	 * fails later, at the lookup that uses the id.
	 */
	static int id(String aType, String aName) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(aName, aType, RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void eachLauncherButtonStartsItsTool() {
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		for (int i = 0; i < TOOLS.length; i++) {
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// activity its own click started.
			main.findViewById(id("id", "button_main_" + TOOLS[i])).performClick();
			assertEquals(CLASSES[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void everyToolShowsHelpAndItsMenu() {
		for (int i = 0; i < TOOLS.length; i++) {
			Activity a = Launch.tool(id("id", "button_main_" + TOOLS[i]), (Class<Activity>) CLASSES[i]).get();

			a.findViewById(id("id", "button_" + TOOLS[i] + "_help")).performClick();
			// Both sides go through Html.fromHtml and are trimmed, so only the text matters and
			// not whitespace at the ends.
			assertEquals(Html.fromHtml(a.getString(id("string", TOOLS[i] + "_help"))).toString().trim(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());

			a.findViewById(id("id", "button_" + TOOLS[i] + "_menu")).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			assertTrue(shadowOf(popup).isShowing());
			popup.getMenu().performIdentifierAction(id("id", TOOLS[i] + "_action_rate"), 0);
			Intent store = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
			// Not every tool's menu holds the pro item, so that item is checked only where it
			// exists.
			if (popup.getMenu().findItem(id("id", TOOLS[i] + "_action_pro")) != null) {
				popup.getMenu().performIdentifierAction(id("id", TOOLS[i] + "_action_pro"), 0);
				assertEquals("market://details?id=" + a.getString(R.string.gakp_id), shadowOf(a).getNextStartedActivity().getDataString());
			}
			popup.getMenu().performIdentifierAction(id("id", TOOLS[i] + "_action_about"), 0);
			assertEquals(ActivityAbout.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

			// With no app store, as on many TVs, rate and pro do nothing.
			shadowOf(a.getApplication()).checkActivities(true);
			popup.getMenu().performIdentifierAction(id("id", TOOLS[i] + "_action_rate"), 0);
			// On a menu without a pro item this call finds nothing and does nothing.
			popup.getMenu().performIdentifierAction(id("id", TOOLS[i] + "_action_pro"), 0);
			assertEquals(null, shadowOf(a).getNextStartedActivity());
			// Switched off again so that the next pass's store and about intents are recorded.
			shadowOf(a.getApplication()).checkActivities(false);
		}
	}

	static PreferenceFragment settings(int aXml) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPreferencesActivity.class).putExtra("prefxmlres", aXml);
		// setup() takes the activity through create, start and resume, so the fragment added in
		// onCreate can be found right after.
		MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup().get();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * On every screen, nested ones included: lists and texts show their values, pro-only entries
	 * are disabled and the pro info items stay.
	 */
	static int checkRules(PreferenceGroup aGroup) {
		// Counts the "_info" preferences, nested screens included, and returns that count so the
		// caller can check the total over all screens.
		int checked = 0;
		for (int i = 0; i < aGroup.getPreferenceCount(); i++) {
			Preference p = aGroup.getPreference(i);
			if (p instanceof PreferenceGroup) {
				checked += checkRules((PreferenceGroup) p);
			} else if (p instanceof ListPreference) {
				// The key is the assertion message, so a failure names the preference.
				assertEquals(p.getKey(), ((ListPreference) p).getEntry(), p.getSummary());
			} else if (p instanceof EditTextPreference) {
				assertEquals(p.getKey(), ((EditTextPreference) p).getText(), p.getSummary().toString());
			}
			// Every preference is asked for its key, groups included, so a preference without a
			// key makes this walk throw.
			if (p.getKey().startsWith("pref1_")) {
				assertFalse(p.getKey(), p.isEnabled());
			}
			checked += p.getKey().endsWith("_info") ? 1 : 0;
		}
		return checked;
	}

	@Test
	public void everySettingsScreenFollowsTheRules() {
		Robolectric.setupActivity(ActivityMain.class);
		int[] screens = {R.xml.pref_first, R.xml.pref_score, R.xml.pref_card, R.xml.pref_card_use, R.xml.pref_coin,
			R.xml.pref_hourglass, R.xml.pref_dice, R.xml.pref_spinner};
		int infos = 0;
		for (int screen : screens) {
			infos += checkRules(settings(screen).getPreferenceScreen());
		}
		// first, score, two dice sets and two spinner sets
		assertEquals(6, infos);

		// A new value shows at once as the summary.
		PreferenceFragment first = settings(R.xml.pref_first);
		// The fragment stays open and is never rebuilt, so the summary must follow the change in
		// the shared preferences by itself.
		PreferenceManager.getDefaultSharedPreferences(first.getActivity()).edit().putString("pref_first_players_n", "3").commit();
		assertEquals("3", first.findPreference("pref_first_players_n").getSummary().toString());
	}

	@Test
	public void proEntriesFollowThePlayerCountOnlyInThePro() {
		// Set before the screen is built, because it decides whether the pro entries follow the
		// player count.
		App.ispro = true;
		Robolectric.setupActivity(ActivityMain.class);
		// With 3 players, the entry for 3 is enabled and the one for 4 is not, and in the pro the
		// custom info item is gone.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_first_players_n", "3").commit();
		PreferenceFragment fragment = settings(R.xml.pref_first);
		assertTrue(fragment.findPreference("pref1_first_players_3").isEnabled());
		assertFalse(fragment.findPreference("pref1_first_players_4").isEnabled());
		assertEquals(null, fragment.findPreference("pref_first_custom_info"));
	}

	@Test
	public void spinnerWheelTwoSettingsOnlyForStyleThree() {
		Robolectric.setupActivity(ActivityMain.class);
		PreferenceFragment fragment = settings(R.xml.pref_spinner);
		// Style 3 enables the second wheel's settings; changing back to 2 disables them on the
		// same open screen.
		PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putString("pref_spinner_style", "3").commit();
		assertTrue(fragment.findPreference("pref_spinner1_sectors").isEnabled());
		PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putString("pref_spinner_style", "2").commit();
		assertFalse(fragment.findPreference("pref_spinner1_colortheme").isEnabled());
	}

	@Test
	public void aboutShowsNameVersionAndTheChosenAcknowledgements() {
		ActivityCoin coin = Launch.tool(R.id.button_main_coin, ActivityCoin.class).get();
		coin.onOptionsItemSelected(new RoboMenuItem(R.id.coin_action_about));
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(coin).getNextStartedActivity()).setup().get();
		// loaded with a base URL, where the '#' of its colours does not end the page
		String page = shadowOf((WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains(about.getString(R.string.app_name)));
		assertTrue(page.contains(" v. 1.0(1)"));
		assertTrue(page.contains("OpenGL ES") && page.contains("jbullet") && page.contains("the pro version"));
		// The coin's about page leaves out the acknowledgements of the other tools.
		assertFalse(page.contains("Card images") || page.contains("sound effects"));
	}
}
