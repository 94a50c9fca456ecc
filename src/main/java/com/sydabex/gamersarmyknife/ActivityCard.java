/*
 * Hosts a card-drawing screen: a GLSurfaceView drawn by MyCardRenderer, plus menu, help, pick and
 * reset buttons, with a TV layout, theme and key mappings when App.isTV is set. The initial deal,
 * restoring from saved state, picks and resets are queued onto the GL thread with queueEvent,
 * while saving state runs directly on the UI thread. settings_init copies default shared
 * preferences into renderer fields; it runs at creation and again whenever either preferences
 * screen returns, which is followed by a reset. The options menu and the popup from the menu
 * button share one menu resource and one item handler.
 */
package com.sydabex.gamersarmyknife;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

public class ActivityCard extends Activity
{
  /**
   * This is static, so the double-press timer for reset is shared across instances and survives
   * activity recreation. Its start value of 0 makes the first press ever count as a slow press.
   */
  static long tlastpressreset=0;
  /**
   * This is true only while the popup opened by actionMenu is showing; the dismiss listener clears
   * it.
   */
  static boolean popup_visible = false;

  View spacetop=null;
  Button bmenu=null;
  Button bhelp=null;
  Button bpick=null;
  Button breset=null;

  private GLSurfaceView glView = null; 
  MyCardRenderer r=null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    App.activity_init(this);
    
    // The theme is set before super.onCreate and setContentView so that the chosen TV or normal
    // theme applies to the window and the views inflated below.
    setTheme( App.isTV ? R.style.AppThemeTV : R.style.AppTheme );

    super.onCreate(savedInstanceState);
    App.debug("ActivityCard.onCreate");

    Utils.setup_fullscreen_beforeaddingcontent(this);      

    if(App.isTV) {
      setContentView(R.layout.activity_card_tv);
    } else {
      setContentView(R.layout.activity_card);
    }
    // setHomeButtonEnabled exists only from API 14, hence the version check. getActionBar can
    // return null under a theme without an action bar.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.setHomeButtonEnabled(true);
      }
    }

    spacetop = findViewById(R.id.card_spacetop);

    bmenu=(Button)findViewById(R.id.button_card_menu);
    bhelp=(Button)findViewById(R.id.button_card_help);
    bpick=(Button)findViewById(R.id.button_card_pick);
    breset=(Button)findViewById(R.id.button_card_reset);

    // The renderer must exist before settings_init, which writes its preference fields directly.
    r = new MyCardRenderer(this);

    // setup GLSurfaceView to render what is drawn by MyCardRenderer
    glView = (GLSurfaceView) findViewById(R.id.surfaceviewcard);
    // setRenderer starts the GL thread, which must exist before the queueEvent calls below.
    glView.setRenderer(r);

    // This runs synchronously now, so the preference fields are set before the queued card_init or
    // loadstate runs on the GL thread.
    settings_init();

    // A recreated activity restores the renderer from the bundle. A fresh start calls card_init
    // with true, while resets from the button or from settings pass false.
    if(savedInstanceState!=null) {
      App.debug("onCreate: reading savedInstanceState");
      glView.queueEvent(new Runnable() {
        @Override
        public void run() {
          r.loadstate(savedInstanceState);  
        }
      });
    } else {
      glView.queueEvent(new Runnable() {
        @Override
        public void run() {
          r.card_init(true);
        }
      });
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    App.debug("onSaveInstanceState");
    super.onSaveInstanceState(outState);

    // Written here, not queued to the GL thread: the bundle is handed on when this returns.
    r.savestate(outState);

  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if(hasFocus) {
      Utils.setup_fullscreen_onfocuschanged(this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    App.debug("ActivityCard.onPause");
    // A GLSurfaceView must be told about pause and resume so it can release and recreate its
    // rendering context.
    glView.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    App.debug("ActivityCard.onResume");
    glView.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    App.debug("ActivityCard.onStop");
    // App.activity_init runs in onStart and also in onCreate, so on first launch it runs twice
    // before the screen shows; activity_done here pairs with the onStart call.
    App.activity_done(this);
  }	

  @Override
  protected void onStart() {
    super.onStart();
    App.debug("run: onStart");
    App.activity_init(this);
  }

  public void actionPick() {
    App.debug("action: Pick");

    glView.queueEvent(new Runnable() {
      @Override
      public void run() {
        r.card_pick();  
      }
    });

  }

  public void actionReset() {
    App.debug("action: Reset");

    glView.queueEvent(new Runnable() {
      @Override
      public void run() {
        r.card_init(false);
      }
    });

  }

  public void actionHelp() {
    App.debug("action Help");
    App.popup_html(getString(R.string.help_title), getString(R.string.card_help));
  }

  public void actionMenu() {
    // The popup is anchored at the top spacer and filled by onCreateOptionsMenu. Its clicks go
    // through onOptionsItemSelected, so it offers the same items and actions as the action bar
    // menu.
    PopupMenu popup = new PopupMenu(this, spacetop);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
      }
    });
    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
      @Override
      public void onDismiss(PopupMenu menu) {
        popup_visible = false;
      }
    });
    onCreateOptionsMenu(popup.getMenu());
    popup_visible = true;
    popup.show();
  } 

  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();

      if(id == R.id.button_card_menu) {
        actionMenu();
      } else if (id == R.id.button_card_help) {
        actionHelp();
      } else if (id == R.id.surfaceviewcard) {
        actionPick();
      } else if (id == R.id.button_card_pick) {
        actionPick();
      } else if (id == R.id.button_card_reset) {
        // Reset needs two presses less than 1000 ms apart. With the previous press at 3000 ms, a
        // press at 5000 gives dt 2000 and only shows the hint; a press at 5600 gives dt 600 and
        // resets. The timestamp updates on every press, so a further press at 6100 (dt 500) resets
        // again.
        long t = System.currentTimeMillis();
        long dt = t - tlastpressreset;
        tlastpressreset = t;
        if(dt < 1000) {
          actionReset();
          App.toast("");
        } else {
          App.toast(getString(R.string.help_reset));
        }
      }

    }
  }

  @Override
  public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
  {
    boolean handled=false;

    // On TV, number, media and menu keys are routed to the matching on-screen button through
    // Utils.buttonClick. Most cases return at once, but the 2 and 3 cases break and so also reach
    // super.onKeyDown.
    if(App.isTV) {

      switch (aKeyCode)
      {
      case KeyEvent.KEYCODE_0:
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_NUMPAD_0:
      case KeyEvent.KEYCODE_SETTINGS:
      case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
      case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
        Utils.buttonClick(bmenu, true);
        return handled;

      case KeyEvent.KEYCODE_1:
      case KeyEvent.KEYCODE_NUMPAD_1:
        Utils.buttonClick(bpick, true);
        return handled;

      // the click picks one card, the extra calls pick more
      case KeyEvent.KEYCODE_2:
      case KeyEvent.KEYCODE_NUMPAD_2:
        Utils.buttonClick(bpick, true);
        actionPick();
        break;

      case KeyEvent.KEYCODE_3:
      case KeyEvent.KEYCODE_NUMPAD_3:
        Utils.buttonClick(bpick, true);
        actionPick();
        actionPick();
        break;

      case KeyEvent.KEYCODE_9:
      case KeyEvent.KEYCODE_NUMPAD_9:
      case KeyEvent.KEYCODE_HELP:
        Utils.buttonClick(bhelp, true);
        return handled;

      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        Utils.buttonClick(bpick, true);
        return handled;

      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        return handled;
      }

    }

    // Non-TV devices, and keys not listed above, get the default Activity key handling.
    handled = super.onKeyDown(aKeyCode, aEvent);

    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_card, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The home item does nothing here. Every branch, including unknown ids, ends in the superclass
    // call below.
    if (id == android.R.id.home) {
    } else if (id == R.id.card_action_settings) {

      Intent i = new Intent(this, MyPreferencesActivity.class);      
      Bundle b = new Bundle();
      // The preferences screen receives its XML resource id under the key prefxmlres. Request
      // codes 1 and 2 are matched in onActivityResult.
      b.putInt("prefxmlres", R.xml.pref_card);
      i.putExtras(b);
      startActivityForResult(i, 1);

    } else if (id == R.id.card_action_settings_card_use) {

      Intent i = new Intent(this, MyPreferencesActivity.class);      
      Bundle b = new Bundle();
      b.putInt("prefxmlres", R.xml.pref_card_use);
      i.putExtras(b);
      startActivityForResult(i, 2);
      
    } else if (id == R.id.card_action_rate) {
      String myUrl = "market://details?id="+App.appcontext.getPackageName();
      Utils.openStore(this, myUrl);
    } else if (id == R.id.card_action_pro) {
      String myUrl = "market://details?id="+this.getResources().getString(R.string.gakp_id);
      Utils.openStore(this, myUrl);
    } else if (id == R.id.card_action_about) {
      Intent i = new Intent(this, ActivityAbout.class);
      startActivity(i);
    }
    return super.onOptionsItemSelected(item);
  }    

  public void showPopup() {
    PopupMenu popup = new PopupMenu(this, spacetop);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
      }
    });
    onCreateOptionsMenu(popup.getMenu());
    popup.show();
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Both codes reload the preferences and reset the deck whatever resultCode is, so leaving the
    // screen with back still applies changes.
    switch (requestCode) {
    case (1):
      App.debug("result settings");      
      settings_init();
      actionReset();
      break;
    case (2):
      App.debug("result settings2");      
      settings_init();
      actionReset();
      break;
    default:
      break;
    }
  }  

  /**
   * pref_card_numdecks is stored as a string and parsed, so a non-numeric value throws
   * NumberFormatException. Each of the 54 use flags takes its default from a bool resource named
   * by index; for example, i = 7 reads key "pref_card_use7" with default "pref_card_use7_default".
   * A missing default resource makes getIdentifier return 0, and getBoolean then throws.
   * r.pref_card_use must hold at least 54 entries.
   */
  void settings_init() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);
        r.pref_card_sounds = pref.getBoolean("pref_card_sounds", App.appcontext.getResources().getBoolean(R.bool.pref_card_sounds_default));
        r.pref_card_numdecks = Integer.parseInt(pref.getString("pref_card_numdecks", App.appcontext.getResources().getString(R.string.pref_card_numdecks_default)));
        for(int i=0; i < 54; i++) {
          int defid = getResources().getIdentifier("pref_card_use"+Integer.toString(i) + "_default", "bool", getPackageName());
          boolean def = getResources().getBoolean(defid); 
          r.pref_card_use[i] = pref.getBoolean("pref_card_use"+Integer.toString(i), def);
        }

  }

}
