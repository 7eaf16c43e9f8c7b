package com.jalrora.cas.lovec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A mesh of w x h vertices, drawn as two triangles for each cell. Vertex (i, j) is the
 * j * w + i-th, so a 2 x 2 grid keeps the corner order bottom-left, bottom-right, top-left,
 * top-right that the sprites' texture coordinates use. The caller sets its own texture-coordinate
 * pointer and colour before draw; u, v and color are not kept.
 */
public class Grid {
	private final int w;
	private final FloatBuffer vertexBuffer;
	private final ShortBuffer indexBuffer;
	private final int indexCount;

	public Grid(int w, int h) {
		this.w = w;
		// Three 4-byte floats per vertex, in a direct native-order buffer as GL requires.
		ByteBuffer vb = ByteBuffer.allocateDirect(w * h * 3 * 4);
		vb.order(ByteOrder.nativeOrder());
		vertexBuffer = vb.asFloatBuffer();

		// Two triangles of three indices per cell: a 3 x 3 grid has 4 cells and 24 indices.
		indexCount = (w - 1) * (h - 1) * 6;
		ByteBuffer ib = ByteBuffer.allocateDirect(indexCount * 2);
		ib.order(ByteOrder.nativeOrder());
		indexBuffer = ib.asShortBuffer();
		for (int j = 0; j < h - 1; j++) {
			for (int i = 0; i < w - 1; i++) {
				// Indices are unsigned 16-bit, so w * h may not exceed 65536.
				short a = (short) (j * w + i);
				short b = (short) (a + 1);
				short c = (short) (a + w);
				short d = (short) (c + 1);
				// Both triangles of a cell share the edge b to c and wind the same way.
				indexBuffer.put(a).put(b).put(c);
				indexBuffer.put(b).put(d).put(c);
			}
		}
		indexBuffer.position(0);
	}

	public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
		// Only the position is stored.
		int pos = (j * w + i) * 3;
		vertexBuffer.put(pos, x);
		vertexBuffer.put(pos + 1, y);
		vertexBuffer.put(pos + 2, z);
	}

	public void draw(GL10 gl) {
		vertexBuffer.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}
}
