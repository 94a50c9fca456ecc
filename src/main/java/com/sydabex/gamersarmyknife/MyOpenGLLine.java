package com.sydabex.gamersarmyknife;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A two-vertex line with its own vertex buffer. A color is applied only when SetColor() was
 * called; otherwise the caller's material lights it.
 */
public class MyOpenGLLine { // line between two points

	static final int COORDS_PER_VERTEX=3; // x,y,z per vertex

	// Actual data
	float[] color={1f,0,0,0.5f}; // red , half transparent
	
	// default line along the x axis
	float[] LineCoords={0f,0f,0f, 1f,0f,0f};
	boolean colorsetok=false;
	
	// Streams for vertexes and indices
	private FloatBuffer VertexBuffer; // Buffer for line-vertex-array
	private ByteBuffer diagIndices; // Buffer for line indices (direct byte)

	// ctor and allocator
	public MyOpenGLLine(){ // default vertexes and colors
		// a float is 4 bytes, therefore we multiply the number if vertecies with 4.
		ByteBuffer vbb = ByteBuffer.allocateDirect(LineCoords.length * 4);
		// 6 floats * 4 bytes = 24 bytes. Native order so GL reads the floats as stored.
		vbb.order(ByteOrder.nativeOrder());// use the device hardware's native byte order
		VertexBuffer = vbb.asFloatBuffer(); // allocate a float buffer from the byte buffer
		VertexBuffer.put(LineCoords); // add the coordinates to the FloatBuffer
		((Buffer) VertexBuffer).position(0); // set the buffer to read the first coordinate
		
		diagIndices = ByteBuffer.allocateDirect(2);
		diagIndices.order(ByteOrder.nativeOrder());
		diagIndices.put(new byte[] { 0, 1 });
		((Buffer) diagIndices).flip();
	}
	
	public MyOpenGLLine(float x1,float y1,float z1,float x2,float y2,float z2){
		this();
		SetVerts(x1,y1,z1,x2,y2,z2);
	}

	public MyOpenGLLine(float x1,float y1,float z1,float x2,float y2,float z2, float red,float green,float blue,float alpha){
		this(x1,y1,z1,x2,y2,z2);
		SetColor(red,green,blue,alpha);
	}
	
	/**
	 * Writes this instance's array, then copies it into its buffer. Position must be
	 * 0 before put(), which is true after the constructor and after each call, or the 6-float
	 * buffer overflows.
	 */
	public void SetVerts(float x1,float y1,float z1,float x2,float y2,float z2){
		LineCoords[0]=x1;
		LineCoords[1]=y1;
		LineCoords[2]=z1;
		LineCoords[3]=x2;
		LineCoords[4]=y2;
		LineCoords[5]=z2;
		VertexBuffer.put(LineCoords); // add the coordinates to the FloatBuffer
		((Buffer) VertexBuffer).position(0); // set the buffer to read the first coordinate
	}

	public void SetColor(float red,float green,float blue,float alpha){
		color[0]=red;
		color[1]=green;
		color[2]=blue;
		color[3]=alpha;
		colorsetok=true;
	}

	/**
	 * GL_COLOR_MATERIAL lets glColor drive the material only during this draw. It is disabled
	 * again so later glMaterial calls take effect.
	 */
	public void draw(GL10 gl) {
		if (colorsetok){
			gl.glEnable(GL10.GL_COLOR_MATERIAL);
			gl.glColor4f(color[0], color[1], color[2], color[3]);
		}
		// Point to our buffers
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); 
		// Stride 0 means tightly packed x,y,z triples.
		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, VertexBuffer);
		
		//Draw the vertices (line)
		gl.glDrawArrays(GL10.GL_LINES, 0, 2);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); // disable the vertices client state
		if (colorsetok){
			gl.glDisable(GL10.GL_COLOR_MATERIAL);
		}
	}
}
