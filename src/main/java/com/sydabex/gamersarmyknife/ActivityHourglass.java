/*
 * Shows an OpenGL hourglass drawn by MyHourglassRenderer and turns buttons, TV remote keys and
 * swipes on the GL view into hourglass actions. Each action that touches the renderer is posted to
 * the GL thread with glView.queueEvent. The renderer reports back through hourglassHandler, whose
 * messages carry status, remaining and rotating and drive the start/pause/resume label and the
 * tick and finish sounds. Settings are read from default shared preferences in settings_init, at
 * creation and again when the settings screen (request code 1) returns. Buttons, renderer, sound
 * player and preferences are static, so the handler and GL-thread runnables reach them without an
 * activity reference; onCreate must assign them before the renderer starts posting.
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
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;

/**
 * Activity for the hourglass screen; it is also the touch listener of the GL view, where a swipe
 * past the tap slop flips the hourglass around an axis derived from the swipe direction.
 */
public class ActivityHourglass extends Activity implements View.OnTouchListener {
    private GLSurfaceView glView = null;
    /**
     * Static so the handler and the runnables queued on the GL thread reach the current renderer;
     * onCreate replaces it on every creation.
     */
    static MyHourglassRenderer r = null;

    /**
     * Time in ms of the previous reset press, used for the double-press check in onClick; starting
     * at 0 makes the first press always count as a slow one.
     */
    static long tlastpressreset = 0;
    /**
     * True while the popup menu is shown; the handler leaves the button label alone then, and the
     * popup's dismiss listener clears it.
     */
    static boolean popup_visible = false;
    static View spacetop=null;
    static Button bmenu=null;
    static Button bhelp=null;
    static Button bstartpauseresume=null;
    static Button breset=null;
    static Button binvert=null;

    /**
     * Overwritten by settings_init; the handler only reacts to 10 and -1, so the initial -10 never
     * produces a tick.
     */
    static int pref_hourglass_tick = -10;
    static boolean pref_hourglass_sounds = false;
    /**
     * Status codes as handled below: 0 ready, 1 running, 2 paused, 3 finished; written by the
     * handler and also from the GL thread in actionStartPauseResume.
     */
    static int status = 0;
    static int remaining = 0;
    static int rotating = 0;
    private static MySoundPlayer soundplayer=null;

    /**
     * Only messages with what == 0 are handled; their data bundle must hold the int keys status,
     * remaining and rotating, which are copied into the static fields before the label and sounds
     * are chosen.
     */
    public static Handler hourglassHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                status = msg.getData().getInt("status");
                remaining = msg.getData().getInt("remaining");
                rotating = msg.getData().getInt("rotating");
                switch (status) {
                    case 0: // Ready
                        if (!popup_visible) bstartpauseresume.setText(R.string.action_start);
                        break;

                    case 1: // Running
                        if (!popup_visible) bstartpauseresume.setText(R.string.action_pause);
                        if (soundplayer != null) {
                            // Tick rule: with tick 10 a click plays once remaining is 10 or less;
                            // with tick -1 it plays whenever remaining is below the full duration
                            // minus one, e.g. for 60 seconds while remaining is 58 or less; no
                            // click while the glass is rotating.
                            if ((pref_hourglass_tick == 10 && remaining <= 10) ||
                                    (pref_hourglass_tick == -1 && remaining < MyHourglassRenderer.pref_hourglass_sec - 1)) {
                                if (rotating == 0) {
                                    soundplayer.play(R.raw.soundclick, 1.0f);
                                }
                            }
                        }
                        break;

                    case 2: // Paused
                        if (!popup_visible) bstartpauseresume.setText(R.string.action_resume);
                        break;

                    case 3: // Finished
                        if (!popup_visible) bstartpauseresume.setText(R.string.action_start);
                        if (pref_hourglass_sounds) soundplayer.play(R.raw.sounddidado, 1.0f);
                        break;
                }
            }

        }
    };

    /**
     * Raw screen coordinates of the last ACTION_DOWN; touch_mstarted turns true once a move leaves
     * the tap slop and decides whether ACTION_UP is a swipe.
     */
    private float touch_downX;
    private float touch_downY;
    private boolean touch_mstarted;
    /**
     * Screen centre of the GL view, set in onWindowFocusChanged; swipes are split into radial and
     * tangential parts relative to it.
     */
    private float param_cx = 0;
    private float param_cy = 0;

    /**
     * Defaults kept until onCreate reads the system values.
     */
    int params_tapTimeout = 115;
    int params_longPressTimeout = 500;
    int params_tapSlop = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // App setup runs first because App.isTV, read next, picks both the theme and the layout;
        // setTheme must come before super.onCreate to take effect.
        App.activity_init(this);
        setTheme(App.isTV ? R.style.AppThemeTV : R.style.AppTheme);
        super.onCreate(savedInstanceState);

        App.debug("ActivityHourglass.onCreate");

        Utils.setup_fullscreen_beforeaddingcontent(this);

        //
        // Android setContentView
        //
        if(App.isTV) {
            setContentView(R.layout.activity_hourglass_tv);
        } else {
            setContentView(R.layout.activity_hourglass);
        }

        //
        // Android ActionBar
        //
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
            }
        }

        //
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //
        // link UI elements
        //
        spacetop=findViewById(R.id.hourglass_spacetop);
        bmenu=(Button)findViewById(R.id.button_hourglass_menu);
        bhelp=(Button)findViewById(R.id.button_hourglass_help);
        bstartpauseresume=(Button)findViewById(R.id.button_hourglass_startpauseresume);
        breset=(Button)findViewById(R.id.button_hourglass_reset);
        binvert=(Button)findViewById(R.id.button_hourglass_invert);

        //
        // OpenGL
        //
        r = new MyHourglassRenderer(this, hourglassHandler);
        // The renderer gets the handler so it can post status messages to the UI; the activity is
        // the touch listener so swipes reach onTouch.
        glView = (GLSurfaceView) findViewById(R.id.surfaceviewhourglass);
        glView.setRenderer(r);
        glView.setOnTouchListener(this);

        //
        // Params swipe gesto
        //
        params_tapTimeout = ViewConfiguration.getTapTimeout();
        params_longPressTimeout = ViewConfiguration.getLongPressTimeout();
        // The slop is fixed at 16 just before the check, so the fallback below only takes effect
        // when the tap timeout is 0.
        params_tapSlop = 16;
        if (params_tapTimeout == 0 || params_tapSlop == 0) {
            // fallback when no proper value is available
            params_tapTimeout = 115;
            params_tapSlop = 16;
        }

        //
        // Load Sound
        //
        if (soundplayer != null) soundplayer.soundpool.release(); // the last instance's
        // The three sounds are later played by their resource id.
        soundplayer = new MySoundPlayer(this, true);
        soundplayer.addSound(R.raw.soundclick);
        soundplayer.addSound(R.raw.sounddida);
        soundplayer.addSound(R.raw.sounddidado);

        //
        // Init Settings
        //
        settings_init();

        //
        // restore state
        //
        if (savedInstanceState != null) {
            App.debug("onCreate: reading savedInstanceState");
            // State is restored on the GL thread, so it is applied in order with the renderer's
            // other queued work.
            glView.queueEvent(new Runnable() {
                public void run() {
                    r.loadstate(savedInstanceState);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        App.debug("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        //
        // save state
        //
        r.savestate(outState); // here, not queued to the GL thread: the bundle is handed on when this returns
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            Utils.setup_fullscreen_onfocuschanged(this);
        }

        App.debug("run: onWindowFocusChanged");

        // Centre = on-screen position + half the size; a 1080x1600 view at (0,100) gives (540,
        // 900). Recomputed on every focus change, gained or lost.
        final int[] loc = new int[2];
        float w=glView.getWidth();
        float h=glView.getHeight();
        glView.getLocationOnScreen(loc);
        param_cx = loc[0] + w / 2;
        param_cy = loc[1] + h / 2;
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.debug("run: onPause");

        // GLSurfaceView needs onPause/onResume forwarded from the activity to stop and restart its
        // render thread.
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.debug("run: onResume");

        glView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.debug("run: onStop");

        // Paired with App.activity_init in onStart, which also runs in onCreate.
        App.activity_done(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.debug("run: onStart");
        App.activity_init(this);

    }

    public void actionHelp() {
        App.debug("action Help");
        App.popup_html(getString(R.string.help_title), getString(R.string.hourglass_help));
    }

    public void actionMenu() {
        // Anchored to the top spacer view; its items come from the same menu resource as the
        // options menu, and clicks go through onOptionsItemSelected so both menus share one
        // handler.
        PopupMenu popup = new PopupMenu(this, spacetop);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return ActivityHourglass.this.onOptionsItemSelected(item);
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popup_visible = false;
                }
        });
        onCreateOptionsMenu(popup.getMenu());
        // Set before show so the handler stops changing the button label while the menu is open.
        popup_visible = true;
        popup.show();
    }

    /**
     * The label is changed at once on the UI thread, while the pause itself happens later on the
     * GL thread.
     */
    public void actionPause() {
        if(pref_hourglass_sounds) soundplayer.play(R.raw.sounddidado, 1.0f);
        bstartpauseresume.setText(R.string.action_resume);
        glView.queueEvent(new Runnable() {
            public void run() {
                r.hourglass_pause();
            }
        });
    }

    public void actionResume() {
        if(pref_hourglass_sounds) soundplayer.play(R.raw.sounddidado, 1.0f);
        bstartpauseresume.setText(R.string.action_pause);
        glView.queueEvent(new Runnable() {
            public void run() {
                r.hourglass_start();
            }
        });
    };

    /**
     * Does not set the label; the new status returned by onstartpressed is stored on the GL thread
     * and picks the sound (1 plays sounddida, 2 plays sounddidado, other values nothing), and the
     * label follows from the handler's next status message.
     */
    public void actionStartPauseResume() {
        App.debug("action StartPauseResume");
        glView.queueEvent(new Runnable() {
            public void run() {
                status = r.onstartpressed();
                switch (status) {
                    case 1: // Running
                        if (pref_hourglass_sounds) soundplayer.play(R.raw.sounddida, 1.0f);
                        break;

                    case 2: // Paused
                        if (pref_hourglass_sounds) soundplayer.play(R.raw.sounddidado, 1.0f);
                        break;
                    }
                }
            });
    }

    /**
     * The axis is set to x (1,0,0) before inverting, since swipe gestures leave other values in
     * rotateaxis.
     */
    public void actionInvert() {
        App.debug("action Invert");
        if(pref_hourglass_sounds) soundplayer.play(R.raw.sounddida, 1.0f);
        glView.queueEvent(new Runnable() {
            public void run() {
                // rotate around x axis
                r.rotateaxis[0] = 1.0f;
                r.rotateaxis[1] = 0.0f;
                r.rotateaxis[2] = 0.0f;

                r.hourglass_invert();
            }
        });
    }

    public void actionReset() {
        App.debug("action Reset");
        if(pref_hourglass_sounds) soundplayer.play(R.raw.sounddidado, 1.0f);
        bstartpauseresume.setText(R.string.action_start);
        glView.queueEvent(new Runnable() {
            public void run() {
                r.hourglass_reset();
            }
        });
    }

    public void onClick(View view) {
        if(view!=null) {
            int id=view.getId();
            if(id==R.id.button_hourglass_menu) {
                actionMenu();
            } else if(id==R.id.button_hourglass_help) {
                actionHelp();
            } else if(id==R.id.button_hourglass_startpauseresume) {
                actionStartPauseResume();
            } else if(id==R.id.button_hourglass_invert) {
                actionInvert();
            } else if(id==R.id.button_hourglass_reset) {
                // Reset needs two presses less than 1000 ms apart: presses at 5000 and 5600 ms
                // give dt 600 and reset, while a single press only shows the help_reset hint. The
                // time is stored on every press, so each further quick press resets again.
                long t=System.currentTimeMillis();
                long dt = t-tlastpressreset;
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On TV, number, menu, help and media keys press the matching on-screen button through
        // Utils.buttonClick; only the menu keys return true, the rest return false.
        if(App.isTV) {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_SETTINGS:
                case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
                case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                    Utils.buttonClick(bmenu, true);
                    return true;

                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    Utils.buttonClick(bstartpauseresume, true);
                    return false;

                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    Utils.buttonClick(binvert, true);
                    return false;

                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_NUMPAD_3:
                    Utils.buttonClick(breset, true);
                    return false;

                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                case KeyEvent.KEYCODE_HELP:
                    Utils.buttonClick(bhelp,true);
                    return false;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Utils.buttonClick(bstartpauseresume, true);
                    return false;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if(status != 1) {
                        Utils.buttonClick(bstartpauseresume, true);
                    } else {
                        actionResume();
                    }
                    return false;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if(status == 1) {
                        Utils.buttonClick(bstartpauseresume, true);
                    } else {
                        actionPause();
                    }
                    return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    //
    // Menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hourglass, menu);

        // Hides the pro-upgrade entry when App.ispro is set.
        if(App.ispro) {
            MenuItem item = menu.findItem(R.id.hourglass_action_pro);
            if(item!=null) item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int tmpItemId = item.getItemId();

        boolean ret = true;

        // The home item returns true without reaching the superclass.
        if(tmpItemId != android.R.id.home) {
            if (tmpItemId == R.id.hourglass_action_settings) {
                Intent intent = new Intent(this, MyPreferencesActivity.class);
                Bundle extras = new Bundle();
                // The preferences screen receives the XML resource to show through the prefxmlres
                // extra; request code 1 is matched in onActivityResult.
                extras.putInt( "prefxmlres",R.xml.pref_hourglass );
                intent.putExtras(extras);
                startActivityForResult(intent, 1);
            } else if (tmpItemId == R.id.hourglass_action_rate) {
                String myUrl = "market://details?id=" + App.appcontext.getPackageName();
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.hourglass_action_pro) {
                String myUrl = "market://details?id=" + getResources().getString(R.string.gakp_id);
                Utils.openStore(this, myUrl);
            } else if (tmpItemId == R.id.hourglass_action_about) {
                Intent intent = new Intent(this, ActivityAbout.class);
                startActivity(intent);
            }
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 1:
                App.debug("result settings");
                // Settings are re-read whatever the result code, so changes take effect on return
                // from the settings screen.
                settings_init();
                break;
        }
    }

    void settings_init() {
        //
        // Read Settings
        //
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);
        // Preferences are stored as strings and parsed with parseInt; a non-numeric value throws
        // NumberFormatException.
        MyHourglassRenderer.pref_hourglass_sec = Integer.parseInt(pref.getString("pref_hourglass_sec", App.appcontext.getResources().getString(R.string.pref_hourglass_sec_default)));
        pref_hourglass_tick = Integer.parseInt(pref.getString("pref_hourglass_tick", App.appcontext.getResources().getString(R.string.pref_hourglass_tick_default)));
        pref_hourglass_sounds = pref.getBoolean("pref_hourglass_sounds", App.appcontext.getResources().getBoolean(R.bool.pref_hourglass_sounds_default));

        glView.queueEvent(new Runnable() {
            public void run() {
                // Duration in ms from seconds, e.g. 60 becomes 60000; written on the GL thread
                // where the renderer's timer runs.
                r.timer.duration = MyHourglassRenderer.pref_hourglass_sec * 1000;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        App.debug("on touch");

        if (v == null) { App.debug("on touch: v==null"); return false;}
        if (event == null) { App.debug("on touch: v==null"); return false;}

        if (v == glView) {
            switch (event.getAction()) {
                // Returning true on DOWN keeps MOVE and UP events coming to this listener.
                case MotionEvent.ACTION_DOWN:
                    touch_downX = event.getRawX();
                    touch_downY = event.getRawY();
                    touch_mstarted = false;
                    return true;
                case MotionEvent.ACTION_UP:

                    // Only touches that moved past the slop flip the glass; plain taps fall
                    // through.
                    if(touch_mstarted) {
                        float touch_upX = event.getRawX();
                        float touch_upY = event.getRawY();

                                    float dx = touch_upX - touch_downX;
                                    float dy = touch_upY - touch_downY;
                                    double dd = Math.sqrt(dx * dx + dy * dy);
                                    // dd is the swipe length; the positive check keeps the
                                    // divisions by dd below from dividing by zero.
                                    if (dd > 0) {
                                        // dr is the change in distance from the view centre and df
                                        // the sideways part. Since |dr| never exceeds dd, dd^2 -
                                        // dr^2 is not negative apart from rounding. Example:
                                        // centre (500,1000), down (500,1200), up (700,1200) gives
                                        // dd 200, dr about 82.8, df about 182.0, drdd about 0.41,
                                        // dfdd about 0.91.
                                        double radiusDown = Math.sqrt((touch_downX - param_cx) * (touch_downX - param_cx) + (touch_downY - param_cy) * (touch_downY - param_cy));
                                        double radiusUp = Math.sqrt((touch_upX - param_cx) * (touch_upX - param_cx) + (touch_upY - param_cy) * (touch_upY - param_cy));
                                        double dr = radiusUp - radiusDown;
                                        // pithagoras: dd^2 = dr^2 + df^2
                                        double df = Math.sqrt(dd * dd - dr * dr);
                                        App.debug("dd=", dd);
                                        App.debug("dr=", dr);
                                        App.debug("df=", df);
                                        // normalized by swipe length
                                        final double drdd = dr / dd;
                                        final double dfdd = df / dd;
                                        App.debug("dr=", drdd);
                                        App.debug("df=", dfdd);
                                        // enqueue event to render thread
                                        if (touch_downY > param_cy) {
                                            if (pref_hourglass_sounds) soundplayer.play(R.raw.sounddida, 1.0f);
                                            glView.queueEvent(new Runnable() {
                                                public void run() {
                                                    r.rotateaxis[0] = (float) drdd;
                                                    r.rotateaxis[1] = (-(float) dfdd) * Math.signum(dx);
                                                    r.hourglass_invert();
                                                }
                                            });
                                        } else {
                                            if (pref_hourglass_sounds) soundplayer.play(R.raw.sounddida, 1.0f);
                                            glView.queueEvent(new Runnable() {
                                                public void run() {
                                                    r.rotateaxis[0] = -(float) dr;
                                                    r.rotateaxis[1] = (((float) df)) * Math.signum(dx);
                                                    r.hourglass_invert();
                                                }
                                            });
                                        }

                                    }
                    }
                    // Cleared so the next gesture starts as a tap until it moves.
                    touch_mstarted=false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                {
                    float mX = event.getRawX();
                    float mY = event.getRawY();

                    //
                    // Check pan gesture
                    //
                    boolean ispantouch = false;
                    // A move counts as a pan when either axis moves more than the slop, e.g. 20 px
                    // with slop 16; the flag then stays set until UP or the next DOWN.
                    float dx = mX-touch_downX;
                    float dy = mY-touch_downY;
                    if( Math.abs(dx) > params_tapSlop || Math.abs(dy) > params_tapSlop) {
                        ispantouch = true;
                    }

                    if(!touch_mstarted && ispantouch) {
                        touch_mstarted = true;
                    }
                    return true;
                }
            }
        }

        // Other views and other actions such as cancel are not consumed.
        return false;
    }

}
