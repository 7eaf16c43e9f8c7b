/*
 * Drives ModulActivity under Robolectric. Each test enters it either from the arcade menu or with
 * the story flag set, steps the main looper to advance game time, and places feet on the target
 * strip by hand before tapping, so hits and misses do not depend on the song. Assertions read the
 * renderer's nodes by the index constants, the score view, the vibrator shadow, the latest alert
 * dialog and the shared preferences the activity writes on leaving. The last tests hand a
 * recording GL10 proxy to GLSprite and to the renderer, to count texture and draw calls.
 */
package com.jalrora.cas.lovec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jalrora.cas.ccktwa.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.jalrora.cas.lovec.MenuActivityTest.click;
import static com.jalrora.cas.lovec.MenuActivityTest.field;
import static com.jalrora.cas.lovec.MenuActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModulActivityTest {
	// The renderer's nodes, in the order ModulActivity hands them on.
	static final int BACKGROUND = 0, DANCERS = 2, SP_TEXT = 3, FOOTS = 6, STARS = 47, LEVEL = 64, TIMER = 65,
			PARTICLE = 66, SP_MOD = 67, SP_LEVEL = 68, SP_WINNER = 69;
	/**
	 * Stays null in tests that never build the activity, such as the sprite test; tearDown checks
	 * for that.
	 */
	private ActivityController<ModulActivity> controller;
	private ModulActivity modul;

	/**
	 * Runs before every test, so each one starts from the same media set-up and a released
	 * MusicPlayer, whichever test ran before.
	 */
	@Before
	public void setUp() {
		MenuActivityTest.playableMedia();
		MusicPlayer.release();
	}

	/**
	 * Takes a built activity through pause, stop and destroy. Without the null check, the sprite
	 * test, which builds no activity, would throw here.
	 */
	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Clicks start and then arcade in a real menu, and builds ModulActivity from the intent the
	 * menu fired, so the activity sees exactly the extras the arcade path sends. setup() runs
	 * create, start and resume.
	 */
	private void fromArcade() {
		MenuActivity menu = MenuActivityTest.startMenu();
		click(menu, R.id.btn_main_start);
		click(menu, R.id.btn_gmain_arcade);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		controller = Robolectric.buildActivity(ModulActivity.class, intent).setup();
		modul = controller.get();
	}

	/**
	 * Builds the activity with no intent and no menu. The flag is written with commit(), which is
	 * synchronous, so it is already stored when setup() creates the activity.
	 */
	private void fromStory() {
		MusicPlayer.init(org.robolectric.RuntimeEnvironment.getApplication());
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("game", Context.MODE_PRIVATE).edit()
				.putBoolean("from_story", true).commit();
		controller = Robolectric.buildActivity(ModulActivity.class).setup();
		modul = controller.get();
	}

	/** Lets the game run for ms of its time, a tenth of a second at a time. */
	static void play(long ms) throws InterruptedException {
		// Rounds ms up to whole steps of 100 ms. play(150) runs two steps, 200 ms of looper time,
		// with about 60 ms of real sleep in between.
		for (long t = 0; t < ms; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(30);
		}
		// Afterwards it runs whatever is due at the final looper time.
		ShadowLooper.idleMainLooper();
	}

	static void touchColumn(ModulActivity activity, int column) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Touches are laid out on a 320-unit-wide design and scaled to the real width. On a
		// 480-pixel screen prop is 1.5, so column 2 is touched at x = (40 + 160) × 1.5 = 300, the
		// middle of the third of four 80-unit columns.
		float prop = dm.widthPixels / 320f;
		// Only ACTION_DOWN is sent, 40 design units above the bottom edge.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (40 + 80 * column) * prop,
				dm.heightPixels - 40 * prop, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * which is one of DialogInterface's BUTTON_ constants. Idling afterwards lets the work posted
	 * by the click handler run before the test asserts.
	 */
	static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private GLNode node(int i) {
		return modul.spriteArray2.get(i);
	}

	/**
	 * The target strip's centre lies 113 design units above the bottom, in screen pixels. With a
	 * height of 800 and propW of 1.5 that is 800 − 169.5 = 630.5.
	 */
	private float stripCentre() {
		return modul.getResources().getDisplayMetrics().heightPixels - 113 * ModulActivity.propW;
	}

	/** Shows a hidden foot of the column with its centre in the middle of the target strip. */
	private void footOnStrip(int column) {
		// Each column owns ten feet in a row: column 0 uses nodes 6–15 and column 3 uses 36–45. If
		// all ten are already visible, nothing is placed.
		for (int i = FOOTS + 10 * column; i < FOOTS + 10 * column + 10; i++) {
			GLNode foot = node(i);
			if (!foot.bVisible) {
				// A foot is 64 design units tall and y is its top offset, so its centre, y +
				// 32·propW, lands exactly on stripCentre; the search in the first test uses the
				// same offset.
				foot.y = stripCentre() - 32 * ModulActivity.propW;
				foot.bVisible = true;
				return;
			}
		}
	}

	private void hits(int count) {
		// Cycles through columns 0, 1, 2, 3, 0, … and places a foot before every tap, so each tap
		// is a hit. hits(5) taps 0, 1, 2, 3, 0.
		for (int i = 0; i < count; i++) {
			footOnStrip(i % 4);
			touchColumn(modul, i % 4);
		}
	}

	private int litStars() {
		int lit = 0;
		// The 17 star nodes are 47–63; LEVEL follows at 64.
		for (int i = STARS; i < STARS + 17; i++)
			if (node(i).bVisible)
				lit++;
		return lit;
	}

	private boolean loaderShown() {
		return modul.findViewById(R.id.loaderLayout).getVisibility() == View.VISIBLE;
	}

	/**
	 * Five seconds clears the arcade loader, which the first test shows still up at 4.9 s and gone
	 * at 5 s.
	 */
	private void startPlay() {
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	private Vibrator vibrator() {
		return (Vibrator) modul.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void arcadeShowsTheLoaderFiveSecondsThenTheCountThenFeetToHit() throws Exception {
		fromArcade();
		assertEquals(R.raw.funk, shadowOf(MusicPlayer.player).getSourceResId());
		assertTrue(loaderShown());
		ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
		assertTrue(loaderShown());
		assertFalse(((GLSprite) node(DANCERS)).bAnimate);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertFalse(loaderShown());
		assertTrue(node(TIMER).bVisible);
		assertTrue(((GLSprite) node(DANCERS)).bAnimate);

		int column = -1;
		// Polls for at most 100 rounds of 100 ms, ten seconds of game. A visible foot whose centre
		// is within 20 pixels of the strip gives its column: node 27 gives (27 − 6) / 10 = 2.
		for (int t = 0; t < 100 && column < 0; t++) {
			play(100);
			for (int i = FOOTS; i < FOOTS + 40; i++) {
				float centre = node(i).y + 32 * ModulActivity.propW;
				if (node(i).bVisible && Math.abs(centre - stripCentre()) < 20)
					column = (i - FOOTS) / 10;
			}
		}
		assertTrue(column >= 0);
		touchColumn(modul, column);
		assertEquals("10", text(modul, R.id.scoreTv));
		assertEquals(1, litStars());
		// A hit shows the SP_TEXT frames below 5; the miss test checks frames from 5 up.
		assertEquals(1f, node(SP_TEXT).opacity, 0.05f);
		assertTrue((Integer) field(node(SP_TEXT), "actFrame") < 5);
	}

	@Test
	public void missesVibrateTintAndTheFifthAsksToTryAgain() throws Exception {
		fromArcade();
		startPlay();
		// Right after the loader no foot has been placed, so this tap is a miss.
		touchColumn(modul, 2);
		assertEquals(200, shadowOf(vibrator()).getMilliseconds());
		assertArrayEquals(new float[] { 1f, 0.4f, 0.4f, 1f }, (float[]) field(node(BACKGROUND), "color"), 0.001f);
		assertTrue((Integer) field(node(SP_TEXT), "actFrame") >= 5);
		hits(1);
		assertArrayEquals(new float[] { 1f, 1f, 1f, 1f }, (float[]) field(node(BACKGROUND), "color"), 0.001f);
		// With the miss at column 2, these make five misses, even though a hit came in between.
		for (int i = 0; i < 4; i++)
			touchColumn(modul, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Try again?", shadowOf(dialog).getTitle());

		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", text(modul, R.id.scoreTv));
		assertEquals(0, litStars());
		// The score restarts at 0 after "try again", so two hits give 20. Five more misses are
		// needed before the dialog comes back.
		hits(2);
		assertEquals("20", text(modul, R.id.scoreTv));
		for (int i = 0; i < 5; i++)
			touchColumn(modul, 3);
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(modul.isFinishing());
		assertEquals(20, modul.getSharedPreferences("score", Context.MODE_PRIVATE).getInt("score", -1));
	}

	@Test
	public void footPassingTheStripUntappedIsAMiss() throws Exception {
		fromArcade();
		startPlay();
		// 1500 ms lets the game get going before a foot is placed by hand.
		play(1500);
		GLNode foot = node(FOOTS + 5);
		foot.bMoveable = true;
		// Puts the foot's centre 80 design units above the bottom, 33 units below the strip
		// centre. It is already past the strip, so the next 200 ms drop it as a miss.
		foot.y = modul.getResources().getDisplayMetrics().heightPixels - 80 * ModulActivity.propW - 32 * ModulActivity.propW;
		foot.bVisible = true;
		play(200);
		assertFalse(foot.bVisible);
		assertEquals(200, shadowOf(vibrator()).getMilliseconds());
	}

	@Test
	public void comboDoublesAtTenQuadruplesAtTwentyAndNotesShowFromFive() throws Exception {
		fromArcade();
		startPlay();
		hits(4);
		assertFalse(node(PARTICLE).bVisible);
		hits(5);
		assertTrue(node(PARTICLE).bVisible);
		// Nine hits at 10 points each give 90. PARTICLE appears from the fifth hit on.
		assertEquals("90", text(modul, R.id.scoreTv));
		assertEquals(0f, node(SP_MOD).opacity, 0f);
		hits(1);
		// 90 + 20 = 110: the tenth hit scores double.
		assertEquals("110", text(modul, R.id.scoreTv));
		assertEquals(1f, node(SP_MOD).opacity, 0f);
		assertEquals(0, field(node(SP_MOD), "actFrame"));
		hits(10);
		// Hits 11 to 19 add 9 × 20 = 180, making 290, and the twentieth adds 40, making 330.
		assertEquals("330", text(modul, R.id.scoreTv));
		assertEquals(1, field(node(SP_MOD), "actFrame"));
		// No foot has been placed at column 0, so this is a miss, and it drops the combo back to
		// single points.
		touchColumn(modul, 0);
		assertEquals(0f, node(SP_MOD).opacity, 0f);
		assertFalse(node(PARTICLE).bVisible);
		hits(1);
		assertEquals("340", text(modul, R.id.scoreTv));
	}

	@Test
	public void seventeenStarsEndTheLevelAndTheTenthLevelWinsTheArcade() throws Exception {
		fromArcade();
		startPlay();
		hits(16);
		assertEquals(16, litStars());
		hits(1);
		// The seventeenth star clears all the stars and shows LEVEL at frame 1.
		assertEquals(0, litStars());
		assertEquals(1f, node(SP_LEVEL).opacity, 0f);
		assertEquals(1f, node(LEVEL).opacity, 0f);
		assertEquals(1, field(node(LEVEL), "actFrame"));
		play(1600);
		assertEquals(0f, node(SP_LEVEL).opacity, 0f);

		// Eight more levels of 17 hits each bring LEVEL to frame 9. The next 17 hits complete the
		// tenth level.
		hits(17 * 8);
		assertEquals(9, field(node(LEVEL), "actFrame"));
		assertEquals(0f, node(SP_WINNER).opacity, 0f);
		hits(17);
		assertEquals(1f, node(SP_WINNER).opacity, 0f);
		dialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(modul.isFinishing());
		assertTrue(modul.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("win_lose", false));
	}

	@Test
	public void fromTheStoryTheLoaderWaitsForOkAndTheFirstLevelWins() throws Exception {
		fromStory();
		startPlay();
		// Unlike the arcade, the story loader is still up after five seconds; only btnOk dismisses
		// it.
		assertTrue(loaderShown());
		assertEquals(View.GONE, modul.findViewById(R.id.loaderTl).getVisibility());
		assertEquals(View.VISIBLE, modul.findViewById(R.id.btnOk).getVisibility());
		click(modul, R.id.btnOk);
		assertFalse(loaderShown());
		// Seventeen hits complete one level, which ends a story run.
		hits(17);
		assertTrue(modul.isFinishing());
		assertTrue(modul.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("modul", false));
		assertTrue(modul.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("win_lose", false));
	}

	@Test
	public void leavingTheStoryDancePausesItUntilOkIsPressedAgain() throws Exception {
		fromStory();
		startPlay();
		click(modul, R.id.btnOk);
		assertTrue(((GLSprite) node(DANCERS)).bAnimate);
		controller.pause();
		assertFalse(((GLSprite) node(DANCERS)).bAnimate);
		controller.resume();
		startPlay();
		assertFalse(((GLSprite) node(DANCERS)).bAnimate);
		click(modul, R.id.btnOk);
		assertTrue(((GLSprite) node(DANCERS)).bAnimate);
	}

	@Test
	public void fromTheStoryBackAtTryAgainRecordsTheLoss() throws Exception {
		fromStory();
		startPlay();
		click(modul, R.id.btnOk);
		for (int i = 0; i < 5; i++)
			touchColumn(modul, 0);
		// cancel() stands in for the back key on the dialog.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(modul.isFinishing());
		assertTrue(modul.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("modul", false));
		// The default here is true, so the assertion passes only if the activity stored false.
		assertFalse(modul.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("win_lose", true));
	}

	@Test
	public void aSpriteNeverScaledHasItsLowerLeftCornerAtXY() {
		RecordingGl recorder = new RecordingGl();
		GLSprite sprite = new GLSprite(1, 1, 0, 64, 32, 0);
		sprite.x = 10;
		sprite.y = 20;
		sprite.draw(recorder.gl(), 0);
		// The translation is (10 + 64/2, 20 + 32/2) = (42, 36): half the sprite's size past the
		// corner it was given.
		assertEquals(42f, (Float) recorder.lastArgs.get("glTranslatef")[0], 0f);
		assertEquals(36f, (Float) recorder.lastArgs.get("glTranslatef")[1], 0f);
	}

	/**
	 * A GL stand-in that names each texture it is asked for, counts the calls and keeps the last
	 * arguments of each.
	 */
	static class RecordingGl implements InvocationHandler {
		/**
		 * Method names, in call order; the test clears it between frames.
		 */
		final ArrayList<String> calls = new ArrayList<String>();
		/**
		 * Holds only the latest arguments for each method name; earlier calls are overwritten.
		 */
		final HashMap<String, Object[]> lastArgs = new HashMap<String, Object[]>();
		/**
		 * Starts at 1, so the first texture generated gets id 1, the id whose width the draw test
		 * reads back.
		 */
		int nextTexture = 1;

		GL10 gl() {
			// Every proxy built here reports to this same handler, so all calls land in one
			// record.
			return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			calls.add(method.getName());
			lastArgs.put(method.getName(), args);
			if (method.getName().equals("glGenTextures"))
				((int[]) args[1])[(Integer) args[2]] = nextTexture++;
			return null;
		}

		int count(String name) {
			int n = 0;
			for (String call : calls)
				if (call.equals(name))
					n++;
			return n;
		}
	}

	@Test
	public void eachFrameDrawsTheVisibleSpritesWithTexturesLoadedOnce() throws Exception {
		fromArcade();
		RecordingGl recorder = new RecordingGl();
		GL10 gl = recorder.gl();
		GLSurfaceView view = (GLSurfaceView) ((FrameLayout) modul.findViewById(R.id.FrameSurface)).getChildAt(0);
		view.glRenderer.onSurfaceCreated(gl, null);
		view.glRenderer.onSurfaceChanged(gl, 320, 470);
		// Creating the surface and then setting its size together generate three textures.
		assertEquals(3, recorder.count("glGenTextures"));
		assertEquals(128f, TextureManager.getWidth(1), 0f);

		view.glRenderer.onDrawFrame(gl);
		int drawn = 0;
		for (GLNode n : modul.spriteArray2)
			if (n.bVisible && n.opacity > 0)
				drawn++;
		// Each node that is visible with non-zero opacity costs exactly one glDrawElements.
		assertEquals(drawn, recorder.count("glDrawElements"));

		startPlay();
		hits(5);
		recorder.calls.clear();
		view.glRenderer.onDrawFrame(gl);
		// Counted against the earlier snapshot: the five lit stars plus three more nodes that play
		// and the hits have made visible.
		assertEquals(drawn + 5 + 2 + 1, recorder.count("glDrawElements"));

		view.stopDrawing();
		recorder.calls.clear();
		// After stopDrawing the renderer draws nothing, even while frames are still requested.
		view.glRenderer.onDrawFrame(gl);
		assertEquals(0, recorder.count("glDrawElements"));
	}
}
