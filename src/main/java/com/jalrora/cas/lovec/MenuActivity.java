/*
 * Drives the app's menu inside one ViewFlipper. onCreate inflates ten pages and shows the loading
 * page (index 9). A Handler then flips to the main page after three seconds, while button
 * listeners move between pages by index and move the ad strip through setAdsPos. Volume and
 * language live in fields; savePref writes them to the "settings" preferences and loadPref reads
 * them back in both onCreate and onResume, while updateLang relabels every page from a
 * per-language string array. The gallery page lists wallpapers named by the characters of the
 * "which" string in the "wallpapers" preferences, and finish() is overridden so Back steps through
 * pages before the process ends.
 */
package com.jalrora.cas.lovec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import com.jalrora.cas.ccktwa.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnItemSelectedListener so the gallery on page 8 reports selection changes straight to
 * onItemSelected.
 */
public class MenuActivity extends Activity implements
		AdapterView.OnItemSelectedListener {
	

	public static final String APP_ID = "YOUR_APP_ID";
	
	/**
	 * Gates both creating the banner in addADS and every layout change in setAdsPos; when false
	 * the ad container is never touched.
	 */
	private boolean show_ads = true;

	/**
	 * Holds the menu pages in the order onCreate adds them; every navigation call uses these fixed
	 * child indices, so inserting a page shifts all of them.
	 */
	private ViewFlipper vf;

	/**
	 * Large preview of the selected wallpaper; assigned only when the gallery button is pressed,
	 * so onItemSelected relies on that click having happened first.
	 */
	private ImageView mSwitcher;

	/**
	 * Created on the UI thread in onCreate; its single message flips from the loading page to the
	 * main page.
	 */
	Handler handler;

	@SuppressWarnings("deprecation")
	AnimationDrawable anim;

	/**
	 * Picks the splash image in onCreate and whether the three-second loading delay runs; 0 skips
	 * straight to the main page.
	 */
	int age = 1;

	/**
	 * Set false when music volume reaches 0 and true on any raise; it is saved and loaded with the
	 * other settings.
	 */
	private boolean bSound = true;
	/**
	 * Only loadPref assigns it; savePref writes it back as read.
	 */
	private boolean bDetail = true;

	int rot = 1;

	/**
	 * Two-letter code used both as the Locale and as the suffix of the menus_<lang> string array,
	 * so every accepted code needs a matching array.
	 */
	private String lang;

	/**
	 * Both volumes are steps 0 to 4, kept in range by the plus and minus buttons; each step also
	 * names a drawable vol_0 to vol_4, and dividing by 4f gives the 0.0 to 1.0 player volume, e.g.
	 * 3 gives 0.75.
	 */
	private int soundVol = 4;
	private int sfxVol = 4;

	/**
	 * Created lazily by initSounds and released and set to null in onDestroy; playSound checks for
	 * null, so calls after release do nothing.
	 */
	private  SoundPool soundPool = null;
	/**
	 * Maps the keys callers pass to playSound to SoundPool sample ids.
	 */
	private  HashMap<Integer, Integer> soundPoolMap;
	private AdView adView;
	/**
	 * Cleared at the end of onCreate, before onResume first runs, so onResume's music branch is
	 * reached on every resume.
	 */
	private boolean bFirstLaunch = true;
	
	/**
	 * Index of the wallpaper last selected in the gallery; the wallpaper thread reads it to pick
	 * one character from the "which" string.
	 */
	private int pos = 0;
	/**
	 * Ringer check refreshed in onCreate, onPause and onResume; public and static so it can be
	 * read without an instance.
	 */
	public static boolean snd_stat=true;
	/**
	 * Built once in onCreate, started each time the gallery page opens and cleared by the gallery
	 * back button.
	 */
	Animation arrowAnimation1;
	Animation arrowAnimation2;

	// przerobka audio efektow
	private void initSounds() {
		// Guarded so a repeat call keeps the existing pool; R.raw.sfx_app is registered under key
		// 1, the key every playSound call in this class uses.
		if (soundPool == null) {
			soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			soundPoolMap = new HashMap<Integer, Integer>();
			soundPoolMap.put(1,
					soundPool.load(getBaseContext(), R.raw.sfx_app, 1));
		}
	}
	/**
	 * The key must be one put by initSounds, since get returns null for any other and unboxing
	 * that null throws.
	 */
	public void playSound(int sound) {
	    if (soundPool != null) {
	    	if (check_snd()) {
	    	// sfxVol, 0..4, is scaled to SoundPool's volume range 0.0..1.0.
	    	soundPool.play(soundPoolMap.get(sound), sfxVol / 4f, sfxVol / 4f, 1, 0, 1f);
	    	}
	    }
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.jalrora.cas.ccktwa.R.layout.menu);
		
	
		// Clears the modul and win_lose flags in the "game" preferences each time this activity is
		// created; commit writes them synchronously before the menu is built.
		SharedPreferences pref = getSharedPreferences("game", MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        
        e.putBoolean("modul", false);
        e.putBoolean("win_lose", false);

        e.commit();
        
		initSounds();
		snd_stat = check_snd();
		vf = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		// These fades apply to every setDisplayedChild call below, including the Handler's switch
		// away from the loading page.
		vf.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		vf.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		// Page order fixes the indices used everywhere: 0 main, 1 help, 2 to 4 the credits layout,
		// 5 game mode, 6 options, 7 language, 8 gallery, 9 loading.
		View view0 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_main, null);
		vf.addView(view0);

		View view1 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_help, null);
		vf.addView(view1);
		
		View view2 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_about_credits, null);
		vf.addView(view2);
		
		View view3 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_about_credits, null);
		vf.addView(view3);
		
		View view4 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_about_credits, null);
		vf.addView(view4);
		
		View view5 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_game_mode, null);
		vf.addView(view5);
		
		View view6 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_options, null);
		vf.addView(view6);

		View view7 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_options_lang, null);
		vf.addView(view7);

		View view8 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_gallery, null);
		vf.addView(view8);
		
		// loading screen
		View view9 = View.inflate(this, com.jalrora.cas.ccktwa.R.layout.menu_loading, null);
		vf.addView(view9);

		// Starts on the loading page; either the Handler or the age == 0 branch at the end of
		// onCreate moves on to page 0.
		vf.setDisplayedChild(9);



		// Any message shows the main page; the only one sent is the delayed message at the end of
		// onCreate.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				vf.setDisplayedChild(0);
				super.handleMessage(msg);
			}
		};

		// All pages were added to vf above, so findViewById reaches buttons on pages not currently
		// shown; getId resolves each id by name at run time.
		ImageButton main_feint = (ImageButton) MenuActivity.this.findViewById(getId(
				"btn_main_feint", "id"));
		main_feint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				playSound(1);
				// Hands the link to whatever app handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://community.example/"));
			    startActivity(browserIntent);

			}
		});
		ImageButton main_exit = (ImageButton) MenuActivity.this.findViewById(getId(
				"btn_main_exit", "id"));
		main_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				// Calls the overridden finish(), which on the main page ends the activity and
				// kills the process.
				finish();
			}
		});
		ImageButton main_start = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_main_start", "id"));
		main_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				// Page 5 is the game mode page; the ad strip keeps its current position here.
				vf.setDisplayedChild(5);
				

			}
		});
		ImageButton main_info = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_main_info", "id"));
		main_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				vf.setDisplayedChild(2);
				// Mode 0 moves ads to the top while the info, options and help pages show; their
				// back buttons restore mode 2, the bottom.
				setAdsPos(0);
			}
		});
		ImageButton main_options = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_main_options", "id"));
		main_options.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				vf.setDisplayedChild(6);
				setAdsPos(0);
			}
		});
		ImageButton main_help = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_main_help", "id"));
		main_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				vf.setDisplayedChild(1);
				setAdsPos(0);
			}
		});
		ImageButton info_back = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_info_back", "id"));
		info_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
				vf.setDisplayedChild(0);
				setAdsPos(2);
			}
		});
		ImageButton help_back = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_help_back", "id"));
		help_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				vf.setDisplayedChild(0);
				setAdsPos(2);
			}
		});
		ImageButton options_back = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_options_back", "id"));
		options_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
				vf.setDisplayedChild(0);
				setAdsPos(2);
			}
		});
		ImageButton options_lang = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_options_lang", "id"));
		options_lang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
				vf.setDisplayedChild(7);
				

			}
		});
		ImageButton options_music_minus = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_minus_music", "id"));
		options_music_minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				ImageView im = (ImageView) MenuActivity.this.findViewById(getId(
						"image_options_music", "id"));
				// Lowering stops at 0, and the drawable and player always get the clamped value,
				// so minus at 0 just re-applies vol_0.
				if (soundVol > 0)
					soundVol--;
				im.setBackgroundResource(getId("vol_" + soundVol, "drawable"));
				MusicPlayer.setVolume(soundVol / 4f);
				// Reaching 0 also marks sound off in the saved settings; the plus button turns it
				// back on.
				if (soundVol == 0) {
					bSound = false;
					
				}
				savePref();
			}
		});
		ImageButton options_music_plus = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_plus_music", "id"));
		options_music_plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				ImageView im = (ImageView) MenuActivity.this.findViewById(getId(
						"image_options_music", "id"));
				if (soundVol < 4)
					soundVol++;
				im.setBackgroundResource(getId("vol_" + soundVol, "drawable"));
				MusicPlayer.setVolume(soundVol / 4f);
				bSound = true;
				savePref();
			}
		});

		ImageButton options_fx_minus = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_minus_fx", "id"));
		options_fx_minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				ImageView im = (ImageView) MenuActivity.this.findViewById(getId(
						"image_options_fx", "id"));
				// Effect volume is only stored here; playSound reads sfxVol on every play, so the
				// next click sound already uses the new level.
				if (sfxVol > 0)
					sfxVol--;
				im.setBackgroundResource(getId("vol_" + sfxVol, "drawable"));
				savePref();
			}
		});

		ImageButton options_fx_plus = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_plus_fx", "id"));
		options_fx_plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
		
				ImageView im = (ImageView) MenuActivity.this.findViewById(getId(
						"image_options_fx", "id"));
				if (sfxVol < 4)
					sfxVol++;
				im.setBackgroundResource(getId("vol_" + sfxVol, "drawable"));
				savePref();
			}
		});

		ImageButton options_lang_back = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_back", "id"));
		options_lang_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
				// Returns to options, matching finish()'s case for page 7, which also goes to page
				// 6 without touching the ads.
				vf.setDisplayedChild(6);
			

			}
		});

		ImageButton lang_pl = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_pl", "id"));
		lang_pl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				// updateLang relabels all pages and saves the setting at once; the shown page does
				// not change.
				updateLang("pl");

			}
		});

		ImageButton lang_en = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_en", "id"));
		lang_en.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				updateLang("en");

			}
		});

		ImageButton lang_ru = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_ru", "id"));
		lang_ru.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				updateLang("ru");

			}
		});

		ImageButton lang_de = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_de", "id"));
		lang_de.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				updateLang("de");

			}
		});

		ImageButton lang_it = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_it", "id"));
		lang_it.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				updateLang("it");

			}
		});

		ImageButton lang_fr = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_fr", "id"));
		lang_fr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
				updateLang("fr");

			}
		});

		ImageButton lang_sp = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_sp", "id"));
		lang_sp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				// This button passes "es" while its view and drawable ids use "sp"; updateLang
				// maps "es" to the btn_sp highlight.
				updateLang("es");

			}
		});

		ImageButton lang_ko = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_ko", "id"));
		lang_ko.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				updateLang("ko");
			}
		});
		
		// Declared final so the gallery button's listener can start their animations; the gallery
		// back listener looks the same views up again.
		final ImageView imgArrow1 = (ImageView) MenuActivity.this
				.findViewById(getId("arrowImg1", "id"));
		final ImageView imgArrow2 = (ImageView) MenuActivity.this
				.findViewById(getId("arrowImg2", "id"));
		
// ustawia strzalki 

		
		imgArrow1.setBackgroundResource(R.drawable.arrow_l);
		imgArrow2.setBackgroundResource(R.drawable.arrow_r);
		
		// Shifts the left arrow 10 px right over 200 ms, then reverses, repeating until cleared.
		arrowAnimation1 = new TranslateAnimation (0, 10, 0, 0);
		arrowAnimation1.setDuration(200);
		arrowAnimation1.setRepeatMode(Animation.REVERSE);
		arrowAnimation1.setRepeatCount(Animation.INFINITE);
		// The right arrow moves the other way, from its left edge to 10 px less, with getLeft()
		// read when this line runs in onCreate.
		arrowAnimation2 = new TranslateAnimation (imgArrow2.getLeft(), imgArrow2.getLeft()-10, 0, 0);
		arrowAnimation2.setDuration(200);
		arrowAnimation2.setRepeatMode(Animation.REVERSE);
		arrowAnimation2.setRepeatCount(Animation.INFINITE);
		// Galeria
		
		ImageButton gallery = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_gmain_gallery", "id"));
		gallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
				// The preview view and a fresh adapter are set on every visit, so the gallery
				// re-reads the wallpaper list from preferences each time.
				mSwitcher = (ImageView) MenuActivity.this.findViewById(getId(
						"galleryImg", "id"));

				Gallery g = (Gallery) MenuActivity.this.findViewById(getId(
						"gallery", "id"));
				g.setAdapter(new ImageAdapter(MenuActivity.this));
				g.setOnItemSelectedListener(MenuActivity.this);

				imgArrow1.startAnimation(arrowAnimation1);
				imgArrow2.startAnimation(arrowAnimation2);
				vf.setDisplayedChild(8);
				// Mode 3 hides the ad container on the gallery page; the gallery back button
				// brings it back at the bottom.
				setAdsPos(3);
			}
		});

		ImageButton gmain_back = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_gmain_back", "id"));
		gmain_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				playSound(1);
				// Goes from game mode to main without calling setAdsPos, so the strip stays where
				// it was.
				vf.setDisplayedChild(0);
			}
		});

		ImageButton gmain_story = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_gmain_story", "id"));
		gmain_story.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				
				// Starts the story game directly; unlike arcade, no from_story value is written
				// here.
				Intent j = new Intent(MenuActivity.this,
						GameActivity.class);
				 startActivity(j);

			}
		});
		ImageButton gmain_arcade = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_gmain_arcade", "id"));
		gmain_arcade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
		        SharedPreferences pref = getSharedPreferences("game", MODE_PRIVATE);
		        SharedPreferences.Editor e = pref.edit();
		        
		        // a flag to indicate whether we come from story or not
		        e.putBoolean("from_story", false);

		        e.commit();
				
				Intent j = new Intent(MenuActivity.this,
						ModulActivity.class);
				 startActivity(j);

			}
		});

		ImageButton galery_back = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_gallery_back", "id"));
		galery_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				playSound(1);
				ImageView imgArrow1 = (ImageView) MenuActivity.this
						.findViewById(getId("arrowImg1", "id"));
				ImageView imgArrow2 = (ImageView) MenuActivity.this
						.findViewById(getId("arrowImg2", "id"));
				// Stops the endless arrow sway and restores the arrow images before returning to
				// the game mode page.
				imgArrow1.clearAnimation();
				imgArrow2.clearAnimation();
				imgArrow1.setBackgroundResource(R.drawable.arrow_l);
				imgArrow2.setBackgroundResource(R.drawable.arrow_r);
				vf.setDisplayedChild(5);
				setAdsPos(2);
			}
		});
		ImageButton galery_set = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_gallery_set", "id"));
		galery_set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				playSound(1);
			
	            // Shown before the thread starts and dismissed at the end of run(); indeterminate,
	            // since no progress is reported.
	            final ProgressDialog progressDialog0 =  ProgressDialog.show(MenuActivity.this, "", getString(R.string.wallpaper), true);
				new Thread("WallpaperThread") {
					public void run() {
						SharedPreferences pref = getSharedPreferences(
								"wallpapers", MODE_PRIVATE);
						// Each character of "which" names one wallpaper drawable and pos picks it,
						// e.g. "abc" with pos 1 loads drawable b; "x" is the default when nothing
						// is stored.
						String walps = pref.getString("which", "x");
						Log.i("walps",""+walps);

						Bitmap bitmapOrg = BitmapFactory.decodeResource(
								MenuActivity.this.getResources(),
								getResId(walps.substring(pos, pos+1)));

						int width = bitmapOrg.getWidth();
						int height = bitmapOrg.getHeight();
						DisplayMetrics dm = new DisplayMetrics();
						MenuActivity.this.getWindowManager()
								.getDefaultDisplay().getMetrics(dm);
						// The target is a square whose side is the display height; each axis is
						// scaled separately, e.g. a 480x800 image on a 1280-pixel-high display
						// gets 2.667 and 1.6, giving 1280x1280.
						int newWidth = dm.heightPixels;
						int newHeight = dm.heightPixels;

						// calculate the scale
						float scaleWidth = ((float) newWidth) / width;
						float scaleHeight = ((float) newHeight) / height;

						// create a matrix for the manipulation
						Matrix matrix = new Matrix();
						// resize the bit map
						matrix.postScale(scaleWidth, scaleHeight);

						// recreate the new Bitmap
						Bitmap resizedBitmap = Bitmap.createBitmap(
								bitmapOrg, 0, 0, width, height, matrix,
								true);

						// Both bitmaps are recycled only after setWallpaper returns normally; on
						// IOException the trace is printed and the dialog still closes.
						try {
							MenuActivity.this.getBaseContext()
									.setWallpaper(resizedBitmap);
							bitmapOrg.recycle();
							resizedBitmap.recycle();
						} catch (IOException e) {
							e.printStackTrace();
						}
						progressDialog0.dismiss();
					}
				}.start();
			}
		});

		// Runs after all listeners exist because loadPref calls updateLang, which finds and
		// relabels views on every page.
		loadPref();

		MusicPlayer.init(this);

		
		bFirstLaunch = false;

		ImageView im = (ImageView) MenuActivity.this
				.findViewById(R.id.imageViewSplash);
		// Values 1 and 2 pick a splash image; any other value keeps the layout's own image.
		if (age == 1) {
			im.setImageResource(R.drawable.age_kt);
		}
		if (age == 2) {
			im.setImageResource(R.drawable.age_lgt);
		}

		// For any age other than 0 the loading page stays 3000 ms until the Handler message
		// arrives.
		if (age == 0) {
			vf.setDisplayedChild(0);
		} else {
			handler.sendEmptyMessageDelayed(0, 3000);
		}

		// The layout must give both line images an AnimationDrawable background, or the cast
		// throws; start() begins their frame loops.
		ImageView imRotKaruzela = (ImageView) MenuActivity.this
				.findViewById(R.id.image_line_1);
		((AnimationDrawable) imRotKaruzela.getBackground()).start();
		
		ImageView imRotKaruzela2 = (ImageView) MenuActivity.this
				.findViewById(R.id.image_line_2);
		((AnimationDrawable) imRotKaruzela2.getBackground()).start();
		// setAdsPos(2) also runs with ads off, but then returns without touching the layout.
		if (show_ads)
			addADS();
		setAdsPos(2);


	}

	/**
	 * Builds the banner in code, adds it to the linearADS container, makes the container visible
	 * and requests the first ad; called once from onCreate.
	 */
	private void addADS() {
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.linearADS);
		layout.setVisibility(LinearLayout.VISIBLE);

		layout.addView(adView);
		AdRequest adRequest = new AdRequest();

		adView.loadAd(adRequest);
	}

	/**
	 * Sets the container's gravity: 0 top, 1 centre, 2 bottom, 3 hidden. Each call first makes it
	 * visible, so any mode but 3 undoes an earlier hide.
	 */
	private void setAdsPos(int mode) {
		if (show_ads) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearADS);
			layout.setVisibility(LinearLayout.VISIBLE);
			switch (mode) {
			case 0:
				layout.setGravity(Gravity.TOP);
				break;
			case 1:
				layout.setGravity(Gravity.CENTER);
				break;
			case 2:
				layout.setGravity(Gravity.BOTTOM);
				break;
			case 3:
				layout.setVisibility(LinearLayout.GONE);
				break;

			}
		}
	}

	/**
	 * Id 1 builds the congrat dialog whose OK button only closes it; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.congrat)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int whichButton) {
						}
					}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Writes all five settings in one commit; called from every volume button and from updateLang.
	 */
	private void savePref() {
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("sound", bSound);
		e.putInt("sfxVol", sfxVol);
		e.putBoolean("detail", bDetail);
		e.putInt("soundVol", soundVol);
		e.putString("lang", lang);
		e.commit();
	}

	/**
	 * Defaults on first run are sound on, detail on, English and both volumes at 4. It ends in
	 * updateLang, which calls savePref, so loading also writes the settings back.
	 */
	private void loadPref() {
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		bSound = pref.getBoolean("sound", true);
		bDetail = pref.getBoolean("detail", true);
		lang = pref.getString("lang", "en");
		soundVol = pref.getInt("soundVol", 4);
		sfxVol = pref.getInt("sfxVol", 4);
		updateLang(lang);
		ImageView im = (ImageView) MenuActivity.this.findViewById(getId(
				"image_options_fx", "id"));
		// The image name comes from the level, e.g. sfxVol 2 loads vol_2; a stored level outside
		// 0..4 has no drawable, getId returns 0 and the background is cleared.
		im.setBackgroundResource(getId("vol_" + sfxVol, "drawable"));

		ImageView im1 = (ImageView) MenuActivity.this.findViewById(getId(
				"image_options_music", "id"));
		im1.setBackgroundResource(getId("vol_" + soundVol, "drawable"));

	}

	@SuppressWarnings("deprecation")
	private void updateLang(String l) {
		lang = l;
		// Changes the default locale and this context's resource configuration so later R.string
		// lookups use the new language.
		Locale locale = new Locale(lang);

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		TextView helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_help", "id"));
		// help_txt follows the updated configuration, while menu labels come from the explicit
		// menus_<lang> array; index 2 serves both help labels and 4 every back label.
		helpTv.setText(R.string.help_txt);

		// The array needs at least 13 entries since index 12 is read; for "de" it is menus_de.
		String[] tlum = MenuActivity.this.getResources().getStringArray(
				getId("menus_" + lang, "array"));
		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_main_start", "id"));
		helpTv.setText(tlum[0]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_main_options", "id"));
		helpTv.setText(tlum[1]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_main_help", "id"));
		helpTv.setText(tlum[2]);
		
		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_help_nagl", "id"));
		helpTv.setText(tlum[2]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_main_info", "id"));
		helpTv.setText(tlum[12]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_main_exit", "id"));
		helpTv.setText(tlum[3]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_options_back", "id"));
		helpTv.setText(tlum[4]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_lang_back", "id"));
		helpTv.setText(tlum[4]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_help_back", "id"));
		helpTv.setText(tlum[4]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_info_back", "id"));
		helpTv.setText(tlum[4]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_gmain_back", "id"));
		helpTv.setText(tlum[4]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_gallery_back", "id"));
		helpTv.setText(tlum[4]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_options_lang", "id"));
		helpTv.setText(tlum[5]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_options_music", "id"));
		helpTv.setText(tlum[6]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_options_fx", "id"));
		helpTv.setText(tlum[7]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_gmain_story", "id"));
		helpTv.setText(tlum[8]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_gmain_arcade", "id"));
		helpTv.setText(tlum[9]);

		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_gmain_gallery", "id"));
		helpTv.setText(tlum[10]);
		
		helpTv = (TextView) MenuActivity.this.findViewById(getId(
				"text_gallery_set", "id"));
		helpTv.setText(tlum[11]);

		ImageButton def_lang = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_en", "id"));
		ImageButton def_lang1 = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_de", "id"));
		ImageButton def_lang2 = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_pl", "id"));
		ImageButton def_lang3 = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_ru", "id"));
		ImageButton def_lang4 = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_sp", "id"));
		ImageButton def_lang5 = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_it", "id"));
		ImageButton def_lang6 = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_fr", "id"));
		ImageButton def_lang7 = (ImageButton) MenuActivity.this
				.findViewById(getId("btn_lang_ko", "id"));

		// Every language button is reset to its normal drawable first, so at most one stays
		// highlighted after the checks below.
		def_lang.setBackgroundResource(R.drawable.btn_en);
		def_lang1.setBackgroundResource(R.drawable.btn_de);
		def_lang2.setBackgroundResource(R.drawable.btn_pl);
		def_lang3.setBackgroundResource(R.drawable.btn_ru);
		def_lang4.setBackgroundResource(R.drawable.btn_sp);
		def_lang5.setBackgroundResource(R.drawable.btn_it);
		def_lang6.setBackgroundResource(R.drawable.btn_fr);
		def_lang7.setBackgroundResource(R.drawable.btn_ko);

		// Only the current code gets its _2 drawable; a code matching none of the eight leaves all
		// unhighlighted.
		if (lang.compareTo("en") == 0) {
			def_lang.setBackgroundResource(R.drawable.btn_en_2);
		} else if (lang.compareTo("de") == 0) {
			def_lang1.setBackgroundResource(R.drawable.btn_de_2);
		} else if (lang.compareTo("pl") == 0) {
			def_lang2
					.setBackgroundResource(R.drawable.btn_pl_2);
		} else if (lang.compareTo("ru") == 0) {
			def_lang3.setBackgroundResource(R.drawable.btn_ru_2);
		} else if (lang.compareTo("es") == 0) {
			def_lang4.setBackgroundResource(R.drawable.btn_sp_2);
		} else if (lang.compareTo("it") == 0) {
			def_lang5
					.setBackgroundResource(R.drawable.btn_it_2);
		} else if (lang.compareTo("fr") == 0) {
			def_lang6.setBackgroundResource(R.drawable.btn_fr_2);
		} else if (lang.compareTo("ko") == 0) {
			def_lang7.setBackgroundResource(R.drawable.btn_ko_2);
		}

		// Saving the language here also saves the current volumes and flags.
		savePref();
	}

	/**
	 * Looks up a resource id by name and type in this package; returns 0 when no such resource
	 * exists.
	 */
	private int getId(final String name, final String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onPause() {
		// Pauses music and refreshes the ringer state when the menu leaves the foreground;
		// onResume restarts playback.
		MusicPlayer.pause();
		System.gc();
		snd_stat = check_snd();
		Log.v("MenuActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Tints the background with translucent black, alpha 0x66, which is 102 of 255, about 40
		// percent.
		FrameLayout flClip = (FrameLayout) findViewById(R.id.fr_tlo_bg);
		flClip.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
		Log.v("MenuActivity", "onResume");
		// Reloads settings and language on every resume, so labels and volume images match the
		// stored values.
		loadPref();
		snd_stat = check_snd();
		
		MusicPlayer.setVolume(soundVol / 4f);
		// Music restarts only in normal ringer mode, at the stored level, e.g. soundVol 2 gives
		// 0.5.
		if (bFirstLaunch==false) {
		if (check_snd()) {
			MusicPlayer.playMusic(9, soundVol / 4f);
			MusicPlayer.resume();
		} 
		}

		Log.v("", "activity onRestart");
		super.onResume();
	}

	// sound is played only when the ringer is in normal mode
	private boolean check_snd() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Starts true, so a ringer mode outside the three listed counts as sound on.
		boolean stan = true;
		switch (am.getRingerMode()) {
	
		case AudioManager.RINGER_MODE_SILENT:

			stan = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:

			stan = false;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			stan = true;
			break;
		
		}
		
		return stan;

	}

	@Override
	protected void onDestroy() {
		// Releases the music player and the effect pool, then ends the process with System.exit.
		MusicPlayer.release();
		soundPool.release();
		soundPool = null;
		System.exit(1);
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();

	}

	/**
	 * The Back key goes where finish() says; since Android 12 the platform's own handling would
	 * move the task to the back instead of calling it.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		// Works as a back step: sub-pages return to their parent, usually restoring ads at the
		// bottom, and only the main or loading page really finishes.
		int okno = vf.getDisplayedChild();

		switch (okno) {
		case 1:
			// Pomoc
			vf.setDisplayedChild(0);
			setAdsPos(2);
			break;
		case 2:
			vf.setDisplayedChild(0);
			setAdsPos(2);
			break;
		case 3:
			vf.setDisplayedChild(0);
			setAdsPos(2);
			break;
		case 4:
			vf.setDisplayedChild(0);
			setAdsPos(2);
			break;
		case 5:
			vf.setDisplayedChild(0);
			setAdsPos(2);
			break;
		case 6:
			vf.setDisplayedChild(0);
			setAdsPos(2);
			break;
		case 7:
			// The language page goes back to options without moving the ads, which stay where the
			// options button put them, at the top.
			vf.setDisplayedChild(6);
			break;
		case 8:
			// The gallery returns to game mode, and mode 2 shows the ads again after the gallery
			// hid them.
			vf.setDisplayedChild(5);
			setAdsPos(2);
			break;
		default:
			// Reached for pages 0 and 9, so Back during the loading screen also ends the app and
			// kills its process.
			super.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Supplies one thumbnail per character of the stored "which" string; each view is built fresh
	 * and convertView is ignored.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * The count is the string's length, so the default "x" gives one item.
		 */
		public int getCount() {
			SharedPreferences pref = getSharedPreferences("wallpapers", MODE_PRIVATE);

			String walps = pref.getString("which", "x");
			return walps.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			SharedPreferences pref = getSharedPreferences("wallpapers", MODE_PRIVATE);

			String walps = pref.getString("which", "x");

			// Thumbnails add the small_ prefix to the character the full image uses, e.g. position
			// 0 of "ab" gives small_a here and a in the preview.
			i.setImageResource(getResId("small_" + walps.substring(position, position+1)));
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return i;
		}
	}

	/**
	 * Drawable-only form of getId, shared by the adapter, the preview and the wallpaper thread.
	 */
	private int getResId(String name) {
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	public void onItemSelected(AdapterView<?> parent, View v, final int position,
			long id) {
		// Stored for the wallpaper thread, which picks its character by this index.
		pos = position;
		
		// The preview change is posted through runOnUiThread; position is final so the Runnable
		// can capture it.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

		SharedPreferences pref = getSharedPreferences("wallpapers", MODE_PRIVATE);

		String walps = pref.getString("which", "x");

		mSwitcher.setImageResource(getResId(walps.substring(position, position+1)));
		
			}
		});

	}

	/**
	 * No action is taken; pos keeps its last selected value.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
