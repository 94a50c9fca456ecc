package com.sydabex.gamersarmyknife;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The coin: a flat cylinder centred on the origin, heads on the +z face, tails on the -z face.
 * Each style gives the two faces their own plain colour.
 */
class MyCoin {

    /**
     * Segments around the rim.
     */
    private static final int NSLICES = 36;

    /**
     * Caption 0 is heads, 1 is tails.
     */
    public String[] captions = new String[2];

    /**
     * Column-major model matrix, as MyDice's; the renderer fills it from the body's transform.
     */
    public float[] Rt = new float[16];

    // Face colours per style, {heads, tails}: style 1 gold and silver, 2 red and blue, 3 green and white.
    private static final float[][][] FACECOLORS = {
            {{0.9f, 0.7f, 0.1f, 1.0f}, {0.6f, 0.6f, 0.65f, 1.0f}},
            {{0.8f, 0.1f, 0.1f, 1.0f}, {0.1f, 0.2f, 0.8f, 1.0f}},
            {{0.1f, 0.6f, 0.1f, 1.0f}, {0.9f, 0.9f, 0.9f, 1.0f}},
    };
    private static final float[] RIMCOLOR = {0.4f, 0.4f, 0.4f, 1.0f};
    private static final float[] SPECULAR = {1.0f, 1.0f, 1.0f, 1.0f};

    private float[] headsColor;
    private float[] tailsColor;

    private FloatBuffer topVertices;
    private FloatBuffer topNormals;
    private FloatBuffer bottomVertices;
    private FloatBuffer bottomNormals;
    private FloatBuffer rimVertices;
    private FloatBuffer rimNormals;

    public MyCoin(Context context, float radius, float height, float x, float y, float z, int style) {
        captions[0] = context.getString(R.string.coin_caption_heads);
        captions[1] = context.getString(R.string.coin_caption_tails);

        // Styles count from 1.
        headsColor = FACECOLORS[style - 1][0];
        tailsColor = FACECOLORS[style - 1][1];

        Rt[ 0] = 1; Rt[ 4] = 0; Rt[ 8] = 0; Rt[12] = x;
        Rt[ 1] = 0; Rt[ 5] = 1; Rt[ 9] = 0; Rt[13] = y;
        Rt[ 2] = 0; Rt[ 6] = 0; Rt[10] = 1; Rt[14] = z;
        Rt[ 3] = 0; Rt[ 7] = 0; Rt[11] = 0; Rt[15] = 1;

        float h = height / 2.0f;
        int nfan = NSLICES + 2;
        topVertices = newBuffer(nfan * 3);
        topNormals = newBuffer(nfan * 3);
        bottomVertices = newBuffer(nfan * 3);
        bottomNormals = newBuffer(nfan * 3);
        rimVertices = newBuffer((NSLICES + 1) * 2 * 3);
        rimNormals = newBuffer((NSLICES + 1) * 2 * 3);

        // Fans: the centre, then the rim. The top goes counter-clockwise seen from +z and the
        // bottom clockwise, so each face is front-facing from outside.
        topVertices.put(new float[]{0, 0, h});
        topNormals.put(new float[]{0, 0, 1});
        bottomVertices.put(new float[]{0, 0, -h});
        bottomNormals.put(new float[]{0, 0, -1});
        for (int i = 0; i <= NSLICES; i++) {
            double a = 2.0 * Math.PI * i / NSLICES;
            float c = (float) Math.cos(a);
            float s = (float) Math.sin(a);
            topVertices.put(new float[]{radius * c, radius * s, h});
            topNormals.put(new float[]{0, 0, 1});
            bottomVertices.put(new float[]{radius * c, -radius * s, -h});
            bottomNormals.put(new float[]{0, 0, -1});
            // Rim strip: top then bottom at each angle, normals pointing outward.
            rimVertices.put(new float[]{radius * c, radius * s, h, radius * c, radius * s, -h});
            rimNormals.put(new float[]{c, s, 0, c, s, 0});
        }
        topVertices.position(0);
        topNormals.position(0);
        bottomVertices.position(0);
        bottomNormals.position(0);
        rimVertices.position(0);
        rimNormals.position(0);
    }

    private static FloatBuffer newBuffer(int nfloats) {
        ByteBuffer bb = ByteBuffer.allocateDirect(nfloats * 4);
        bb.order(ByteOrder.nativeOrder());
        return bb.asFloatBuffer();
    }

    /**
     * The material's emission is half its colour, so the faces show under the renderer's dim light.
     */
    private void material(GL10 gl, float[] color) {
        float[] emission = {color[0] * 0.5f, color[1] * 0.5f, color[2] * 0.5f, 1.0f};
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, color, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, color, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, SPECULAR, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, emission, 0);
        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 32f);
    }

    /**
     * Draws in the coin's own space; the caller has multiplied Rt onto the model-view matrix.
     */
    public void draw(GL10 gl) {
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        material(gl, headsColor);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, topVertices);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, topNormals);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, NSLICES + 2);

        material(gl, tailsColor);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bottomVertices);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, bottomNormals);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, NSLICES + 2);

        material(gl, RIMCOLOR);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, rimVertices);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, rimNormals);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (NSLICES + 1) * 2);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
}
