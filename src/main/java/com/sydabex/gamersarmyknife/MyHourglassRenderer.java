package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Draws an hourglass:
// hbase: cylinder drawn as the disks at top and bottom
// hconeglass: cone used for the transparent glass container and for the sand parts
// hlinesand: line of falling sand while the timer is running
// Timer status values: 0 reset, 1 running, 2 paused, 3 finished

public class MyHourglassRenderer implements GLSurfaceView.Renderer {
	
	Context mContext=null;
	Handler mActivityHandler=null;
	Random random=new Random();
	
	// Scene constants and variables
	static final float EYEPOSZ=25f; // Z position of eye/camera
	static final float IMAGEPLANEPOSZ=1f; // Z position of image plane
	/**
	 * Half the visible height at the z=0 plane: with the eye at EYEPOSZ=25 and fovy=2*atan(1/5),
	 * 25*(1/5)=5. The text rows are placed relative to it.
	 */
	static final float MAXY=5.0f;
	/**
	 * Half the visible width, MAXY*aspect. For example, aspect 0.5625 gives 2.81. It is static, so
	 * all renderer instances share it.
	 */
	static float maxx=MAXY; // it's correctly recalculated in onSurfaceChanged()
	
	// Lighting variables
	float[] lightAmbient = { 0.2f, 0.2f, 0.2f, 1.0f };
	float[] lightDiffuse = { 0.5f, 0.5f, 0.5f, 1.0f };
	float[] lightSpecular = { 1.0f, 1.0f, 1.0f, 1.0f };
	float[] lightPosition = { 0.0f, 0.0f, 50.0f, 1.0f };
	float[] lightDirection = { 0.0f, 0.0f, -1.0f };

	// Material variables for base
	float[] matbAmbient = { 0.6f, 0.3f, 0.2f, 1.0f };
	float[] matbDiffuse = { 0.6f, 0.3f, 0.2f, 1.0f };
	float[] matbSpecular = { 0.2f, 0.1f, 0.1f, 1.0f };
	float[] matbEmission = { 0.0f, 0.0f, 0.0f, 1.0f };
	float matbShinning = 32.0f; // must be in the range [0.0, 128]
	
	// Material variables for Container
	float[] matcAmbient = { 0.3f, 0.3f, 0.3f, 0.7f };
	float[] matcDiffuse = { 0.7f, 0.7f, 0.7f, 0.7f };
	float[] matcSpecular = { 1.0f, 1.0f, 1.0f, 1.0f };
	float[] matcEmission = { 0.1f, 0.1f, 0.1f, 0.7f };
	float matcShinning = 32.0f; // must be in the range [0.0, 128]
						
	// Material variables for Sand
	float[] matsAmbient = { 0.6f, 0.6f, 0.1f, 1.0f };
	float[] matsDiffuse = { 0.6f, 0.6f, 0.0f, 1.0f };
	float[] matsSpecular = { 0.6f, 0.6f, 0.0f, 1.0f };
	float[] matsEmission = { 0.6f, 0.6f, 0.0f, 1.0f };
	float matsShinning = 64.0f; // must be in the range [0.0, 128]

	// Material variables for Text
	float[] mattAmbient = { 0.6f, 0.6f, 0.6f, 1.0f };
	float[] mattDiffuse = { 0.6f, 0.6f, 0.6f, 1.0f };
	float[] mattSpecular = { 1.0f, 1.0f, 1.0f, 1.0f };
	float[] mattEmission = { 0.6f, 0.6f, 0.6f, 1.0f };
	float mattShinning = 64.0f; // must be in the range [0.0, 128]
		
	// Hourglass geometrical constants
	static final float GHEIGHT=3.5999997f; // height for glass container
	static final float BHEIGHT=0.3f; // base disk height
	static final float BRADIUS=2.1f; // disk base radius
	static final float GRADIUS=1.9f; // glass container radius
	static final float SUPMAXHEIGHT=2.5199997f; // maximum height for sand cone when it is full
	static final float TEXTHEIGHT=0.4f; // height for the text depending on font size 
	/**
	 * V is set so a full lower cone has radius GRADIUS: 3*V/(pi*SDOWNSLOPE)=6.859=1.9^3. Its
	 * height is then 0.6499*1.9=1.235.
	 */
	static final float V=4.668017f; // total sand volume
	// height to radius ratio of the lower sand cone
	static final float SDOWNSLOPE=0.6498948f;
    
    // hourglass rotation support variables
	int rotate_state=0; // 1 when inversion starts, 2 after passing 90 degrees, 0 when animation finishes
	/**
	 * The angle counts up by 5 per frame, so a full inversion takes 37 frames (0..180, then 185
	 * ends it).
	 */
	int rotate_angle=0; // changes by 5 degrees per frame, back to 0 at finish  
	int statuswhenstartedrotating=0;
	// axis used when inverting the hourglass
	public float[] rotateaxis={(float)(1/Math.sqrt(2)),(float)(1/Math.sqrt(2)),0};
	
	// Hourglass geometric objects
	MyOpenGLCylinder hbase=null; // instantiate base and container objects in constructor
	MyOpenGLCone hconeglass=null; // instantiate base and container objects in constructor
	MyOpenGLCone hconesandup=null; // instantiate base and container objects in constructor
	MyOpenGLCone hconesanddown=null; // instantiate base and container objects in constructor
	MyOpenGLLine hlinesand=null; // while sand is moving at top draw a line down to visualize the movement
	
	// Duration in seconds
    static int pref_hourglass_sec=10;
	
    // Timer object
	MyTimer timer=new MyTimer();

    // Last status and value sent, so each change is sent to the calling activity only once
    int sentlaststatus=3;
    int sentlastvalue=0;
    
    //Text objects
	private MyTextureFont textFont=null;

	/**
	 * Only CPU-side geometry is built here, because no GL context exists yet. The sand line runs
	 * from the origin to (0,0,GHEIGHT).
	 */
	public MyHourglassRenderer(Context context,Handler handler) {
		
		mContext=context;
		mActivityHandler=handler;

		// Create objects here so they are not created in onDraw
		hbase=new MyOpenGLCylinder(BRADIUS,BRADIUS,BHEIGHT);
		hconeglass=new MyOpenGLCone(GRADIUS,GHEIGHT);
	    hconesandup=new MyOpenGLCone(GRADIUS,GHEIGHT);
	    hconesanddown=new MyOpenGLCone(GRADIUS,GHEIGHT);
	    hlinesand=new MyOpenGLLine(0,0,0,0,0,GHEIGHT);
	    
		// reset time remaining etc to reset and stay that way
		hourglass_reset();
	}

	/**
	 * Stores the raw timer fields. loadstate() rebuilds the running or paused state from them.
	 */
	public void savestate(Bundle sstate){
	    sstate.putInt("status",timer.status);
	    sstate.putLong("duration",timer.duration);
	    sstate.putLong("tbase",timer.tbase);
	    sstate.putLong("tpause",timer.tpause);
	    sstate.putLong("tstart",timer.tstart);
	}

	/**
	 * A missing key reads as 0, so an empty Bundle takes the reset path. A status outside 0..3
	 * matches no case and is returned unchanged.
	 */
	public int loadstate(Bundle sstate){
		timer.status=sstate.getInt("status");
	    timer.duration=sstate.getLong("duration");
	    timer.tbase=sstate.getLong("tbase");
	    timer.tpause=sstate.getLong("tpause");
	    timer.tstart=sstate.getLong("tstart");
	    
		switch (timer.status){
		case 0: // reset
			timer.reset();
			hourglass_reset();
			hourglass_pause(); // go to pause mode since we loaded a non-started timer
			break;
		case 1: // running
			timer.start();
			hourglass_start();
			break;
		case 2: // paused
			timer.pause();
			hourglass_pause();
			break;
		case 3: // finished
			timer.reset();
			hourglass_reset();
			hourglass_pause(); // go to pause mode since we loaded a non-started timer
			break;
		}
	    
	    return timer.status;
	}

	public void sendstatus(){ //send status when status changed or if remaining changed (timer running)
		// we draw more fine grain but send coarse grain info to calling activity
		int value=(int)timer.getRemaining_msec()/1000;
		// && binds tighter than ||. A message goes out when the status changed, or while running
		// when the whole-second value changed. sentlaststatus starts at 3, so the first status
		// other than 3 is always sent. A change of rotate_state alone sends nothing; it only rides
		// along.
		if(sentlaststatus!=timer.status || sentlaststatus==1 && sentlastvalue!=value){
			Message messageToThread=new Message();
	        Bundle messageData=new Bundle();
	        messageToThread.what=0;
	        messageData.putInt("status",timer.status);
	        messageData.putInt("remaining", value);
	        messageData.putInt("rotating",rotate_state);
	        messageToThread.setData(messageData);
	        mActivityHandler.sendMessage(messageToThread);
	        sentlaststatus=timer.status;
	        sentlastvalue=value;
		}
	}
	
	// Start button pressed
	public int onstartpressed(){
		switch (timer.status){
		case 0:
			App.debug("reset->start");
			hourglass_reset();
			hourglass_start();
			break;
		case 1:
			App.debug("running->start");
			hourglass_pause();
			break;
		case 2:
			App.debug("paused->start");
			hourglass_start();
			break;
		case 3:
			App.debug("finished->start");
			hourglass_reset();
			hourglass_start();
			break;
		}
		return timer.status;
	}

	/**
	 * A finished or reset timer is refilled before starting, so Start after finishing begins a
	 * full run.
	 */
	public int hourglass_start(){
		if (timer.status==0 ||
			timer.status==3) hourglass_reset();
		timer.start(); 
		sendstatus();
		return timer.status;
	}

	public int hourglass_reset(){
		timer.reset();
		sendstatus();
		return timer.status;
	}

	public int hourglass_pause(){
		// switch to pause 
		timer.pause();
		sendstatus();
		return timer.status;
	}

	/**
	 * Only starts the animation. timer.invert() runs in onDrawFrame once the turn passes 180
	 * degrees, so the sand swaps at the moment the picture is upside down.
	 */
	public int hourglass_invert(){
			rotate_state=1; // start the rotation animation
			rotate_angle=0;
			sendstatus();
			return timer.status;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		App.debug("onSurfaceCreated");

		// General setup
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

	    // Enable face culling
	    gl.glEnable(GL10.GL_CULL_FACE);
		
		// Enable depth buffering
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClearDepthf(1.0f); // Depth Buffer Setup
		gl.glEnable(GL10.GL_DEPTH_TEST); // Enables Depth Testing
		gl.glDepthFunc(GL10.GL_LEQUAL); // The Type Of Depth Testing To Do
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);
        
		// Enable lighting and set global Light 0 params
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, lightDirection, 0);
		gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_CUTOFF, 10.0f);
		gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_EXPONENT, 30.0f);

		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);

		// A new surface means a new GL context, and the old font textures are gone. The font needs
		// a gl handle, so it is rebuilt on the next frame.
		textFont=null; //null means we will load next time we're called in onDrawFrame()!
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (height == 0) { //Prevent A Divide By Zero By 
			height = 1; //Making Height Equal One 
		} 
		float aspectRatio =(float)width/(float)height; 
		// 2*atan(0.2) is about 22.62 degrees. This makes MAXY=5 the half-height seen at z=0 from
		// z=25.
		float fovy=(float) (2*Math.toDegrees(Math.atan(1/5f)));
		maxx=MAXY*aspectRatio;
		
		// Debug messages
		App.debug("onSurfaceChanged width,height", width, height);
		App.debug("onSurfaceChanged aspect", aspectRatio);
		App.debug("onSurfaceChanged fovy", fovy);
		App.debug("onSurfaceChanged maxx", maxx);

		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, fovy, aspectRatio, 0.1f, 50f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long tt=SystemClock.elapsedRealtime();
				
		// in order to calculate directly the heights of cone for upper and lower sand parts, we should get volumes:
		float secremainingtodraw=0;
		float volumeforupper=0;
	    float volumeforlower=0;

		// Both cone volumes come from the same instant tt.
		secremainingtodraw=timer.getRemaining_msec(tt)/1000L;
		// The remaining fraction of the run gives the upper volume. For example, 5 s of 10 gives
		// 2.334 up and 2.334 down. pref_hourglass_sec must be nonzero.
		volumeforupper=V*secremainingtodraw/pref_hourglass_sec;
		volumeforlower=V-volumeforupper;

		// Volumes under V/10000 (about 0.00047) are zeroed so near-empty cones are skipped rather
		// than drawn as specks.
		if (volumeforupper < V/10000.0) volumeforupper=0f;
		if (volumeforlower < V/10000.0) volumeforlower=0f;

		// convert volumes to dimensions of cone height and radius
		float rdown=0;
		float hdown=0;
		float scalefactorup=0;
		
		// calculate radius by assuming that the cone slope is always the same
		rdown=(float)Math.cbrt(volumeforlower*3/Math.PI/(SDOWNSLOPE));
		hdown=SDOWNSLOPE*rdown;
		
		// calculate the scale factor for the upper item!
        scalefactorup=(float)Math.cbrt(volumeforupper*3/Math.PI/GRADIUS/GRADIUS/GHEIGHT);

        if (textFont==null)
        	textFont=new MyTextureFont(mContext,gl,48,TEXTHEIGHT); //Create font if it is null
		
        gl.glEnable(GL10.GL_CULL_FACE);
        
		// Enable depth buffering
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);
        
		// Enable lighting and set global Light 0 params
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, lightDirection, 0);
		gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_CUTOFF, 10.0f);
		gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_EXPONENT, 30.0f);

		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);

		//MODELVIEW->actual object draw
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        gl.glLoadIdentity();
        GLU.gluLookAt(gl, 0, 0, EYEPOSZ, 
        		0f, 0f, 1.0f, 0f, 1f, 0f); // camera on the z axis looking towards the origin, y is up
        gl.glFrontFace(GL10.GL_CCW); 

    	gl.glPushMatrix();
        // Rotating -90 about x maps model +z to screen +y, so the hourglass axis (model z) points
        // up.
        gl.glRotatef(-90, 1, 0, 0); // rotate so the hourglass stands upright on screen
    	if (rotate_state!=0){
            // Applied after the upright rotation, so rotateaxis is in model coordinates.
            gl.glRotatef(rotate_angle,rotateaxis[0],rotateaxis[1],rotateaxis[2]); // perform the current inversion rotation
    	}

        // Render the objects using function calls
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	
	    gl.glPushMatrix();
        // The lower disk is shifted by a further BHEIGHT, the disk height, unlike the upper one at
        // +GHEIGHT.
        gl.glTranslatef(0f, 0f, -GHEIGHT-BHEIGHT); // rotate first then go to correct point up/down in displaced position!
        
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, matbAmbient, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, matbDiffuse, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matbSpecular, 0);
        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matbShinning);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matbEmission, 0);
     	hbase.draw(gl);
	    gl.glPopMatrix();

		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glPushMatrix();
        gl.glTranslatef(0f, 0f, GHEIGHT); // rotate first then go to correct point up/down in displaced position!
        
	 	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, matbAmbient, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, matbDiffuse, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matbSpecular, 0);
        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matbShinning);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matbEmission, 0);
		hbase.draw(gl);
	    gl.glPopMatrix();

	    
	    // scalefactorup=cbrt(volume/glass-cone volume), where the glass cone is
	    // pi*1.9^2*3.6/3=13.61. Full V gives cbrt(0.343)=0.7, a sand height of 0.7*3.6=2.52, which
	    // is SUPMAXHEIGHT.
	    if (scalefactorup>0.00001){
			gl.glMatrixMode(GL10.GL_MODELVIEW);
        	gl.glPushMatrix(); // correct orientation using pop and push along the way
            // Translating by the scaled height makes local z=GHEIGHT land at the origin after the
            // flip and scale, the same point as the full-size upper glass cone.
            gl.glTranslatef(0f, 0f, +GHEIGHT*scalefactorup); // move the scaled cone to the top part
            gl.glRotatef(180, 1, 0, 0); // turn the cone upside down
            gl.glScalef(scalefactorup, scalefactorup, scalefactorup);
        	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, matsAmbient, 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, matsDiffuse, 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matsSpecular, 0);
            gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matsShinning);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matsEmission, 0);
    		hconeglass.draw(gl); // draw the upper sand cone
        	gl.glPopMatrix(); // correct orientation using pop and push along the way	   	    
	    }

	    if (timer.status!=0 && rdown>0.00001){ // if reset draw nothing to be safe since it may be zero
			gl.glMatrixMode(GL10.GL_MODELVIEW);
	    	gl.glPushMatrix(); // correct orientation using pop and push along the way
            gl.glTranslatef(0f, 0f, -GHEIGHT); // move the cone to the bottom part
            // Non-uniform scale gives radius rdown and height hdown on the lower glass base. When
            // full, x/y scale is 1 and z scale is 1.235/3.6=0.343.
            gl.glScalef(rdown/GRADIUS, rdown/GRADIUS, hdown/GHEIGHT);
	    	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, matsAmbient, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, matsDiffuse, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matsSpecular, 0);
	        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matsShinning);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matsEmission, 0);
	    	hconeglass.draw(gl); // draw the lower sand cone
	    	gl.glPopMatrix(); // correct orientation using pop and push along the way
	    }
        
	    // The line spans -GHEIGHT to 0, from the lower base to the neck. It is drawn only while
	    // running.
	    if (timer.status==1){
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		    gl.glPushMatrix();
            gl.glTranslatef(0f, 0f, -GHEIGHT);
		    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, matsAmbient, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, matsDiffuse, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matsSpecular, 0);

	        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matsShinning);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matsEmission, 0);
	        hlinesand.draw(gl); // falling sand line
	        gl.glPopMatrix();
	    }

		// The glass is drawn after the opaque sand so depth-tested blending shows the sand through
		// it. The 1.05 scale keeps the glass outside the full sand cone, whose base radius equals
		// GRADIUS.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glPushMatrix();
        gl.glTranslatef(0f, 0f, -GHEIGHT);
        
		// slightly larger transparent cone for the glass
		gl.glScalef(1.05f, 1.05f, 1.05f);
		// alpha/transparency support
	    gl.glEnable(GL10.GL_BLEND); // Turn Blending On
        gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, matcAmbient, 0);
     	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, matcDiffuse, 0);
     	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matcSpecular, 0);
     	gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matcShinning);
     	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matcEmission, 0);
     	hconeglass.draw(gl);
	    gl.glPopMatrix();

		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glPushMatrix(); // correct orientation using pop and push along the way
        gl.glTranslatef(0f, 0f, +GHEIGHT); // move the cone to the top part
        gl.glRotatef(180, 1, 0, 0); // turn the cone upside down
        gl.glScalef(1.05f, 1.05f, 1.05f);
        // alpha/transparency support
        gl.glEnable(GL10.GL_BLEND); // Turn Blending On
        gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, matcAmbient, 0);
     	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, matcDiffuse, 0);
     	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matcSpecular, 0);
     	gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matcShinning);
     	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matcEmission, 0);
     	hconeglass.draw(gl);
	    gl.glPopMatrix(); // correct orientation using pop and push along the way
	    
		// Pops the upright and inversion rotation, so the text below is drawn unrotated.
		gl.glPopMatrix(); // restore rotation
	        
		// If rotation is ongoing update its angle otherwise draw texts on position.
        if (rotate_state!=0){
        	// past 90 degrees switch to the second stage
        	if (rotate_state==1 && (Math.abs(rotate_angle)>90)) rotate_state*=2;
        	// Texts are skipped during the turn. The last drawn angle is 180; the next frame draws
        	// 0 with the timer already inverted, so the image does not jump.
        	if (rotate_state>0){
        		rotate_angle+=5;
        		if (rotate_angle>180){
        			rotate_state=0; // stop rotation
        			rotate_angle=0;
        			timer.invert();
        		}
        	}else{
        		rotate_angle-=5;
        		if (rotate_angle<-180){
        			rotate_state=0; // stop rotation
        			rotate_angle=0;
        			timer.invert();
        		}
        	}
		}else{
	        // Print on top and bottom of screen current time.
			String sremaining="";
			String selapsed="";
	
			switch (timer.status){
			case 0:
				sremaining="Duration : "+Integer.toString(pref_hourglass_sec)+" sec";
				selapsed="";
				break;
			case 1:
				sremaining="Remaining: "+Integer.toString((int)(timer.getRemaining_msec()/1000L))+" sec";
				// Both values are truncated whole seconds. For example, 7.4 s left on a 10 s run
				// shows 7 remaining and 3 elapsed.
				selapsed="Elapsed: "+ Integer.toString(pref_hourglass_sec-(int)(timer.getRemaining_msec()/1000L))+" sec";
				break;
			case 2:
				sremaining="Remaining: "+Integer.toString((int)(timer.getRemaining_msec()/1000L))+" sec";
				selapsed="Paused";
				break;
			case 3:
				sremaining="Finished!";
				selapsed="Elapsed: "+Integer.toString(pref_hourglass_sec)+" sec";
				break;
			}

			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, mattAmbient, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, mattDiffuse, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, mattSpecular, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, mattEmission, 0);
	        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, mattShinning);
			
	        // Offsetting by half the text rectangle keeps each row inside the ±MAXY visible band.
	        textFont.printStringCenter(gl,selapsed,0,-MAXY+textFont.mRectSizeUnits/2,0,1,1,0); // bottom of screen
			textFont.printStringCenter(gl,sremaining,0,MAXY-textFont.mRectSizeUnits/2,0,1,1,0); // top of screen
		}

        // Called every frame, but sendstatus() only posts when something changed.
        sendstatus(); // update the mActivityHandle about the status
	  
	}

} // end of renderer class
