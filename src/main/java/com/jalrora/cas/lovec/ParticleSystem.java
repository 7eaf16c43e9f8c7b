package com.jalrora.cas.lovec;

import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * count copies of one picture (the music notes), each drawn at drawnW x drawnH, rising from
 * (x, y) with a little sideways drift and fading out, then starting again from (x, y).
 */
public class ParticleSystem extends GLNode {
	/**
	 * Seconds a note lives before it starts again.
	 */
	private static final float LIFE = 2.0f;
	private final int resId;
	private final int texW, texH;
	private final float[] px, py, drift, age;
	private final Random random = new Random();
	private final Grid grid = new Grid(2, 2);
	private int tex;
	private FloatBuffer texBuffer;

	public ParticleSystem(int x, int y, int w, int h, int drawnW, int drawnH, int resId, int count) {
		super();
		this.x = x;
		this.y = y;
		this.texW = w;
		this.texH = h;
		this.width = drawnW;
		this.height = drawnH;
		this.resId = resId;
		px = new float[count];
		py = new float[count];
		drift = new float[count];
		age = new float[count];
		for (int i = 0; i < count; i++) {
			// The notes start one after another, not all at once.
			respawn(i);
			// With count 4 the ages start at 0, 0.5, 1 and 1.5 s.
			age[i] = LIFE * i / count;
		}
		setGrid(grid, drawnW, drawnH);
	}

	private void respawn(int i) {
		px[i] = x;
		py[i] = y;
		// Sideways speed within half the drawn width either way, per second.
		drift[i] = (random.nextFloat() - 0.5f) * width;
		age[i] = 0;
	}

	@Override
	public void setTexture() {
		tex = TextureManager.addTexture(resId);
		texBuffer = GLNode.setTexBuffer(0, 0, texW, texH, tex);
	}

	@Override
	public void draw(GL10 gl, float dt) {
		// Binding only on a change of texture, with the shared record kept up to date.
		if (TextureManager.prevTex != tex) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
			TextureManager.prevTex = tex;
		}
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		for (int i = 0; i < age.length; i++) {
			// dt is in seconds.
			age[i] += dt;
			if (age[i] >= LIFE)
				respawn(i);
			px[i] += drift[i] * dt;
			// Each note rises one drawn height per second.
			py[i] += height * dt;
			// Alpha falls from 1 to 0 over the note's life.
			gl.glColor4f(1f, 1f, 1f, 1f - age[i] / LIFE);
			// Each note's translation is undone before the next note is drawn.
			gl.glPushMatrix();
			gl.glTranslatef(px[i] + width / 2f, py[i] + height / 2f, z);
			grid.draw(gl);
			gl.glPopMatrix();
		}
	}
}
