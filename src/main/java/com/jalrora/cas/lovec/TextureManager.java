package com.jalrora.cas.lovec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads drawables as GL textures, each resource once for the current GL context, and keeps the
 * pixel size of each texture name.
 */
public class TextureManager {
	/** The texture bound last, so that sprites skip binding it again. */
	static int prevTex = 0;
	private static Context mContext;
	private static GL10 mGl;
	private static HashMap<Integer, Integer> texByRes = new HashMap<Integer, Integer>();
	private static HashMap<Integer, int[]> sizeByTex = new HashMap<Integer, int[]>();

	/**
	 * A new GL context starts with no textures, so everything loaded before is forgotten.
	 */
	public static void setTextureManager(Context context, GL10 gl) {
		mContext = context;
		mGl = gl;
		// Names from an earlier context mean nothing in the new one.
		texByRes.clear();
		sizeByTex.clear();
		prevTex = 0;
	}

	public static int addTexture(int resId) {
		Integer loaded = texByRes.get(resId);
		if (loaded != null)
			return loaded;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Unscaled, so the texture has the file's pixel size and atlas rectangles match it.
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, opts);

		int[] names = new int[1];
		mGl.glGenTextures(1, names, 0);
		mGl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
		// Loading binds the new texture, so the record of the last bound texture must follow.
		prevTex = names[0];
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Clamping keeps texels from the opposite edge out of sprites drawn at the border.
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		texByRes.put(resId, names[0]);
		// The size is read before recycle frees the bitmap.
		sizeByTex.put(names[0], new int[] { bitmap.getWidth(), bitmap.getHeight() });
		bitmap.recycle();
		return names[0];
	}

	public static int getWidth(int tex) {
		// Only for names that addTexture returned since the last reset.
		return sizeByTex.get(tex)[0];
	}

	public static int getHeight(int tex) {
		return sizeByTex.get(tex)[1];
	}

	public static void deleteTextures() {
		// Nothing to delete without a GL or any loaded textures.
		if (mGl == null || sizeByTex.isEmpty())
			return;
		int[] names = new int[sizeByTex.size()];
		int i = 0;
		for (Integer tex : sizeByTex.keySet())
			names[i++] = tex;
		mGl.glDeleteTextures(names.length, names, 0);
	}

	public static void clear() {
		// Drops the context and GL, along with every record of loaded textures.
		setTextureManager(null, null);
	}
}
