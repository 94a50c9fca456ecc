package com.sydabex.gamersarmyknife;

/**
 * A solid cone along the z axis: base disc of radius r at z=0, tip at z=h. It is the cylinder
 * with top radius 0, whose top disc has no area and draws nothing.
 */
public class MyOpenGLCone extends MyOpenGLCylinder {

	public MyOpenGLCone(float r,float h){
		super(r,0,h);
	}
}
