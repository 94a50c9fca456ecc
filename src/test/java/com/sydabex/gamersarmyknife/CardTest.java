/*
 * Drives the card tool under Robolectric and checks its renderer's two piles, where each pick
 * moves one card from cards_closed to cards_openned with click and last-card sounds. Before each
 * test, start() launches ActivityCard from the main screen's card button and keeps the controller
 * and the activity, and tests then read the renderer through activity.r. Piles are compared as
 * lists of card indices from indices(), so a recreated activity's piles can be matched to the old
 * ones by value. Settings change by writing shared preferences and then delivering RESULT_OK for
 * the settings intent, after which the deck is rebuilt.
 */
package com.sydabex.gamersarmyknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
	ActivityController<ActivityCard> controller;
	ActivityCard activity;

	@Before
	public void start() {
		// The controller is kept so a test can save state and recreate the activity; activity
		// stays the first instance.
		controller = Launch.tool(R.id.button_main_card, ActivityCard.class);
		activity = controller.get();
		Launch.run(100);
	}


	/**
	 * Copies each card's index in list order, so piles can be compared by value even when their
	 * MyCard objects are new.
	 */
	static List<Integer> indices(List<MyCard> aCards) {
		List<Integer> l = new ArrayList<Integer>();
		for (MyCard c : aCards) {
			l.add(c.index);
		}
		return l;
	}

	void click(int aId) {
		activity.findViewById(aId).performClick();
	}

	/** Picks the menu item through the menu button's popup and returns the settings intent. */
	Intent openSettings(int aItem, int aXml) {
		click(R.id.button_card_menu);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener with the chosen item as a tap would; the activity must then
		// have started the settings screen for a result.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(aItem));
		Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MyPreferencesActivity.class.getName(), i.getComponent().getClassName());
		// 0 is the fallback when the extra is absent, so a missing layout id fails this check.
		assertEquals(aXml, i.getIntExtra("prefxmlres", 0));
		// the screen loads and stores its defaults
		Robolectric.buildActivity(MyPreferencesActivity.class, i).setup();
		return i;
	}

	@Test
	public void pickOpensTopCardAndLastOneSoundsApart() throws Exception {
		MyCardRenderer r = activity.r;
		assertEquals(54, r.cards_closed.size());
		assertTrue(r.cards_openned.isEmpty());
		// the surface got its size, so frames draw
		assertNotEquals(MyCardRenderer.CARDWIDTH + MyCardRenderer.SEP, r.maxx, 0.1f);

		// The top card is the last of cards_closed: of 54, index 53.
		MyCard top = r.cards_closed.get(53);
		click(R.id.button_card_pick);
		Launch.run(50);
		assertEquals(53, r.cards_closed.size());
		assertEquals(List.of(top), r.cards_openned);
		assertTrue(Launch.sounds(MyCardRenderer.class).wasResourcePlayed(R.raw.soundclick));

		// a tap on the table picks too
		top = r.cards_closed.get(52);
		click(R.id.surfaceviewcard);
		Launch.run(50);
		assertSame(top, r.cards_openned.get(1));

		// 54 minus the 2 already picked minus 51 leaves 1 closed, and until then only the click
		// has played.
		for (int i = 0; i < 51; i++) {
			click(R.id.button_card_pick);
		}
		Launch.run(50);
		assertEquals(1, r.cards_closed.size());
		assertFalse(Launch.sounds(MyCardRenderer.class).wasResourcePlayed(R.raw.sounddidado));

		Launch.sounds(MyCardRenderer.class).clearPlayed();
		// The first press opens the last card and the second finds the pile empty; with the played
		// list just cleared, no soundclick means neither press clicked.
		click(R.id.button_card_pick);
		click(R.id.button_card_pick);
		// frames draw every face while all 54 lie open
		Launch.run(100);
		assertTrue(r.cards_closed.isEmpty());
		assertEquals(54, r.cards_openned.size());
		assertTrue(Launch.sounds(MyCardRenderer.class).wasResourcePlayed(R.raw.sounddidado));
		assertFalse(Launch.sounds(MyCardRenderer.class).wasResourcePlayed(R.raw.soundclick));
	}

	@Test
	public void resetNeedsTwoPressesWithinASecond() throws Exception {
		MyCardRenderer r = activity.r;
		for (int i = 0; i < 3; i++) {
			click(R.id.button_card_pick);
		}
		Launch.run(50);
		// The whole deck order, closed then open, so the reset can be shown to reshuffle rather
		// than only put the open cards back.
		List<Integer> before = indices(r.cards_closed);
		before.addAll(indices(r.cards_openned));

		// Zeroing the static time of the last press makes the next press count as a first one,
		// whatever an earlier test left.
		ActivityCard.tlastpressreset = 0;
		click(R.id.button_card_reset);
		assertEquals(activity.getString(R.string.help_reset), ShadowToast.getTextOfLatestToast());
		Launch.run(50);
		assertEquals(3, r.cards_openned.size());

		Launch.sounds(MyCardRenderer.class).clearPlayed();
		click(R.id.button_card_reset);
		// The second press within a second runs the reset and shows no help text.
		assertEquals("", ShadowToast.getTextOfLatestToast());
		Launch.run(50);
		assertTrue(r.cards_openned.isEmpty());
		assertEquals(54, r.cards_closed.size());
		assertNotEquals(before, indices(r.cards_closed));
		assertTrue(Launch.sounds(MyCardRenderer.class).wasResourcePlayed(R.raw.sounddida));
	}

	@Test
	public void settingsRebuildTheDeck() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

		Intent use = openSettings(R.id.card_action_settings_card_use, R.xml.pref_card_use);
		assertTrue(sp.getBoolean("pref_card_use53", false));
		// Loading the screen stored pref_card_use53 as true; with both extra cards off, 52 remain.
		sp.edit().putBoolean("pref_card_use52", false).putBoolean("pref_card_use53", false).commit();
		shadowOf(activity).receiveResult(use, Activity.RESULT_OK, null);
		Launch.run(50);
		assertEquals(52, activity.r.ncards);

		Intent decks = openSettings(R.id.card_action_settings, R.xml.pref_card);
		assertEquals("1", sp.getString("pref_card_numdecks", null));
		sp.edit().putString("pref_card_numdecks", "2").commit();
		shadowOf(activity).receiveResult(decks, Activity.RESULT_OK, null);
		Launch.run(50);
		// Two decks of 52 make 104, and with pref_card_use52 off index 52 is in neither deck.
		assertEquals(104, activity.r.ncards);
		assertEquals(104, activity.r.cards_closed.size());
		assertFalse(indices(activity.r.cards_closed).contains(52));
	}

	@Test
	public void turningKeepsBothPiles() {
		for (int i = 0; i < 5; i++) {
			click(R.id.button_card_pick);
		}
		Launch.run(50);
		List<Integer> closed = indices(activity.r.cards_closed);
		List<Integer> open = indices(activity.r.cards_openned);
		Bundle saved = new Bundle();
		// Called by hand to read the bundle as the framework would get it; nopenned counts the
		// open pile.
		controller.saveInstanceState(saved);
		assertEquals("the piles are in the bundle when the framework takes it", 5, saved.getInt("nopenned"));

		controller.recreate();
		Launch.run(100);
		ActivityCard turned = controller.get();
		assertNotSame(activity, turned);
		assertEquals(54, turned.r.ncards);
		assertEquals(closed, indices(turned.r.cards_closed));
		assertEquals(open, indices(turned.r.cards_openned));
	}

	@Test
	public void shuffleLeavesNoPairInFixedOrder() {
		// over 200 deals the first two cards of the deck come out in either order
		MyCardRenderer r = activity.r;
		int firstOnTop = 0;
		for (int i = 0; i < 200; i++) {
			r.card_init(true);
			// A higher position in cards_closed is nearer the top, since picks take the last card.
			if (r.cards_closed.indexOf(r.cards[0]) > r.cards_closed.indexOf(r.cards[1])) {
				firstOnTop++;
			}
		}
		// A fair shuffle puts cards[0] on top about 100 times with a spread near 7, so these
		// bounds fail almost only for a fixed or strongly biased order.
		assertTrue("ace of clubs above the 2 in " + firstOnTop + " of 200", firstOnTop > 50 && firstOnTop < 150);
	}
}
