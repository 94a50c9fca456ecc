/*
 * Draws one or two MySpinner wheels with OpenGL ES 1.x, and gives a click and a short vibration
 * when a wheel enters a new sector. The constructor loads the click sound and gets the vibrator.
 * setPrefs stores the settings and rebuilds the wheels. onSurfaceCreated sets the depth and
 * lighting state. onSurfaceChanged sizes the projection so that MAXSIZE fits the smaller screen
 * side, updates the pixel scale and rebuilds the wheels while keeping their positions. onDrawFrame
 * passes the elapsed milliseconds to each wheel and checks for sector changes. Wheel 0 always
 * exists after a rebuild, and wheel 1 exists only in style 3.
 */
package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Vibrator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MySpinnerRenderer implements GLSurfaceView.Renderer {

	private static final int VIBRATE_DUR = 8; // vibrate duration in millisecs

	/**
	 * The camera sits at z=25 and looks toward z=1; the far clip plane is their sum, 26.
	 */
	private static final double EYEPOSZ = 25.0;
    private static final double IMAGEPLANEPOSZ = 1.0;
    /**
     * Half the visible world size along the shorter screen side; wheel 0 is built with 0.95 of it
     * and wheel 1 with 0.7.
     */
    private static final double MAXSIZE = 5.0;
    private static final int SPINNER_ANY = -1;

	/**
	 * Weak ambient and diffuse light with a strong specular term; the position's w of 1 makes
	 * light 0 a positional light.
	 */
	private float[] lightAmbient  = { 0.1f, 0.1f, 0.1f, 1.0f };
	private float[] lightDiffuse  = { 0.1f, 0.1f, 0.1f, 1.0f };
	private float[] lightSpecular = { 0.9f, 0.9f, 0.9f, 1.0f };
	private float[] lightPosition = { 5.0f, 5.0f, 50.0f, 1.0f };
	/**
	 * Unit length: 0.04 + 0.04 + 0.92 = 1.
	 */
	private float[] lightDirection = { -0.2f, -0.2f, -0.9591663f };

	private long lasttime_msec = 0;
    private long lastdt = 0;
    private Context mContext = null;
    private Handler mActivityHandler = null;
    /**
     * Pixels per world unit, recomputed in onSurfaceChanged and passed to each new wheel. It is
     * static, so wheels built in setPrefs before the first surface change get the last computed
     * value, or 1.0.
     */
    private static double ppu = 1.0;
	/**
	 * Static and replaced by every constructor, so the most recently created renderer's player is
	 * the one used.
	 */
	private static MySoundPlayer soundplayer = null;

    private Vibrator vibrator = null;

	private int pref_spinner_style   = 1;
	
	private int pref_spinner0_sectors  = 4;
	private int pref_spinner0_colortheme = 1;

	private int pref_spinner1_sectors  = 4;
	private int pref_spinner1_colortheme = 1;
	
	private boolean pref_spinner_sounds    = true;
	private boolean pref_spinner_vibrate   = true;

	private MySpinner spinner0 = null;
	private MySpinner spinner1 = null;

	public MySpinnerRenderer(Context aContext, Handler aHandler) {
        mContext = aContext;
        mActivityHandler = aHandler;

		soundplayer = new MySoundPlayer(mContext, false);
		soundplayer.addSound(R.raw.soundclick);

        // Can be null, which is why the vibration calls in onDrawFrame check for it.
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Resets the frame clock so the first frame after a rebuild gets a small dt, then creates new
	 * wheels, which drops the old wheel positions; callers that need the positions must save and
	 * restore them.
	 */
	private void spinner_init() {

        lasttime_msec = System.currentTimeMillis();
        lastdt = 0;

        spinner0 = new MySpinner(mContext, MAXSIZE*0.95, ppu, 0, pref_spinner_style, pref_spinner0_sectors, pref_spinner0_colortheme);
	
		if (pref_spinner_style==3) {
			spinner1 = new MySpinner(mContext, MAXSIZE*0.7, ppu, 1, pref_spinner_style, pref_spinner1_sectors, pref_spinner1_colortheme);
		} else {
			spinner1 = null;
		}
		
	}

	/**
	 * Every call rebuilds both wheels, even when no value changed.
	 */
	public void setPrefs(int apref_spinner_style, int apref_spinner0_sectors, int apref_spinner0_colortheme, int apref_spinner1_sectors, int apref_spinner1_colortheme, boolean apref_spinner_sounds, boolean apref_spinner_vibrate) {
		pref_spinner_style = apref_spinner_style;
		
		pref_spinner0_sectors  = apref_spinner0_sectors;
		pref_spinner0_colortheme = apref_spinner0_colortheme;
		
		pref_spinner1_sectors  = apref_spinner1_sectors;
		pref_spinner1_colortheme = apref_spinner1_colortheme;
		
		pref_spinner_sounds = apref_spinner_sounds;
		pref_spinner_vibrate = apref_spinner_vibrate;

		spinner_init();

	}

    @Override
	public void onSurfaceCreated(GL10 agl, EGLConfig aconfig) {

		agl.glMatrixMode(GL10.GL_MODELVIEW);
		agl.glLoadIdentity();
		
		agl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		agl.glClearDepthf(1.0f);
		agl.glEnable(GL10.GL_DEPTH_TEST);
		agl.glDepthFunc(GL10.GL_LEQUAL);

		// Enable smooth shading of color.
		agl.glShadeModel(GL10.GL_SMOOTH);
		
		agl.glDisable(GL10.GL_DITHER);

        agl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,	GL10.GL_NICEST);

		agl.glEnable(GL10.GL_LIGHTING);
		agl.glEnable(GL10.GL_LIGHT0);
		agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
		agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, lightDirection, 0);
		agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
		agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
		agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
		agl.glDisable(GL10.GL_TEXTURE_2D);
		
        // Reports only the first pending GL error; the assert takes effect only when assertions
        // are enabled.
        int error = agl.glGetError();
	    if (error!=GL10.GL_NO_ERROR) {
			String errorstr = GLU.gluErrorString(error);
			App.debug("onSurfaceCreated GLError: " + error + " (" + errorstr + ")");
	    }
	    assert(error==GL10.GL_NO_ERROR);

	}

    @Override
	public void onSurfaceChanged(GL10 agl, int awidth, int aheight) {

		double maxx;
		double maxy;
		// Avoids dividing by zero when computing the aspect ratio.
		if (aheight==0) aheight = 1;	
		float aspect = ((float)awidth)/((float)aheight);
		
        // Fit MAXSIZE into the smaller screen dimension
        if (aheight > awidth) {
            // Portrait 1080x1920: aspect 0.5625, maxx 5, maxy about 8.89, so ppu = 1080/10 = 108.
            // Landscape 1920x1080 gives maxy 5, maxx about 8.89 and the same ppu.
            maxx = MAXSIZE; maxy = (float)(maxx / aspect);
        } else {
            maxy = MAXSIZE; maxx = (float)(aspect * maxy);
        }

        ppu = awidth / (2.0 * maxx);
        // The vertical field of view is chosen so that the plane z=0, at distance EYEPOSZ from the
        // eye, shows exactly ±maxy; for maxy 8.89 that is about 2 × 19.6 = 39 degrees.
        final double tmpfovy = 2 * Math.toDegrees(Math.atan2(maxy, EYEPOSZ));

		agl.glViewport(0, 0, awidth, aheight);
		agl.glMatrixMode(GL10.GL_PROJECTION);
		agl.glLoadIdentity();
		
		GLU.gluPerspective(agl, (float)tmpfovy, aspect, 0.1f, (float)(IMAGEPLANEPOSZ + EYEPOSZ));

        // The new wheels keep the old positions: a position given back after turning the device
        // was queued before the surface existed, so it has already been set.
        double pos0 = spinner_getpos(0);
        // A missing wheel 1 reads as 0.0, which setpos then ignores because no wheel 1 exists
        // after the rebuild.
        double pos1 = spinner_getpos(1);
        spinner_init();
        spinner_setpos(0, pos0);
        spinner_setpos(1, pos1);

	}


    /**
     * Index 0 addresses wheel 0 and any other value addresses wheel 1; a call for a wheel that
     * does not exist does nothing.
     */
    public void spinner_setpos(final int ai, final double af) {
    	if (ai==0) {
    		if (spinner0!=null) {
    			spinner0.spinner_setpos(af);
    		}
    	} else {
    		if (spinner1!=null) {
    			spinner1.spinner_setpos(af);
    		}
    	} 	
    }

    /**
     * Returns 0.0 when the addressed wheel does not exist.
     */
    public double spinner_getpos(final int ai) {
    	if (ai==0) {
    		if (spinner0!=null) {
    			return spinner0.spinner_getpos();
    		}
    	} else {
    		if (spinner1!=null) {
    			return spinner1.spinner_getpos();
    		}
    	}
		return 0.0;
    }

    public void spinner_spin_add(final int ai) {
       	if (ai==0) {
    		if (spinner0!=null) {
    			spinner0.spinner_spin_add();
    		}
    	} else {
    		if (spinner1!=null) {
    			spinner1.spinner_spin_add();
    		}
    	} 	
    }

    public void spinner_spin(final int ai, final double aspeed) {
       	if (ai==0) {
    		if (spinner0!=null) {
    			spinner0.spinner_spin(aspeed);
    		}
    	} else {
    		if (spinner1!=null) {
    			spinner1.spinner_spin(aspeed);
    		}
    	} 	
    }

    @Override
	public void onDrawFrame(GL10 agl) {

        long curttime_msec = System.currentTimeMillis();
        // The added 1 keeps dt above zero even when two frames fall in the same millisecond;
        // frames 16 ms apart give dt 17.
        lastdt = curttime_msec-lasttime_msec+1;
        lasttime_msec = curttime_msec;

		// Set modelview matrix
        agl.glMatrixMode(GL10.GL_MODELVIEW);
        agl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		agl.glLoadIdentity();
		GLU.gluLookAt(agl, 0, 0, (float)EYEPOSZ, 0, 0, (float)IMAGEPLANEPOSZ, 0, 1, 0);

        double cursector;
        
        // Both wheels advance by the same dt, and their sector fields are read only after both
        // have been drawn.
        if (spinner0!=null) {
        	spinner0.spinner_draw(agl, lastdt);
        }
        if (spinner1!=null) {
        	spinner1.spinner_draw(agl, lastdt);
        }
        
        if (spinner0!=null) {
        	cursector = spinner0.cursector;
        	// Each wheel whose sector changed gives its own vibration and click, so two wheels
        	// changing in the same frame give two of each.
        	if (cursector!=spinner0.oldsector) {
        		
        		// Entered a new sector
        		if (pref_spinner_vibrate) {
        			if (vibrator!=null) {
            			vibrator.vibrate(VIBRATE_DUR);
        			}
        		}
        		if (pref_spinner_sounds) {
            		if (soundplayer!=null) {
            			soundplayer.play(R.raw.soundclick, 1.0f);
            		}
            	}
        	}
        }

        if (spinner1!=null) {
        	cursector = spinner1.cursector;
        	if (cursector!=spinner1.oldsector) {
        		
        		// Entered a new sector
        		if (pref_spinner_vibrate) {
        			if (vibrator!=null) {
            			vibrator.vibrate(VIBRATE_DUR);
        			}
        		}
        		if (pref_spinner_sounds) {
            		if (soundplayer!=null) {
            			soundplayer.play(R.raw.soundclick, 1.0f);
            		}
            	}
        	}
        }
              		        
	}


}
