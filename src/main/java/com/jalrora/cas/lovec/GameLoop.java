package com.jalrora.cas.lovec;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The dance game's rules, on a thread of their own. Time is taken from SystemClock.uptimeMillis
 * and counted only while play is not paused. Feet rise from below the screen; a tap on a foot's
 * column while its centre is in the target strip (where ModulActivity puts topBar2) is a hit,
 * anything else a miss. Seventeen hits light all the stars and end the level; five misses in a
 * level lose. All calls into the activity run on its UI thread.
 */
public class GameLoop extends Thread {
	/** The 3-2-1 count: the timer's 12 frames at 8 a second. */
	private static final long COUNT_TIME = 1500;
	/**
	 * How long the level caption stays up after a level ends, in play time.
	 */
	private static final long LEVEL_SHOW_TIME = 1500;
	/**
	 * Milliseconds between new feet at level 1. Each level cuts it to 85%: 1200, 1020, 867.
	 */
	private static final long FIRST_INTERVAL = 1200;
	private static final int MAX_MISSES = 5;
	private static final int LAST_LEVEL = 10;

	public boolean bFromStory = false;
	public GLSprite timer;
	public GLSprite danceCouple;
	public GLSprite levelSprite1;
	public GLSprite levelSprite2;
	public GLSprite spMod;
	public GLSprite spText;
	public GLSprite spWinner;
	public GLSprite tlo;

	private final ModulActivity activity;
	private final ArrayList<HashMap<Integer, GLSprite>> foots = new ArrayList<HashMap<Integer, GLSprite>>();
	private HashMap<Integer, GLSprite> stars;
	private ParticleSystem particle;
	private final Random random = new Random();
	/**
	 * Screen y of the target strip; feet enter at negative y, so y grows upward.
	 */
	private float stripBottom, stripTop;
	private float baseVelocity;

	private volatile boolean running = true;
	private boolean paused = true;
	private long lastTime;
	private long countTime = 0;
	private long levelTime = 0;
	private long sinceFoot = 0;
	private long interval = FIRST_INTERVAL;
	private float speed = 1f;
	private int level = 1;
	private int score = 0;
	private int combo = 0;
	private int multiplier = 1;
	private int starsLit = 0;
	private int misses = 0;

	public GameLoop(ModulActivity activity) {
		super("GameLoop");
		this.activity = activity;
	}

	public void setFoots(HashMap<Integer, GLSprite> foots1, HashMap<Integer, GLSprite> foots2,
			HashMap<Integer, GLSprite> foots3, HashMap<Integer, GLSprite> foots4) {
		foots.add(foots1);
		foots.add(foots2);
		foots.add(foots3);
		foots.add(foots4);
		// The level-1 speed, read from the first column's foot 0 before any level raises it.
		// foots1 must have key 0.
		baseVelocity = foots1.get(0).velocityY;
	}

	public void setStars(HashMap<Integer, GLSprite> stars) {
		this.stars = stars;
	}

	public void setParticle(ParticleSystem particle) {
		this.particle = particle;
	}

	public void setViewSize(int width, int height) {
		float prop = width / 320f;
		stripBottom = height - 150 * prop;
		stripTop = height - 76 * prop;
	}

	@Override
	public void run() {
		lastTime = SystemClock.uptimeMillis();
		while (running) {
			step();
			try {
				// finish interrupts this sleep, so the loop sees running turn false without
				// waiting it out.
				sleep(15);
			} catch (InterruptedException e) {
			}
		}
	}

	public void finish() {
		running = false;
		interrupt();
	}

	/**
	 * The clock is read even while paused, so paused time is dropped rather than caught up later.
	 */
	private synchronized void step() {
		long now = SystemClock.uptimeMillis();
		long dt = now - lastTime;
		lastTime = now;
		if (!paused)
			update(dt);
	}

	/**
	 * Each start or resume of play shows the timer and begins with the count.
	 */
	public synchronized void setPause(boolean pause) {
		paused = pause;
		danceCouple.setAnimate(!pause);
		if (!pause) {
			// Play time starts now, whenever the loop last looked at the clock.
			lastTime = SystemClock.uptimeMillis();
			timer.bVisible = true;
			// The count starts over on every resume, not only the first start.
			countTime = COUNT_TIME;
		}
	}

	/**
	 * Back to level 1 with nothing scored, lit or missed, no foot on the screen and the timer at
	 * its first frame.
	 */
	public synchronized void restart() {
		level = 1;
		score = 0;
		combo = 0;
		multiplier = 1;
		starsLit = 0;
		misses = 0;
		speed = 1f;
		interval = FIRST_INTERVAL;
		sinceFoot = 0;
		levelTime = 0;
		for (GLSprite star : stars.values())
			star.bVisible = false;
		for (HashMap<Integer, GLSprite> column : foots)
			for (GLSprite foot : column.values())
				foot.bVisible = false;
		spMod.opacity = 0;
		spWinner.opacity = 0;
		levelSprite1.opacity = 0;
		levelSprite2.opacity = 0;
		particle.bVisible = false;
		tlo.setColor(new float[] { 1f, 1f, 1f, 1f });
		timer.playAnimation(1, true);
		showScore();
	}

	/**
	 * dt is play time in ms. spText fades from full to nothing over one second.
	 */
	private void update(long dt) {
		if (spText.opacity > 0)
			spText.opacity = Math.max(0f, spText.opacity - dt / 1000f);
		if (levelTime > 0) {
			levelTime -= dt;
			if (levelTime <= 0) {
				levelSprite1.opacity = 0;
				levelSprite2.opacity = 0;
			}
		}
		// The count uses up play time first, and only the rest moves the feet: with 100 ms of
		// count left and dt 130, the feet move for 30 ms.
		if (countTime > 0) {
			countTime -= dt;
			if (countTime > 0)
				return;
			dt = -countTime;
			countTime = 0;
		}
		sinceFoot += dt;
		// At most one foot per step; the remainder carries over to the next.
		if (sinceFoot >= interval) {
			sinceFoot -= interval;
			newFoot();
		}
		for (HashMap<Integer, GLSprite> column : foots) {
			for (GLSprite foot : column.values()) {
				if (!foot.bVisible)
					continue;
				foot.move(dt / 1000f);
				// A foot whose centre has passed the strip's top was not hit and counts as a miss.
				if (centre(foot) > stripTop) {
					foot.bVisible = false;
					miss();
					// The fifth miss pauses play; stop moving the remaining feet.
					if (paused)
						return;
				}
			}
		}
	}

	private float centre(GLSprite foot) {
		return foot.y + foot.height * foot.scaleY / 2;
	}

	private void newFoot() {
		// A random column. If every foot in it is already showing, no foot is added this time.
		for (GLSprite foot : foots.get(random.nextInt(foots.size())).values()) {
			if (!foot.bVisible) {
				// Starts with its top edge at y 0, just below the screen.
				foot.y = -foot.height * foot.scaleY;
				foot.velocityY = baseVelocity * speed;
				foot.bMoveable = true;
				foot.bVisible = true;
				return;
			}
		}
	}

	public synchronized void touchFoot(int column) {
		if (paused)
			return;
		for (GLSprite foot : foots.get(column).values()) {
			// The first showing foot in the column whose centre lies in the strip, edges included.
			if (foot.bVisible && centre(foot) >= stripBottom && centre(foot) <= stripTop) {
				foot.bVisible = false;
				hit();
				return;
			}
		}
		// A tap with no foot in the strip is a miss as well.
		miss();
	}

	private void hit() {
		combo++;
		// Ten hits in a row double the points and twenty quadruple them; the 10th hit scores 20.
		if (combo >= 20) {
			multiplier = 4;
			spMod.setFrame(1);
			spMod.opacity = 1;
		} else if (combo >= 10) {
			multiplier = 2;
			spMod.setFrame(0);
			spMod.opacity = 1;
		}
		score += 10 * multiplier;
		showScore();
		particle.bVisible = combo >= 5;
		spText.setFrame(random.nextInt(5));
		spText.opacity = 1;
		tlo.setColor(new float[] { 1f, 1f, 1f, 1f });
		// Stars are keyed 0 to n-1 in lighting order; lighting the last one ends the level.
		stars.get(starsLit++).bVisible = true;
		if (starsLit == stars.size())
			levelDone();
	}

	private void miss() {
		combo = 0;
		multiplier = 1;
		spMod.opacity = 0;
		particle.bVisible = false;
		// Frames 0 to 4 follow a hit, frames 5 to 9 a miss.
		spText.setFrame(5 + random.nextInt(5));
		spText.opacity = 1;
		tlo.setColor(new float[] { 1f, 0.4f, 0.4f, 1f });
		misses++;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.vibrate();
			}
		});
		if (misses >= MAX_MISSES) {
			setPause(true);
			// Dialog 3 in the story, dialog 0 in arcade.
			openDialog(bFromStory ? 3 : 0);
		}
	}

	private void levelDone() {
		for (GLSprite star : stars.values())
			star.bVisible = false;
		starsLit = 0;
		misses = 0;
		// From the story a single level is the whole dance.
		if (bFromStory) {
			setPause(true);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.wygralem();
				}
			});
		} else if (level == LAST_LEVEL) {
			setPause(true);
			spWinner.opacity = 1;
			openDialog(1);
		} else {
			level++;
			// Frame n shows level n + 1.
			levelSprite2.setFrame(level - 1);
			levelSprite1.opacity = 1;
			levelSprite2.opacity = 1;
			levelTime = LEVEL_SHOW_TIME;
			speed *= 1.15f;
			// Integer arithmetic: 1200 becomes 1020, then 867.
			interval = interval * 85 / 100;
		}
	}

	@SuppressWarnings("deprecation")
	private void openDialog(final int id) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showDialog(id);
			}
		});
	}

	private void showScore() {
		// Copied now, because the UI thread reads it later while score may have moved on.
		final int newScore = score;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setScore(newScore);
			}
		});
	}
}
