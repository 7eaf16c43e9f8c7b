/*
 * Abstract base for drawable scene nodes, holding position, size, scale, velocity, opacity and
 * visibility flags, plus static helpers for quads and texture coordinates. setTexBuffer writes
 * into the one shared texCoords array, and makeFloatBuffer then copies that array into a new
 * native-order direct buffer. Every caller therefore shares that array, and each result is a
 * separate snapshot of it.
 */
package com.jalrora.cas.lovec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLNode {
	public static float prop=1; 
	
	public float x, y, z;
	public int width;
	public int height;
	public float scaleX;
	public float scaleY;
	public float velocityX;
	public float velocityY;
	float opacity;
	public boolean bVisible;
	public boolean bActive;
	public boolean bMoveable;
	public int iTag;
	
   	public GLNode() {
   		this.opacity = 1.0f;
   		this.scaleX = 1.0f;
   		this.scaleY = 1.0f;
   		this.bVisible = true;
   		this.bActive = true;
   		this.bMoveable = false;
   		this.iTag = 0;
   	}
   	
	public abstract void draw(GL10 gl, float dt);

	public abstract void setTexture();
	
	/**
	 * Only the vertical velocity is applied; velocityX is never read here.
	 */
	public void move (float dt) {
		if (bMoveable) {
			y += velocityY * dt;
		}
	}
	
	protected static FloatBuffer makeFloatBuffer() { 
		ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * 4); 
		bb.order(ByteOrder.nativeOrder()); 
		FloatBuffer ret = bb.asFloatBuffer(); 
		ret.put(texCoords); 
		ret.position(0); 
		return ret; 
	} 
	
	static FloatBuffer setTexBuffer(float x, float y, float w, float h, int tex) { 
		float tw = TextureManager.getWidth(tex);
		float th = TextureManager.getHeight(tex);
		float x2, y2, w2, h2;
		// Dividing by the texture size from TextureManager turns a pixel rectangle into 0..1
		// space, e.g. x=64 and w=32 on a 256-wide texture give 0.25 and 0.125.
		x2 = x/tw;
		y2 = y/th;
		w2 = w/tw;
		h2 = h/th;
		// The first two vertices take the bottom edge y2+h2, matching the default texCoords
		// layout, where v is 1 at the first pair.
		texCoords[0] = x2;
		texCoords[1] = y2+h2; 
		texCoords[2] = x2+w2; 
		texCoords[3] = y2+h2;  
		texCoords[4] = x2; 
		texCoords[5] = y2; 
		texCoords[6] = x2+w2; 
		texCoords[7] = y2; 
		return GLNode.makeFloatBuffer(); 
	} 
	
	static Grid setGrid(Grid grid, float w, float h) {
		grid.set(0, 0, -w/2, -h/2, 0, 0, 1, null); 
		grid.set(1, 0, w/2, -h/2, 0, 1, 1, null); 
		grid.set(0, 1, -w/2, h/2, 0, 0, 0, null); 
		grid.set(1, 1, w/2, h/2, 0, 1, 0, null); 
		return grid;
	} 
	
	static final float[] texCoords = { 
		0.0f, 1.0f, 
		1.0f, 1.0f, 
		0.0f, 0.0f, 
		1.0f, 0.0f 
	};
}
