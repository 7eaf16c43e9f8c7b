/*
 * Scene renderer that draws the nodes in mGLNodes2 in list order each frame, passing the seconds
 * elapsed since the previous frame. surfaceCreated sets the GL state, hands the new context to
 * TextureManager, and then asks every non-null node to load its textures. sizeChanged maps one GL
 * unit to one pixel, with the origin at the bottom-left. Nodes must be added before the surface is
 * created, or they never get setTexture.
 */
package com.jalrora.cas.lovec;

import android.content.Context;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	public GLNode[] mGLNodes;
	private Context mContext;
	private long now;
	private float dt;
	private long beforeTime = System.currentTimeMillis();
    ArrayList<GLNode> mGLNodes2 = new ArrayList<GLNode>();
    
    public GLRenderer(Context context) {
    	mContext = context;
    }
    
    @Override
    public int [] getConfigSpec() {
        // A depth size of 0 requests no depth buffer, which suits the 2D drawing with the depth
        // test disabled.
        int[] configSpec = {EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};
        return configSpec;
    }
    
    public void setNodes(GLNode[] GLNodes) {
    	mGLNodes = GLNodes;
    }
    
    public void setNodes(ArrayList<GLNode> GLNodes) {
    	// Appends rather than replaces, so calling this twice with the same list draws every node
    	// twice.
    	mGLNodes2.addAll(GLNodes);
    }
    
    @Override
    public void drawFrame(GL10 gl) {
		// This early return leaves beforeTime untouched, so the first real frame's dt covers all
		// the time since construction.
		if (mGLNodes2==null || mGLNodes2.size()<=0) return;
		now = System.currentTimeMillis();
		// A frame that arrives 16 ms after the last one gives dt = 0.016 seconds.
		dt = (now-beforeTime)/1000.0f;
        int size = mGLNodes2.size();   
        for (int i = 0; i < size; i++) {
        	GLNode find = mGLNodes2.get(i);
        	if (find!=null && find.bVisible) {
        	  mGLNodes2.get(i).draw(gl, dt);
        	}
        }
        beforeTime = now;
    }

    @Override
    public void sizeChanged(GL10 gl, int width, int height) {
    	gl.glViewport(0, 0, width, height); 
    	gl.glMatrixMode(GL10.GL_PROJECTION); 
        gl.glLoadIdentity();
        // Orthographic projection from (0,0) to (width,height), so node x and y are pixel
        // positions.
        gl.glOrthof(0.0f, width, 0.0f, height, 0.0f, 1.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
    	gl.glEnable(GL10.GL_BLEND);
    	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    	// 0x10000 is 1.0 in 16.16 fixed point, which gives opaque white as the base colour.
    	gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
        gl.glClearDepthf(1.0f);
    	gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void surfaceCreated(GL10 gl) {
    	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    	gl.glClearColor(139 / 255.0f, 185 / 255.0f, 196 / 255.0f, 1);
        gl.glShadeModel(GL10.GL_SMOOTH);
    	gl.glDisable(GL10.GL_DEPTH_TEST);
    	gl.glEnable(GL10.GL_BLEND);
    	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glClearDepthf(1.0f);
    	gl.glDisable(GL10.GL_DITHER);
    	gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        // Textures are tied to this GL context, so they are loaded again each time the surface is
        // created.
        TextureManager.setTextureManager(mContext, gl);
        int size = mGLNodes2.size();   
        for (int i = 0; i < size; i++) {
        	GLNode find = mGLNodes2.get(i);
        	if (find!=null) {
        	  mGLNodes2.get(i).setTexture();
        	}
        }
    }

    @Override
    public void shutdown(GL10 gl) {
    }
}
