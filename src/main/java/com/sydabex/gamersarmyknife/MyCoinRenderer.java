/*
 * Simulates a tossed coin with JBullet physics inside a box of six static planes, draws it with
 * OpenGL ES 1.0 and shows a heads or tails caption once it settles. onSurfaceChanged sizes the box
 * from the viewport's aspect ratio, rebuilds the walls, then calls coin_init and coin_toss, so
 * every resize starts a fresh toss. onDrawFrame steps the world by elapsed wall-clock time, sums
 * new contact impulses for sound and vibration, copies the body's transform into the coin's
 * matrix, draws it and reads the face from the body's orientation. coinstate is shared across
 * these calls: coin_init sets COIN_DONTCARE, each toss sets COIN_DONTKNOW, and the draw loop sets
 * COIN_HEAD or COIN_TAIL.
 */
package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Vibrator;

import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.dispatch.CollisionConfiguration;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.CylinderShapeZ;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

class MyCoinRenderer implements GLSurfaceView.Renderer {
        static final float MASS = 1f;
        static final float COINRADIUS = 1.5f;
        static final float COINHEIGHT = 0.2f;
        static final float MAXSIZE = 5.0f;
        static final float TEXTHEIGHT = 0.8f;
        /**
         * Half-extents of the box the coin moves in. onSurfaceChanged replaces maxx and maxy,
         * while maxz stays 5, so the floor is always at z = -5.
         */
        float maxx  = 5.0f;
		float maxy = 5.0f;
		float maxz = 5.0f;

        // Surface
		static final float EYEPOSZ = 25.0f;
		static final float IMAGEPLANEPOSZ = 5.0f;

		// Friction
		static final float FRICTION_HIT = 20f; // bodies hit friction
		static final float FRICTION_DAMPING_LINEAR = 0.2f;
		static final float FRICTION_DAMPING_ANGULAR = 0.2f;
		static final float FRICTION_WALL = 1.0f;

		// Cap
		static final float MAXLINEARVELOCITY = 10.0f;
		static final float MAXANGULARVELOCITY = 40.0f;

		/**
		 * Static, so every renderer instance shares the last player the constructor created.
		 */
		private static MySoundPlayer sp = null;
		// Sounds
		static final int SOUND_THRES_WALL = 1;
		public boolean pref_coin_sounds;

		// Vibrations
		static final int VIBRATE_THRES_WALL = 5;
		/**
		 * Passed to Vibrator.vibrate, which takes milliseconds.
		 */
		static final int VIBRATE_DUR = 8;
		public boolean pref_coin_vibrate;

	/**
	 * Material applied just before the result caption is printed.
	 */
	float[] mattAmbient={0.6f, 0.6f, 0.6f, 1.0f};
	float[] mattDiffuse={0.6f, 0.6f, 0.6f, 1.0f};
	float[] mattSpecular={1.0f, 1.0f, 1.0f, 1.0f};
	float[] mattEmission={0.6f, 0.6f, 0.6f, 1.0f};
	float mattShinning=64f;

    Context mContext = null;
	Handler mh = null;

	MyCoin coin = null;
	RigidBody coinbody = null;

	RigidBody rb_wall_xm=null;
	RigidBody rb_wall_xp=null;

	RigidBody rb_wall_ym=null;
	RigidBody rb_wall_yp=null;

	RigidBody rb_wall_zm=null;
	RigidBody rb_wall_zp=null;

	DiscreteDynamicsWorld bullet = null;
     /**
     * Random number generator for the tosses
     */
     Random r = new Random();
    private MyTextureFont tf = null;

    /**
     * Time of the previous frame and the gap to it, both in milliseconds; onDrawFrame converts
     * lastdt to seconds for the physics step.
     */
    long lasttime_msec = 0;
    long lastdt = 0;

	/**
	 * Number and summed impulse of contacts that began during the current step. They are
	 * recomputed every frame and read at its end.
	 */
	int contact_nwall = 0;
	float contact_impwall = 0;

	public static final int COIN_HEAD = 1;
	public static final int COIN_TAIL = 2;
	/**
	 * COIN_DONTKNOW means a toss is in flight and a result is awaited; COIN_DONTCARE means no toss
	 * has been made, so no resting check runs.
	 */
	public static final int COIN_DONTKNOW = -1;
	public static final int COIN_DONTCARE = -2;
	public int coinstate = COIN_DONTCARE;
	public int pref_coin_style;
	Vibrator v = null;
     /**
      * Builds only the physics world. Walls and the coin are added later in onSurfaceChanged, so
      * coin_toss must not be called before the first surface change.
      */
     public MyCoinRenderer(Context context, Handler h) {
        super();
         mContext = context;
		 mh = h;

    	lasttime_msec  = System.currentTimeMillis();
    	lastdt = 0;

		sp=new MySoundPlayer(mContext, true);
		sp.addSound(R.raw.sounddice_dice);

		v=(Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Init bullet physics
        CollisionConfiguration collisionConfiguration = new DefaultCollisionConfiguration();
        CollisionDispatcher cd = new CollisionDispatcher(collisionConfiguration);

        // Broadphase bounds of ±15. A 16:9 landscape screen gives maxx ≈ 8.9, which still fits
        // inside them.
        Vector3f worldAabbMin = new Vector3f(-15, -15, -15);
        Vector3f worldAabbMax = new Vector3f(15, 15, 15);
        int maxProxies = 1024;
        AxisSweep3 overlappingPairCache = new AxisSweep3(worldAabbMin,
				worldAabbMax, maxProxies);
        SequentialImpulseConstraintSolver solver = new SequentialImpulseConstraintSolver();
        bullet = new DiscreteDynamicsWorld(cd, overlappingPairCache, solver,
				collisionConfiguration);
        // Gravity points along -z, away from the camera, so the coin falls onto the floor plane at
        // z = -maxz.
        bullet.setGravity(new Vector3f(0.0f, 0.0f, -9.8f));
	}

	public void setcoinstate(int newstate) {
		coinstate = newstate;
	}
    
    /**
     * Removes any previous coin body first, so repeated calls leave exactly one coin in the world.
     */
    public void coin_init() {
    	if(coin != null) {
    		bullet.removeRigidBody(coinbody);

    		coinbody = null;
    		coin = null;
	    }

    	float x = 0f;
	    float y = 0f;
        // The floor is at -5 and the cylinder's half-height is 0.1, so a centre at -4.8 starts the
        // coin 0.1 above the floor.
        float z = -maxz+COINHEIGHT;

        // Create cylinder shape
    	CollisionShape coinShape = new CylinderShapeZ(new Vector3f(COINRADIUS, COINRADIUS, COINHEIGHT/2.0f));

        // Create rigid body
		Transform transform = new Transform();
		transform.setIdentity();

		Vector3f localInertia = new Vector3f(1, 1, 1);
		// calculateLocalInertia overwrites the (1, 1, 1) placeholder with the cylinder's real
		// inertia for the given mass.
		coinShape.calculateLocalInertia(MASS, localInertia);

		transform.origin.set(new Vector3f(x, y, z));
		// A 180° turn about z. The coin stays flat with m22 = 1, which the draw loop reads as
		// heads.
		transform.basis.set(new Matrix3f(-1f, 0f, 0f,
				                          0f, -1f, 0f,
				                          0f, 0f, 1f));

		DefaultMotionState coinMotionState = new DefaultMotionState(transform);
		RigidBodyConstructionInfo rbci = new RigidBodyConstructionInfo(MASS,
				coinMotionState, coinShape, localInertia);
		coinbody = new RigidBody(rbci);
		coinbody.setFriction(FRICTION_HIT);
		coinbody.setDamping(FRICTION_DAMPING_LINEAR, FRICTION_DAMPING_ANGULAR);
		bullet.addRigidBody(coinbody);

        coin = new MyCoin(mContext, COINRADIUS, COINHEIGHT, x, y, z, pref_coin_style);

	    // COIN_DONTCARE suppresses any result until a toss happens, and check_nout restarts for
	    // the new body.
	    setcoinstate(COIN_DONTCARE);

	    check_nout=0;
    }

    /**
     * Adds a static infinite plane whose normal points into the box, placed by translating the
     * origin. For example, the floor uses normal (0, 0, 1) at z = -maxz. The old wall is removed
     * first so a surface change does not stack duplicate planes.
     */
    public RigidBody wall_init(RigidBody oldWall,
    		float nx, float ny, float nz,
    		float tx, float ty, float tz) {

        if(oldWall != null) bullet.removeRigidBody(oldWall);

        // Create wall
    	CollisionShape wall = new StaticPlaneShape(new Vector3f(nx, ny, nz), 0.0f);

        // Create rigid body
		Transform transform = new Transform();
		transform.setIdentity();
		transform.origin.set(new Vector3f(tx, ty, tz));

		DefaultMotionState wallMotionState = new DefaultMotionState(transform);
		// Zero mass and zero inertia make Bullet treat the plane as static.
		RigidBodyConstructionInfo rbci = new RigidBodyConstructionInfo(0.0f,
				wallMotionState, wall, new Vector3f(0.0f, 0.0f, 0.0f));
		rbci.friction=FRICTION_WALL;
		RigidBody newWall = new RigidBody(rbci);
		bullet.addRigidBody(newWall);

		return(newWall);
    }

	/**
	 * Toss with random spin: the coin is lifted, pushed back toward the centre and spun mostly
	 * about the x axis. The body is force-activated so a sleeping coin responds.
	 */
	public void coin_toss() {
    	// Move coin up in Z axis, push it back towards the center and spin it

    	coinbody.activate(true);

    	Transform transform = new Transform();
    	coinbody.getMotionState().getWorldTransform(transform);

    	float oldx = transform.origin.x;
    	float oldy = transform.origin.y;
        float oldz = transform.origin.z;

    	// Lifts the coin by COINRADIUS but never above z = 1.5. A coin resting at -4.8 restarts at
    	// -3.3.
    	transform.origin.z = oldz + COINRADIUS;
    	if(transform.origin.z > COINRADIUS) transform.origin.z = COINRADIUS;
    	coinbody.getMotionState().setWorldTransform(transform);
		// The new pose is written to both the motion state and the body itself, so drawing and
		// simulation agree immediately.
		coinbody.setCenterOfMassTransform(transform);

    	// Pulls the coin back toward the centre: a coin at x = 2 gets vx = -1.
    	float vx = -0.5f*oldx;
    	float vy = -0.5f*oldy;
    	float vz = MAXLINEARVELOCITY*(0.5f+0.5f*r.nextFloat());

    	// Strong spin about x in [20, 40) flips the coin; the small y and z spins in [-8, 8) vary
    	// the result.
    	float fx = MAXANGULARVELOCITY*(0.5f+0.5f*r.nextFloat());
    	float fy = 8.0f*(2.0f*r.nextFloat()-1.0f);
    	float fz = 8.0f*(2.0f*r.nextFloat()-1.0f);
 
    	coinbody.setLinearVelocity(new Vector3f(vx,vy,vz));
    	coinbody.setAngularVelocity(new Vector3f(fx,fy,fz));      	

    	coinbody.activate(true);

    	setcoinstate(COIN_DONTKNOW);
	}

	/**
	 * Toss steered by a direction (Xn, Yn). Lift and centring match coin_toss, but linear speed is
	 * biased toward that direction and the main spin axis is turned perpendicular to it.
	 */
	public void coin_toss(float Xn, float Yn) {
    coinbody.activate(true);

    Transform transform = new Transform();
    coinbody.getMotionState().getWorldTransform(transform);

    float oldx = transform.origin.x;
    float oldy = transform.origin.y;
    float oldz = transform.origin.z;

    transform.origin.z = oldz + COINRADIUS;
    if(transform.origin.z > COINRADIUS) transform.origin.z = COINRADIUS;
    coinbody.getMotionState().setWorldTransform(transform);
    coinbody.setCenterOfMassTransform(transform);

    // 0.1 × MAXLINEARVELOCITY is 1, so Xn = 1 adds between 0.5 and 1 to vx on top of the centring
    // term.
    float vx = (float)(-0.5f*oldx + Xn*0.1*MAXLINEARVELOCITY*(0.5f+0.5f*r.nextFloat()));
    float vy = (float)(-0.5f*oldy + Yn*0.1*MAXLINEARVELOCITY*(0.5f+0.5f*r.nextFloat()));
    float vz = MAXLINEARVELOCITY*(0.5f+0.5f*r.nextFloat());

    // The spin axis (-Yn, Xn) is perpendicular to the drag, so the coin rolls over in the drag
    // direction. Xn = 1, Yn = 0 gives fy in [20, 40) and fx = 0.
    float fx = -Yn*MAXANGULARVELOCITY*(0.5f+0.5f*r.nextFloat());
    float fy = Xn*MAXANGULARVELOCITY*(0.5f+0.5f*r.nextFloat());
    float fz = 4.0f*(2.0f*r.nextFloat()-1.0f);

    coinbody.setLinearVelocity(new Vector3f(vx,vy,vz));
    coinbody.setAngularVelocity(new Vector3f(fx,fy,fz));

    coinbody.activate(true);

    setcoinstate(COIN_DONTKNOW);
	}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
       gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
       gl.glClearDepthf(1.0f);
       gl.glEnable(GL10.GL_DEPTH_TEST);
       gl.glEnable(GL10.GL_CULL_FACE);
       gl.glDepthFunc(GL10.GL_LEQUAL);
       gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
       gl.glShadeModel(GL10.GL_SMOOTH);
       gl.glDisable(GL10.GL_DITHER);
 
      gl.glEnable(GL10.GL_LIGHTING);
      gl.glEnable(GL10.GL_LIGHT0);
      float[] LightAmbient={0.1f, 0.1f, 0.1f, 0.01f};
      float[] LightDiffuse={0.1f, 0.1f, 0.1f, 0.01f};
      float[] LightSpecular={1.0f, 1.0f, 1.0f, 1.0f};
      float[] LightPosition={ 0f, 0f, maxz, 1.0f};

      gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, LightAmbient, 0);
      gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, LightDiffuse, 0);
      gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, LightSpecular, 0);
      gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION,LightPosition, 0);

      // Clearing tf makes onDrawFrame rebuild the caption font with the new GL object on the next
      // frame.
      tf=null;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// Guards the aspect-ratio division against a zero height.
		if(h == 0) h = 1;
	
	    float aspectRatio = ((float)w)/((float)h);
	    float fov=0;	 
	    
	    // The shorter screen side gets MAXSIZE. Portrait 1080×1920 has aspect 0.5625, which gives
	    // maxx = 5 and maxy ≈ 8.89.
	    if(h>w) {
	    	maxx = MAXSIZE;
	    	maxy = maxx/aspectRatio;
	    } else {
			  maxy = MAXSIZE;
			  maxx = maxy*aspectRatio;
		}

	    // Frames the box's full height at the floor plane, which lies maxz + EYEPOSZ = 30 from the
	    // eye. With maxy = 8.89 that is about 2·atan(0.296) ≈ 33°.
	    fov = (float)(2.0*Math.toDegrees(Math.atan2(maxy, maxz+EYEPOSZ))); // line of sight to half of the Y side

	    App.debug("onSurfaceChanged width,height",w, h);
	    App.debug("onSurfaceChanged aspect", aspectRatio);

	    gl.glViewport(0, 0, w, h);

	    gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
	    
	    // The far plane at 60 is twice the eye-to-floor distance, so the whole box stays within
	    // the depth range.
	    GLU.gluPerspective(gl, fov, aspectRatio, 0.1f, 2.0f*(EYEPOSZ+maxz));
 
	    // Walls are rebuilt because maxx and maxy change with the aspect ratio.
	    rb_wall_zm = wall_init(rb_wall_zm, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, -maxz);
	    rb_wall_zp = wall_init(rb_wall_zp, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, maxz);

	    rb_wall_ym = wall_init(rb_wall_ym, 0.0f, 1.0f, 0.0f, 0.0f, -maxy, 0.0f);
	    rb_wall_yp = wall_init(rb_wall_yp, 0.0f, -1.0f, 0.0f, 0.0f, maxy, 0.0f);
	    
	    rb_wall_xm = wall_init(rb_wall_xm, 1.0f, 0.0f, 0.0f, -maxx, 0.0f, 0.0f);
	    rb_wall_xp = wall_init(rb_wall_xp, -1.0f, 0.0f, 0.0f, maxx, 0.0f, 0.0f);

	    coin_init();
	    coin_toss();
	}

	/**
	 * Wakes the coin so a gravity change moves a body that Bullet has put to sleep.
	 */
	public void setGravity(Vector3f gravity){
		bullet.setGravity(gravity);
		if(coinbody != null) {
			coinbody.activate();
		}
	}

   /**
    * Consecutive frames in which the coin centre lay outside the box. It is only logged, and it
    * resets as soon as the coin is back inside.
    */
   int check_nout = 0;

   @Override
    public void onDrawFrame(GL10 gl) {
	   int j;
   	   Transform trans = null;

      // Step simulation
      long curttime_msec = System.currentTimeMillis(); 
      // The added 1 ms keeps the step nonzero when two frames share a millisecond.
      lastdt = curttime_msec - lasttime_msec + 1; 
      lasttime_msec = curttime_msec;

      if(tf == null) {
          // Built lazily because it needs the GL object. The draw loop later prints caption 0 for
          // heads and caption 1 for tails.
          tf = new MyTextureFont(mContext, gl, coin.captions, 48, TEXTHEIGHT);
      }

      // With maxSubSteps = 1, Bullet advances at most one fixed 25 ms step per frame, so on slow
      // frames the simulation lags behind real time.
      bullet.stepSimulation(1.0f*lastdt/1000.0f,1,0.025f);

      if(pref_coin_sounds || pref_coin_vibrate) {
    	  int numManifolds = bullet.getDispatcher().getNumManifolds();

    	  contact_nwall = 0;
    	  contact_impwall = 0;

    	  // loop over all contact manifolds
    	  for (j = 0;j<numManifolds;j++) {
			  PersistentManifold contactManifold = bullet.getDispatcher().getManifoldByIndexInternal(j);
  	    	  int numContacts = contactManifold.getNumContacts();

  	    	  // loop over all contacts in contact manifold
  	    	  for (int k=0;k<numContacts;k++) {
  	    		  ManifoldPoint pt = contactManifold.getContactPoint(k);
  	    		  // Counts only penetrating points with lifeTime at most 1, i.e. contacts that are
  	    		  // new this step, so a coin lying still does not keep firing sound or vibration.
  	    		  if(pt.getDistance()<0.f) {
  	    			  if(pt.lifeTime <= 1) {
	    				  contact_nwall++;
	    				  contact_impwall+=pt.appliedImpulse;
  	    			  }
  	    		  }
  	    	  }
  	      }
      } else {
    	  contact_nwall = 0;
      }

      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	  gl.glLoadIdentity();
      GLU.gluLookAt(gl, 0.0f, 0.0f, EYEPOSZ,
			             0.0f, 0.0f, IMAGEPLANEPOSZ,
			             0.0f, 1.0f, 0.0f);

       // Walks every collision object but draws only the coin body; the walls are never drawn.
       for (j = bullet.getNumCollisionObjects() - 1; j >= 0; j--) {
                    MyCoin drawnObj = null;
                    CollisionObject obj = 
            		bullet.getCollisionObjectArray().getQuick(j);
                    RigidBody body = RigidBody.upcast(obj);
                    if (body != null) {
                        if (body.getMotionState() != null) {    
                        	if(body == coinbody) {
                        		drawnObj = coin;
                        	} 
                        }
                    }
                    
                    if (drawnObj != null) {
                    	trans = new Transform();
                    	MotionState motionState = body.getMotionState();
                    	motionState.getWorldTransform(trans);
                    	           	
                    	Matrix3f basis = trans.basis;
                    	Vector3f origin = trans.origin;

                    	// Copies Bullet's rotation and translation into a column-major OpenGL
                    	// matrix: each basis column fills a group of four entries, and the origin
                    	// fills entries 12 to 14.
                    	drawnObj.Rt[0] = basis.m00;
                    	drawnObj.Rt[4] = basis.m01;
                        drawnObj.Rt[8] = basis.m02;
                    	drawnObj.Rt[12] = origin.x;
                    	
                    	drawnObj.Rt[1] = basis.m10; 
                    	drawnObj.Rt[5] = basis.m11;
                    	drawnObj.Rt[9] = basis.m12;
                    	drawnObj.Rt[13] = origin.y;
                    	
                    	drawnObj.Rt[2] = basis.m20; 
                    	drawnObj.Rt[6] = basis.m21;
                    	drawnObj.Rt[10] = basis.m22;
                    	drawnObj.Rt[14] = origin.z;
                    	
                    	drawnObj.Rt[3] = 0.0f; 
                    	drawnObj.Rt[7] = 0.0f;
                    	drawnObj.Rt[11] = 0.0f;
                    	drawnObj.Rt[15] = 1.0f;

                        // Out of bounds check
                        if( (origin.x > 1.0*maxx) ||
                        	(origin.x < -1.0*maxx) ||
                        	(origin.y > 1.0*maxy) ||
                        	(origin.y < -1.0*maxy) ||
                        	(origin.z > 1.0*maxz) ||
                        	(origin.z < -1.0*maxz)  ) {
                        	
                        	check_nout++;

                            App.debug("onDrawFrame: check_nout=", check_nout);
                        		if(origin.x > maxx) App.debug("onDrawFrame: x>maxx ", origin.x, maxx);
                        		if(origin.x < -maxx) App.debug("onDrawFrame: x<-maxx ", origin.x, maxx);
                        		if(origin.y > maxy) App.debug("onDrawFrame: y>maxy ", origin.y, maxy);
                        		if(origin.y < -maxy) App.debug("onDrawFrame: y<-maxy ", origin.y, maxy);
                        		if(origin.z > maxz) App.debug("onDrawFrame: z>maxz ", origin.z, maxz);
                        		if(origin.z < -maxz) App.debug("onDrawFrame: z<-maxz ", origin.z, maxz);

                        		if(check_nout >= 10) {
                        			App.debug("onDrawFrame: check_nout>=10");
                        		}
                        } else {
                        		check_nout = 0;
                        }

                        // The model-view is reset to the camera each time before the coin's matrix
                        // is multiplied on.
                        gl.glLoadIdentity();
                        GLU.gluLookAt(gl, 0.0f, 0.0f, EYEPOSZ,
            			             0.0f, 0.0f, IMAGEPLANEPOSZ,
            			             0.0f, 1.0f, 0.0f);

                        gl.glPushMatrix();
                        gl.glMultMatrixf(drawnObj.Rt, 0);

                        drawnObj.draw(gl);
                        
                    	gl.glPopMatrix();
                    	
                    	
                    	// By operator precedence the test is (slow linear AND slow angular AND
                    	// low) OR asleep, so a body Bullet has deactivated always counts as
                    	// resting. "Low" means a centre below -maxz + COINRADIUS = -3.5, which
                    	// excludes a coin standing on its edge.
                    	if(coinstate != COIN_DONTCARE) {
                    		// Check if it is resting
                    		Vector3f linvel = new Vector3f();
                    		Vector3f angvel = new Vector3f();
                    		
                    		body.getLinearVelocity(linvel);
                    		body.getAngularVelocity(angvel);

                    		if( ((Math.abs(linvel.x)+Math.abs(linvel.y)+Math.abs(linvel.z)) < 1.0) &&
                    		    ((Math.abs(angvel.x)+Math.abs(angvel.y)+Math.abs(angvel.z)) < 4.0) &&
                    		     (origin.z < (-maxz+COINRADIUS) ) ||
                    			(!body.isActive()) ) {

                    			// Display "heads" or "tails"
                        		if(basis.m22 > 0.0f) {
                        			// Heads
                        			if(coinstate != COIN_HEAD) {
                        				setcoinstate(COIN_HEAD);
                        			}
                        		} else {
                        			// Tails
                        			if(coinstate != COIN_TAIL) {
                        				setcoinstate(COIN_TAIL);                        			
                        			}
                        		}
                    		}
                            // Render coin result

                            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, mattAmbient, 0);
                            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, mattDiffuse, 0);
                            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, mattSpecular, 0);
                            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, mattEmission, 0);
                            gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, mattShinning);

                            if(coinstate == COIN_HEAD) {
                        	   // The caption is drawn on the floor plane near the top edge of the
                        	   // view, using the font's rectangle size in world units.
                        	   tf.print(gl, 0, 0.0f, maxy-tf.mRectSizeUnits/2.0f, -maxz,
                        			        -1f, -1f, -1f);
                            } else if(coinstate == COIN_TAIL) {
                        	   tf.print(gl, 1, 0.0f, maxy-tf.mRectSizeUnits/2.0f, -maxz,
       			                        -1f, -1f, -1f);
                            }
                        }
                    } 
     }
      // contact_nwall is 0 when both preferences are off, so no feedback fires then.
      if(contact_nwall != 0) {
         if(pref_coin_vibrate) {
            if( (contact_impwall > VIBRATE_THRES_WALL ) &&
            		(v != null) ) {
      	      v.vibrate(VIBRATE_DUR);
            }
         }

         if(pref_coin_sounds) {
            if( (contact_impwall > SOUND_THRES_WALL )  &&
            		(sp != null) ) {
      		  // The summed impulse of this frame's new contacts is handed to the player with the
      		  // sound.
      		  sp.play(R.raw.sounddice_dice, contact_impwall);
            }
         }
      }
    }

 }
