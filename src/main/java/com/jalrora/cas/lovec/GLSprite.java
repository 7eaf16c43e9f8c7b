package com.jalrora.cas.lovec;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLSprite extends GLNode {

	static int prevTex = 0;
	//Frame & etc..
	private int actFrame = 0;
	private int toFrame = 0;
	private int addedFrame = 0;
	private int numOfFrames = 1;
	//Animation 
	public boolean bAnimate = false;
	public boolean repeateFirstAnim = true;
	private float timeFrame = 0.0f;
	private int countAnim = 0;
	public  int actAnim = 0;
	
	public boolean bLabel = false;
	/**
	 * Opacity is still its default 1.0 when this initializer runs, because field initializers run
	 * after the GLNode constructor.
	 */
	private float [] color = {1f, 1f, 1f, opacity};
	private float secondsPerFrame = 1.0f/24;
	 
	//Texture 
	private int[] texResId;
	private int[] tex;
	private int[][] anim;
	private float[][] textureCoords;
	private FloatBuffer[] texBuffer; 
	private boolean bOneTexture = false;
	
	//Save Mesh Grid vertices 
	private final Grid grid = new Grid(2, 2);
	private boolean bHide = false;
	
	
	public GLSprite(int resId, int numOfFrames, int numOfAnimation, int width, int height, int fps) {
		super();
		bLabel = false;
		bVisible = true;
		// A nonzero resId means one spritesheet with per-frame UV rectangles; zero means one
		// texture per frame sharing a single full-size UV buffer.
		if (resId != 0) {
		  texResId = new int[1];
	      texResId[0] = resId;
		  textureCoords = new float[numOfFrames][4];
		  texBuffer = new FloatBuffer[numOfFrames];
		  bOneTexture = true;
		  tex = new int[1];
		} else {
		  texResId = new int[numOfFrames];	
		  tex = new int[numOfFrames];
		  texBuffer = new FloatBuffer[1];
		  bOneTexture = false;
		  for (int i=0;i<numOfFrames;i++) {
			  tex[i] = -1;
		  }
		}
		if (numOfAnimation>0) {
		    anim = new int[numOfAnimation][2];
		}
		this.numOfFrames = numOfFrames;
		this.width  = width;
		this.height = height;
		// A frame lasts 1/fps seconds; for example 24 gives about 0.0417, and passing 0 gives
		// infinity.
		this.secondsPerFrame = 1.0f/fps;
	    setGrid(grid, width, height);
	}

	public void setScale(float scalex, float scaley) {
		this.scaleX = scalex;
		this.scaleY = scaley;
		setGrid(grid, width*scalex, height*scaley);
	}
	
	public void setColor(float[] c) {
		color = c;
		opacity = color[3];
	}

	/**
	 * set texture id of the next frame
	 * @param resId
	 */
	public void addResIdFrame(int resId) {
		// addedFrame is shared with addFrameParams, so mixing the two methods on one sprite skips
		// slots; too many calls throw ArrayIndexOutOfBoundsException.
		texResId[addedFrame++] = resId;
	}
	
	/**
	 * set Frame parameters(x, y, w,h) within the texture or spritesheet
	 * @param x, y, w, h
	 */
	public void addFrameParams(float x, float y, float w, float h) {
		textureCoords[addedFrame][0] = x;
		textureCoords[addedFrame][1] = y;
		textureCoords[addedFrame][2] = w;
		textureCoords[addedFrame++][3] = h;
	}
	
	/**
	 * set Frame parameters(x, y, w,h) within the texture or spritesheet
	 * @param TextureItem item
	 */
	public void addFrameParams(TextureItem item) {
		textureCoords[addedFrame][0] = item.x;
		textureCoords[addedFrame][1] = item.y;
		textureCoords[addedFrame][2] = item.w;
		textureCoords[addedFrame++][3] = item.h;
	}
	
	/**
	 * set Frame parameters(x, y, w,h) within the texture or spritesheet
	 * @param TextureItem item
	 */
	public void addFrameParamsC(TextureItem item) {
		textureCoords[addedFrame][0] = item.x;
		// Insets the rectangle by one pixel at the top and bottom, likely to avoid sampling
		// neighbouring sprites when filtering at the edges.
		textureCoords[addedFrame][1] = item.y+1;
		textureCoords[addedFrame][2] = item.w;
		textureCoords[addedFrame++][3] = item.h-2;
	}
	
	/**
	 * set texture by resource Id when 1 texture, this binds also frame / image borders
	 * or when more textures binds each frame / image.
	 */
	@Override
	public void setTexture() {
	  if (!bOneTexture) {
		// addFrameParams or addResIdFrame must fill every frame before this runs, or unset
		// resource ids and zero-size rectangles are used.
		for (int i=0;i<numOfFrames;i++) {
		  tex[i] = TextureManager.addTexture(texResId[i]);
		}
		texBuffer[0] = GLNode.setTexBuffer(0,0,width,height, tex[0]);
	  } else {
	      tex[0] = TextureManager.addTexture(texResId[0]);
		     //	Set Frame(image inside spritesheet) border
		  for (int i=0;i<numOfFrames;i++) {
			texBuffer[i] = GLNode.setTexBuffer(
				 textureCoords[i][0], textureCoords[i][1], 
				 textureCoords[i][2], textureCoords[i][3], tex[0]);
		  }
	  }
	}
	
	/**
	 * set actual frame
	 * @param frame
	 */
	public void setFrame(int frame) {
		actFrame = frame;
	}
	
	/**
	 * set Animation frames
	 * @param startFrame
	 * @param toFrame
	 */
	public void setAnimation(int startFrame, int toFrame) {
		bAnimate = true;
		// Throws if called more times than numOfAnimation, or when numOfAnimation was 0 and anim
		// is null.
		anim[countAnim][0] = startFrame;
		anim[countAnim++][1] = toFrame;
	}
	
	public void setAnimate(boolean animate) {
		bAnimate = animate;
	}

	public void playAnimation(int actAnimation, boolean bFinishHide) {
		this.actAnim = actAnimation;
		actFrame = anim[actAnimation][0];
		toFrame = anim[actAnimation][1];
		bHide = bFinishHide;
	}
	
	public void	nextFrame(float dt) {
    	timeFrame += dt;
    	// The leftover time is discarded on each step, so a long dt advances only one frame.
    	if (timeFrame>=secondsPerFrame) {
    		timeFrame = 0.0f;
    		// toFrame is exclusive: frames run from start to toFrame-1.
    		if (actFrame < (toFrame-1))
    			actFrame++;
    		else if (repeateFirstAnim) {
    			actAnim = 0;
    			actFrame = anim[actAnim][0];
    			toFrame = anim[actAnim][1];
    		} else if (bHide) {
    			bVisible = false;
    			bHide=false;
    		}
    	}
	}
	
	@Override
	public void draw(GL10 gl, float dt) {
		if (!bVisible || !(opacity>0.0f)) return;
		if (bAnimate) 
			nextFrame(dt);
		// Skips redundant binds via the shared cache in TextureManager; the cache can go stale if
		// other code binds textures without updating it.
		if (TextureManager.prevTex != tex[bOneTexture ? 0 : actFrame]) {
		  gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[bOneTexture ? 0 : actFrame]);
		  TextureManager.prevTex = tex[bOneTexture ? 0 : actFrame];
		}
		if (!bOneTexture) { 
		  gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer[0]);
		} else {
	      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer[actFrame]);
		}
        gl.glPushMatrix();
    	gl.glColor4f(color[0], color[1], color[2], opacity);
        // Translates to the quad's centre because the grid is built around the origin.
        gl.glTranslatef(x + ((width*scaleX)/2), y + (height*scaleY)/2, z);
        grid.draw(gl);
        gl.glPopMatrix();
	}
}
