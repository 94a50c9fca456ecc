package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text for the GL scenes: each glyph (a string) is drawn with Paint into its own square texture of
 * mRectSizePixels and printed as a quad mRectSizeUnits high. Build it on the GL thread.
 */
public class MyTextureFont {

	static final char FIRSTCHAR = ' ';
	static final char LASTCHAR = '~';

	/**
	 * World height of a glyph's rectangle.
	 */
	public float mRectSizeUnits;
	/**
	 * Side of a glyph's square texture in pixels: the power of two that holds the font's height.
	 */
	public int mRectSizePixels;
	/**
	 * Height of the font (descent minus ascent) in pixels.
	 */
	public int mFontHeight;

	private String[] glyphs;
	/**
	 * Width of each glyph's text in texture pixels, at most mRectSizePixels.
	 */
	private float[] widths;
	private int[] textureIDs;

	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;

	/**
	 * The printable ASCII characters, one glyph each, for printStringCenter.
	 */
	public MyTextureFont(Context aContext, GL10 gl, int aFontSizePx, float aHeightUnits) {
		this(aContext, gl, asciiGlyphs(), aFontSizePx, aHeightUnits);
	}

	public MyTextureFont(Context aContext, GL10 gl, String[] aGlyphs, int aFontSizePx, float aHeightUnits) {
		glyphs = aGlyphs;
		mRectSizeUnits = aHeightUnits;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(aFontSizePx);
		paint.setColor(0xFFFFFFFF);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		mFontHeight = (int) Math.ceil(fm.descent - fm.ascent);
		mRectSizePixels = 1;
		while (mRectSizePixels < mFontHeight) mRectSizePixels *= 2;

		// White text on a transparent square; the material (or colour) tints it through GL_MODULATE.
		widths = new float[glyphs.length];
		textureIDs = new int[glyphs.length];
		gl.glGenTextures(glyphs.length, textureIDs, 0);
		for (int i = 0; i < glyphs.length; i++) {
			widths[i] = paint.measureText(glyphs[i]);
			// A label wider than the square is drawn smaller so that it fits.
			if (widths[i] > mRectSizePixels) {
				paint.setTextSize(aFontSizePx * mRectSizePixels / widths[i]);
				widths[i] = mRectSizePixels;
			}
			fm = paint.getFontMetrics();
			Bitmap bitmap = Bitmap.createBitmap(mRectSizePixels, mRectSizePixels, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0);
			Canvas canvas = new Canvas(bitmap);
			// The baseline that puts the middle of the font's height at the middle of the square.
			canvas.drawText(glyphs[i], mRectSizePixels / 2.0f, mRectSizePixels / 2.0f - (fm.ascent + fm.descent) / 2.0f, paint);
			paint.setTextSize(aFontSizePx);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}

		// One quad, refilled for each glyph printed.
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		texBuffer = tbb.asFloatBuffer();
	}

	private static String[] asciiGlyphs() {
		String[] s = new String[LASTCHAR - FIRSTCHAR + 1];
		for (char c = FIRSTCHAR; c <= LASTCHAR; c++) {
			s[c - FIRSTCHAR] = String.valueOf(c);
		}
		return s;
	}

	/**
	 * Draws glyph aGlyph as a square mRectSizeUnits wide, centred at (x, y, z), facing +z.
	 * Colour components of 0 or more are applied through GL_COLOR_MATERIAL; -1 keeps the material.
	 */
	public void print(GL10 gl, int aGlyph, float x, float y, float z, float r, float g, float b) {
		begin(gl, r, g, b);
		quad(gl, aGlyph, x, y, z, mRectSizeUnits, 0.0f, 1.0f);
		end(gl, r, g, b);
	}

	/**
	 * Draws the string's characters side by side, each as wide as its text, centred at x. Only
	 * for the ASCII font; other characters print as '?'.
	 */
	public void printStringCenter(GL10 gl, String s, float x, float y, float z, float r, float g, float b) {
		float unitsperpixel = mRectSizeUnits / mRectSizePixels;
		int[] idx = new int[s.length()];
		float width = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			idx[i] = (c >= FIRSTCHAR && c <= LASTCHAR) ? c - FIRSTCHAR : '?' - FIRSTCHAR;
			width += widths[idx[i]] * unitsperpixel;
		}

		begin(gl, r, g, b);
		float left = x - width / 2.0f;
		for (int i = 0; i < idx.length; i++) {
			float w = widths[idx[i]] * unitsperpixel;
			// Only the middle part of the square that holds the character's text is used.
			float u = 0.5f * widths[idx[i]] / mRectSizePixels;
			quad(gl, idx[i], left + w / 2.0f, y, z, w, 0.5f - u, 0.5f + u);
			left += w;
		}
		end(gl, r, g, b);
	}

	private void begin(GL10 gl, float r, float g, float b) {
		if (r >= 0 && g >= 0 && b >= 0) {
			gl.glEnable(GL10.GL_COLOR_MATERIAL);
			gl.glColor4f(r, g, b, 1.0f);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glNormal3f(0.0f, 0.0f, 1.0f);
	}

	private void end(GL10 gl, float r, float g, float b) {
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		if (r >= 0 && g >= 0 && b >= 0) {
			gl.glDisable(GL10.GL_COLOR_MATERIAL);
		}
	}

	/**
	 * A quad w wide and mRectSizeUnits high centred at (x, y, z), showing texture columns u0 to u1
	 * of the glyph; counter-clockwise from +z as a strip, bitmap row 0 at the top.
	 */
	private void quad(GL10 gl, int aGlyph, float x, float y, float z, float w, float u0, float u1) {
		float h = mRectSizeUnits;
		vertexBuffer.put(new float[] {
				x - w / 2.0f, y - h / 2.0f, z,    // lower left
				x + w / 2.0f, y - h / 2.0f, z,    // lower right
				x - w / 2.0f, y + h / 2.0f, z,    // upper left
				x + w / 2.0f, y + h / 2.0f, z     // upper right
		});
		vertexBuffer.position(0);
		texBuffer.put(new float[] {u0, 1.0f, u1, 1.0f, u0, 0.0f, u1, 0.0f});
		texBuffer.position(0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[aGlyph]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
