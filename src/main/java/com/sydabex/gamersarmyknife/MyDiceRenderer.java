/*
 * Simulates up to six dice inside a box with JBullet physics and draws them each frame with OpenGL
 * ES 1.x. A request is stored with setCommand, and onDrawFrame runs it once, then advances the
 * simulation, totals new contact impulses for sound and vibration, and draws every die from its
 * body's motion state. The dice live in six slots of parallel arrays; dice_init and dice_check
 * place white dice from slot 0 and red dice from slot 3. onSurfaceChanged fits the box to the
 * screen's aspect and rebuilds the six wall planes, while onSurfaceCreated sets GL state and
 * rebuilds any dice already present.
 */
package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Vibrator;

import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.broadphase.Dispatcher;
import com.bulletphysics.collision.dispatch.CollisionConfiguration;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

class MyDiceRenderer implements GLSurfaceView.Renderer
{

	static final float WALL_FRICTION=1.0f;
	
	static final float MASS=1.0f;
	static final float DICEWIDTH=1.0f;
	
	/**
	 * Half-extents of the box along each axis; onSurfaceChanged resets maxx and maxy to match the
	 * screen aspect, while maxz stays at MAXSIZE.
	 */
	float maxx=MAXSIZE;
	float maxy=MAXSIZE;
	float maxz=MAXSIZE;
	static final float MAXSIZE=4.0f;

	/**
	 * Scales for the random launch speeds and spins chosen in die_roll.
	 */
	static final float MAXLINEARVELOCITY=30.0f; 	
	static final float MAXANGULARVELOCITY=30.0f; 
	/**
	 * Pending request plus its parameters; onDrawFrame runs it and then resets it to COMMAND_NONE,
	 * so each request runs at most once.
	 */
	public int command=COMMAND_NONE;
	public int command_param_color=0;
	public int command_param_nwhite=0;
	public int command_param_nred=0;
	public float command_param_x=0.0f;
	public float command_param_y=0.0f;
	
	/**
	 * Passed as a count to dice_check to mean keep the stored count.
	 */
	static final int COUNT_ANY=-1;
	static final int COMMAND_NONE=0;
	static final int COMMAND_DICE_INIT=1;
	static final int COMMAND_DICE_CHECK=2;
	static final int COMMAND_DICE_ROLL=3;
	static final int COMMAND_DICE_ROLLBIAS=4;
	
	/**
	 * Camera z; the view looks from here down the -z axis toward IMAGEPLANEPOSZ with +y up.
	 */
	static final float EYEPOSZ=25.0f;

	public int n_dice_A=1; // number of white dice
	public int n_dice_B=0; // number of red dice
	public int pref_dice_A_style;
	public int pref_dice_B_style;
	public boolean pref_dice_vibrate=false;
	public boolean pref_dice_sounds=false;
	static final int VIBRATE_DUR=8;
	/**
	 * Thresholds are compared against the summed appliedImpulse of the contacts that began this
	 * frame.
	 */
	static final int VIBRATE_THRES_WALL=5;
	static final int SOUND_THRES_WALL=1;
	static final int SOUND_THRES_DICE=1;

	static final float IMAGEPLANEPOSZ=4.0f;

	Context context=null;
	/**
	 * Index i of every array below refers to the same die slot; an empty slot holds null in dice
	 * and dicebody.
	 */
	MyDice [] dice={null,null,null,null,null,null};
	RigidBody [] dicebody={null,null,null,null,null,null};
	CollisionShape [] diceShape={null,null,null,null,null,null};
	Transform [] diceTransform={null,null,null,null,null,null};
	DefaultMotionState [] diceMotionState={null,null,null,null,null,null};
	RigidBodyConstructionInfo [] dicecInfo={null,null,null,null,null,null};

	// Walls
	RigidBody rb_wall_xm=null;
	RigidBody rb_wall_xp=null;
	RigidBody rb_wall_ym=null;
	RigidBody rb_wall_yp=null;
	RigidBody rb_wall_zm=null;
	RigidBody rb_wall_zp=null;

	// Bullet physics	
	public DiscreteDynamicsWorld bullet = null;
	CollisionDispatcher cd = null;

	private Random r=new Random();
	/**
	 * Time of the previous frame, used to derive the simulation step.
	 */
	private long lasttime_msec=0;
	private long lastdt=0;
	private int contact_nwall=0;
	private float contact_impwall=0.0f;
	private int contact_ndice=0;
	private float contact_impdice=0.0f;	
	private int surfacewidth=0;
	private int surfaceheight=0;
	/**
	 * Counts out-of-box observations and is reset whenever a drawn die is back inside the box.
	 */
	private int check_nout=0;
	
    /**
     * Static, so each new renderer replaces the player built by the previous one.
     */
    static private MySoundPlayer soundplayer=null;
    Vibrator v=null;

	/**
	 * Builds the sound player, looks up the vibrator and creates the physics world; the box walls
	 * are added later, in onSurfaceChanged.
	 */
	public MyDiceRenderer(Context acontext)
	{
		super();
		context=acontext;
		
		lasttime_msec=System.currentTimeMillis();
		lastdt=0;
		
	    soundplayer = new MySoundPlayer(context,true);
	    soundplayer.addSound(R.raw.sounddice_dice);
	    soundplayer.addSound(R.raw.sounddice);
	    
	    v=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		CollisionConfiguration collisionConfiguration = new DefaultCollisionConfiguration();
		CollisionDispatcher cd = new CollisionDispatcher(collisionConfiguration);
		
		// maxx, maxy and maxz still equal MAXSIZE here, so the broadphase covers ±12 on each axis
		// whatever the later aspect.
		Vector3f worldAabbMin = new Vector3f(-3*maxx,-3*maxy,-3*maxz);
		Vector3f worldAabbMax = new Vector3f(3*maxx,3*maxy,3*maxz);
		int maxProxies = 1024;
		AxisSweep3 overlappingPairCache = new AxisSweep3(worldAabbMin,worldAabbMax,maxProxies);
		SequentialImpulseConstraintSolver solver = new SequentialImpulseConstraintSolver();
		bullet = new DiscreteDynamicsWorld(cd,overlappingPairCache,solver,collisionConfiguration);
		// Gravity points along -z, away from the camera at z=25, so dice settle on the floor plane
		// at -maxz.
		bullet.setGravity(new Vector3f(0, 0, -9.8f));
	}
	
	  /**
	   * Runs each time a GL context is created; the light's fourth component of 1 makes it a
	   * positional light at (4,4,4).
	   */
	  @Override
	  public void onSurfaceCreated(GL10 agl, EGLConfig aconfig){

		  agl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		  
		  // Depth:  
		  agl.glClearDepthf(1.0f);
		  agl.glEnable(GL10.GL_DEPTH_TEST);
		  agl.glDepthFunc(GL10.GL_LEQUAL);

		  // BetterPerspectiveCorrection:  
		  agl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		  agl.glShadeModel(GL10.GL_SMOOTH);
		  agl.glDisable(GL10.GL_DITHER);

		  agl.glEnable(GL10.GL_TEXTURE_2D);

		  agl.glEnable(GL10.GL_LIGHTING);
		  agl.glEnable(GL10.GL_LIGHT0);

		  float[] lightAmbient = {1.0f, 1.0f, 1.0f, 1.0f};
		  float[] lightDiffuse = {1.0f, 1.0f, 1.0f, 1.0f};
		  float[] lightPosition = {4.0f, 4.0f, 4.0f, 1.0f};

		  agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
		  agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
		  agl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);

		  // Rebuilds every existing die with its color at a new random position; empty slots stay
		  // empty.
		  dice_reset();
	  }

	  
	  @Override
	  public void onSurfaceChanged(GL10 agl, int awidth, int aheight){
			  
	    // A zero height would make the aspect infinite.
	    if(aheight == 0) aheight = 1;   // To prevent divide by zero
		
		float aspect = (float)awidth/(float)aheight;
		
		surfacewidth=awidth;
		surfaceheight=aheight;
		
		// The shorter screen side gets MAXSIZE; e.g. 1080x1920 gives aspect 0.5625, so maxx=4 and
		// maxy≈7.11.
		if (aheight>awidth) {
			// portrait; bound on x
			maxx=MAXSIZE;
			maxy=maxx/aspect;						
		} else {
			// landscape; bound on y
			maxy=MAXSIZE;
			maxx=maxy*aspect;						
		}
		
		// Vertical view angle that fits the floor's half-height plus one die width at the floor's
		// distance; with maxy=4 this is 2*atan2(5,29)≈19.6 degrees.
		float fovy=(float)(2*Math.toDegrees(Math.atan2(maxy+DICEWIDTH, EYEPOSZ+maxz)));
		App.debug("onSurfaceChanged width,height",awidth,aheight);
		App.debug("onSurfaceChanged aspect",aspect);
		
		// Set the view port
		agl.glViewport(0, 0, awidth, aheight);
		agl.glMatrixMode(GL10.GL_PROJECTION);
		agl.glLoadIdentity();
		// The far plane at twice the eye-to-floor distance keeps the whole box inside the view
		// volume.
		GLU.gluPerspective(agl, fovy, aspect, 0.1f, 2*(EYEPOSZ+maxz));
		
		// Bullet Physics 
		rb_wall_zm=wall_init(rb_wall_zm, 0,0,1, 0,0,-maxz);
		rb_wall_zp=wall_init(rb_wall_zp, 0,0,-1, 0,0,maxz);
		
		rb_wall_ym=wall_init(rb_wall_ym, 0,1,0, 0, -maxy,0);
		rb_wall_yp=wall_init(rb_wall_yp, 0,-1,0, 0, maxy,0);
		
		rb_wall_xm=wall_init(rb_wall_xm, 1,0,0, -maxx,0,0);
		rb_wall_xp=wall_init(rb_wall_xp, -1,0,0, maxx,0,0);
	  }

	  
	  /**
	   * Maps a touch in pixels to -1..+1 with y flipped, then compares it with each die's x/maxx
	   * and y/maxy, ignoring depth and perspective. For example, on a 1080-wide surface ax=810
	   * gives (810-540)/540=0.5. The start value of 1000 lets any die win, so null comes back only
	   * when no slot holds a die.
	   */
	  public MyDice getClosestDice(double ax,double ay) {

		  double tmpx=0.0;
		  double tmpy=0.0;
		  if (surfacewidth!=0) {
			  tmpx=(ax-surfacewidth/2)/(surfacewidth/2); // Value in -1..+1
		  }
		  if (surfaceheight!=0) {
			  tmpy=(surfaceheight/2-ay)/(surfaceheight/2); // Value in -1..+1
		  }
		  MyDice minDice=null;

		  double minDist=1000;
		  
		  for(int i = 0; i<6; i++) {
				MyDice d=dice[i];
				if (d!=null) {
					RigidBody b=dicebody[i];
					Transform t = new Transform();	
					b.getMotionState().getWorldTransform(t);

					double x=t.origin.x/maxx;
					double y=t.origin.y/maxy;
					double dist = Math.hypot(x-tmpx, y-tmpy);
					if (dist<minDist) {
						minDist=dist;
						minDice=d;
					}
			 }
		  }
		  
		  
		  return minDice;	  
	  }
	  
	  
	  /**
	   * A body that has gone to sleep does not react to a new gravity until activated, so every
	   * present die is woken.
	   */
	  public void setGravity(Vector3f ag) {
		  bullet.setGravity(ag);

		  // make sure all objects 'wake up'
		  for(int i = 0; i<6; i++) {
			  if (dicebody[i]!=null) {
				  dicebody[i].activate();
			  }
		  }
	  }
	  
	  /**
	   * Only records the request; it takes effect in the next onDrawFrame.
	   */
	  public void setCommand(int acommand,int acolor,int anwhite,int anred,float ax,float ay) {
		  this.command=acommand;
		  this.command_param_color=acolor;
		  this.command_param_nwhite=anwhite;
		  this.command_param_nred=anred;
		  this.command_param_x=ax;
		  this.command_param_y=ay;
	  }
	  
	  /**
	   * The styles are read only when a die is created, so existing dice keep their look until
	   * rebuilt.
	   */
	  public void setPrefs(int anA,int anB,int apref_dice_A_style,int apref_dice_B_style,
			  boolean apref_dice_sounds,boolean apref_dice_vibrate) {
		  this.n_dice_A=anA;
		  this.n_dice_B=anB;
		  this.pref_dice_A_style=apref_dice_A_style;
		  this.pref_dice_B_style=apref_dice_B_style;
		  this.pref_dice_sounds=apref_dice_sounds;
		  this.pref_dice_vibrate=apref_dice_vibrate;
	  }

	  
	  /**
	   * Creates or removes the die in slot ai. Enabling a slot that already has a die keeps that
	   * die, even if its color differs from acolor.
	   */
	  private void die_set(int ai,boolean aenable,int acolor) {
	
		  if (aenable) {
			  // Must exist. If not, create
			  if (dice[ai]==null) {
				  App.debug("Die set: Die "+ai+" creating");
				  // Start position: x in [0, maxx-0.5), y in (-(maxy-0.5), maxy-0.5), z in [0,
				  // maxz-0.5).
				  float x=((maxx-DICEWIDTH/2)*r.nextFloat());
				  float y=((maxy-DICEWIDTH/2)*(2*r.nextFloat() - 1));
				  float z=((maxz-DICEWIDTH/2)*r.nextFloat());
								
				  Vector3f localInertia = new Vector3f(1,1,1);
				  diceShape[ai]=new BoxShape(new Vector3f(DICEWIDTH/2,DICEWIDTH/2,DICEWIDTH/2));
				  // Overwrites the placeholder (1,1,1) with the cube's real inertia for MASS.
				  diceShape[ai].calculateLocalInertia(MASS,localInertia);
				  
				  diceTransform[ai] = new Transform();
				  diceTransform[ai].setIdentity();
				  diceTransform[ai].origin.set(new Vector3f(x,y,z));
				  diceMotionState[ai] = new DefaultMotionState(diceTransform[ai]);
				  dicecInfo[ai] = new RigidBodyConstructionInfo(MASS,diceMotionState[ai],diceShape[ai],localInertia);
				  dicebody[ai] = new RigidBody(dicecInfo[ai]);
				  bullet.addRigidBody(dicebody[ai]);
	    			
				  dice[ai]=new MyDice(context,DICEWIDTH,x,y,z,
			        		  acolor==MyDice.COLOR_WHITE?pref_dice_A_style:pref_dice_B_style,acolor);
			  } else {
				  App.debug("Die set: Die "+ai+" <> null");
			  }
		  } else {
			  if (dice[ai]!=null) {
				  App.debug("Die set: Die "+ai+" destroying");
				  App.debug("Destroying die "+ai);
				  // The body leaves the world before both references are dropped; the shape and
				  // transform entries stay in place and are replaced when the slot is next
				  // created.
				  bullet.removeRigidBody(dicebody[ai]);
				  dicebody[ai]=null;		    		
				  dice[ai]=null;		    		  
			  } else {
				  App.debug("Die set: Die "+ai+" = null");
			  }
		  }
	  }
	  
	  /**
	   * Removing and then re-adding with the saved color rebuilds each present die at a fresh
	   * random position.
	   */
	  private void dice_reset() {
		  App.debug("MyDiceRenderer.dice_reset");
		  for(int i = 0; i<6; i++) {		      		 
			  boolean tmpEnabled=false;
			  int tmpColor=-1;
			  if (dice[i]!=null) {
				  tmpEnabled=true;
				  tmpColor=dice[i].color;
			  }
			  die_set(i,false,tmpColor);	// recreate
			  die_set(i,tmpEnabled,tmpColor);
		  }					      	
	  }

	  /**
	   * Clears all six slots, then fills whites from slot 0 and reds from slot 3; for example, 2
	   * white and 1 red fill slots 0, 1 and 3.
	   */
	  private void dice_init(int awhite,int ared) {
		  App.debug("MyDiceRenderer.dice_init");
		  
		  n_dice_A=awhite;
		  n_dice_B=ared;
		  int i;
		  for(i = 0; i<6; i++) {		      		 
			  die_set(i,false,-1);
		  }

		  for(i = 0; i<awhite; i++) {    			    		    		
			  die_set(i,true,MyDice.COLOR_WHITE);
		  }

		  for(i = 0; i<ared; i++) {    			    		    		
			  die_set(i+3,true,MyDice.COLOR_RED);
		  }

	  }

	  /**
	   * Unlike dice_init, dice that already exist keep their place, and only the slots that should
	   * change are created or removed. For example, with 2 white and 1 red, slots 0 and 1 are
	   * enabled, slot 2 is removed, slot 3 is enabled, and slots 4 and 5 are removed.
	   */
	  private void dice_check(int awhite,int ared) {
		  if (awhite!=COUNT_ANY) { 
			  n_dice_A=awhite;
		  }
		  if (ared!=COUNT_ANY) { 
			  n_dice_B=ared;
		  }

		  // A stored COUNT_ANY is treated as zero dice of that color.
		  if (n_dice_A==COUNT_ANY) {
			  n_dice_A=0;
		  }
		  if (n_dice_B==COUNT_ANY) {
			  n_dice_B=0;
		  }
		  
		  int i;
		  for(i = 0; i<n_dice_A; i++) {    			    		    		
			  die_set(i,true,MyDice.COLOR_WHITE);
		  }
		  // With no red dice, every slot after the last white is removed, including slots 3 to 5.
		  if (n_dice_B==0) {
			  for(i = n_dice_A; i<6; i++) {    			    		    		
				  die_set(i,false,-1);
			  }
		  } else {
			  for(i = n_dice_A; i<3; i++) { // delete whites UP TO 3     			    		    		
				  die_set(i,false,-1);
			  }
			  for(i=0;i<n_dice_B;i++) { // enable all reds up to n_dice_B
				  die_set(i+3,true,MyDice.COLOR_RED);
			  }
			  for(i=n_dice_B;i<3;i++) { // delete reds above n_dice_B
				  die_set(i+3,false,-1);
			  }
		  }		      	
	  }
	  
	// Bullet physics	
	
	public RigidBody wall_init(RigidBody arb,float nx,float ny,float nz, float tx,float ty,float tz) {
		  // Mass 0 with zero inertia makes the plane a static body that never moves.
		  if (arb!=null)
			  bullet.removeRigidBody(arb); // remove old
	 		
			
		  // The plane passes through the body's origin, so its place is set by the translation
		  // below.
		  StaticPlaneShape s=new StaticPlaneShape(new Vector3f(nx,ny,nz),0.0f);
		  Transform t = new Transform();
		  t.setIdentity();
		  t.origin.set(new Vector3f(tx,ty,tz));
		  DefaultMotionState ms = new DefaultMotionState(t);
		  RigidBodyConstructionInfo rbci = new RigidBodyConstructionInfo(0, ms, s, new Vector3f(0,0,0));
		  rbci.friction=WALL_FRICTION;
		  RigidBody newBody = new RigidBody(rbci);
		  bullet.addRigidBody(newBody);
		  
		  return newBody;
	  }
	
	  /**
	   * Lifts the die one width, capped at maxz-1 (z=3.5 would reach 4.5 and is held to 3), and
	   * launches it. vx=-1.5*x pushes it back toward x=0 (x=2 gives vx=-3); vy lies in [15,30), vz
	   * in [4.5,9), and each spin axis in [-30,30).
	   */
	  private void die_roll(MyDice adice,RigidBody abody) {
		  float oldx;
		  float oldz;

		  if (adice!=null) {
			  // Try to activate so we have the correct OBB 
			  abody.activate(true);
			  
			  // Move the die up
			  Transform t = new Transform();	
			  abody.getMotionState().getWorldTransform(t);
			  // save old x and z
			  oldx=t.origin.x;
			  oldz=t.origin.z;
		  
			  // Place higher
			  t.origin.z=1*DICEWIDTH+oldz;
			  if (t.origin.z>(maxz-1.0f*DICEWIDTH)) {
				  t.origin.z=maxz-1*DICEWIDTH;
			  }

			  // Both are set because the drawing code reads the motion state while the simulation
			  // uses the center-of-mass transform.
			  abody.getMotionState().setWorldTransform(t);
			  abody.setCenterOfMassTransform(t);
			  
			  abody.activate(true);
			  
			  float vx=-1.5f*oldx;
			  float vy=MAXLINEARVELOCITY*(0.5f*r.nextFloat()+0.5f);
			  float vz=9.0f*(0.5f*r.nextFloat()+0.5f);
			  float fx=MAXANGULARVELOCITY*(2*r.nextFloat() - 1);
			  float fy=MAXANGULARVELOCITY*(2*r.nextFloat() - 1);
			  float fz=MAXANGULARVELOCITY*(2*r.nextFloat() - 1);
			  abody.setLinearVelocity(new Vector3f(vx,vy,vz));
			  abody.setAngularVelocity(new Vector3f(fx,fy,fz));

			  // activate(true) forces the body awake so the new velocities take effect on the next
			  // step.
			  abody.activate(true);
		  }
	  }
	  
	  /**
	   * Like the unbiased roll, but the throw follows a direction with each component clamped to
	   * [-1,1]. For example, abiasx=0.5 gives vx in [7.5,15). Spin scales with the larger absolute
	   * bias, so a (0,0) bias lifts the die with no sideways speed and no spin.
	   */
	  private void die_roll(MyDice adice,RigidBody abody,float abiasx,float abiasy) {
		  float oldz;

		  if (adice!=null) {
			  if (abiasx>1.0f) {
				  abiasx=1.0f;
			  } else if (abiasx<-1.0f) {
				  abiasx=-1.0f;
			  }
			  if (abiasy>1.0f) {
				  abiasy=1.0f;
			  } else if (abiasy<-1.0f) {
				  abiasy=-1.0f;
			  }
			  
			  // Try to activate so we have the correct OBB 
			  abody.activate(true);
			  
			  // Move the die up
			  Transform t = new Transform();	
			  abody.getMotionState().getWorldTransform(t);
			  // save old z
			  oldz=t.origin.z;

			  // The lift here is half a unit rather than a full die width.
			  t.origin.z=0.5f+oldz;
			  if (t.origin.z>(maxz-1.0f*DICEWIDTH)) {
				  t.origin.z=maxz-1*DICEWIDTH;
			  }

			  abody.getMotionState().setWorldTransform(t);
			  abody.setCenterOfMassTransform(t);
			  
			  abody.activate(true);
			  
			  float vx=MAXLINEARVELOCITY*abiasx*(0.5f*r.nextFloat()+0.5f);
			  float vy=MAXLINEARVELOCITY*abiasy*(0.5f*r.nextFloat()+0.5f);
			  float vz=9.0f*(0.5f*r.nextFloat()+0.5f);
			  float amaxbias=Math.max(Math.abs(abiasx),Math.abs(abiasy));
			  float fx=MAXANGULARVELOCITY*amaxbias*(2*r.nextFloat() - 1);
			  float fy=MAXANGULARVELOCITY*amaxbias*(2*r.nextFloat() - 1);
			  float fz=MAXANGULARVELOCITY*amaxbias*(2*r.nextFloat() - 1);
			  abody.setLinearVelocity(new Vector3f(vx,vy,vz));
			  abody.setAngularVelocity(new Vector3f(fx,fy,fz));

			  abody.activate(true);
		  }
	  }
	  
	  /**
	   * acolor COLOR_ANY rolls every die; otherwise only dice of that color.
	   */
	  private void dice_roll(int acolor) {
		  for(int i = 0; i<6; i++) {
			  MyDice d=dice[i];
			  if (d!=null) {
				  if ((acolor==MyDice.COLOR_ANY) ||
						  (acolor==d.color)
						  ) {
					  die_roll(d,dicebody[i]);
				  }
			  }
		  }
	  }

	  /**
	   * Same color filter as the unbiased version; each die_roll call clamps the bias on its own.
	   */
	  private void dice_roll(int acolor,float abiasx,float abiasy) {
		  for(int i = 0; i<6; i++) {
			  MyDice d=dice[i];
			  if (d!=null) {
				  if ((acolor==MyDice.COLOR_ANY) ||
						  (acolor==d.color)
						  ) {
					  die_roll(d,dicebody[i],abiasx,abiasy);
				  }
			  }
		  }
	  }
				
	  @Override
	  public void onDrawFrame(GL10 agl){

		  long dt;

		  // Adjust time
		  long curttime_msec=System.currentTimeMillis();
		  // The extra millisecond keeps the step above zero; e.g. 16 ms since the last frame gives
		  // a 17 ms step.
		  dt=curttime_msec-lasttime_msec+1;
		  lasttime_msec=curttime_msec;
		  lastdt=dt;

		  // process pending command
		  switch (this.command) {
		  	case COMMAND_DICE_INIT:
		  		dice_init(command_param_nwhite,command_param_nred);					
		  		break;
		  	case COMMAND_DICE_CHECK:
		  		dice_check(command_param_nwhite,command_param_nred);					
	    		break;
		  	case COMMAND_DICE_ROLL:
		  		// Both roll commands first bring the dice to the requested counts so that newly
		  		// added dice are thrown too.
		  		dice_check(command_param_nwhite,command_param_nred);
		  		dice_roll(command_param_color);					
	    		break;
		  	case COMMAND_DICE_ROLLBIAS:
		  		dice_check(command_param_nwhite,command_param_nred);
		  		dice_roll(command_param_color,
		  				command_param_x,
		  				command_param_y);
		  		break;			  		
		  }
		  command=COMMAND_NONE;
		  
		  // Step physics
		  bullet.stepSimulation(1.0f*lastdt/1000.0f,10,1.0f/40.0f);
		  

		  // Contacts
		  if (
			  pref_dice_sounds
			  || pref_dice_vibrate
		  ) {
			  contact_nwall=0;
			  contact_impwall=0.0f;
			  contact_ndice=0;
			  contact_impdice=0.0f;

			  Dispatcher disp = bullet.getDispatcher();    		
			  int numManifolds = disp.getNumManifolds();
			  for (int i=0;i<numManifolds;i++) {
				  PersistentManifold contactManifold = disp.getManifoldByIndexInternal(i);
				  CollisionObject obA = (CollisionObject)contactManifold.getBody0();
				  CollisionObject obB = (CollisionObject)contactManifold.getBody1();

				  int numContacts = contactManifold.getNumContacts();
				  for (int j=0;j<numContacts;j++) {		    		  
					  ManifoldPoint pt = contactManifold.getContactPoint(j);
					  // Only penetrating points with lifeTime up to 1, i.e. just created, are
					  // counted, so each impact is counted once rather than every frame while dice
					  // rest.
					  if ( (pt.getDistance() < 0.f) && (pt.lifeTime<=1))
					  {
						  // Determine if contact is between two dice, or between a die and a wall
						  if (
								  ((obA==dicebody[0]) || (obA==dicebody[1]) || (obA==dicebody[2]) || (obA==dicebody[3]) || (obA==dicebody[4]) || (obA==dicebody[5]))
								  &&
								  ((obB==dicebody[0]) || (obB==dicebody[1]) || (obB==dicebody[2]) || (obB==dicebody[3]) || (obB==dicebody[4]) || (obB==dicebody[5]))
								  ) {
							  // A contact between two die bodies counts as dice-on-dice; any pair
							  // that involves something else, such as a wall plane, counts as a
							  // wall hit.
							  contact_ndice++;
							  contact_impdice+=pt.appliedImpulse;			    				  
						  } else {
							  contact_nwall++;
							  contact_impwall+=pt.appliedImpulse;			    				  
						  }
					  }
				  }
			  }
		  } else {
			  // With sounds and vibration both off, the counts are zeroed so the effect code below
			  // does nothing.
			  contact_ndice=0;
			  contact_nwall=0;
		  }
		
		  agl.glMatrixMode(GL10.GL_MODELVIEW);
		  agl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
		  	
		  // Walks every body in the world; wall planes match no slot and are skipped.
		  for (int j=bullet.getNumCollisionObjects()-1;j>=0;j--) {
			  MyDice d=null;
			  CollisionObject obj = bullet.getCollisionObjectArray().getQuick(j);
			  RigidBody body = RigidBody.upcast(obj);
			  if ((body!=null) && (body.getMotionState()!=null)) {
				  for (int i=0;i<6;i++) {
					  if (body==dicebody[i]) {
						  d=dice[i];
						  break;
					  }
				  }
			  }
			  
			  if (d!=null) {
				  Transform trans = new Transform();
				  body.getMotionState().getWorldTransform(trans);
				  
				  Matrix3f basis=trans.basis;
				  Vector3f origin=trans.origin;
				  
				  // Column-major model matrix for OpenGL
				  d.Rt[00]=basis.m00; d.Rt[04]=basis.m01; d.Rt[ 8]=basis.m02; d.Rt[12]=origin.x;
				  d.Rt[01]=basis.m10; d.Rt[05]=basis.m11; d.Rt[ 9]=basis.m12; d.Rt[13]=origin.y;
				  d.Rt[02]=basis.m20; d.Rt[06]=basis.m21; d.Rt[10]=basis.m22; d.Rt[14]=origin.z;
				  d.Rt[03]=0.0f;      d.Rt[07]=0.0f;      d.Rt[11]=0.0f;      d.Rt[15]=1.0f;	    		
				  				  
				  // check whether the die has left the box
				  if ((origin.x>(1.0f*maxx))||(origin.x<(-1.0f*maxx))||
				      (origin.y>(1.0f*maxy))||(origin.y<(-1.0f*maxy))||
				      (origin.z>(1.0f*maxz))||(origin.z<(-1.0f*maxz))) {
					  check_nout++;
				    		 
					  if (origin.x>maxx) {
						  App.debug("onDrawFrame: x>maxx ",origin.x,maxx);						  
					  }
					  if (origin.x<(-maxx)) {
						  App.debug("onDrawFrame: x<-maxx ",origin.x,maxx);
					  }
					  if (origin.y>maxy) {
						  App.debug("onDrawFrame: y>MAXY ",origin.y,maxy);						  
					  }
					  if (origin.y<(-maxy)) {
						  App.debug("onDrawFrame: y<-MAXY ",origin.y,maxy);						  
					  }
					  if (origin.z>maxz) {
						  App.debug("onDrawFrame: z>MAXZ ",origin.z,maxz);						  
					  }
					  if (origin.z<(-maxz)) {
						  App.debug("onDrawFrame: z<-MAXZ ",origin.z,maxz);						  
					  }
					
					  if (check_nout>=10) {
					  }
				  } else {
					  check_nout=0;
				  }

				  // Each die starts from a fresh camera matrix before its own model matrix is
				  // multiplied in.
				  agl.glLoadIdentity();
		          GLU.gluLookAt(agl, 0.0f,0.0f,EYEPOSZ, 0f,0f,IMAGEPLANEPOSZ, 0.0f,1.0f,0.0f);
				  agl.glMultMatrixf(d.Rt,0);

				  d.draw(agl);
			  }

		  }

		// Exec sound events
		if (contact_nwall!=0) {
			// Wall hits can vibrate and play a sound, each gated by its own preference and
			// threshold; the summed impulse is also passed to the sound player.
			if (pref_dice_vibrate && (contact_impwall>VIBRATE_THRES_WALL)) {
				if (v!=null) {
					v.vibrate(VIBRATE_DUR);
				}
			}
			if (pref_dice_sounds && (contact_impwall>SOUND_THRES_WALL)) {
				// Play impact sound if above threshold
				if (soundplayer!=null) {
					soundplayer.play(R.raw.sounddice,contact_impwall);
				}
			}
		}		

			  // Dice-on-dice hits only play a sound; they never vibrate.
			  if (
				  (contact_ndice!=0)
				  && pref_dice_sounds
				  && (contact_impdice>SOUND_THRES_DICE)) {
				  // Play impact sound if above threshold
				  if (soundplayer!=null) {
					  soundplayer.play(R.raw.sounddice_dice,contact_impdice);
				  }
			  }
		
		
		
		agl.glFlush();
		
	  }    	    
	  
}
