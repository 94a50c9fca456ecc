/*
 * Simulates dealing cards from shuffled decks and draws them with OpenGL ES 1.x. The constructor
 * builds 54 cards and one card-sized quad. card_init fills the closed pile from the preference
 * fields, shuffling as it goes, and card_pick moves the top closed card to the open pile.
 * onDrawFrame fans the closed pile as card backs across the top row and the open pile face-up
 * across the bottom row, loading textures from assets. savestate and loadstate keep both piles in
 * a Bundle as card indexes.
 */
package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Vibrator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyCardRenderer implements GLSurfaceView.Renderer {

	/**
	 * Card size and spacing in world units; onSurfaceChanged sets the visible half-height to
	 * CARDHEIGHT+SEP = 253, so two rows of cards fit vertically.
	 */
	static final int CARDWIDTH = 167;
	static final int CARDHEIGHT = 243;
	static final int SEP = 10;

	/**
	 * Visible half-extents, recomputed in onSurfaceChanged and read by onDrawFrame to place cards.
	 */
	float maxx = CARDWIDTH+SEP;
	float maxy = CARDHEIGHT+SEP;

	/**
	 * Static, so each new renderer replaces the player shared by all instances.
	 */
	private static MySoundPlayer soundplayer = null;
	Context context = null;

	Random r = new Random();
	Vibrator v = null;

	public MyCardRenderer(Context acontext) {
		App.debug("RendererCard.RendererCard");

		context = acontext;

		soundplayer = new MySoundPlayer(context, false);
		soundplayer.addSound(R.raw.soundclick);
		soundplayer.addSound(R.raw.sounddida);
		soundplayer.addSound(R.raw.sounddidado);

		v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// 48 bytes is 4 vertices of 3 floats at 4 bytes each, in a direct native-order buffer as
		// the GL pointer calls need.
		ByteBuffer vbb = ByteBuffer.allocateDirect(48);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		// Integer division gives ±83 and ±121, so the quad is 166 by 242, centred on the origin,
		// in triangle-strip order.
		float vertices[] = {
				-CARDWIDTH/2,-CARDHEIGHT/2,0, // bottom left
				CARDWIDTH/2,-CARDHEIGHT/2,0, // bottom right
				-CARDWIDTH/2,CARDHEIGHT/2,0, // top left
				CARDWIDTH/2,CARDHEIGHT/2,0  // top right
		};
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);

		// V runs from 0 at the top because texImage2D uploads bitmap rows starting from the top.
		float texcoords[] = {
				0,1,// bottom left (V3)
				1,1, // bottom right (V1)
				0,0, // top left (V2)
				1,0  // top right (V4)
		};
		ByteBuffer tbb = ByteBuffer.allocateDirect(texcoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		texBuffer = tbb.asFloatBuffer();
		texBuffer.put(texcoords);
		((Buffer) texBuffer).position(0);

		texturesok = false;

		// Cards 0–51 are suits 1–4 with ranks 1–13; 52 and 53 get suit 0 with ranks 14 and 15.
		// Each card's index equals its array slot, which loadstate relies on.
		for (int i=0; i<13; i++) {
			cards[i] = new MyCard(i,1,i+1);
			cards[i+13] = new MyCard(i+13,2,i+1);
			cards[i+26] = new MyCard(i+26,3,i+1);
			cards[i+39] = new MyCard(i+39,4,i+1);
		}
		cards[52] = new MyCard(52,0,14);
		cards[53] = new MyCard(53,0,15);

		// pref_card_numdecks is still 0 here, so the piles stay empty until card_init runs again
		// after the preferences are set.
		card_init(true);
	}

	/**
	 * Each pile is stored as a count plus keys "closed0", "closed1" and so on, in list order, so
	 * the top of the closed pile stays last.
	 */
	public void savestate(Bundle astate) {
		astate.putInt("ncards",ncards);
		astate.putInt("nclosed",cards_closed.size());
		for (int i=0; i<cards_closed.size(); i++) {
			MyCard c = cards_closed.get(i);
			astate.putInt("closed" + Integer.toString(i) , c.index);
		}
		astate.putInt("nopenned",cards_openned.size());
		for (int i=0; i<cards_openned.size(); i++) {
			MyCard c = cards_openned.get(i);
			astate.putInt("openned" + Integer.toString(i),c.index);
		}
	}

	/**
	 * Entries are appended to the current piles in saved order and looked up in cards[], so they
	 * must be 0–53; Bundle.getInt gives 0 for absent keys, which adds nothing.
	 */
	public void loadstate(Bundle astate) {
		ncards = astate.getInt("ncards");
		int nclosed = astate.getInt("nclosed");
		for (int i=0; i<nclosed; i++) {
			int idx = astate.getInt("closed" + Integer.toString(i));
			MyCard c = cards[idx];
			cards_closed.add(c);
		}
		int nopenned = astate.getInt("nopenned");
		for (int i=0; i<nopenned; i++) {
			int idx = astate.getInt("openned" + Integer.toString(i));
			MyCard c = cards[idx];
			cards_openned.add(c);
		}
	}

	/**
	 * Copies cell (aix, aiy) of a sheet of card-sized cells; for example aix=2, aiy=1 takes source
	 * rect (334,243)-(501,486) into a new 167×243 bitmap.
	 */
	public Bitmap getsubimage(Bitmap asource, int aix, int aiy) {
		Bitmap b = Bitmap.createBitmap(CARDWIDTH, CARDHEIGHT, asource.getConfig());
		Canvas bc = new Canvas(b);
		bc.drawBitmap(asource,
				new Rect(
						aix*CARDWIDTH,
						aiy*CARDHEIGHT,
						(aix+1)*CARDWIDTH,
						(aiy+1)*CARDHEIGHT
						),
				new Rect(0,0,CARDWIDTH,CARDHEIGHT),
				null
				);
		return b;
	}

	/**
	 * Returns null when the asset cannot be opened or read.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		AssetManager assets = context.getAssets();
		Bitmap bitmap = null;
		try {
			InputStream istr = assets.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;

	private boolean texturesok;
	/**
	 * Slot 0 holds the card back; slot 1 is reused for every face-up card.
	 */
	private int[]		textureIDs = new int[2];

	/**
	 * Must run on the GL thread. It binds the name in slot apos, sets filters and uploads
	 * "svg-z-cards/<id>.png", then recycles the bitmap once GL holds the pixels.
	 */
	public void loadTexture(GL10 gl, int apos, int abitmapid) {
		// create a bitmap to be used as texture
		Bitmap b = getBitmapFromAsset(context,
				"svg-z-cards/"+Integer.toString(abitmapid)+".png");
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[apos]);
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
		b.recycle();
	}

	/**
	 * Piles hold references into this array, so with several decks the same MyCard object appears
	 * more than once.
	 */
	public MyCard[] cards = new MyCard[54];
	public List<MyCard> cards_closed = new ArrayList<MyCard>();
	public List<MyCard> cards_openned = new ArrayList<MyCard>();
	/**
	 * Total dealt by card_init; it stays fixed while cards move between piles, so the spacing in
	 * onDrawFrame holds for the whole round.
	 */
	public int ncards = 0;

	public boolean pref_card_use[] = new boolean[54];
	public boolean pref_card_sounds;
	public int pref_card_numdecks;

	public void card_init(boolean afirsttime) {
		App.debug("RendererCard.card_init");

		cards_closed.clear();
		cards_openned.clear();
		ncards = 0;

		// For example, two decks with all 54 cards enabled give ncards = 108.
		for (int ideck=0; ideck<pref_card_numdecks; ideck++)
			for (int i=0; i<54; i++) {
				if (pref_card_use[i]) {
					MyCard c = cards[i];
					int idx = 0;
					// Inserting at a random slot in 0..size shuffles the pile as it is built.
					if (cards_closed.size()>0)
						idx = r.nextInt(cards_closed.size()+1);
					cards_closed.add(idx,c);
					ncards++;
				}
			}

		// The shuffle sound plays only on a re-deal, not on the constructor's call.
		if (pref_card_sounds && !afirsttime)
			if (soundplayer!=null)
				soundplayer.play(R.raw.sounddida,1f);

		texturesok = false;
	}

	public void card_pick() {
		App.debug("RendererCard.card_pick");

		// The top of the closed pile is its last element.
		if (cards_closed.size()>0) {
			MyCard c = cards_closed.remove(cards_closed.size()-1);
			cards_openned.add(c);
			// Plays a click while cards remain and a different sound when the last card is taken.
			if (pref_card_sounds)
				if (soundplayer!=null)
					if (cards_closed.size()!=0)
						soundplayer.play(R.raw.soundclick,1f);
					else
						soundplayer.play(R.raw.sounddidado,1f);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 agl, EGLConfig aconfig) {
		App.debug("RendererCard.onSurfaceCreated");

		// Full Black Background
		agl.glClearColor(
				0,
				0,
				0,
				1);

		agl.glClearDepthf(1.0f); // depth buffer setup
		agl.glEnable(GL10.GL_DEPTH_TEST); // enables depth testing
		// The quad at z=0, seen from the eye at z=1, lies on the far plane at depth 1.0, the clear
		// value. LEQUAL lets it pass and lets later cards overwrite earlier ones, so higher
		// indices show on top.
		agl.glDepthFunc(GL10.GL_LEQUAL);
		agl.glHint(
				GL10.GL_PERSPECTIVE_CORRECTION_HINT,
				GL10.GL_NICEST // nice perspective view
				);

		agl.glShadeModel(GL10.GL_SMOOTH	); // allows setting of color in vertices
		agl.glDisable(GL10.GL_DITHER);
		agl.glEnable(GL10.GL_TEXTURE_2D);
		agl.glDisable(GL10.GL_LIGHTING);
	}

	@Override
	public void onSurfaceChanged(GL10 agl, int width, int height) {
		App.debug("RendererCard.onSurfaceChanged");

		if (height==0) height = 1; // prevent divide by zero
		float aspect = (float)width/height;

		// visible half-extents: fixed height, width from aspect ratio
		maxy = CARDHEIGHT+SEP;
		// For example, 1920×1080 gives maxx ≈ 449.8 with maxy 253.
		maxx = maxy*aspect;

		agl.glViewport(0,0,width,height);

		// setup projection based on device dimensions and aspect ratio
		agl.glMatrixMode(GL10.GL_PROJECTION);

		agl.glLoadIdentity(); // reset projection matrix
		agl.glOrthof(
				-maxx,maxx, // left and right clip
				-maxy,maxy, // bottom and top clip
				-1.0f,1.0f    // near and far clip
				);
	}

	@Override
	public void onDrawFrame(GL10 agl) {
		// clear screen and depth buffer
		agl.glClear(
				GL10.GL_COLOR_BUFFER_BIT |  // clear scree
				GL10.GL_DEPTH_BUFFER_BIT // and depth buffer
				);
		agl.glMatrixMode(GL10.GL_MODELVIEW); // select modleview matrix
		agl.glLoadIdentity(); // reset modelview matrix

		// Eye == Camera, Center Ref, Directione Up (Default Values)
		float eyex = 0f, eyey = 0f, eyez = 1f;
		float centerx = 0f, centery = 0f, centerz = 0f;
		float upx = 0f, upy = 1f, upz = 0f;
		GLU.gluLookAt(
				agl,
				eyex,eyey,eyez,
				centerx,centery,centerz,
				upx,upy,upz
				);

		// card_init clears texturesok, so texture names are generated again on the GL thread at
		// the next frame, after the old ones are deleted (GL skips the zeros of the first frame).
		if (!texturesok) {
			// create textures
			agl.glDeleteTextures(2, textureIDs, 0);
			agl.glGenTextures(2, textureIDs, 0);
			texturesok = true;
		}

		// The back image is uploaded again on every frame.
		loadTexture(agl,0,54);

		agl.glFrontFace(GL10.GL_CW);
		agl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		agl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		agl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
		agl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);

		// With maxx 449.8 and ncards 54, step ≈ 13.57; the last card (i=53) is centred at ≈352.9,
		// with its right edge ≈436.4, inside 449.8. After card_init, ncards is 0 only when no card
		// was dealt, so neither loop runs then.
		float step = (2f*maxx-CARDWIDTH)/ncards;

		for (int i=0; i<cards_closed.size(); i++) {
			agl.glPushMatrix();
			// The top row is centred at y = 121.5+10 = 131.5 and spans about 10 to 253, just
			// inside maxy.
			agl.glTranslatef(
					-maxx+CARDWIDTH/2f+i*step,
					+CARDHEIGHT/2f+SEP, 0
					);
			agl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[0]);
			agl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0,4); // 4 vertices
			agl.glPopMatrix();
		}

		// Each open card uploads its face into slot 1 just before its own draw, so one texture
		// name serves every face.
		for (int i=0; i<cards_openned.size(); i++) {
			loadTexture(agl,1,cards_openned.get(i).index);
			agl.glPushMatrix();
			// The bottom row mirrors the top at y = -131.5, and open card i shares its x with
			// closed position i.
			agl.glTranslatef(
					-maxx+CARDWIDTH/2f+i*step,
					-CARDHEIGHT/2f-SEP, 0
					);
			agl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[1]);
			agl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0,4); // 4 vertices
			agl.glPopMatrix();
		}

		agl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		agl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
