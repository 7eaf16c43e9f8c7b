/*
 * Drives the story screen under Robolectric. Each test starts it from the intent the main menu's
 * story button sends, then checks the typed lines, pictures, speaker icons, timed choices, saved
 * wallpapers and choices, and the hand-off to the dance screen and back. Typing and the choice
 * clock are waited on in real time: waitReal sleeps the test thread and then drains the main
 * looper, and says polls in that way until a line is complete. tearDown takes each story activity
 * through pause, stop and destroy.
 */
package com.jalrora.cas.lovec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrora.cas.ccktwa.R;

import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.jalrora.cas.lovec.MenuActivityTest.backgroundRes;
import static com.jalrora.cas.lovec.MenuActivityTest.click;
import static com.jalrora.cas.lovec.MenuActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private MenuActivity menu;
	private ActivityController<GameActivity> story;
	private GameActivity game;

	@Before
	public void setUp() {
		// Every media source is given a one-second length so the shadowed MediaPlayer can be
		// created. release drops any player and track that an earlier test left in MusicPlayer's
		// static fields.
		MenuActivityTest.playableMedia();
		MusicPlayer.release();
		menu = MenuActivityTest.startMenu();
		click(menu, R.id.btn_main_start);
		click(menu, R.id.btn_gmain_story);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// setup runs the activity through create, start and resume, so the first frame is already
		// showing when a test begins.
		story = Robolectric.buildActivity(GameActivity.class, intent).setup();
		game = story.get();
	}

	@After
	public void tearDown() {
		story.pause().stop().destroy();
	}

	/**
	 * Sleeps the test thread for real, then runs every task waiting on the main looper, so work
	 * posted during the sleep has reached the views before the next check.
	 */
	static void waitReal(long ms) throws InterruptedException {
		Thread.sleep(ms);
		ShadowLooper.idleMainLooper();
	}

	private void tap(int id) {
		View v = game.findViewById(id);
		// A lone ACTION_UP at (0, 0) is dispatched, with no ACTION_DOWN before it, and the looper
		// is drained so the handler's effects can be checked.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	private void next() {
		click(game, R.id.btnCont);
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the line being typed in, at 50 ms a letter, to read the expected text. */
	private void says(String expected) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, which gives a line about ten seconds; at 50 ms a
		// letter that covers lines of up to about 200 letters. If time runs out, the assert
		// reports the text reached so far.
		for (int t = 0; t < 100 && !expected.equals(text(game, R.id.text1Tv)); t++)
			waitReal(100);
		assertEquals(expected, text(game, R.id.text1Tv));
	}

	private int picture() {
		// The picture is the first child of LinearLayout01, and its resource id is read back from
		// the drawable's shadow.
		ImageView obrazek = (ImageView) ((LinearLayout) game.findViewById(R.id.LinearLayout01)).getChildAt(0);
		return shadowOf(obrazek.getDrawable()).getCreatedFromResId();
	}

	private boolean visible(int id) {
		return game.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void framesShowPictureSpeakerAndTypedLineAndGoOnByTapOrContinue() throws Exception {
		String first = game.getResources().getStringArray(R.array.teksty)[0];
		waitReal(300);
		String typed = text(game, R.id.text1Tv);
		// After 300 ms only part of the first line has been typed: some text, shorter than the
		// whole line, and a prefix of it.
		assertTrue(typed.length() > 0 && typed.length() < first.length() && first.startsWith(typed));
		says(first);
		assertEquals(R.drawable.x, picture());
		assertFalse(visible(R.id.ikona));
		assertFalse(visible(R.id.ikona2));
		assertEquals(R.drawable.shape_dialog2, backgroundRes(game, R.id.dilaogTab));
		assertEquals("Continue", text(game, R.id.btnCont));

		next();
		assertEquals(R.drawable.a, picture());
		assertTrue(visible(R.id.ikona));
		assertEquals(R.drawable.b_1, backgroundRes(game, R.id.ikona));
		says("This is it. Tonight I will ask her to dance.");
		// A tap on the dialogue box goes on to the next frame, which adds the second speaker's
		// icon.
		tap(R.id.dilaogTab);
		assertTrue(visible(R.id.ikona2));
		assertEquals(R.drawable.a_1, backgroundRes(game, R.id.ikona2));
		says("Hi! I didn't think you would come.");
	}

	private void toTheChoice() {
		next();
		next();
		next();
	}

	@Test
	public void chosenOptionShowsItsAnswerOrSkipsAndTheReferringFrameFitsIt() throws Exception {
		// Three Continue presses reach the choice frame. Both options appear at once without
		// typing, and the clock image shows.
		toTheChoice();
		assertEquals(R.drawable.b, picture());
		assertTrue(visible(R.id.imageTime));
		assertEquals("Would you like to dance?", text(game, R.id.text1Tv));
		assertEquals("Nice shoes. Are they new?", text(game, R.id.text2Tv));
		// In a choice frame, a tap on the box does not move on, so the second option stays up.
		tap(R.id.dilaogTab);
		assertTrue(visible(R.id.text2Tv));

		// Picking the second option shows its own picture and answer, and the frames after it
		// follow that choice.
		tap(R.id.text2Tv);
		assertEquals(R.drawable.d, picture());
		says("They are. Thanks for noticing!");
		next();
		says("Shall we dance?");
		next();
		says("Let's see what those new shoes can do!");
	}

	@Test
	public void clockRunningOutTakesTheFirstOption() throws Exception {
		toTheChoice();
		// Nine seconds with no pick take the first option: the options are gone and its answer is
		// typed.
		waitReal(9000);
		assertFalse(visible(R.id.text2Tv));
		says("I thought you would never ask!");
		next();
		assertEquals(R.drawable.c, picture());
		next();
		says("You asked me first, so you lead!");
	}

	@Test
	public void anAnswerByTheHeroRestartsTheClockOnce() throws Exception {
		toTheChoice();
		// With bohater_ico set to 'a', the picked answer shows the clock again, and once that runs
		// out the story moves to picture c by itself.
		game.bohater_ico = 'a';
		tap(R.id.text1Tv);
		assertTrue(visible(R.id.imageTime));
		waitReal(6000);
		says("I thought you would never ask!");
		waitReal(3000);
		assertEquals(R.drawable.c, picture());
		says("She takes your hand and leads you to the dance floor.");
	}

	@Test
	public void eachBackgroundReachedJoinsTheWallpapers() {
		SharedPreferences wallpapers = game.getSharedPreferences("wallpapers", Context.MODE_PRIVATE);
		// At first only x is unlocked. After three frames the string holds a, b and x, one letter
		// each.
		assertEquals("x", wallpapers.getString("which", "x"));
		next();
		next();
		next();
		assertEquals("abx", wallpapers.getString("which", "x"));
	}

	private void toTheDance() {
		toTheChoice();
		// Picking the first option and pressing on through three more frames reaches the jump to
		// the dance.
		tap(R.id.text1Tv);
		next();
		next();
		next();
	}

	@Test
	public void lostDanceFollowsTheFirstJumpWithTheLosingMusic() throws Exception {
		toTheDance();
		assertTrue(game.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("from_story", false));
		Intent dance = shadowOf(game).getNextStartedActivity();
		assertEquals(ModulActivity.class.getName(), dance.getComponent().getClassName());

		story.pause();
		ActivityController<ModulActivity> modul = Robolectric.buildActivity(ModulActivity.class, dance).setup();
		// Five seconds of looper time let the dance screen finish starting before btnOk is
		// pressed. Each of the five taps on column 0 is a miss while no foot is in the strip, and
		// five misses reach GameLoop's MAX_MISSES, which opens the losing dialog; its negative
		// button finishes the dance.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		click(modul.get(), R.id.btnOk);
		for (int i = 0; i < 5; i++)
			ModulActivityTest.touchColumn(modul.get(), 0);
		ModulActivityTest.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertTrue(modul.get().isFinishing());
		modul.pause().stop().destroy();

		// Back in the story, the lost dance leads to picture c, the moonlight track and the losing
		// line.
		story.resume();
		assertEquals(R.drawable.c, picture());
		assertEquals(R.raw.moonlight, shadowOf(MusicPlayer.player).getSourceResId());
		says("You stepped on her feet all night. Maybe next Friday…");
	}

	@Test
	public void wonDanceFollowsTheThirdJump() throws Exception {
		toTheDance();
		story.pause();
		// With modul and win_lose both true on resume, the story takes the winning jump to picture
		// g and clears modul.
		game.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putBoolean("modul", true).putBoolean("win_lose", true).commit();
		story.resume();
		assertEquals(R.drawable.g, picture());
		says("You are a wonderful dancer!");
		assertFalse(game.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("modul", true));
	}

	@Test
	public void endingShowsItsCaptionThenCloseSavesTheChoices() throws Exception {
		toTheDance();
		game.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putBoolean("modul", true).putBoolean("win_lose", true).commit();
		story.pause().resume();
		next();
		next();
		assertEquals(R.drawable.g, picture());
		assertEquals("The End", text(game, R.id.btnCont));
		says("They danced until the sun came up.");
		// frame is set to 5 so the test can see that closing at the end resets it to 0. Closing
		// also writes ten bytes to save_game, and byte 2 is 1 on this path.
		game.getSharedPreferences("save", Context.MODE_PRIVATE).edit().putInt("frame", 5).commit();
		tap(R.id.dilaogTab);
		assertTrue(game.isFinishing());
		FileInputStream saved = game.openFileInput("save_game");
		byte[] choices = new byte[10];
		assertEquals(10, saved.read(choices));
		saved.close();
		assertEquals(1, choices[2]);
		assertEquals(0, game.getSharedPreferences("save", Context.MODE_PRIVATE).getInt("frame", -1));
	}

	@Test
	public void menuButtonAndBackKeyOpenTheInGameMenuWhoseButtonsHideItOrClose() {
		// The in-game menu starts hidden. The menu button and the back key both show it, Back
		// hides it, and only Exit finishes the activity.
		assertFalse(visible(R.id.playLayout));
		click(game, R.id.menuBtn);
		assertTrue(visible(R.id.playLayout));
		assertEquals("Exit", text(game, R.id.text_game_exit));
		assertEquals("Back", text(game, R.id.text_game_back));
		click(game, R.id.btn_game_back);
		assertFalse(visible(R.id.playLayout));
		game.onBackPressed();
		assertTrue(visible(R.id.playLayout));
		assertFalse(game.isFinishing());
		click(game, R.id.btn_game_exit);
		assertTrue(game.isFinishing());
	}
}
