/*
 * Checks the main menu under Robolectric: the splash, the ViewFlipper screens reached through
 * buttons and the back key, the gallery of unlocked wallpapers, the volume and language settings
 * kept in SharedPreferences, and the menu music and button effect. GameActivityTest reuses the
 * static helpers here. WallpaperStandIn takes the place of WallpaperManager, so setting a
 * wallpaper only records the bitmap's size. Before every test, setUp gives each media source a
 * length and empties MusicPlayer's static player, whose state outlives any single activity.
 */
package com.jalrora.cas.lovec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrora.cas.ccktwa.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuActivityTest.WallpaperStandIn.class)
public class MenuActivityTest {

	/**
	 * Robolectric 4.18.1's own WallpaperManager shadow names a class that SDK 35 lacks; this one
	 * only notes the size of the bitmap set.
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperStandIn {
		/**
		 * These are static so the test can read them after the wallpaper thread has set them. They
		 * keep the previous test's values until a new set overwrites them.
		 */
		static int width, height;

		@Implementation
		protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
			width = fullImage.getWidth();
			height = fullImage.getHeight();
			return 1;
		}
	}

	static void playableMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Duration 1000 ms with no preparation delay, for every data source, so
				// MediaPlayer.create works under the shadow.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	static MenuActivity startMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The splash holds for three seconds, so idling the looper that long leaves the flipper on
		// the main screen.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		return menu;
	}

	static void click(Activity activity, int id) {
		// performClick runs the listener directly but does not drain the looper, so anything
		// posted waits for a later idle.
		activity.findViewById(id).performClick();
	}

	static int shown(Activity activity) {
		// Screens are told apart by the flipper's child index: 0 main, 1 help, 2 info, 5 game
		// mode, 6 options, 7 language, 8 gallery, 9 splash.
		return ((ViewFlipper) activity.findViewById(R.id.ViewFlipper01)).getDisplayedChild();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int backgroundRes(Activity activity, int id) {
		// Reads back the resource the view's background drawable was made from. Volume bars, flags
		// and icons are checked this way.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static Object field(Object owner, String name) throws Exception {
		// Reads a private field by reflection. getDeclaredField finds only fields declared on the
		// object's own class, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Before
	public void setUp() {
		playableMedia();
		MusicPlayer.release();
	}

	@Test
	public void loadingScreenShowsAgePictureForThreeSecondsThenMainMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The splash, child 9, shows the age picture. 2900 ms of looper time keep it up, and 100
		// ms more, reaching 3000 ms, switch to child 0.
		assertEquals(9, shown(menu));
		ImageView splash = (ImageView) menu.findViewById(R.id.imageViewSplash);
		assertEquals(R.drawable.age_kt, shadowOf(splash.getDrawable()).getCreatedFromResId());

		ShadowLooper.idleMainLooper(2900, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(9, shown(menu));
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, shown(menu));
		assertEquals("Start", text(menu, R.id.text_main_start));
		assertEquals("Options", text(menu, R.id.text_main_options));
		assertEquals("Help", text(menu, R.id.text_main_help));
		assertEquals("Info", text(menu, R.id.text_main_info));
		assertEquals("Exit", text(menu, R.id.text_main_exit));
	}

	@Test
	public void startOpensGameModeWhoseButtonsStartStoryAndArcade() {
		MenuActivity menu = startMenu();
		// from_story is set to true first, so the last check shows that the arcade button clears
		// it.
		menu.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putBoolean("from_story", true).commit();
		click(menu, R.id.btn_main_start);
		assertEquals(5, shown(menu));

		click(menu, R.id.btn_gmain_story);
		assertEquals(GameActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		click(menu, R.id.btn_gmain_arcade);
		assertEquals(ModulActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertFalse(menu.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("from_story", true));
	}

	@Test
	public void galleryShowsUnlockedWallpapersAndSetsTheChosenOne() throws Exception {
		MenuActivity menu = startMenu();
		// The adapter has one entry per letter of "ax", in that order, so entry 1 is x's small
		// picture.
		menu.getSharedPreferences("wallpapers", Context.MODE_PRIVATE).edit().putString("which", "ax").commit();
		click(menu, R.id.btn_main_start);
		click(menu, R.id.btn_gmain_gallery);
		assertEquals(8, shown(menu));
		Gallery gallery = (Gallery) menu.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		ImageView thumb = (ImageView) gallery.getAdapter().getView(1, null, gallery);
		assertEquals(R.drawable.small_x, shadowOf(thumb.getDrawable()).getCreatedFromResId());
		assertNotNull(menu.findViewById(R.id.arrowImg1).getAnimation());
		assertNotNull(menu.findViewById(R.id.arrowImg2).getAnimation());

		ShadowLooper.idleMainLooper();
		// The idle before setSelection lets the gallery settle, and the idle after it lets the
		// selection update the large picture before it is checked.
		gallery.setSelection(1);
		ShadowLooper.idleMainLooper();
		ImageView large = (ImageView) menu.findViewById(R.id.galleryImg);
		assertEquals(R.drawable.x, shadowOf(large.getDrawable()).getCreatedFromResId());

		click(menu, R.id.btn_gallery_set);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Setting the wallpaper runs on a thread named WallpaperThread behind a progress dialog.
		// The test joins that thread for up to ten seconds, then drains the looper so the dialog
		// has closed before it is checked.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("WallpaperThread"))
				t.join(10000);
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		DisplayMetrics dm = menu.getResources().getDisplayMetrics();
		// Both sides equal the display's height, so the wallpaper bitmap comes out square.
		assertEquals(dm.heightPixels, WallpaperStandIn.width);
		assertEquals(dm.heightPixels, WallpaperStandIn.height);
	}

	@Test
	public void volumeButtonsStepWithinZeroToFourAndAreKept() {
		MenuActivity menu = startMenu();
		click(menu, R.id.btn_main_options);
		assertEquals(6, shown(menu));
		// From the full level 4, one step down gives level 3 and a player volume of 3 / 4 = 0.75.
		// Four more presses stop at 0, because the last press is held at the lower bound. For
		// effects, a plus press gives vol_4 and a minus press then gives 3.
		click(menu, R.id.btn_minus_music);
		assertEquals(R.drawable.vol_3, backgroundRes(menu, R.id.image_options_music));
		assertEquals(0.75f, shadowOf(MusicPlayer.player).getLeftVolume(), 0.001f);
		for (int i = 0; i < 4; i++)
			click(menu, R.id.btn_minus_music);
		assertEquals(R.drawable.vol_0, backgroundRes(menu, R.id.image_options_music));
		click(menu, R.id.btn_plus_fx);
		assertEquals(R.drawable.vol_4, backgroundRes(menu, R.id.image_options_fx));
		click(menu, R.id.btn_minus_fx);
		assertEquals(R.drawable.vol_3, backgroundRes(menu, R.id.image_options_fx));

		SharedPreferences settings = menu.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Both levels are saved as the buttons are pressed, and a new menu reads them back into
		// its bars.
		assertEquals(0, settings.getInt("soundVol", -1));
		assertEquals(3, settings.getInt("sfxVol", -1));
		MenuActivity again = startMenu();
		assertEquals(R.drawable.vol_0, backgroundRes(again, R.id.image_options_music));
		assertEquals(R.drawable.vol_3, backgroundRes(again, R.id.image_options_fx));
	}

	@Test
	public void languageFlagRelabelsEveryScreenHighlightsItAndIsKept() {
		MenuActivity menu = startMenu();
		// English is highlighted by default with the _2 drawable. Choosing a flag relabels texts
		// on other screens too and moves the highlight from the old flag to the new one.
		assertEquals(R.drawable.btn_en_2, backgroundRes(menu, R.id.btn_lang_en));
		click(menu, R.id.btn_main_options);
		click(menu, R.id.btn_options_lang);
		assertEquals(7, shown(menu));
		click(menu, R.id.btn_lang_de);
		assertEquals("Optionen", text(menu, R.id.text_main_options));
		assertEquals("Zurück", text(menu, R.id.text_gallery_back));
		assertEquals("Als Hintergrund", text(menu, R.id.text_gallery_set));
		assertEquals(R.drawable.btn_de_2, backgroundRes(menu, R.id.btn_lang_de));
		assertEquals(R.drawable.btn_en, backgroundRes(menu, R.id.btn_lang_en));
		click(menu, R.id.btn_lang_sp);
		assertEquals("Opciones", text(menu, R.id.text_main_options));
		assertEquals(R.drawable.btn_sp_2, backgroundRes(menu, R.id.btn_lang_sp));
		assertEquals(R.drawable.btn_de, backgroundRes(menu, R.id.btn_lang_de));

		// The chosen language carries over to a newly started menu.
		MenuActivity again = startMenu();
		assertEquals("Opciones", text(again, R.id.text_main_options));
		assertEquals(R.drawable.btn_sp_2, backgroundRes(again, R.id.btn_lang_sp));
	}

	@Test
	public void helpInfoBackButtonsBackKeyAndExit() {
		MenuActivity menu = startMenu();
		click(menu, R.id.btn_main_help);
		assertEquals(1, shown(menu));
		assertEquals("Help", text(menu, R.id.text_help_nagl));
		assertEquals(menu.getString(R.string.help_txt), text(menu, R.id.text_help));
		click(menu, R.id.btn_help_back);
		assertEquals(0, shown(menu));
		click(menu, R.id.btn_main_info);
		assertEquals(2, shown(menu));
		assertEquals(menu.getString(R.string.info), text(menu, R.id.text_info));
		click(menu, R.id.btn_info_back);
		assertEquals(0, shown(menu));

		click(menu, R.id.btn_main_options);
		click(menu, R.id.btn_options_lang);
		// The back key steps back one screen: language to options, options to main, gallery to
		// game mode. Only Exit finishes the activity.
		menu.onBackPressed();
		assertEquals(6, shown(menu));
		menu.onBackPressed();
		assertEquals(0, shown(menu));
		click(menu, R.id.btn_main_start);
		click(menu, R.id.btn_gmain_gallery);
		menu.onBackPressed();
		assertEquals(5, shown(menu));
		click(menu, R.id.btn_gmain_back);
		assertEquals(0, shown(menu));
		assertFalse(menu.isFinishing());
		click(menu, R.id.btn_main_exit);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void communityButtonOpensTheBrowser() {
		MenuActivity menu = startMenu();
		click(menu, R.id.btn_main_feint);
		Intent browser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://community.example/", browser.getDataString());
	}

	@Test
	public void menuMusicLoopsPausesWhenLeftResumesAndButtonsPlayTheEffect() throws Exception {
		MenuActivity menu = startMenu();
		// The levels are written before the second menu is built, so it plays the looping menu
		// track at 2 / 4 = 0.5 and the effect at 1 / 4 = 0.25. Pausing that activity pauses the
		// shared player, and resuming starts it again.
		menu.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("soundVol", 2).putInt("sfxVol", 1).commit();
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		assertEquals(R.raw.menu, shadowOf(MusicPlayer.player).getSourceResId());
		assertTrue(MusicPlayer.player.isLooping());
		assertTrue(MusicPlayer.player.isPlaying());
		assertEquals(0.5f, shadowOf(MusicPlayer.player).getLeftVolume(), 0.001f);
		controller.pause();
		assertFalse(MusicPlayer.player.isPlaying());
		controller.resume();
		assertTrue(MusicPlayer.player.isPlaying());

		click(controller.get(), R.id.btn_main_help);
		// soundPool is private, so it is read by reflection to inspect its shadow's playbacks.
		ShadowSoundPool pool = shadowOf((SoundPool) field(controller.get(), "soundPool"));
		assertEquals(0.25f, pool.getResourcePlaybacks(R.raw.sfx_app).get(0).leftVolume, 0.001f);
	}

	@Test
	public void silentRingerPlaysNoMusicAndNoEffect() throws Exception {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// With the ringer silent, the menu starts no music, so MusicPlayer.player stays null, and
		// a button click plays no effect.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		MenuActivity menu = startMenu();
		assertNull(MusicPlayer.player);
		click(menu, R.id.btn_main_help);
		assertFalse(shadowOf((SoundPool) field(menu, "soundPool")).wasResourcePlayed(R.raw.sfx_app));
	}
}
