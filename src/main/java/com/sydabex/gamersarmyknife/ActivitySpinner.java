/*
 * Shows one or two spinner wheels in a GLSurfaceView and drives the renderer r by queueing
 * Runnables on the GL thread for preferences, spins and restored positions. onCreate queues
 * setPrefs through settings_init and, when there is saved state, queues the saved wheel positions
 * after it. onSaveInstanceState reads the positions from r directly. The spin button queues spins
 * for wheels 0 and 1. A swipe turns wheel 0 with an angular speed taken from the drag around the
 * view's centre, negated for styles 1 and 4. Returning from the settings screen reruns
 * settings_init, and on TV, number and remote keys click the on-screen buttons.
 */
package com.sydabex.gamersarmyknife;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

public class ActivitySpinner extends Activity implements View.OnTouchListener {
    /**
     * Static, so each onCreate replaces these views and the renderer with its own. popup_visible
     * is true from actionMenu until the popup is dismissed.
     */
    static View spacetop = null;
    static boolean popup_visible = false;
    static Button bmenu = null;
    static Button bhelp = null;
    static Button bspin = null;
    /**
     * The renderer of the latest onCreate. It is called through queued Runnables, except for the
     * position reads in onSaveInstanceState.
     */
    static MySpinnerRenderer r = null;
    /**
     * Messages sent to this handler are ignored.
     */
    static Handler h = new Handler () {
        @Override
        public void handleMessage(Message msg ){
        }
    };

    /**
     * Null until onCreate; the lifecycle methods use it unguarded.
     */
    private GLSurfaceView glView = null;
    /**
     * Kept on the UI thread for the swipe: the pin of styles 1 and 4 turns clockwise for a
     * positive speed, the wheel of styles 2 and 3 counterclockwise.
     */
    int pref_spinner_style = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Also called in onStart and paired with activity_done in onStop.
        App.activity_init(this);

        // The theme must be set before super.onCreate so the window picks it up.
        setTheme(App.isTV ? R.style.AppThemeTV : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        App.debug("ActivitySpinner.onCreate");

        Utils.setup_fullscreen_beforeaddingcontent(this);

        // TV and touch devices get separate layouts, and each must hold the ids looked up below.
        if (App.isTV) {
            setContentView(R.layout.activity_spinner_tv);
        } else {
            setContentView(R.layout.activity_spinner);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
            }
        }

        // The buttons are kept so that onKeyDown can click them from remote keys; spacetop anchors
        // the popup menu.
        spacetop = findViewById(R.id.spinner_spacetop);
        bmenu = (Button) findViewById(R.id.button_spinner_menu);
        bhelp = (Button) findViewById(R.id.button_spinner_help);
        bspin = (Button) findViewById(R.id.button_spinner_spin);

        glView = (GLSurfaceView) findViewById(R.id.surfaceviewspinner);
        // Each onCreate builds a new renderer in the static r and hands it the handler h.
        r = new MySpinnerRenderer(this, h);
        glView.setRenderer(r);
        glView.setOnTouchListener(this);

        settings_init();

        if (savedInstanceState != null) {
            App.debug("onCreate: reading savedInstanceState");
            // Bundle.getDouble gives 0.0 for a missing key, so a bundle without these keys
            // restores both wheels to position 0.
            final double pos0 = savedInstanceState.getDouble("spinner_pos0");
            final double pos1 = savedInstanceState.getDouble("spinner_pos1");
            // Queued after setPrefs, so the wheels exist when their positions come back.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    r.spinner_setpos(0, pos0);
                    r.spinner_setpos(1, pos1);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        App.debug("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Read here, not queued: the bundle is handed on when this returns.
        outState.putDouble("spinner_pos0", r.spinner_getpos(0));
        outState.putDouble("spinner_pos1", r.spinner_getpos(1));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Utils.setup_fullscreen_onfocuschanged(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        App.debug("ActivitySpinner run:onPause");

        // The GLSurfaceView must follow the activity's pause and resume so that its GL thread
        // stops and restarts with it.
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.debug("ActivitySpinner run:onResume");

        glView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        App.debug("ActivitySpinner run: onStop");

        App.activity_done(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        App.debug("ActivitySpinner run: onStart");

        App.activity_init(this);
    }

    public void actionHelp() {
        App.debug("action Help");
        App.popup_html(getString(R.string.help_title), getString(R.string.spinner_help));
    }
    public void actionMenu() {
        // The popup shows and handles the same items as the options menu, because
        // onCreateOptionsMenu fills it and onOptionsItemSelected handles its clicks.
        PopupMenu popup = new PopupMenu(this, spacetop);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return ActivitySpinner.this.onOptionsItemSelected(item);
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
    public void actionSpin() {
        App.debug("ActivitySpinner.onClick(button_spinner_spin)");
        // Both wheels are queued in one Runnable, so their spins are set in the same step on the
        // GL thread.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The renderer ignores wheel 1 unless the style is 3.
                r.spinner_spin_add(0);
                r.spinner_spin_add(1);
            }
        });
    }

    public void onClick(View view) {
        // Dispatches by view id; a null view or any other id does nothing.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.button_spinner_menu) {
            actionMenu();
        } else if (id == R.id.button_spinner_help) {
            actionHelp();
        } else if (id == R.id.button_spinner_spin) {
            actionSpin();
        }
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        boolean result = false;

        // Off TV, every key takes the default path.
        if (!App.isTV) {
            result = super.onKeyDown(aKeyCode, aEvent);
        } else {
            // On TV, number and remote keys press the matching on-screen button.
            switch (aKeyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_SETTINGS:
                case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
                case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                    result = true;
                    Utils.buttonClick(bmenu, true);
                    break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    Utils.buttonClick(bspin, true);
                    break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                case KeyEvent.KEYCODE_HELP:
                    Utils.buttonClick(bhelp, true);
                    break;
                default:
                    result = super.onKeyDown(aKeyCode, aEvent);
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_spinner, menu);
        // When App.ispro is set, the pro item is hidden; the lookup is guarded in case the menu
        // has no such item.
        if (App.ispro) {
            MenuItem menuItem = menu.findItem(R.id.spinner_action_pro);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int tmpItemId = item.getItemId();
        // Home returns true without reaching super. Every other item is also passed to super, and
        // super's result is returned.
        if (tmpItemId != android.R.id.home) {
            if (tmpItemId == R.id.spinner_action_settings) {
                Intent i = new Intent(this, MyPreferencesActivity.class);
                Bundle b = new Bundle();
                b.putInt("prefxmlres", R.xml.pref_spinner);
                i.putExtras(b);
                // Request code 1 must match the case in onActivityResult, which reloads settings.
                startActivityForResult(i, 1);
            } else if (tmpItemId == R.id.spinner_action_rate) {
                // Opens the store page of this app's own package; the pro item instead uses the
                // package named by the gakp_id string.
                String myUrl = "market://details?id=" + App.appcontext.getPackageName();
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.spinner_action_pro) {
                String myUrl = "market://details?id=" + this.getResources().getString(R.string.gakp_id);
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.spinner_action_about) {
                Intent i = new Intent(this, ActivityAbout.class);
                startActivity(i);
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // resultCode is not checked, so the settings are reloaded however the settings screen
            // was left.
            case 1:
                App.debug("result settings");
                // setPrefs builds new wheels with the new labels and colours.
                settings_init();
                break;
            default:
                break;
        }
    }

    /**
     * Lists are stored as strings, so the codes are parsed here; the renderer gets them on the GL
     * thread.
     */
    void settings_init() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);

        // Each key falls back to its resource default when unset, and parseInt throws if a stored
        // value is not a decimal integer.
        pref_spinner_style = Integer.parseInt(pref.getString("pref_spinner_style",
                App.appcontext.getResources().getString(R.string.pref_spinner_style_default)));
        // A final copy for the Runnable, while the field itself stays on the UI thread for onTouch
        // to read.
        final int style = pref_spinner_style;
        final int sectors0 = Integer.parseInt(pref.getString("pref_spinner0_sectors",
                App.appcontext.getResources().getString(R.string.pref_spinner0_sectors_default)));
        final int colortheme0 = Integer.parseInt(pref.getString("pref_spinner0_colortheme",
                App.appcontext.getResources().getString(R.string.pref_spinner0_colortheme_default)));
        final int sectors1 = Integer.parseInt(pref.getString("pref_spinner1_sectors",
                App.appcontext.getResources().getString(R.string.pref_spinner1_sectors_default)));
        final int colortheme1 = Integer.parseInt(pref.getString("pref_spinner1_colortheme",
                App.appcontext.getResources().getString(R.string.pref_spinner1_colortheme_default)));
        final boolean sounds = pref.getBoolean("pref_spinner_sounds",
                App.appcontext.getResources().getBoolean(R.bool.pref_spinner_sounds_default));
        final boolean vibrate = pref.getBoolean("pref_spinner_vibrate",
                App.appcontext.getResources().getBoolean(R.bool.pref_spinner_vibrate_default));
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                r.setPrefs(style, sectors0, colortheme0, sectors1, colortheme1, sounds, vibrate);
            }
        });
    }

    /**
     * In pixels and compared per axis: a move of (10, 10) stays under it, while (17, 0) goes past
     * it.
     */
    int params_tapSlop = 16;        // max X or Y delta still considered a tap

    /**
     * View-space point of the last ACTION_DOWN.
     */
    private float touch_downX;
    private float touch_downY;
    /**
     * Point and event time at which the drag first crossed the slop; these are valid only while
     * touch_mstarted is true.
     */
    private float touch_mX;
    private float touch_mY;
    private long touch_mmsec;
    private boolean touch_mstarted;

    @Override
    public boolean onTouch(View aV, MotionEvent aEvent) {
        boolean result = false;

        if (aV == null) {
            App.debug("on touch: v==null");
        } else if (aEvent == null) {
            App.debug("on touch: v==null");
        } else {
            // Events from any other view are not consumed, and false is returned.
            if (aV == glView) {
                // The action is compared without masking, so only single-pointer actions match.
                // Cancel falls to default, and the next ACTION_DOWN resets the drag state.
                switch (aEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        result = true;

                        // View coordinates: the wheel turns about the view's centre.
                        touch_downX = aEvent.getX();
                        touch_downY = aEvent.getY();
                        touch_mstarted = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        result = true;

                        // A tap does not spin. A swipe is measured from the point and time where
                        // it crossed the slop, as ActivityCoin measures its throw.
                        if (touch_mstarted) {
                            // The view's centre is the pivot for the swipe angle.
                            float cx = glView.getWidth() / 2.0f;
                            float cy = glView.getHeight() / 2.0f;
                            // Both points seen from the centre, with y up as in GL.
                            double ax = touch_mX - cx;
                            // Screen y grows downward, so y is taken as cy minus the touch y to
                            // make it point up.
                            double ay = cy - touch_mY;
                            double bx = aEvent.getX() - cx;
                            double by = cy - aEvent.getY();
                            // Angle from a to b, counterclockwise positive, in (-pi, pi]. For
                            // example a quarter turn from 3 to 12 o'clock in 250 ms gives
                            // (pi/2)/0.25 = 2*pi rad/s.
                            double turn = Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
                            // The atan2 arguments are the cross and dot products of a and b. With
                            // a = (100, 0) and b = (0, 100), the cross is 10000 and the dot is 0,
                            // so turn is pi/2. Both times come from getEventTime, so the divisor
                            // is the time in ms since the slop was crossed.
                            double speed = 1000.0 * turn / (aEvent.getEventTime() - touch_mmsec);
                            // Applies the direction rule described on pref_spinner_style.
                            if (pref_spinner_style == 1 || pref_spinner_style == 4) {
                                speed = -speed;
                            }
                            final double fspeed = speed;
                            glView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // A swipe spins only wheel 0; wheel 1 is reached only through
                                    // actionSpin.
                                    r.spinner_spin(0, fspeed);
                                }
                            });
                        }
                        // Cleared on every release, so the next gesture starts from a clean state.
                        touch_mstarted = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        result = true;

                        float mX = aEvent.getX();
                        float mY = aEvent.getY();
                        // Measured per axis from the down point, not from the previous move.
                        boolean moved = ((Math.abs(mX - touch_downX) > params_tapSlop) || (Math.abs(mY - touch_downY) > params_tapSlop));
                        if ((!touch_mstarted) && (moved)) {
                            touch_mX = mX;
                            touch_mY = mY;
                            // Event time, on the same clock as the getEventTime read on release.
                            touch_mmsec = aEvent.getEventTime();

                            touch_mstarted = true;
                        }
                        break;

                    default:
                }
            }
        }

        return result;
    }
}
