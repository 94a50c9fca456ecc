/*
 * Runs a buzzer screen where up to eight players race to touch their own button first. onCreate
 * binds the layout, makes this activity the touch listener of the eight player buttons and loads
 * one sound. settings_init then reads the sound switch, player count and names from the default
 * shared preferences. It shows only the buttons that are needed and fills b, which maps each
 * player index to a button. A touch goes through onTouch to actionPressed, and three seconds later
 * buttons_init restores every button. On TV, number and menu keys are routed to the matching
 * buttons through Utils.buttonClick.
 */
package com.sydabex.gamersarmyknife;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

/**
 * Deprecation warnings are suppressed for platform calls such as PreferenceManager. The class
 * itself is the OnTouchListener for all eight player buttons.
 */
@SuppressWarnings("deprecation")
public class ActivityFirst extends Activity
	implements
		View.OnTouchListener
{
	/**
	 * Static, so the visibility flag is shared by every instance of this activity. The popup
	 * anchor is this instance's.
	 */
	View spacetop = null;
	/**
	 * Set to true just before the popup is shown and back to false by the popup's dismiss
	 * listener.
	 */
	static boolean popup_visible = false;

	Button bmenu = null;
	Button bhelp = null;

	/**
	 * These defaults hold only until settings_init overwrites them at the end of onCreate.
	 */
	boolean pref_first_sounds = true;
	int pref_first_nplayers = 6;
	/**
	 * Holds one name per player index from 0 to 7. All eight are read in settings_init whatever
	 * the player count, so actionPressed can index it directly.
	 */
	String[] pref_playernames = new String[8];

	Button b11 = null;
	Button b12 = null;
	Button b21 = null;
	Button b22 = null;
	Button b31 = null;
	Button b32 = null;
	Button b41 = null;
	Button b42 = null;

	LinearLayout ll1 = null;
	LinearLayout ll2 = null;
	LinearLayout ll3 = null;
	LinearLayout ll4 = null;

	/**
	 * Maps player index to its button and is rebuilt by settings_init. Slots from the player count
	 * upward are set to null, so loops over it stop at pref_first_nplayers.
	 */
	Button b[] = new Button[8];

	MySoundPlayer soundplayer = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Runs ahead of setTheme, which reads App.isTV just after it. onStart repeats this call,
		// and onStop calls activity_done.
		App.activity_init(this);

		// The theme must be set before super.onCreate and setContentView so that it applies to the
		// inflated views.
		setTheme(App.isTV ? R.style.AppThemeTV : R.style.AppTheme);

		super.onCreate(savedInstanceState);

		App.debug("ActivityFirst run:onCreate");
		Utils.setup_fullscreen_beforeaddingcontent(this);

		if (App.isTV == true)
		{
			setContentView(R.layout.activity_first_tv);
		}
		else
		{
			setContentView(R.layout.activity_first);
		}

		// setHomeButtonEnabled exists from API 14, so older releases skip it. getActionBar can
		// return null when the window has no action bar.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
			{
				actionBar.setHomeButtonEnabled(false);
			}
		}

		// Keeps the display from sleeping while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		spacetop = findViewById(R.id.first_spacetop);

		bmenu = (Button) findViewById(R.id.button_first_menu);
		bhelp = (Button) findViewById(R.id.button_first_help);

		ll1 = (LinearLayout) findViewById(R.id.ll_first1);
		ll2 = (LinearLayout) findViewById(R.id.ll_first2);
		ll3 = (LinearLayout) findViewById(R.id.ll_first3);
		ll4 = (LinearLayout) findViewById(R.id.ll_first4);

		b11 = (Button) findViewById(R.id.button_first_11);
		b12 = (Button) findViewById(R.id.button_first_12);
		b21 = (Button) findViewById(R.id.button_first_21);
		b22 = (Button) findViewById(R.id.button_first_22);
		b31 = (Button) findViewById(R.id.button_first_31);
		b32 = (Button) findViewById(R.id.button_first_32);
		b41 = (Button) findViewById(R.id.button_first_41);
		b42 = (Button) findViewById(R.id.button_first_42);

		// Only the eight player buttons get this listener. The menu and help buttons are not given
		// it and are matched by id in onClick instead.
		b11.setOnTouchListener(this);
		b12.setOnTouchListener(this);
		b21.setOnTouchListener(this);
		b22.setOnTouchListener(this);
		b31.setOnTouchListener(this);
		b32.setOnTouchListener(this);
		b41.setOnTouchListener(this);
		b42.setOnTouchListener(this);

		soundplayer = new MySoundPlayer(this, false);
		soundplayer.addSound(R.raw.soundscored);

		// Runs last because it sets visibility and text on the buttons found above and fills b.
		// Every later handler relies on b.
		this.settings_init();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Reapplied each time the window regains focus, for example after the popup menu
			// closes or the settings screen returns.
			Utils.setup_fullscreen_onfocuschanged(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		App.debug("ActivityFirst run: onPause");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		App.debug("ActivityFirst run: onResume");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		App.debug("ActivityFirst run: onStop");

		// Paired with activity_init in onStart, so each visible stretch of the activity is
		// bracketed by the two calls.
		App.activity_done(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		App.debug("ActivityFirst run: onStart");

		App.activity_init(this);
	}

	public void actionHelp()
	{
		App.debug("action Help");

		App.popup_html(getString(R.string.help_title), getString(R.string.first_help));
	}

	@SuppressLint("NewApi")
	public void actionMenu()
	{
		// The popup is anchored to the spacetop view rather than the menu button, so it opens from
		// that view's position.
		PopupMenu popup = new PopupMenu(this, spacetop);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Popup items go through the same handler as action bar items, so both share one
				// set of actions.
				return onOptionsItemSelected(item);
			}
		});

		popup.setOnDismissListener(new PopupMenu.OnDismissListener()
		{
			@Override
			public void onDismiss(PopupMenu menu)
			{
				popup_visible = false;
			}
		});

		// Reuses the options-menu inflation to fill the popup with the items of menu_first. Its
		// return value is ignored.
		this.onCreateOptionsMenu(popup.getMenu());

		// Set before show so the flag is already true while the popup is up.
		popup_visible = true;
		popup.show();
	}

	/**
	 * Expects a player index from 0 to pref_first_nplayers-1. The winner stays enabled and is held
	 * in the pressed state, while every other active button is disabled. A disabled view's
	 * OnTouchListener is not called, so the other buttons stop reacting. Example: with 4 players
	 * and aPlayer 2, b21 looks pressed while b11, b12 and b22 are disabled.
	 */
	public void actionPressed(int aPlayer)
	{
		b[aPlayer].setPressed(true);

		for (int i = 0; i < pref_first_nplayers; ++i)
		{
			if (i != aPlayer)
			{
				b[i].setEnabled(false);
			}
		}

		// Uses the name at the same index as the button, as loaded by settings_init.
		App.toast(pref_playernames[aPlayer] + " was faster!");

		if (pref_first_sounds)
		{
			soundplayer.play(R.raw.soundscored, 1.0f);
		}

		// re-enable all buttons after a short pause
		Handler handler = new Handler();
		// The Handler is created on the calling UI thread, so buttons_init runs on that thread
		// 3000 ms later.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				buttons_init();
			}
		}, 3000);

	}

	/**
	 * Menu and help are matched by view id, and anything else by identity against b. A player
	 * button that arrives here therefore counts as a press too. All eight slots are compared, and
	 * null slots never equal a non-null view.
	 */
	public void onClick(View aV)
	{
		App.debug("onClick");

		if (aV != null)
		{
			int id = aV.getId();

			if (id == R.id.button_first_menu)
			{
				actionMenu();
			}
			else if (id == R.id.button_first_help)
			{
				actionHelp();
			}
			else
			{
				for (int i = 0; i < 8; ++i)
				{
					if (aV == b[i])
					{
						actionPressed(i);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
	{
		// The key mapping applies only on TV; on other devices every key goes straight to the
		// default handling.
		if (App.isTV)
		{
			switch (aKeyCode)
			{
				default:
				break;

				// The 0 key and the menu-type keys click the menu button and return true, which
				// reports the key as handled.
				case KeyEvent.KEYCODE_0:
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_NUMPAD_0:
				case KeyEvent.KEYCODE_SETTINGS:
				case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
				case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
				{
					Utils.buttonClick(bmenu, true);
				}
				return true;

				// The 9 and help keys click the help button. These keys and the number keys below
				// return false, which reports the key as not handled.
				case KeyEvent.KEYCODE_9:
				case KeyEvent.KEYCODE_NUMPAD_9:
				case KeyEvent.KEYCODE_HELP:
				{
					Utils.buttonClick(bhelp, true);
				}
				return false;

				// Keys 1 to 8 click b[0] to b[7] in player order. For example, key 5 with 6
				// players clicks b31.
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_NUMPAD_1:
				{
					Utils.buttonClick(b[0], true);
				}
				return false;

				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_NUMPAD_2:
				{
					Utils.buttonClick(b[1], true);
				}
				return false;

				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_NUMPAD_3:
				{
					Utils.buttonClick(b[2], true);
				}
				return false;

				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_NUMPAD_4:
				{
					Utils.buttonClick(b[3], true);
				}
				return false;

				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_NUMPAD_5:
				{
					Utils.buttonClick(b[4], true);
				}
				return false;

				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_NUMPAD_6:
				{
					Utils.buttonClick(b[5], true);
				}
				return false;

				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_NUMPAD_7:
				{
					Utils.buttonClick(b[6], true);
				}
				return false;

				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_NUMPAD_8:
				{
					Utils.buttonClick(b[7], true);
				}
				return false;
			}
		}

		return super.onKeyDown(aKeyCode, aEvent);
	}

	@Override
	public boolean onTouch(View aV, MotionEvent aEvent)
	{
		App.debug("on touch");

		boolean handled = false;

		int action = aEvent.getAction();
		// Searches only the active slots of b. A view not found there leaves handled false, so the
		// event gets its normal handling.
		for (int ii = 0; ii < pref_first_nplayers; ++ii)
		{
			// Reacting on ACTION_DOWN counts the first contact rather than the release. Returning
			// true consumes every event, so the button's own press and click handling does not run
			// and the pressed look comes only from actionPressed.
			if (aV == b[ii])
			{
				if (action == MotionEvent.ACTION_DOWN)
				{
					actionPressed(ii);
				}
				handled = true;
				break;
			}
		}

		return handled;
	}

	/**
	 * Resets all eight buttons, visible or not, so it depends on neither the player count nor the
	 * contents of b. It is called at the end of settings_init and by the delayed task in
	 * actionPressed.
	 */
	public void buttons_init()
	{
		b11.setEnabled(true);
		b12.setEnabled(true);
		b21.setEnabled(true);
		b22.setEnabled(true);
		b31.setEnabled(true);
		b32.setEnabled(true);
		b41.setEnabled(true);
		b42.setEnabled(true);

		b11.setPressed(false);
		b12.setPressed(false);
		b21.setPressed(false);
		b22.setPressed(false);
		b31.setPressed(false);
		b32.setPressed(false);
		b41.setPressed(false);
		b42.setPressed(false);
	}

	// MENU CODE

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_first, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every branch falls through to the superclass call, whose result is returned.
		int id = item.getItemId();

		// the home button also opens the settings
		if (id == android.R.id.home || id == R.id.first_action_settings)
		{
			Intent i = new Intent(this, MyPreferencesActivity.class);
			Bundle bb = new Bundle();
			// The prefxmlres extra tells the preferences activity which XML screen to show.
			// Request code 1 is matched in onActivityResult.
			bb.putInt("prefxmlres", R.xml.pref_first);
			i.putExtras(bb);
			startActivityForResult(i, 1);
		}
		else if (id == R.id.first_action_rate)
		{
			// Builds a market URI from this app's package name. The pro entry below builds one
			// from the gakp_id string resource instead.
			String myUrl = "market://details?id=" + App.appcontext.getPackageName();
			Utils.openStore(this, myUrl);
		}
		else if (id == R.id.first_action_pro)
		{
			String myUrl = "market://details?id=" + getResources().getString(R.string.gakp_id);
			Utils.openStore(this, myUrl);
		}
		else if (id == R.id.first_action_about)
		{
			Intent i = new Intent(this, ActivityAbout.class);
			startActivity(i);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Settings are reloaded for request code 1 whatever the result code, so backing out of the
		// settings screen also rereads them.
		switch (requestCode)
		{
			case 1:
			{
				App.debug("result settings");
				this.settings_init();
			}
			break;

			default:
			break;
		};
	}

	/**
	 * Reads from the default shared preferences of App.appcontext and falls back to resource
	 * defaults. The player count is stored as a string, so a value Integer.parseInt cannot read
	 * throws NumberFormatException here.
	 */
	void settings_init()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);

		pref_first_sounds = pref.getBoolean("pref_first_sounds", App.appcontext.getResources().getBoolean(R.bool.pref_first_sounds_default));
		pref_first_nplayers = Integer.parseInt(pref.getString("pref_first_players_n", App.appcontext.getResources().getString(R.string.pref_first_players_n_default)));

		// All eight names are loaded regardless of the player count, keeping each name at the same
		// index as its b slot.
		pref_playernames[0] = pref.getString("pref1_first_players_1", App.appcontext.getResources().getString(R.string.pref1_first_players_1_default));
		pref_playernames[1] = pref.getString("pref1_first_players_2", App.appcontext.getResources().getString(R.string.pref1_first_players_2_default));
		pref_playernames[2] = pref.getString("pref1_first_players_3", App.appcontext.getResources().getString(R.string.pref1_first_players_3_default));
		pref_playernames[3] = pref.getString("pref1_first_players_4", App.appcontext.getResources().getString(R.string.pref1_first_players_4_default));
		pref_playernames[4] = pref.getString("pref1_first_players_5", App.appcontext.getResources().getString(R.string.pref1_first_players_5_default));
		pref_playernames[5] = pref.getString("pref1_first_players_6", App.appcontext.getResources().getString(R.string.pref1_first_players_6_default));
		pref_playernames[6] = pref.getString("pref1_first_players_7", App.appcontext.getResources().getString(R.string.pref1_first_players_7_default));
		pref_playernames[7] = pref.getString("pref1_first_players_8", App.appcontext.getResources().getString(R.string.pref1_first_players_8_default));

		// Each case shows the needed buttons and row layouts and fills b in player order. Up to 3
		// players use one button per row (b11, b21, b31). From 4 players on, buttons fill rows two
		// at a time. For example, 5 players gives b11, b12, b21, b22 and b31, with ll3 shown but
		// b32 hidden. A count outside 2 to 8 matches no case and leaves the visibility and b
		// unchanged.
		switch (pref_first_nplayers)
		{
			case 2:
				b11.setVisibility(View.VISIBLE);
				b12.setVisibility(View.GONE);
				b21.setVisibility(View.VISIBLE);
				b22.setVisibility(View.GONE);
				b31.setVisibility(View.GONE);
				b32.setVisibility(View.GONE);
				b41.setVisibility(View.GONE);
				b42.setVisibility(View.GONE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.VISIBLE);
				ll3.setVisibility(View.GONE);
				ll4.setVisibility(View.GONE);
				b[0] = b11;
				b[1] = b21;
				b[2] = null;
				b[3] = null;
				b[4] = null;
				b[5] = null;
				b[6] = null;
				b[7] = null;
			break;

			case 3:
				b11.setVisibility(View.VISIBLE);
				b12.setVisibility(View.GONE);
				b21.setVisibility(View.VISIBLE);
				b22.setVisibility(View.GONE);
				b31.setVisibility(View.VISIBLE);
				b32.setVisibility(View.GONE);
				b41.setVisibility(View.GONE);
				b42.setVisibility(View.GONE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.VISIBLE);
				ll3.setVisibility(View.VISIBLE);
				ll4.setVisibility(View.GONE);
				b[0] = b11;
				b[1] = b21;
				b[2] = b31;
				b[3] = null;
				b[4] = null;
				b[5] = null;
				b[6] = null;
				b[7] = null;
			break;

			case 4:
				b11.setVisibility(View.VISIBLE);
				b12.setVisibility(View.VISIBLE);
				b21.setVisibility(View.VISIBLE);
				b22.setVisibility(View.VISIBLE);
				b31.setVisibility(View.GONE);
				b32.setVisibility(View.GONE);
				b41.setVisibility(View.GONE);
				b42.setVisibility(View.GONE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.VISIBLE);
				ll3.setVisibility(View.GONE);
				ll4.setVisibility(View.GONE);
				b[0] = b11;
				b[1] = b12;
				b[2] = b21;
				b[3] = b22;
				b[4] = null;
				b[5] = null;
				b[6] = null;
				b[7] = null;
			break;

			case 5:
				b11.setVisibility(View.VISIBLE);
				b12.setVisibility(View.VISIBLE);
				b21.setVisibility(View.VISIBLE);
				b22.setVisibility(View.VISIBLE);
				b31.setVisibility(View.VISIBLE);
				b32.setVisibility(View.GONE);
				b41.setVisibility(View.GONE);
				b42.setVisibility(View.GONE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.VISIBLE);
				ll3.setVisibility(View.VISIBLE);
				ll4.setVisibility(View.GONE);
				b[0] = b11;
				b[1] = b12;
				b[2] = b21;
				b[3] = b22;
				b[4] = b31;
				b[5] = null;
				b[6] = null;
				b[7] = null;
			break;

			case 6:
				b11.setVisibility(View.VISIBLE);
				b12.setVisibility(View.VISIBLE);
				b21.setVisibility(View.VISIBLE);
				b22.setVisibility(View.VISIBLE);
				b31.setVisibility(View.VISIBLE);
				b32.setVisibility(View.VISIBLE);
				b41.setVisibility(View.GONE);
				b42.setVisibility(View.GONE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.VISIBLE);
				ll3.setVisibility(View.VISIBLE);
				ll4.setVisibility(View.GONE);
				b[0] = b11;
				b[1] = b12;
				b[2] = b21;
				b[3] = b22;
				b[4] = b31;
				b[5] = b32;
				b[6] = null;
				b[7] = null;
			break;

			case 7:
				b11.setVisibility(View.VISIBLE);
				b12.setVisibility(View.VISIBLE);
				b21.setVisibility(View.VISIBLE);
				b22.setVisibility(View.VISIBLE);
				b31.setVisibility(View.VISIBLE);
				b32.setVisibility(View.VISIBLE);
				b41.setVisibility(View.VISIBLE);
				b42.setVisibility(View.GONE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.VISIBLE);
				ll3.setVisibility(View.VISIBLE);
				ll4.setVisibility(View.VISIBLE);
				b[0] = b11;
				b[1] = b12;
				b[2] = b21;
				b[3] = b22;
				b[4] = b31;
				b[5] = b32;
				b[6] = b41;
				b[7] = null;
			break;

			case 8:
				b11.setVisibility(View.VISIBLE);
				b12.setVisibility(View.VISIBLE);
				b21.setVisibility(View.VISIBLE);
				b22.setVisibility(View.VISIBLE);
				b31.setVisibility(View.VISIBLE);
				b32.setVisibility(View.VISIBLE);
				b41.setVisibility(View.VISIBLE);
				b42.setVisibility(View.VISIBLE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.VISIBLE);
				ll3.setVisibility(View.VISIBLE);
				ll4.setVisibility(View.VISIBLE);
				b[0] = b11;
				b[1] = b12;
				b[2] = b21;
				b[3] = b22;
				b[4] = b31;
				b[5] = b32;
				b[6] = b41;
				b[7] = b42;
			break;
		}

		// Labels only the active buttons; hidden ones keep whatever text they had.
		for (int i = 0; i < pref_first_nplayers; ++i)
		{
			b[i].setText(pref_playernames[i]);
		}

		// Clears any pressed or disabled state left from a round in progress.
		this.buttons_init();
	}
};
