/*
 * Builds and draws one six-sided die as a textured cube with OpenGL ES 1.x. The constructor fills
 * three direct float buffers with six copies of a square, picks face captions from the style, and
 * prepares one bitmap per face. Each bitmap is either decoded from raw resources or drawn as text.
 * draw places each square by rotating it and pushing it out half the edge length, then binds that
 * face's texture. Textures are uploaded on the first draw, which has a current GL context, and the
 * bitmaps are recycled right after upload, so texturesLoaded keeps the upload to once per
 * instance.
 */
package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

import com.bulletphysics.linearmath.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

class MyDice {

    /**
     * Face count; it also sizes the texture arrays and the vertex, normal and texture-coordinate
     * buffers, at four vertices per face.
     */
    private static final int NUMFACES = 6;
    private Context context=null;
    /**
     * Edge length of the cube; each square spans -width/2 to width/2, and draw pushes it width/2
     * out from the center.
     */
    private float width = 1.0f;
    /**
     * Face style: 1 and 2 load picture bitmaps, 4 draws letters, 11 and 12 draw captions from
     * preferences, and any other value draws digits.
     */
    private int pref_style = 1;
    public int color = 1;
    /**
     * Caption per face, indexed like textureIDs and textureBitmaps; with the face placement in
     * draw, the order 2,1,5,6,3,4 makes opposite faces add up to seven (front 2 and back 5, left 1
     * and right 6, top 3 and bottom 4).
     */
    private String captions[] = {"2","1","5","6","3","4"};

    /**
     * GL texture names filled by glGenTextures in loadTexture; name i is bound when face i is
     * drawn.
     */
    private int textureIDs[] = new int[NUMFACES];
    private Bitmap textureBitmaps[] = new Bitmap[NUMFACES];
    /**
     * Set after the first upload; the bitmaps are recycled during that upload, so loadTexture must
     * not run again for this instance.
     */
    boolean texturesLoaded = false;

    private static final int TEXTURESIZE = 128; //must be power of two

    /**
     * RGBA material colors; they are static and mutable arrays, so every die shares them.
     */
    static float[] MATAMBIENTRED = { 0.4f, 0.0f, 0.0f, 1.0f };
    static float[] MATDIFFUSERED = { 0.4f, 0.0f, 0.0f, 1.0f };
    static float[] MATAMBIENTWHITE = { 0.4f, 0.4f, 0.4f, 1.0f };
    static float[] MATDIFFUSEWHITE = { 0.4f, 0.4f, 0.4f, 1.0f };

    /**
     * Sentinel -1 values meaning no particular outcome or no particular color.
     */
    static final int OUTCOME_ANY = -1;
    static final int COLOR_ANY = -1;
    static final int COLOR_WHITE = 1;
    static final int COLOR_RED = 2;

    /**
     * Model matrix in OpenGL column-major order: the identity rotation sits in elements 0, 5 and
     * 10, and the start position in elements 12, 13 and 14.
     */
    float[] Rt = new float[16];
    int outcome = OUTCOME_ANY;

    Transform t;

    /**
     * Does all CPU-side setup without any GL call, so it can run before a GL context exists. Raw
     * images come from the given context, while preference captions are read through
     * App.appcontext.
     */
    public MyDice(Context context, float dicesize, float xpos, float ypos, float zpos, int pref_style, int color) {

        this.context = context;
        this.width = dicesize;
        this.color = color;

        this.pref_style = pref_style;

        //Create the model Matrix
        Rt[ 0] = 1;
        Rt[ 4] = 0;
        Rt[ 8] = 0;
        Rt[12] = xpos;

        Rt[ 1] = 0;
        Rt[ 5] = 1;
        Rt[ 9] = 0;
        Rt[13] = ypos;

        Rt[ 2] = 0;
        Rt[ 6] = 0;
        Rt[10] = 1;
        Rt[14] = zpos;

        Rt[ 3] = 0;
        Rt[ 7] = 0;
        Rt[11] = 0;
        Rt[15] = 1;

        t = new Transform();

        outcome = OUTCOME_ANY;

        // Set up vertex buffer
        int numVertices = NUMFACES*4;
        // 24 vertices × 3 floats × 4 bytes = 288 bytes; the buffer is direct and in native byte
        // order so GL can read it.
        ByteBuffer vByteBuf = ByteBuffer.allocateDirect(numVertices * 3 * 4);
        vByteBuf.order(ByteOrder.nativeOrder());
        bufferWorldCoords = vByteBuf.asFloatBuffer();
        // Every face gets the same square in the z=0 plane; draw reads face i starting at vertex
        // 4*i and moves it into place with that face's own rotation.
        for(int i=0;i<NUMFACES; i++) {

            // The order lower left, lower right, upper left, upper right forms two
            // counter-clockwise triangles as a triangle strip, seen from +z, which matches
            // glFrontFace(GL_CCW) in draw.
            float[] coord = {
                    //first triangle
                    -width / 2.0f, -width / 2.0f, 0.0f,    //lower left
                     width / 2.0f, -width / 2.0f, 0.0f,    //lower right
                    -width / 2.0f, width / 2.0f, 0.0f,    //upper left

                    //second triangle
                     width / 2.0f, width / 2.0f, 0.0f     //upper right
            };

            bufferWorldCoords.put(coord);
        }
        // Rewinds the buffer so GL reads from the first vertex rather than from the end where the
        // puts left it.
        bufferWorldCoords.position(0);

        // Set up normal buffer
        ByteBuffer normalsByteBuffer = ByteBuffer.allocateDirect(numVertices * 3 * 4);
        normalsByteBuffer.order(ByteOrder.nativeOrder());
        bufferNormals = normalsByteBuffer.asFloatBuffer();
        for(int i=0;i<NUMFACES; i++) {

            // All normals point along +z; the per-face rotation in draw turns them with the
            // square, so each one ends up pointing out of its face.
            bufferNormals.put(new float[]{
                    //z
                    0,0,1,
                    0,0,1,
                    0,0,1,
                    0,0,1,
            });
        }
        bufferNormals.position(0);

        //Textures
        float textureCoordinates[] = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
        };
        // Texture v runs opposite to vertex y (lower left gets v=1) because bitmap row 0 is the
        // top row. The buffer is 8 floats × 4 bytes × 6 faces = 192 bytes.
        ByteBuffer textureByteBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4 * NUMFACES);
        textureByteBuffer.order(ByteOrder.nativeOrder());
        bufferTextureCoords = textureByteBuffer.asFloatBuffer();
        for(int i=0; i<NUMFACES; i++){
            bufferTextureCoords.put(textureCoordinates);
        }
        bufferTextureCoords.position(0);

        // Styles 11 and 12 read each caption from the default shared preferences, keyed by the
        // face's digit, falling back to a string resource; the array keeps the same 2,1,5,6,3,4
        // order as the digits.
        if(pref_style == 11) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);
            captions[0] = sharedPref.getString("pref1_dice_customset1_2", App.appcontext.getResources().getString(R.string.pref1_dice_customset1_2_default));
            captions[1] = sharedPref.getString("pref1_dice_customset1_1", App.appcontext.getResources().getString(R.string.pref1_dice_customset1_1_default));
            captions[2] = sharedPref.getString("pref1_dice_customset1_5", App.appcontext.getResources().getString(R.string.pref1_dice_customset1_5_default));
            captions[3] = sharedPref.getString("pref1_dice_customset1_6", App.appcontext.getResources().getString(R.string.pref1_dice_customset1_6_default));
            captions[4] = sharedPref.getString("pref1_dice_customset1_3", App.appcontext.getResources().getString(R.string.pref1_dice_customset1_3_default));
            captions[5] = sharedPref.getString("pref1_dice_customset1_4", App.appcontext.getResources().getString(R.string.pref1_dice_customset1_4_default));
        }else if(pref_style == 12) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);
            captions[0] = sharedPref.getString("pref1_dice_customset2_2", App.appcontext.getResources().getString(R.string.pref1_dice_customset2_2_default));
            captions[1] = sharedPref.getString("pref1_dice_customset2_1", App.appcontext.getResources().getString(R.string.pref1_dice_customset2_1_default));
            captions[2] = sharedPref.getString("pref1_dice_customset2_5", App.appcontext.getResources().getString(R.string.pref1_dice_customset2_5_default));
            captions[3] = sharedPref.getString("pref1_dice_customset2_6", App.appcontext.getResources().getString(R.string.pref1_dice_customset2_6_default));
            captions[4] = sharedPref.getString("pref1_dice_customset2_3", App.appcontext.getResources().getString(R.string.pref1_dice_customset2_3_default));
            captions[5] = sharedPref.getString("pref1_dice_customset2_4", App.appcontext.getResources().getString(R.string.pref1_dice_customset2_4_default));
        }else if(pref_style ==4) {
            // Letters take the digits' places, A for 1 up to F for 6.
            captions[0] = "B";
            captions[1] = "A";
            captions[2] = "E";
            captions[3] = "F";
            captions[4] = "C";
            captions[5] = "D";
        }else{
            // Any other style uses the digits, the same as the field's initial values.
            captions[0] = "2";
            captions[1] = "1";
            captions[2] = "5";
            captions[3] = "6";
            captions[4] = "3";
            captions[5] = "4";
        }

        // Styles 1 and 2 decode ready-made face images and ignore the captions. Only COLOR_WHITE
        // picks the white set; every other color value, including COLOR_ANY, gets the red set.
        if(pref_style == 1) {
            //Bitmaps style 1
            if(this.color == COLOR_WHITE) {
                textureBitmaps[0] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_w2));
                textureBitmaps[1] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_w1));
                textureBitmaps[2] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_w5));
                textureBitmaps[3] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_w6));
                textureBitmaps[4] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_w3));
                textureBitmaps[5] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_w4));
            }else{
                textureBitmaps[0] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_redw2));
                textureBitmaps[1] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_redw1));
                textureBitmaps[2] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_redw5));
                textureBitmaps[3] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_redw6));
                textureBitmaps[4] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_redw3));
                textureBitmaps[5] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_redw4));
            }
        }else if(pref_style == 2) {
            //Bitmaps style 2
            if(this.color == COLOR_WHITE) {
                textureBitmaps[0] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_a2));
                textureBitmaps[1] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_a1));
                textureBitmaps[2] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_a5));
                textureBitmaps[3] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_a6));
                textureBitmaps[4] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_a3));
                textureBitmaps[5] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_a4));
            }else{
                textureBitmaps[0] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_reda2));
                textureBitmaps[1] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_reda1));
                textureBitmaps[2] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_reda5));
                textureBitmaps[3] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_reda6));
                textureBitmaps[4] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_reda3));
                textureBitmaps[5] = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.raw.dice_reda4));
            }
        }else{
            //Create text bitmaps for all other styles
            Paint textPaint = new Paint();
            // 128 × 0.8 = 102.4, truncated to a text size of 102 pixels.
            textPaint.setTextSize((int) (TEXTURESIZE*0.8f));
            textPaint.setAntiAlias(true);

            // Black text on white dice, and white text for every other color.
            textPaint.setColor(this.color == COLOR_WHITE ? 0xFF000000 : 0xFFFFFFFF);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(false);
            textPaint.setStyle(Paint.Style.FILL);
            Rect bounds = new Rect();
            // The bounds of "X" give a cap height that is used for vertical centering.
            textPaint.getTextBounds("X", 0, 1, bounds);
            float texty = bounds.height();
            for(int i=0; i<NUMFACES; i++) {
                float textWidth = textPaint.measureText(captions[i]);
                textureBitmaps[i] = Bitmap.createBitmap(TEXTURESIZE, TEXTURESIZE, Bitmap.Config.ARGB_8888);

                // Background fill: white for white dice, red for any other color.
                textureBitmaps[i].eraseColor(this.color == COLOR_WHITE ? 0xFFFFFFFF : 0xFFFF0000);

                Canvas textCanvas = new Canvas(textureBitmaps[i]);
                // Center alignment at x = 64 centers the text horizontally. The baseline sits at
                // 64 plus half the cap height, so the glyph's middle lands near the bitmap center;
                // for example, a cap height of 74 puts the baseline at 64 + 37 = 101.
                textCanvas.drawText(captions[i], TEXTURESIZE / 2, TEXTURESIZE / 2 + (texty / 2), textPaint);
            }
        }
    }

    // Buffers
    private FloatBuffer bufferWorldCoords;
    private FloatBuffer bufferNormals;
    private FloatBuffer bufferTextureCoords;

    /**
     * Draws the cube centered at the origin of the current modelview matrix, so the caller sets
     * the die's position and orientation first. Each face is pushed, rotated, translated width/2
     * along its new z axis, and drawn from its own four-vertex slice. It is then popped, so the
     * next face starts from the same matrix.
     */
    public void draw(GL10 gl) {

        gl.glFrontFace(GL10.GL_CCW);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // The upload happens here rather than in the constructor because it needs the GL context
        // that draw receives.
        if(!this.texturesLoaded) {
            loadTexture(gl);
        }

        gl.glPushMatrix(); //enter a new matrix, all matrices pushed onto the stack are derived from the current matrix
        // Front face: with no rotation, it sits at z = +width/2 facing +z.
        gl.glTranslatef(0,0,width/2.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bufferWorldCoords);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, bufferNormals);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bufferTextureCoords);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[0]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix(); //return to previous matrix on the matrix stack

        gl.glPushMatrix(); //enter a new matrix, all matrices pushed onto the stack are derived from the current matrix
        // 270° about y turns the face toward -x.
        gl.glRotatef(270,0,1,0);
        gl.glTranslatef(0,0,width/2.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bufferWorldCoords);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, bufferNormals);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bufferTextureCoords);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[1]);
        // Vertices 4 to 7 are the second copy of the square; the copies are identical, so the
        // offset only keeps each face on its own slice.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 4, 4);
        gl.glPopMatrix(); //return to previous matrix on the matrix stack

        gl.glPushMatrix(); //enter a new matrix, all matrices pushed onto the stack are derived from the current matrix
        // 180° about y gives the back face, facing -z.
        gl.glRotatef(180,0,1,0);
        gl.glTranslatef(0,0,width/2.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bufferWorldCoords);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, bufferNormals);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bufferTextureCoords);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[2]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 8, 4);
        gl.glPopMatrix(); //return to previous matrix on the matrix stack

        gl.glPushMatrix(); //enter a new matrix, all matrices pushed onto the stack are derived from the current matrix
        // 90° about y turns the face toward +x.
        gl.glRotatef(90,0,1,0);
        gl.glTranslatef(0,0,width/2.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bufferWorldCoords);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, bufferNormals);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bufferTextureCoords);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[3]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 12, 4);
        gl.glPopMatrix(); //return to previous matrix on the matrix stack

        gl.glPushMatrix(); //enter a new matrix, all matrices pushed onto the stack are derived from the current matrix
        // 270° about x turns +z into +y, giving the top face.
        gl.glRotatef(270,1,0,0);
        gl.glTranslatef(0,0,1*width/2.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bufferWorldCoords);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, bufferNormals);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bufferTextureCoords);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[4]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 16, 4);
        gl.glPopMatrix(); //return to previous matrix on the matrix stack

        gl.glPushMatrix(); //enter a new matrix, all matrices pushed onto the stack are derived from the current matrix
        // 90° about x turns +z into -y, giving the bottom face.
        gl.glRotatef(90,1,0,0);
        gl.glTranslatef(0,0,width/2.0f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bufferWorldCoords);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, bufferNormals);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bufferTextureCoords);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[5]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 20, 4);
        gl.glPopMatrix(); //return to previous matrix on the matrix stack

        // Turns the client arrays and texturing back off so later drawing does not pick up these
        // settings.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Uploads the six face bitmaps into new GL textures. It needs a current GL context and may run
     * only once per instance, since each bitmap is recycled right after its upload.
     */
    public void loadTexture(GL10 gl){

        gl.glGenTextures(NUMFACES, textureIDs, 0);
        for(int i=0; i<NUMFACES; i++){

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[i]);
            // No mipmaps are built, so the minifying filter has to be a non-mipmap one; with the
            // default mipmap filter the texture would be incomplete.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // Uploads level 0 using the bitmap's own format and size, which is 128×128 for text
            // faces.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmaps[i], 0);

            textureBitmaps[i].recycle();
        }
        this.texturesLoaded = true;
    }
}
