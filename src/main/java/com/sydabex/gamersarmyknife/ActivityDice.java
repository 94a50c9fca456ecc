/*
 * Shows dice in a GLSurfaceView and drives the renderer r from the UI thread, and every call to r
 * is made inside a Runnable queued on glView, so it runs on the GL thread. onCreate reads the
 * preferences, queues the command that builds the dice, and picks a gravity source: the
 * accelerometer, registered in onResume and removed in onPause, or a fixed vector along -z. A
 * press queues a roll for the colour of the die nearest the touch. A drag past the slop, on
 * release, queues a biased roll whose bias comes from the drag's speed. Returning from the
 * settings screen reruns the same three init steps in the same order, and on TV, number and remote
 * keys click the on-screen buttons.
 */
package com.sydabex.gamersarmyknife;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.PopupMenu;

import javax.vecmath.Vector3f;

public class ActivityDice extends Activity implements SensorEventListener, View.OnTouchListener {
    /**
     * Static, so each onCreate replaces these views and the renderer with its own. popup_visible
     * is true from actionMenu until the popup is dismissed.
     */
    static View spacetop = null;
    static boolean popup_visible = false;
    static Button bmenu = null;
    static Button bhelp = null;
    static Button broll = null;
    /**
     * Set in onCreate. In this class it is only called from Runnables queued on glView, never
     * directly from the UI thread.
     */
    static MyDiceRenderer r = null;

    /**
     * Null until onCreate; the lifecycle methods call it unguarded, so they rely on onCreate
     * having run.
     */
    private GLSurfaceView glView = null;
    /**
     * Holds the sensor service only while gravity follows the device; null means fixed gravity and
     * no listener to add or remove.
     */
    private SensorManager sensorManager = null;
    /**
     * Defaults that settings_init overwrites from the preferences before dice_init or sensors_init
     * reads them.
     */
    boolean pref_dice_gravity = false;
    int pref_dice_A_n = 1;
    int pref_dice_B_n = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Also called in onStart and paired with activity_done in onStop.
        App.activity_init(this);

        // The theme must be set before super.onCreate so the window picks it up.
        setTheme(App.isTV ? R.style.AppThemeTV : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        App.debug("ActivityDice.onCreate");

        // Runs before setContentView; onWindowFocusChanged repeats the fullscreen setup with
        // setup_fullscreen_onfocuschanged each time focus returns.
        Utils.setup_fullscreen_beforeaddingcontent(this);

        // TV and touch devices get separate layouts, and each layout must hold every id looked up
        // below.
        if (App.isTV) {
            setContentView(R.layout.activity_dice_tv);
        } else {
            setContentView(R.layout.activity_dice);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
            }
        }

        // The buttons are kept so that onKeyDown can click them from remote keys; spacetop anchors
        // the popup menu.
        spacetop = findViewById(R.id.dice_spacetop);
        bmenu = (Button) findViewById(R.id.button_dice_menu);
        bhelp = (Button) findViewById(R.id.button_dice_help);
        broll = (Button) findViewById(R.id.button_dice_roll);

        glView = (GLSurfaceView) findViewById(R.id.surfaceviewdice);
        // Each onCreate builds a new renderer and stores it in the static r.
        r = new MyDiceRenderer(this);
        glView.setRenderer(r);
        if (glView != null) {
            glView.setOnTouchListener(this);
        }

        // The view's diagonal in pixels, which is the unit for swipe speed in onTouch;
        // onWindowFocusChanged recomputes it.
        param_touchmaxdist = (float) Math.hypot(glView.getHeight(), glView.getWidth());
        params_tapTimeout = ViewConfiguration.getTapTimeout();
        params_longPressTimeout = ViewConfiguration.getLongPressTimeout();
        params_tapSlop = 16;
        if ((params_tapTimeout == 0) || (params_tapSlop == 0)) {
            // just in case some device defaults return 0
            params_tapTimeout = 115;
            params_tapSlop = 16;
        }

        // Rotation is read once here; onSensorChanged uses this stored value.
        mRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Order matters: settings_init sets pref_dice_A_n, pref_dice_B_n and pref_dice_gravity,
        // which dice_init and sensors_init read, and it queues setPrefs ahead of the init command.
        settings_init();
        dice_init();
        sensors_init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Utils.setup_fullscreen_onfocuschanged(this);
        }
        // The view has its laid-out size by the time the window gains focus.
        param_touchmaxdist = (float) Math.hypot(glView.getHeight(), glView.getWidth());
    }

    /**
     * Only picks the manager here; the listener is registered in onResume, which runs after
     * onActivityResult when returning from settings.
     */
    protected void sensors_init() {
        // With gravity on, nothing is queued here; readings arrive once onResume registers the
        // listener.
        if (pref_dice_gravity) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        } else {
            sensorManager = null;
            // The fixed vector equals what onSensorChanged sends for a device lying flat at
            // ROTATION_0: a reading of (0, 0, 9.8) becomes (0, 0, -9.8).
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    r.setGravity(new Vector3f(0, 0, -9.8f));
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        App.debug("ActivityDice run:onPause");

        // The GLSurfaceView has to be paused along with the activity so that its GL thread stops
        // rendering.
        glView.onPause();
        // Null when gravity is off, in which case there is no listener to remove.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.debug("ActivityDice  run:onResume");

        glView.onResume();
        if (sensorManager != null) {
            sensorManager
                    .registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        App.debug("ActivityDice run: onStop");

        App.activity_done(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        App.debug("ActivityDice run: onStart");

        App.activity_init(this);
    }

    /**
     * Shows the dice help text through App.popup_html.
     */
    public void actionHelp() {
        App.debug("action Help");
        App.popup_html(getString(R.string.help_title), getString(R.string.dice_help));
    }
    public void actionMenu() {
        // The popup shows the same items as the options menu, because onCreateOptionsMenu fills it
        // and onOptionsItemSelected handles its clicks.
        PopupMenu popup = new PopupMenu(this, spacetop);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return ActivityDice.this.onOptionsItemSelected(item);
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popup_visible = false;
            }
        });
        onCreateOptionsMenu(popup.getMenu());
        // Set only after the menu is built, and cleared again by the dismiss listener.
        popup_visible = true;
        popup.show();
    }
    public void actionRoll() {
        App.debug("ActivityDice.onClick(button_dice_roll)");
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Rolls all dice, with any colour and any count and a bias of zero on both axes.
                r.setCommand(MyDiceRenderer.COMMAND_DICE_ROLL, MyDice.COLOR_ANY,
                        MyDiceRenderer.COUNT_ANY, MyDiceRenderer.COUNT_ANY, 0, 0);
            }
        });
    }

    /**
     * Dispatches by view id to the three actions; a null view or any other id does nothing.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.button_dice_menu) {
            actionMenu();
        } else if (id == R.id.button_dice_help) {
            actionHelp();
        } else if (id == R.id.button_dice_roll) {
            actionRoll();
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
                    Utils.buttonClick(broll, true);
                    break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                case KeyEvent.KEYCODE_HELP:
                    Utils.buttonClick(bhelp, true);
                    break;
                // Any other key keeps its usual handling.
                default:
                    result = super.onKeyDown(aKeyCode, aEvent);
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dice, menu);
        // When App.ispro is set, the pro item is hidden; the lookup is guarded in case the menu
        // has no such item.
        if (App.ispro) {
            MenuItem menuItem = menu.findItem(R.id.dice_action_pro);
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
        // Home returns true without reaching super.
        if (tmpItemId != android.R.id.home) {
            if (tmpItemId == R.id.dice_action_settings) {
                // The prefxmlres extra tells the settings screen which preference XML to show.
                Intent i = new Intent(this, MyPreferencesActivity.class);
                Bundle b = new Bundle();
                b.putInt("prefxmlres", R.xml.pref_dice);
                i.putExtras(b);
                // Request code 1 must match the case in onActivityResult, which reloads settings.
                startActivityForResult(i, 1);
            } else if (tmpItemId == R.id.dice_action_rate) {
                // Opens the store page of this app's own package.
                String myUrl = "market://details?id=" + App.appcontext.getPackageName();
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.dice_action_pro) {
                // Opens the store page of the package named by the gakp_id string.
                String myUrl = "market://details?id=" + this.getResources().getString(R.string.gakp_id);
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.dice_action_about) {
                Intent i = new Intent(this, ActivityAbout.class);
                startActivity(i);
            }
            // Every item other than home, whether handled above or not, is also passed to super,
            // and super's result is returned.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // see which intent is being completed
        switch (requestCode) {
            // resultCode is not checked, so the settings are reloaded however the settings screen
            // was left.
            case 1:
                App.debug("result settings");
                // settings_init queues the new preference values before the init command, so
                // the new dice get the new styles.
                settings_init();
                dice_init();
                sensors_init();
                break;
            default:
                break;
        }
    }

    /**
     * The renderer builds the dice on its next frame, with the counts of the settings.
     */
    void dice_init() {
        // The counts are copied into finals, so the Runnable uses this call's values even if the
        // fields change before the GL thread runs it.
        final int nwhite = pref_dice_A_n;
        final int nred = pref_dice_B_n;
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                r.setCommand(MyDiceRenderer.COMMAND_DICE_INIT, -1, nwhite, nred, 0, 0);
            }
        });
    }

    /**
     * The preferences are read on the UI thread; the renderer gets them on the GL thread,
     * inside the queued Runnable.
     */
    void settings_init() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);

        // Each key falls back to its resource default when unset. Counts and styles are stored as
        // strings, so parseInt throws if a stored value is not a decimal integer.
        pref_dice_gravity = pref.getBoolean("pref_dice_gravity",
                App.appcontext.getResources().getBoolean(R.bool.pref_dice_gravity_default));
        pref_dice_A_n = Integer.parseInt(pref.getString("pref_dice_A_n",
                App.appcontext.getResources().getString(R.string.pref_dice_A_n_default)));
        pref_dice_B_n = Integer.parseInt(pref.getString("pref_dice_B_n",
                App.appcontext.getResources().getString(R.string.pref_dice_B_n_default)));
        // Final copies for the Runnable, taken when the preferences are read.
        final int nwhite = pref_dice_A_n;
        final int nred = pref_dice_B_n;
        final int stylewhite = Integer.parseInt(pref.getString("pref_dice_A_style",
                App.appcontext.getResources().getString(R.string.pref_dice_A_style_default)));
        final int stylered = Integer.parseInt(pref.getString("pref_dice_B_style",
                App.appcontext.getResources().getString(R.string.pref_dice_B_style_default)));
        final boolean sounds = pref.getBoolean("pref_dice_sounds",
                App.appcontext.getResources().getBoolean(R.bool.pref_dice_sounds_default));
        final boolean vibrate = pref.getBoolean("pref_dice_vibrate",
                App.appcontext.getResources().getBoolean(R.bool.pref_dice_vibrate_default));
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                r.setPrefs(nwhite, nred, stylewhite, stylered, sounds, vibrate);
            }
        });
    }

    /**
     * The display rotation, taken once in onCreate; it is ROTATION_0 before that.
     */
    private int mRotation = 0;
    @Override
    public void onSensorChanged(SensorEvent aEvent) {
        // Only accelerometer events are used, which is the only sensor this class registers.
        if (aEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float[] values = aEvent.values;
            // Remapped for the screen's rotation; the sign is flipped because the accelerometer
            // reads about +9.8 on z when the device lies flat.
            switch (mRotation) {
                // Upright portrait: each axis maps to itself, negated.
                case Surface.ROTATION_0:
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            r.setGravity(new Vector3f(- values[0], - values[1], - values[2]));
                        }
                    });
                    break;

                // Example: at ROTATION_90, a reading of (9.8, 0, 0) becomes gravity (0, -9.8, 0).
                case Surface.ROTATION_90:
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            r.setGravity(new Vector3f(values[1], - values[0], - values[2]));
                        }
                    });
                    break;

                // Upside down, x and y keep the reading's sign, while z is still negated.
                case Surface.ROTATION_180:
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            r.setGravity(new Vector3f(values[0], values[1], - values[2]));
                        }
                    });
                    break;

                // Mirrors ROTATION_90: a reading of (9.8, 0, 0) becomes (0, 9.8, 0). A rotation
                // outside these four cases queues nothing.
                case Surface.ROTATION_270:
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            r.setGravity(new Vector3f(- values[1], values[0], - values[2]));
                        }
                    });
                    break;
            }

        }
    }

    /**
     * Accuracy changes are ignored, and every reading is used as it comes.
     */
    @Override
    public void onAccuracyChanged(Sensor aSensor, int aAccuracy) {
    }

    /**
     * The view's diagonal in pixels. It is 0 until set in onCreate and is refreshed on focus
     * change.
     */
    private float param_touchmaxdist = 0;
    int params_tapTimeout = 115;    // max duration for a tap...(derived from default...)
    int params_longPressTimeout = 500;
    int params_tapSlop = 16;        // max X or Y delta still considered a tap

    /**
     * Raw screen position of the last ACTION_DOWN.
     */
    private float touch_downX;
    private float touch_downY;
    /**
     * Raw position and wall-clock time at which the current drag first crossed the slop; these are
     * valid only while touch_mstarted is true.
     */
    private float touch_mX;
    private float touch_mY;
    private long touch_mmsec;
    /**
     * True from the first move past the slop until ACTION_UP, and reset on each ACTION_DOWN.
     */
    private boolean touch_mstarted;

    @Override
    public boolean onTouch(View aV, MotionEvent aEvent) {
        boolean result = false;
        float mX;
        float mY;
        float deltastartX;
        float deltastartY;
        boolean moved;
        float touch_upX;
        float touch_upY;
        long touch_upmsec;
        long deltastartmsec;
        float dx;
        float dy;
        final float fdx;
        final float fdy;
        final float ftapX;
        final float ftapY;


        if (aV == null) {
            App.debug("on touch: v==null");
        } else if (aEvent == null) {
            App.debug("on touch: v==null");
        } else {
            // Events from any other view are not consumed, and false is returned.
            if (aV == glView) {
                // getAction is compared without masking, so only single-pointer actions match.
                // ACTION_CANCEL and pointer actions fall to default and change nothing, and the
                // next ACTION_DOWN resets the drag state.
                switch (aEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        result = true;

                        // The drag uses raw screen coordinates, while the die below is picked in
                        // view coordinates.
                        touch_downX = aEvent.getRawX();
                        touch_downY = aEvent.getRawY();
                        touch_mX = touch_downX;
                        touch_mY = touch_downY;

                        touch_mstarted = false;

                        // The nearest die is looked up on the GL thread, in view coordinates.
                        ftapX = aEvent.getX();
                        ftapY = aEvent.getY();
                        // Every press queues this roll, so a swipe also begins with one before its
                        // biased roll on release.
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                MyDice d = r.getClosestDice(ftapX, ftapY);
                                // null when there are no dice
                                if (d != null) {
                                    r.setCommand(MyDiceRenderer.COMMAND_DICE_ROLL, d.color,
                                            MyDiceRenderer.COUNT_ANY, MyDiceRenderer.COUNT_ANY, 0, 0);
                                }
                            }
                        });
                        break;

                    case MotionEvent.ACTION_UP:
                        result = true;

                        // Without a drag past the slop, nothing more is sent; the press has
                        // already rolled.
                        if (touch_mstarted) {
                            touch_upX = aEvent.getRawX();
                            touch_upY = aEvent.getRawY();
                            deltastartX = (touch_upX - touch_mX);
                            deltastartY = (touch_upY - touch_mY);
                            touch_upmsec = System.currentTimeMillis();
                            deltastartmsec = touch_upmsec-touch_mmsec+1;

                            // Speed from where the drag crossed the slop, in view diagonals per
                            // second (one ms added, so never 0 ms), each axis clamped to [-1, 1].
                            dx = 1000 * deltastartX / param_touchmaxdist / deltastartmsec;
                            dy = 1000 * deltastartY / param_touchmaxdist / deltastartmsec;
                            // Example: a drag of 108 px on a view with a 1080 px diagonal,
                            // released 499 ms after crossing the slop, gives 1000*108/1080/500 =
                            // 0.2. The same drag released after 49 ms gives 2, which is clamped to
                            // 1.
                            if (dx > 1) {
                                dx = 1;
                            } else if (dx < -1) {
                                dx = -1;
                            }
                            if (dy > 1) {
                                dy = 1;
                            } else if (dy < -1) {
                                dy = -1;
                            }
                            fdx = dx;
                            fdy = dy;
                            glView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // Raw screen Y grows downward, so the Y bias is negated.
                                    r.setCommand(MyDiceRenderer.COMMAND_DICE_ROLLBIAS, MyDice.COLOR_ANY,
                                            MyDiceRenderer.COUNT_ANY, MyDiceRenderer.COUNT_ANY, fdx, -fdy);
                                }
                            });
                        }
                        // Cleared on every release, so the next gesture starts from a clean state.
                        touch_mstarted = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        result = true;

                        mX = aEvent.getRawX();
                        mY = aEvent.getRawY();
                        // Measured from the down point, not from the previous move.
                        deltastartX = (mX - touch_downX);
                        deltastartY = (mY - touch_downY);

                        // The slop is tested per axis: a move of (10, 10) px still counts as a
                        // tap, while (17, 0) px starts a drag.
                        moved = ((Math.abs(deltastartX) > params_tapSlop) || (Math.abs(deltastartY) > params_tapSlop));
                        // Only the first move past the slop records the start.
                        if ((!touch_mstarted) && (moved)) {
                            // start moving once we go beyond treshold
                            touch_mX = mX;
                            touch_mY = mY;
                            // Wall-clock time, matching the currentTimeMillis read on release.
                            touch_mmsec = System.currentTimeMillis();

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
