/*
 * Hosts a 3D coin toss: the layout supplies the buttons and a GLSurfaceView, and a MyCoinRenderer
 * draws the coin. Button clicks, TV remote keys, touch drags and accelerometer readings all become
 * renderer calls sent through glView.queueEvent, so renderer state is only changed on the GL
 * thread. Settings come from the default SharedPreferences. settings_init must run before
 * sensors_init, because sensors_init reads pref_coin_gravity to choose between tilt-driven gravity
 * and a fixed downward gravity. The accelerometer listener is registered in onResume and removed
 * in onPause, so sensor events arrive only while the activity is in the foreground.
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
import android.os.Handler;
import android.os.Message;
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

public class ActivityCoin extends Activity implements SensorEventListener, View.OnTouchListener {
    /**
     * These views and the renderer are static, so they are shared by every instance of this
     * activity; each onCreate overwrites them with the new instance's views.
     */
    static View spacetop = null;
    /**
     * Set true just before the popup menu is shown and cleared by its dismiss listener.
     */
    static boolean popup_visible = false;
    static Button bmenu = null;
    static Button bhelp = null;
    static Button bthrow = null;
    static MyCoinRenderer r = null;
    /**
     * Passed to the renderer's constructor; its handleMessage is empty, so any message sent to it
     * is dropped.
     */
    static Handler h = new Handler () {
        @Override
        public void handleMessage(Message msg ){
        }
    };

    private GLSurfaceView glView = null;
    /**
     * Stays null while gravity comes from the fixed vector; onPause and onResume skip sensor
     * registration when it is null.
     */
    private SensorManager sensorManager = null;
    boolean pref_coin_gravity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before setTheme because the App.isTV flag used on the next lines is read after this
        // call.
        App.activity_init(this);

        // The theme is set before super.onCreate and setContentView so that it applies to the
        // views being inflated.
        setTheme(App.isTV ? R.style.AppThemeTV : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        App.debug("ActivityCoin.onCreate");

        Utils.setup_fullscreen_beforeaddingcontent(this);

        // TV and non-TV builds inflate different layouts, but both must contain the view ids
        // looked up below.
        if (App.isTV) {
            setContentView(R.layout.activity_coin_tv);
        } else {
            setContentView(R.layout.activity_coin);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
            }
        }

        spacetop = findViewById(R.id.coin_spacetop);
        bmenu = (Button) findViewById(R.id.button_coin_menu);
        bhelp = (Button) findViewById(R.id.button_coin_help);
        bthrow = (Button) findViewById(R.id.button_coin_toss);

        glView = (GLSurfaceView) findViewById(R.id.surfaceviewcoin);
        // The renderer must be created and attached before any queueEvent call, including the ones
        // made by settings_init and sensors_init at the end of this method.
        r = new MyCoinRenderer(this, h);
        glView.setRenderer(r);
        if (glView != null) {
            glView.setOnTouchListener(this);
        }

        // Diagonal of the GL view in pixels, used to scale throw speed; onWindowFocusChanged
        // computes it again, so it tracks the view's current size.
        param_touchmaxdist = (float) Math.hypot(glView.getHeight(), glView.getWidth());
        params_tapTimeout = ViewConfiguration.getTapTimeout();
        params_longPressTimeout = ViewConfiguration.getLongPressTimeout();
        params_tapSlop = 16;
        // A zero timeout or slop would make every touch count as a tap or a drag, so both fall
        // back to fixed values.
        if ((params_tapTimeout == 0) || (params_tapSlop == 0)) {
            // just in case some device defaults return 0
            params_tapTimeout = 115;
            params_tapSlop = 16;
        }

        // The display rotation is read once here; onSensorChanged uses it to turn device-axis
        // readings into screen-axis gravity.
        mRotation = getWindowManager().getDefaultDisplay().getRotation();

        settings_init();
        sensors_init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Utils.setup_fullscreen_onfocuschanged(this);
        }
        param_touchmaxdist = (float) Math.hypot(glView.getHeight(), glView.getWidth());
    }

    protected void sensors_init() {
        // With the gravity preference on, this only fetches the manager; the listener itself is
        // registered in onResume.
        if (pref_coin_gravity) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        } else {
            sensorManager = null;
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The fixed gravity points along negative z with standard gravity magnitude,
                    // the same vector the accelerometer path gives for a device lying flat and
                    // face up.
                    r.setGravity(new Vector3f(0, 0, -9.8f));
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        App.debug("ActivityCoin run:onPause");

        // The GL thread is paused together with the activity, and the listener is unregistered so
        // no events arrive while the activity is paused.
        glView.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.debug("ActivityCoin  run:onResume");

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

        App.debug("ActivityCoin run: onStop");

        // Paired with the App.activity_init call in onStart.
        App.activity_done(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        App.debug("ActivityCoin run: onStart");

        App.activity_init(this);
    }

    public void actionHelp() {
        App.debug("action Help");
        App.popup_html(getString(R.string.help_title), getString(R.string.coin_help));
    }
    public void actionMenu() {
        // The popup is anchored to the spacer view and filled by onCreateOptionsMenu. Its clicks
        // go to onOptionsItemSelected, so it offers the same items as the action bar menu and
        // handles them the same way.
        PopupMenu popup = new PopupMenu(this, spacetop);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return ActivityCoin.this.onOptionsItemSelected(item);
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
    public void actionThrow() {
        App.debug("rActivityCoin.onClick(button_coin_toss)");
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The no-argument toss goes to the renderer on the GL thread, as every renderer
                // call in this class does.
                r.coin_toss();
            }
        });
    }

    /**
     * Chooses the action by view id; a null view or any other id does nothing.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.button_coin_menu) {
            actionMenu();
        } else if (id == R.id.button_coin_help) {
            actionHelp();
        } else if (id == R.id.button_coin_toss) {
            actionThrow();
        }
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        boolean result = false;

        // Only TV builds remap keys. Each mapped key simulates a click on the matching on-screen
        // button. Only the menu group reports the key as consumed; the throw and help keys return
        // false.
        if (!App.isTV) {
            result = super.onKeyDown(aKeyCode, aEvent);
        } else {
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
                    Utils.buttonClick(bthrow, true);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_coin, menu);
        // Pro users do not see the upgrade item; the null check covers a menu resource that lacks
        // it.
        if (App.ispro) {
            MenuItem menuItem = menu.findItem(R.id.coin_action_pro);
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
        // The home item returns true without reaching super. Every other item is handled here and
        // then still passed to super, and super's result is returned.
        if (tmpItemId != android.R.id.home) {
            if (tmpItemId == R.id.coin_action_settings) {
                // Request code 1 is the value onActivityResult matches to reload settings. The
                // extra tells the preferences screen which XML to show.
                Intent i = new Intent(this, MyPreferencesActivity.class);
                Bundle b = new Bundle();
                b.putInt("prefxmlres", R.xml.pref_coin);
                i.putExtras(b);
                startActivityForResult(i, 1);
            } else if (tmpItemId == R.id.coin_action_rate) {
                // Both store links are market: URIs; the rate link uses this app's package name,
                // and the upgrade link uses a package id taken from a string resource.
                String myUrl = "market://details?id=" + App.appcontext.getPackageName();
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.coin_action_pro) {
                String myUrl = "market://details?id=" + this.getResources().getString(R.string.gakp_id);
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.coin_action_about) {
                Intent i = new Intent(this, ActivityAbout.class);
                startActivity(i);
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // see which intent is being completed
        switch (requestCode) {
            // Returning from the settings screen reloads everything those settings affect. Android
            // delivers this result before onResume, so a sensor manager created here is registered
            // in that onResume.
            case 1:
                App.debug("result settings");
                // settings_init queues its runnable before coin_init's, and GLSurfaceView runs
                // queued events in order, so the renderer has the new style and flags before
                // coin_init runs.
                settings_init();
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        r.coin_init();
                    }
                });
                // Runs after settings_init so that pref_coin_gravity already holds the new value.
                sensors_init();
                break;
            default:
                break;
        }
    }

    void settings_init() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);

        // The gravity flag is read on the UI thread because sensors_init needs it right away; the
        // renderer fields below are set inside the queued runnable on the GL thread.
        pref_coin_gravity = pref.getBoolean("pref_coin_gravity",
                App.appcontext.getResources().getBoolean(R.bool.pref_coin_gravity_default));
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // load prefs
                r.pref_coin_style =  Integer.parseInt(pref.getString("pref_coin_style",
                        App.appcontext.getResources().getString(R.string.pref_coin_style_default)));

                // The style preference is stored as a string and parsed to an int; a value that is
                // not a number would throw NumberFormatException on the GL thread.
                r.pref_coin_sounds = pref.getBoolean("pref_coin_sounds",
                        App.appcontext.getResources().getBoolean(R.bool.pref_coin_sounds_default));
                r.pref_coin_vibrate = pref.getBoolean("pref_coin_vibrate",
                        App.appcontext.getResources().getBoolean(R.bool.pref_coin_vibrate_default));
            }
        });
    }

    private int mRotation = 0;
    @Override
    public void onSensorChanged(SensorEvent aEvent) {
        // The accelerometer reads the reaction to gravity, so each axis is negated and swapped to
        // match the display rotation. Example: a flat phone at ROTATION_0 reads (0, 0, 9.8), which
        // becomes gravity (0, 0, -9.8).
        if (aEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float[] values = aEvent.values;
            // Movement
            switch (mRotation) {
                case Surface.ROTATION_0:
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            r.setGravity(new Vector3f(- values[0], - values[1], - values[2]));
                        }
                    });
                    break;

                case Surface.ROTATION_90:
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Example: at ROTATION_90, an upright device reading (9.8, 0, 0)
                            // becomes (0, -9.8, 0), so gravity points down the screen's y axis.
                            r.setGravity(new Vector3f(values[1], - values[0], - values[2]));
                        }
                    });
                    break;

                case Surface.ROTATION_180:
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            r.setGravity(new Vector3f(values[0], values[1], - values[2]));
                        }
                    });
                    break;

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

    @Override
    public void onAccuracyChanged(Sensor aSensor, int aAccuracy) {
    }

    /**
     * Starts at zero and is set in onCreate and onWindowFocusChanged; the throw speed in onTouch
     * divides by it.
     */
    private float param_touchmaxdist = 0;
    int params_tapTimeout = 115;    // max duration for a tap...(derived from default...)
    int params_longPressTimeout = 500;
    int params_tapSlop = 16;        // max X or Y delta still considered a tap

    /**
     * Raw screen coordinates of the last ACTION_DOWN; a drag starts once a move is more than
     * params_tapSlop from this point on either axis.
     */
    private float touch_downX;
    private float touch_downY;
    /**
     * Position and time at which the drag crossed the slop; the throw speed on ACTION_UP is
     * measured from here.
     */
    private float touch_mX;
    private float touch_mY;
    private long touch_mmsec;
    /**
     * True once the current gesture has moved past the slop; a lift without it does not throw.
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


        // Touches on any view other than glView, or with a null view or event, return false and
        // are not consumed.
        if (aV == null) {
            App.debug("on touch: v==null");
        } else if (aEvent == null) {
            App.debug("on touch: v==null");
        } else {
            if (aV == glView) {
                switch (aEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true for ACTION_DOWN makes the view keep sending the move and
                        // up events of this gesture.
                        result = true;

                        touch_downX = aEvent.getRawX();
                        touch_downY = aEvent.getRawY();
                        touch_mX = touch_downX;
                        touch_mY = touch_downY;

                        touch_mstarted = false;

                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                // Each new touch first calls the renderer's toss with zero in both
                                // directions, then resets the drag state for the new gesture.
                                r.coin_toss(0, 0);
                            }
                        });
                        break;

                    case MotionEvent.ACTION_UP:
                        result = true;

                        // A touch that never moved past the slop ends here without a throw.
                        if (touch_mstarted) {
                            touch_upX = aEvent.getRawX();
                            touch_upY = aEvent.getRawY();
                            deltastartX = (touch_upX - touch_mX);
                            deltastartY = (touch_upY - touch_mY);
                            touch_upmsec = System.currentTimeMillis();
                            deltastartmsec = touch_upmsec-touch_mmsec+1;

                            // Throw speed is measured from the point and time where the drag
                            // crossed the slop, not from the down point, and is scaled to view
                            // diagonals per second. The time counts one ms more, so a lift in the
                            // same ms as that move divides by 1, not 0. For example, 200 px in 99 ms
                            // on a 600x800 view (diagonal 1000) gives 1000*200/1000/100 = 2, which
                            // is clamped to 1.
                            dx = 1000 * deltastartX / param_touchmaxdist / deltastartmsec;
                            dy = 1000 * deltastartY / param_touchmaxdist / deltastartmsec;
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
                            // Final copies are needed because the anonymous Runnable can only
                            // capture final locals.
                            fdx = dx;
                            fdy = dy;
                            glView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // The y value is negated because raw screen y grows downward,
                                    // while the renderer receives an upward drag as positive.
                                    r.coin_toss(fdx, -fdy);
                                }
                            });
                        }
                        touch_mstarted = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        result = true;

                        mX = aEvent.getRawX();
                        mY = aEvent.getRawY();
                        deltastartX = (mX - touch_downX);
                        deltastartY = (mY - touch_downY);

                        // Raw coordinates are used so the slop test is measured on the screen.
                        // Example: with a slop of 16, a move of 17 px on either axis starts the
                        // drag.
                        moved = ((Math.abs(deltastartX) > params_tapSlop) || (Math.abs(deltastartY) > params_tapSlop));
                        // Only the first move past the slop records the start point; later moves
                        // leave it unchanged.
                        if ((!touch_mstarted) && (moved)) {
                            // start moving once we go beyond treshold
                            touch_mX = mX;
                            touch_mY = mY;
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
