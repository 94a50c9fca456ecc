package com.sydabex.gamersarmyknife;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A closed cylinder along the z axis: radius r1 at z=0, radius r2 at z=h, with a disc at each
 * end. Faces wind counter-clockwise seen from outside, with normals for lighting.
 */
public class MyOpenGLCylinder {

	static final int COORDS_PER_VERTEX=3; // x,y,z per vertex
	static final int SLICES=36; // segments around the axis

	// Vertex counts of the three parts, drawn one after the other from the same buffers
	static final int SIDE_N=2*(SLICES+1); // triangle strip, top and bottom vertex per angle
	static final int DISC_N=SLICES+2; // triangle fan, centre and closed rim

	private FloatBuffer VertexBuffer;
	private FloatBuffer NormalBuffer;

	public MyOpenGLCylinder(float r1,float r2,float h){
		float[] verts=new float[(SIDE_N+2*DISC_N)*COORDS_PER_VERTEX];
		float[] norms=new float[verts.length];
		int k=0;

		// side: outward normal (h cos a, h sin a, r1-r2), normalised
		float len=(float)Math.sqrt(h*h+(r1-r2)*(r1-r2));
		for (int i=0; i<=SLICES; i++){
			double a=2*Math.PI*i/SLICES;
			float c=(float)Math.cos(a);
			float s=(float)Math.sin(a);
			float nx=h*c/len, ny=h*s/len, nz=(r1-r2)/len;
			k=put(verts,norms,k, r2*c,r2*s,h, nx,ny,nz); // top first keeps the outside counter-clockwise
			k=put(verts,norms,k, r1*c,r1*s,0, nx,ny,nz);
		}

		// bottom disc at z=0, facing -z: rim clockwise seen from +z
		k=put(verts,norms,k, 0,0,0, 0,0,-1);
		for (int i=0; i<=SLICES; i++){
			double a=-2*Math.PI*i/SLICES;
			k=put(verts,norms,k, r1*(float)Math.cos(a),r1*(float)Math.sin(a),0, 0,0,-1);
		}

		// top disc at z=h, facing +z
		k=put(verts,norms,k, 0,0,h, 0,0,1);
		for (int i=0; i<=SLICES; i++){
			double a=2*Math.PI*i/SLICES;
			k=put(verts,norms,k, r2*(float)Math.cos(a),r2*(float)Math.sin(a),h, 0,0,1);
		}

		VertexBuffer=toBuffer(verts);
		NormalBuffer=toBuffer(norms);
	}

	static int put(float[] v,float[] n,int k,float x,float y,float z,float nx,float ny,float nz){
		v[k]=x; v[k+1]=y; v[k+2]=z;
		n[k]=nx; n[k+1]=ny; n[k+2]=nz;
		return k+COORDS_PER_VERTEX;
	}

	static FloatBuffer toBuffer(float[] a){
		// a float is 4 bytes, in the device's native byte order
		ByteBuffer bb=ByteBuffer.allocateDirect(a.length*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb=bb.asFloatBuffer();
		fb.put(a);
		((Buffer) fb).position(0);
		return fb;
	}

	public void draw(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, VertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, NormalBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, SIDE_N);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, SIDE_N, DISC_N);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, SIDE_N+DISC_N, DISC_N);

		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
