package com.sydabex.gamersarmyknife;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A solid cone along the z axis: base disc of radius r at z=0, tip at z=h. Faces wind
 * counter-clockwise seen from outside, with normals for lighting.
 */
public class MyOpenGLCone {

	static final int COORDS_PER_VERTEX=3; // x,y,z per vertex
	static final int SLICES=36; // segments around the axis

	static final int SIDE_N=2*(SLICES+1); // triangle strip, tip and rim vertex per angle
	static final int DISC_N=SLICES+2; // triangle fan, centre and closed rim

	private FloatBuffer VertexBuffer;
	private FloatBuffer NormalBuffer;

	public MyOpenGLCone(float r,float h){
		float[] verts=new float[(SIDE_N+DISC_N)*COORDS_PER_VERTEX];
		float[] norms=new float[verts.length];
		int k=0;

		// side: outward normal (h cos a, h sin a, r), normalised; the tip repeats per angle
		float len=(float)Math.sqrt(h*h+r*r);
		for (int i=0; i<=SLICES; i++){
			double a=2*Math.PI*i/SLICES;
			float c=(float)Math.cos(a);
			float s=(float)Math.sin(a);
			float nx=h*c/len, ny=h*s/len, nz=r/len;
			k=MyOpenGLCylinder.put(verts,norms,k, 0,0,h, nx,ny,nz); // tip first keeps the outside counter-clockwise
			k=MyOpenGLCylinder.put(verts,norms,k, r*c,r*s,0, nx,ny,nz);
		}

		// base disc at z=0, facing -z: rim clockwise seen from +z
		k=MyOpenGLCylinder.put(verts,norms,k, 0,0,0, 0,0,-1);
		for (int i=0; i<=SLICES; i++){
			double a=-2*Math.PI*i/SLICES;
			k=MyOpenGLCylinder.put(verts,norms,k, r*(float)Math.cos(a),r*(float)Math.sin(a),0, 0,0,-1);
		}

		VertexBuffer=MyOpenGLCylinder.toBuffer(verts);
		NormalBuffer=MyOpenGLCylinder.toBuffer(norms);
	}

	public void draw(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, VertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, NormalBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, SIDE_N);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, SIDE_N, DISC_N);

		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
