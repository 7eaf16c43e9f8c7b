/*
 * Runs a branching, illustrated dialogue story. It parses a scenario string resource into frames,
 * then shows each frame's picture, speaker icon and texts, and moves between frames based on the
 * player's choices. showFrame renders aktScFrame according to its frame type and the pytOdp phase,
 * nextAction1 records the chosen option and shows its answer, and nextFrame follows the frame's
 * skoki to the next frame. Two worker threads post to one main-thread Handler: one reveals the
 * current text a character at a time, the other runs a 13-image countdown that picks option 1 when
 * it expires. The first 'a' frame hands control to ModulActivity, and onResume reads the outcome
 * from the "game" preferences; on exit, the recorded choices are written to the "save_game" file.
 */
package com.jalrora.cas.lovec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.jalrora.cas.ccktwa.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Most fields are touched only on the main thread, but mDone, mDoneText, mPause, frame and textPos
 * are also read or changed by the text and clock threads.
 */
public class GameActivity extends Activity implements OnTouchListener {
	/* golowne zmienne */
	static float propW = 1;
	static float propH = 1;
	private AdView adView;
	private boolean show_ads = true;
	/**
	 * A frame's icon character equal to this one goes to ikona and may start the countdown; any
	 * other character except '@' goes to ikona2 with a continue button.
	 */
	char bohater_ico = 'b';
	/**
	 * Keyed by the 0-based order of records in the scenario string, not by numerKlatki; skoki
	 * values are 1-based positions into this map.
	 */
	private HashMap<Integer, ScenarioFrame> scenariusz = new HashMap<Integer, ScenarioFrame>();
	/**
	 * 1-based option index, 1 to 4. Option k uses numerTekstu[(k-1)*2] as its prompt,
	 * numerTekstu[k*2-1] as its answer, and skoki[k-1] as its jump.
	 */
	private int ktorePyt = 1;
	/**
	 * Set to 1 for 'd', 'c' and 'a' frames, 2 for 'r' frames and 3 for 'f' frames; nextAction1
	 * branches on it.
	 */
	private int typRamki = 1;
	private boolean bFirstArcade = true;
	/**
	 * True while a frame shows its prompt or options, false while it shows the answer to ktorePyt;
	 * nextFrame sets it back to true.
	 */
	private boolean pytOdp = true;
	private int aktFrame = 0;
	private ScenarioFrame aktScFrame = null;
	private TableLayout tl;
	private HorizontalScrollView scrollImg;
	private Button btnCont;
	private MediaPlayer clockMp = null;
	private Thread thread = null;
	ArrayList<Drawable> tla_list = new ArrayList<Drawable>();
	private ImageView obrazek, imageTime, imgOdp, ikona,ikona2;
	private TextView text1Tv, text2Tv, text3Tv, text4Tv;
	private String[] teksty;
	/**
	 * Horizontal overflow of the square background image, which is as wide as the screen is tall,
	 * so scroll offsets are fractions of it.
	 */
	private int iShift = 0;
	private boolean bSound = true;
	private int soundVol = 4;
	private int sfxVol = 4;

	/**
	 * Number of characters of the current text revealed so far; the text thread raises it and
	 * showFrame resets it to 0.
	 */
	private int textPos = 0;
	private boolean mDoneText = false;
	private Thread threadText;
	private boolean bGameOver = false;
	private boolean bLose2 = false;
	private String strLose2;
	private int steps = 1;
	private int score = 0;
	boolean bLogin = false;
	String name = "Bad Girl";

	private char aktObr = 'a';

	/* wątek do czasu */
	private int frame = 0;
	/**
	 * Stops the clock thread's loop when true. It is set whenever a frame offers a plain continue
	 * button or a choice is made, so any running countdown ends.
	 */
	private boolean mDone = false;
	private boolean mPause = false;
	/**
	 * Chosen option per frame, indexed by numerKlatki - 1, with -1 meaning no choice yet. 'r'
	 * frames read it through numerRef, and finish writes it to "save_game".
	 */
	private int[] wybRef;
	private Handler handler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		getSharedPreferences("save", MODE_PRIVATE);
		SharedPreferences pref = getSharedPreferences("save", MODE_PRIVATE);

		aktFrame = pref.getInt("frame", 0);
		aktFrame = 0;
		strLose2 = getString(R.string.lose2);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For a 720x1280 screen: propW = 720/320 = 2.25 and propH = 1280/480 ≈ 2.67.
		propW = dm.widthPixels / 320f;
		propH = dm.heightPixels / 480f;
		// For 720x1280 the image is 1280 pixels wide, so iShift = 560, this first scroll goes to
		// 420, and showFrame later scrolls to 280.
		iShift = dm.heightPixels - dm.widthPixels;
		/* init zmiennych */
		tl = (TableLayout) findViewById(R.id.dilaogTab);
		tl.setOnTouchListener(this);
		scrollImg = (HorizontalScrollView) findViewById(R.id.ScrollView01);
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout01);
		scrollImg.smoothScrollTo(iShift * 3 / 4, 0);
		obrazek = new ImageView(this);

		obrazek.setScaleType(ScaleType.FIT_XY);
		// The image is square, with each side equal to the screen height, which makes it wider
		// than the screen in portrait and lets scrollImg pan across it.
		ll.addView(obrazek, dm.heightPixels, dm.heightPixels);

		BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
		sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		FrameLayout fr = (FrameLayout) findViewById(R.id.playLayout);
		fr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Loads drawables czas1 to czas13 into indexes 0 to 12, matching the countdown's frame
		// values.
		for (int i = 0; i < 13; i++) {
			Drawable dr = getResources().getDrawable(getId("czas" + (i + 1), "drawable"));
			tla_list.add(dr);
		}

		/* handler do progress bara */
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// The countdown reached 12. This acts exactly like tapping continue: in the prompt
				// phase it picks option 1, otherwise it moves to the next frame.
				if (msg.what == 1) {
					mDone = true;

					if (pytOdp) { /* ktore pytanie 1/2/3/4 */
						pytOdp = false;
						ktorePyt = 1;
						nextAction1();
					} else
						nextFrame();
				} else if (msg.what == 2) {
					// Rebuilds the 13 countdown images if the list no longer holds the current
					// index, for example after onDestroy cleared it. Any failure while reloading
					// leaves the image unchanged.
					if (tla_list != null && tla_list.size() - 1 >= frame && tla_list.get(frame) != null)
						imageTime.setImageDrawable(tla_list.get(frame));
					else {
						try {
							tla_list.clear();
							for (int i = 0; i < 13; i++) {
								Drawable dr = getResources().getDrawable(getId("czas" + (i + 1), "drawable"));
								tla_list.add(dr);
							}
							imageTime.setImageDrawable(tla_list.get(frame));
						} catch (Exception e) {
						}
					}

				} else {
					// Message 10 arrives from the text thread every 50 ms and shows the first
					// textPos characters of whichever text is current.
					if (msg.what == 10) {
						if (!bLose2) {
							if (pytOdp) {
								int iloscWyb = 1;
								if (aktScFrame.typKlatki != 'a')
									iloscWyb = aktScFrame.iloscWyb;

								// Only single-text frames are revealed gradually here; 'a' frames
								// count as single-text. Multi-option frames already received their
								// full texts in showFrame.
								if (iloscWyb == 1 && teksty[aktScFrame.numerTekstu[0]] != null) {
									if (textPos <= teksty[aktScFrame.numerTekstu[0]].length())
										text1Tv.setText(teksty[aktScFrame.numerTekstu[0]].substring(0, textPos));
									else
										text1Tv.setText(teksty[aktScFrame.numerTekstu[0]].substring(0,
												teksty[aktScFrame.numerTekstu[0]].length()));
								}

							} else {
								// Answer phase: reveals the answer text of option ktorePyt, index
								// ktorePyt*2-1 in numerTekstu.
								if (textPos <= teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]].length())
									text1Tv.setText(teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]].substring(0, textPos));
								else
									text1Tv.setText(teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]].substring(0,
											teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]].length()));
							}

						} else {
							if (textPos <= strLose2.length())
								text1Tv.setText(strLose2.substring(0, textPos));
							else
								text1Tv.setText(strLose2.substring(0, strLose2.length()));
						}

					}
				}
				super.handleMessage(msg);
			}
		};

		/* sprawdzenie ustawień dźwięku */
		pref = getSharedPreferences("settings", MODE_PRIVATE);
		// Sound defaults to off here and in onResume when the setting was never saved.
		bSound = pref.getBoolean("sound", false);
		soundVol = pref.getInt("soundVol", 4);
		sfxVol = pref.getInt("sfxVol", 4);

		MusicPlayer.resume();

		// The looping clock sound is started and paused at once, so launchTimer and onResume only
		// need start() to resume it.
		clockMp = MediaPlayer.create(getBaseContext(), R.raw.clock);
		clockMp.setLooping(true);
		clockMp.setVolume(sfxVol / 4f, sfxVol / 4f);
		clockMp.start();
		clockMp.pause();

		imgOdp = (ImageView) findViewById(R.id.imgOdp);
		text1Tv = (TextView) findViewById(R.id.text1Tv);
		text2Tv = (TextView) findViewById(R.id.text2Tv);
		text3Tv = (TextView) findViewById(R.id.text3Tv);
		text4Tv = (TextView) findViewById(R.id.text4Tv);
		ikona = (ImageView) findViewById(R.id.ikona);
		ikona2 = (ImageView) findViewById(R.id.ikona2);
		btnCont = (Button)findViewById(R.id.btnCont);
		imageTime = (ImageView) findViewById(R.id.imageTime);

		text1Tv.setOnTouchListener(this);
		text2Tv.setOnTouchListener(this);
		text3Tv.setOnTouchListener(this);
		text4Tv.setOnTouchListener(this);

		// Continue works like a tap on the dialog: it leaves the prompt for option 1's answer, or
		// it moves to the next frame. After game over it shows the menu overlay so that finish()
		// takes its saving path.
		btnCont.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!bGameOver) {
					if (pytOdp) {
						pytOdp = false;
						ktorePyt = 1;
						nextAction1();
					} else
						nextFrame();
				} else {
					FrameLayout fr = (FrameLayout) findViewById(R.id.playLayout);
					fr.setVisibility(View.VISIBLE);
					finish();
				}
			}
		});

		// wczytanie danych scenariusza z zasobów
		StringTokenizer token = new StringTokenizer("#_#" + getString(R.string.scenariusz));
		// The "#_#" prefix plus nextToken("#") switches the tokenizer from its default whitespace
		// delimiters to '#' and consumes the dummy "_" token, so every '#'-separated record is
		// read. The record tokenizer below does the same with "_#_" and '_'.
		token.nextToken("#");
		int count = 0;
		String[] ramka = new String[30];
		int numerKlatki = 0;
		char obrazek = '\0';
		char typKlatki = '\0';
		int numerRef = 0;
		int iloscWyb = 0;
		char[] ikony = null;
		int[] skoki = null;
		int[] numerTekstu = null;
		// Each record becomes one ScenarioFrame. Locals sit outside the loop, so a record with
		// fewer fields keeps the earlier record's values for the missing ones.
		while (token.hasMoreTokens()) {
			StringTokenizer token2 = new StringTokenizer("_#_" + token.nextElement());
			token2.nextToken("_");
			int count2 = 0;
			while (token2.hasMoreTokens()) {
				// ramka holds at most 30 fields per record.
				ramka[count2++] = (String) token2.nextElement();
			}

			int countSkoki = 0;
			int countTekst = 0;

			// Fields in order: frame number, image letter, frame type, reference frame, option
			// count, icon letters, one jump per option, then two text indexes per option.
			for (int i = 0; i < count2; i++) {
				if (i == 0)
					numerKlatki = Integer.parseInt(ramka[i]);
				else if (i == 1)
					obrazek = ramka[i].toLowerCase().charAt(0);
				else if (i == 2)
					typKlatki = ramka[i].toLowerCase().charAt(0);
				else if (i == 3)
					numerRef = Integer.parseInt(ramka[i]);
				else if (i == 4) {
					// Option count n sizes numerTekstu to 2n and skoki to n; for example, n = 2
					// gives 4 text slots and 2 jumps.
					iloscWyb = Integer.parseInt(ramka[i]);
					numerTekstu = new int[iloscWyb * 2];
					skoki = new int[iloscWyb];
				} else if (i == 5)
					ikony = ramka[i].toLowerCase().toCharArray();
				else if (i > 5 && i < 6 + iloscWyb) {
					// A jump field of "%" is stored as -1.
					if (ramka[i].compareTo("%") == 0)
						skoki[countSkoki++] = -1;
					else
						skoki[countSkoki++] = Integer.parseInt(ramka[i]);
				} else if (i >= 6 + iloscWyb && i < count2 - iloscWyb) {
					numerTekstu[countTekst++] = Integer.parseInt(ramka[i]);
				}

			}

			ScenarioFrame sf = new ScenarioFrame(numerKlatki, obrazek, typKlatki, numerRef, iloscWyb, ikony, skoki,
					numerTekstu);
			// Stored under the running count, so the first record is key 0 whatever its frame
			// number.
			scenariusz.put(count, sf);
			count++;

		}

		// Sized by the number of frames, which assumes numerKlatki runs from 1 to that count.
		wybRef = new int[scenariusz.size()];
		for (int i = 0; i < wybRef.length; i++) {
			wybRef[i] = -1;
		}

		teksty = getResources().getStringArray(R.array.teksty);

		aktScFrame = scenariusz.get(0);
		showFrame();

		ImageButton menuBtn = (ImageButton) findViewById(R.id.menuBtn);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_game_back);
		ImageButton btnExit = (ImageButton) findViewById(R.id.btn_game_exit);
		// Opens the in-game menu overlay after refreshing its labels for the current language.
		menuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				/* poprawa teksów */
				loadPref();
				FrameLayout fr = (FrameLayout) findViewById(R.id.playLayout);
				fr.setVisibility(View.VISIBLE);

			}
		});

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FrameLayout fr = (FrameLayout) findViewById(R.id.playLayout);
				fr.setVisibility(View.INVISIBLE);

			}
		});

		btnExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				FrameLayout fr = (FrameLayout) findViewById(R.id.playLayout);
				fr.setVisibility(View.INVISIBLE);

			}
		});

		tl.setOnTouchListener(this);

		// Ticks every 50 ms until mDoneText is set in onDestroy, and each tick asks the handler to
		// redraw the revealed text.
		threadText = new Thread("TextThread") {
			public void run() {
				while (!mDoneText) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// textPos stops at 260, so at most 260 characters of a text are ever revealed,
					// over about 13 seconds.
					if (textPos < 260)
						textPos++;
					
					handler.sendEmptyMessage(10);
				}
			}
		};
		threadText.start();

		/* dodaj Banery na kanwie */

		if (show_ads)
			addADS();

	}

	// zakonczenie aplikacji
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 10 closes this activity unless bLogin is set; any other result goes to the
		// default handling.
		if (resultCode == 10) {
			if (!bLogin) {
				finish();

			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/* poprawa teksów */
	private void loadPref() {
		// Sound defaults to on here, unlike in onCreate and onResume.
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		bSound = pref.getBoolean("sound", true);
		String lang = pref.getString("lang", "en");

		// Loads the "menus_<lang>" array, for example menus_en; entries 3 and 4 label the exit and
		// back options of the overlay.
		String[] tlum = getResources().getStringArray(getId("menus_" + lang, "array"));

		TextView helpTv = (TextView) findViewById(getId("text_game_exit", "id"));

		helpTv.setText(tlum[3]);

		TextView helpTv1 = (TextView) findViewById(getId("text_game_back", "id"));

		helpTv1.setText(tlum[4]);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		return super.onCreateDialog(id);
	}

	/**
	 * Follows the jump of option ktorePyt from the current frame, shows the new frame, picks
	 * background music by its image letter, and records that letter for the "wallpapers"
	 * preference.
	 */
	private void nextFrame() {
		steps++;

		text1Tv.setVisibility(TextView.GONE);
		text2Tv.setVisibility(TextView.GONE);
		text3Tv.setVisibility(TextView.GONE);
		text4Tv.setVisibility(TextView.GONE);
		// skoki holds 1-based record positions, so a jump of 5 selects map key 4, the fifth
		// record.
		aktScFrame = scenariusz.get(aktScFrame.skoki[ktorePyt - 1] - 1);
		aktFrame = aktScFrame.numerKlatki;

		pytOdp = true;

		showFrame();
		// Music changes only when sound is enabled and the ringer is in normal mode. Because
		// showFrame can call nextFrame itself to skip an absent text, aktScFrame here may already
		// be a later frame.
		if (bSound) {

			if (check_snd()) {
				if (aktScFrame.obrazek == 'a') {
					MusicPlayer.playMusic(1, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'b') {
					MusicPlayer.playMusic(1, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'c') {
					MusicPlayer.playMusic(1, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'd') {
					MusicPlayer.playMusic(4, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'e') {
					MusicPlayer.playMusic(1, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'f') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'g') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'h') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}

				if (aktScFrame.obrazek == 'i') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'j') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'k') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'l') {
					MusicPlayer.playMusic(5, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'm') {
					MusicPlayer.playMusic(8, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'n') {
					MusicPlayer.playMusic(3, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'o') {
					MusicPlayer.playMusic(3, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'p') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'x') {
					MusicPlayer.playMusic(7, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 's') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 't') {
					MusicPlayer.playMusic(5, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'z') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'r') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'u') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'w') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}
				if (aktScFrame.obrazek == 'y') {
					MusicPlayer.playMusic(2, soundVol / 4.f);

				}

			}
		}
		/* zapis do achivementu */
		if (aktScFrame.obrazek != 'm') {
			// Image letters are kept as a sorted set of characters in "which", which starts as
			// "x". Letter 'm' is skipped entirely.
			SharedPreferences pref = getSharedPreferences("wallpapers", MODE_PRIVATE);
			Editor e = pref.edit();
			String s = pref.getString("which", "x");
			char arr[] = { aktScFrame.obrazek };
			CharSequence c = new String(arr);

			// Adds the letter only once. For example, "abx" plus 'd' gives "abxd", which sorting
			// turns into "abdx"; the '%' marker is never added.
			if (!s.contains(c)) {
				if (arr[0] != '%') {
					s += aktScFrame.obrazek;
					char[] c1 = s.toCharArray();
					Arrays.sort(c1);
					s = new String(c1);
					e.putString("which", s);

				}

			}
			e.commit();
		}

	}

	private void addADS() {
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// The banner goes into the linearADS layout, anchored to its bottom.
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearADS);
		layout.setGravity(Gravity.BOTTOM);
		layout.setVisibility(View.VISIBLE);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}

	private void setTextBackground(int i) {
		// Text views 1 and 3 get shape1 and views 2 and 4 get shape2, so the options alternate.
		text1Tv.setBackgroundResource(R.drawable.shape1);
		text2Tv.setBackgroundResource(R.drawable.shape2);
		text3Tv.setBackgroundResource(R.drawable.shape1);
		text4Tv.setBackgroundResource(R.drawable.shape2);
	}

	/**
	 * Resets every dialog widget, then draws aktScFrame by type. 'd', 'c' and 'a' are choice
	 * frames, 'r' repeats a branch chosen in an earlier frame, and 'f' ends the game. It may
	 * return early after starting ModulActivity or after calling nextFrame to skip an absent text.
	 */
	private void showFrame() {
		if (clockMp != null && clockMp.isPlaying()) {
			clockMp.pause();
		}
		tl.setVisibility(View.VISIBLE);
		imageTime.setImageDrawable(tla_list.get(0));
		text1Tv.setVisibility(View.GONE);
		text2Tv.setVisibility(View.GONE);
		text3Tv.setVisibility(View.GONE);
		text4Tv.setVisibility(View.GONE);
		btnCont.setVisibility(View.GONE);
		imageTime.setVisibility(View.GONE);
		imgOdp.setVisibility(View.GONE);
		ikona.setVisibility(View.GONE);
		ikona2.setVisibility(View.GONE);
		tl.clearAnimation();
		btnCont.clearAnimation();
		text1Tv.setTextColor(0xffffffff);
		text2Tv.setTextColor(0xffffffff);
		text3Tv.setTextColor(0xffffffff);
		text4Tv.setTextColor(0xffffffff);

		imgOdp.clearAnimation();

		Log.e("#######################                  Sklatka", "typ " + aktScFrame.typKlatki + " ile wyb "
				+ aktScFrame.iloscWyb + " numer " + aktScFrame.numerKlatki + " text " + aktScFrame.numerTekstu[0]);

		// A text equal to "(-)" in teksty marks an absent prompt or answer, which these branches
		// skip.
		if (aktScFrame.typKlatki == 'd' || aktScFrame.typKlatki == 'c' || aktScFrame.typKlatki == 'a') {
			if ( aktScFrame.iloscWyb == 1)
				ktorePyt = 1;

			// Only the first 'a' frame launches ModulActivity; bFirstArcade stays false
			// afterwards, so later 'a' frames are shown as one-text dialogs. onResume moves on
			// when the module reports back.
			if (aktScFrame.typKlatki == 'a' && bFirstArcade) {
				tl.setVisibility(View.GONE);
				bFirstArcade = false;
				SharedPreferences pref = getSharedPreferences("game", MODE_PRIVATE);
				Editor e = pref.edit();
				e.putBoolean("from_story", true);
				e.commit();
				Intent nt = new Intent(this, ModulActivity.class);
				startActivity(nt);
				return;
			}

			typRamki = 1;
			int iloscWyb = aktScFrame.iloscWyb;

			if (aktScFrame.typKlatki == 'a') {
				iloscWyb = 1;

				// An absent prompt moves straight to the answer phase.
				if (pytOdp && teksty[aktScFrame.numerTekstu[0]].compareTo("(-)") == 0) {
					pytOdp = false;
				}

			} else if (aktScFrame.iloscWyb == 1 && pytOdp && teksty[aktScFrame.numerTekstu[0]].compareTo("(-)") == 0) {
				pytOdp = false;
			}

			// An absent answer skips the frame. Multi-option frames check the answer of the chosen
			// option, and single-option frames check numerTekstu[1].
			if (!pytOdp) {
				if (aktScFrame.iloscWyb > 1
						&& teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]].compareTo("(-)") == 0) {
					Log.i("ile", ">1");
					nextFrame();
					return;
				}

				else if (aktScFrame.iloscWyb == 1 && teksty[aktScFrame.numerTekstu[1]].compareTo("(-)") == 0) {
					Log.i("ile", "1");
					nextFrame();
					return;
				}
			}

			// Prompt phase: ikony[0] chooses the layout. '@' gives a plain panel with the
			// button_cont_b button, while a speaker letter shows that icon, built as the letter
			// plus "_1".
			if (pytOdp) {
				int pos = 0;
				if (iloscWyb > 0) {
					text1Tv.setVisibility(View.VISIBLE);
					textPos = 0;
					pos = 0;
					if (aktScFrame.ikony[pos] != '@') {
						if (aktScFrame.ikony[pos] == bohater_ico) {
							ikona.setBackgroundResource(getId(aktScFrame.ikony[pos] + "_1", "drawable"));
							ikona.setVisibility(View.VISIBLE);
							tl.setBackgroundResource(R.drawable.shape_dialog);
							setTextBackground(0);

							// Only the hero-icon case with several options runs the countdown;
							// every other case shows continue and sets mDone to stop any running
							// countdown.
							if (iloscWyb > 1) {
								imageTime.setVisibility(View.VISIBLE);
								imgOdp.setVisibility(View.VISIBLE);
								launchTimer();
							} else {
								btnCont.setVisibility(View.VISIBLE);
								btnCont.setBackgroundResource(R.drawable.button_cont_a);
								mDone = true;
							}

						} else {
							ikona2.setBackgroundResource(getId(aktScFrame.ikony[pos] + "_1", "drawable"));
							ikona2.setVisibility(View.VISIBLE);
							tl.setBackgroundResource(R.drawable.shape_dialog);
							setTextBackground(1);

							
							btnCont.setVisibility(View.VISIBLE);
							btnCont.setBackgroundResource(R.drawable.button_cont_a);
							mDone = true;
						}
					} else {
						tl.setBackgroundResource(R.drawable.shape_dialog2);
						setTextBackground(1);
						btnCont.setVisibility(View.VISIBLE);
						btnCont.setBackgroundResource(R.drawable.button_cont_b);
						mDone = true;
					}

				}

				// Option texts come from even numerTekstu slots 0, 2, 4 and 6, so at most four
				// options appear.
				if (iloscWyb > 1) {
					text1Tv.setVisibility(View.VISIBLE);
					text2Tv.setVisibility(View.VISIBLE);
					text1Tv.setText(teksty[aktScFrame.numerTekstu[0]]);
					text2Tv.setText(teksty[aktScFrame.numerTekstu[2]]);
				}

				if (iloscWyb > 2) {
					text1Tv.setVisibility(View.VISIBLE);
					text2Tv.setVisibility(View.VISIBLE);
					text3Tv.setVisibility(View.VISIBLE);
					text3Tv.setText(teksty[aktScFrame.numerTekstu[4]]);
				}

				if (iloscWyb > 3) {
					text1Tv.setVisibility(View.VISIBLE);
					text2Tv.setVisibility(View.VISIBLE);
					text3Tv.setVisibility(View.VISIBLE);
					text4Tv.setVisibility(View.VISIBLE);
					text4Tv.setText(teksty[aktScFrame.numerTekstu[6]]);
				}

			} else {
				// Answer phase: the speaker icon comes from ikony[ktorePyt*2-1], parallel to the
				// answer's text index.
				text1Tv.setVisibility(View.VISIBLE);
				textPos = 0;
				if (aktScFrame.ikony[ktorePyt * 2 - 1] != '@') {
					int pos = ktorePyt * 2 - 1;
					if (aktScFrame.ikony[pos] == bohater_ico) {
						ikona.setBackgroundResource(getId(aktScFrame.ikony[pos] + "_1", "drawable"));
						ikona.setVisibility(View.VISIBLE);
						tl.setBackgroundResource(R.drawable.shape_dialog);
						setTextBackground(0);

						if (iloscWyb > 1) {
							imageTime.setVisibility(View.VISIBLE);
							imgOdp.setVisibility(View.VISIBLE);
							launchTimer();
							btnCont.setVisibility(View.VISIBLE);
						} else {
							btnCont.setVisibility(View.VISIBLE);
							btnCont.setBackgroundResource(R.drawable.button_cont_a);
							mDone = true;
						}

					} else {
						ikona2.setBackgroundResource(getId(aktScFrame.ikony[pos] + "_1", "drawable"));
						ikona2.setVisibility(View.VISIBLE);
						tl.setBackgroundResource(R.drawable.shape_dialog);
						setTextBackground(1);

						btnCont.setVisibility(View.VISIBLE);
						btnCont.setBackgroundResource(R.drawable.button_cont_a);
						mDone = true;
					}
				} else {
					tl.setBackgroundResource(R.drawable.shape_dialog2);
					setTextBackground(1);
					btnCont.setVisibility(View.VISIBLE);
					btnCont.setBackgroundResource(R.drawable.button_cont_b);
					mDone = true;
				}

			}

			// Image letter '%' keeps the previous background image.
			aktObr = aktScFrame.obrazek;
			if (aktObr != '%')
				obrazek.setImageResource(getId(String.valueOf(aktScFrame.obrazek), "drawable"));

		} else if (aktScFrame.typKlatki == 'r') {
			// 'r' frame: the option index is taken from the choice stored for frame numerRef
			// instead of from the player.
			typRamki = 2;
			btnCont.setVisibility(View.VISIBLE);

			// A stored choice k becomes ktorePyt = k+1. For example, choice 1 in the referenced
			// frame uses pair 2 (text slots 2 and 3, jump skoki[1]); no stored choice uses pair 1.
			ktorePyt = wybRef[aktScFrame.numerRef - 1];

			if (ktorePyt != -1)
				ktorePyt++;
			else
				ktorePyt = 1;

			// Same "(-)" skipping as for choice frames, but it uses the prompt and answer of the
			// derived pair.
			if (pytOdp && teksty[aktScFrame.numerTekstu[(ktorePyt - 1) * 2]].compareTo("(-)") == 0) {
				pytOdp = false;
			}

			/* pomijanie opcji niedostępnych */
			if (!pytOdp && teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]].compareTo("(-)") == 0) {
				nextFrame();
				return;
			}

			if (pytOdp) {
				text1Tv.setVisibility(View.VISIBLE);
				text1Tv.setText(teksty[aktScFrame.numerTekstu[(ktorePyt - 1) * 2]]);

				if (aktScFrame.ikony[(ktorePyt - 1) * 2] != '@') {
					if (aktScFrame.ikony[(ktorePyt - 1) * 2] == bohater_ico) {
						ikona.setBackgroundResource(getId(aktScFrame.ikony[(ktorePyt - 1) * 2] + "_1", "drawable"));
						ikona.setVisibility(View.VISIBLE);
						tl.setBackgroundResource(R.drawable.shape_dialog);
						setTextBackground(0);
						
						btnCont.setVisibility(View.VISIBLE);
						btnCont.setBackgroundResource(R.drawable.button_cont_a);
						mDone = true;

					} else {
						ikona2.setBackgroundResource(getId(aktScFrame.ikony[(ktorePyt - 1) * 2] + "_1", "drawable"));
						ikona2.setVisibility(View.VISIBLE);
						tl.setBackgroundResource(R.drawable.shape_dialog);
						setTextBackground(1);

						btnCont.setVisibility(View.VISIBLE);
						btnCont.setBackgroundResource(R.drawable.button_cont_a);
						mDone = true;
					}
				} else {
					tl.setBackgroundResource(R.drawable.shape_dialog2);
					setTextBackground(1);
					btnCont.setVisibility(View.VISIBLE);
					btnCont.setBackgroundResource(R.drawable.button_cont_b);
					mDone = true;
				}
			} else {
				text1Tv.setVisibility(View.VISIBLE);
				text1Tv.setText(teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]]);

				if (aktScFrame.ikony[ktorePyt * 2 - 1] != '@') {

					if (aktScFrame.ikony[ktorePyt * 2 - 1] == bohater_ico) {
						ikona.setBackgroundResource(getId(aktScFrame.ikony[ktorePyt * 2 - 1] + "_1", "drawable"));
						ikona.setVisibility(View.VISIBLE);
						tl.setBackgroundResource(R.drawable.shape_dialog);
						setTextBackground(0);

						if (aktScFrame.iloscWyb <= 1) {
							
							btnCont.setVisibility(View.VISIBLE);
							btnCont.setBackgroundResource(R.drawable.button_cont_a);
							mDone = true;
						}

					} else {
						ikona2.setBackgroundResource(getId(aktScFrame.ikony[ktorePyt * 2 - 1] + "_1", "drawable"));
						ikona2.setVisibility(View.VISIBLE);
						tl.setBackgroundResource(R.drawable.shape_dialog);
						setTextBackground(1);

						
						btnCont.setVisibility(View.VISIBLE);
						btnCont.setBackgroundResource(R.drawable.button_cont_a);
						mDone = true;
					}
				} else {
					tl.setBackgroundResource(R.drawable.shape_dialog2);
					setTextBackground(1);

					btnCont.setVisibility(View.VISIBLE);
					btnCont.setBackgroundResource(R.drawable.button_cont_b);
					mDone = true;
				}

			}

			aktObr = aktScFrame.obrazek;
			if (aktObr != '%')
				obrazek.setImageResource(getId(String.valueOf(aktScFrame.obrazek), "drawable"));

		}
		// tu wstawić obsłużenie innych typów klatek

		else if (aktScFrame.typKlatki == 'f') {
			typRamki = 3;

			text1Tv.setVisibility(View.VISIBLE);
			ikona.setVisibility(View.INVISIBLE);

			
			btnCont.setBackgroundResource(R.drawable.button_cont_b);

			// Frames numbered 96 or 97 get the R.string.won label on the button; every other 'f'
			// frame gets R.string.lose.
			if (aktScFrame.numerKlatki == 96 || aktScFrame.numerKlatki == 97)
				btnCont.setText(getString(R.string.won));
			else
				btnCont.setText(getString(R.string.lose));
			// With bGameOver set, any tap or continue closes the activity through finish().
			bGameOver = true;

			textPos = 0;

			
			btnCont.setVisibility(View.VISIBLE);

			tl.setVisibility(View.VISIBLE);
			mDone = true;
		}

		// Scrolls the background to half of iShift and fades the dialog, and the continue button
		// if shown.
		scrollImg.smoothScrollTo(iShift * 2 / 4, 0);
		Animation fade = AnimationUtils.loadAnimation(this, R.anim.fade);
		tl.startAnimation(fade);
		if (btnCont.getVisibility() == View.VISIBLE)
			btnCont.startAnimation( fade);

		if (ikona.getVisibility() == View.VISIBLE) {

		} else if (ikona2.getVisibility() == View.VISIBLE) {

		}

		if (imgOdp.getVisibility() == View.VISIBLE) {

		}

	}

	/**
	 * Starts a countdown of 12 steps, 700 ms apart (8.4 s). Each step updates the clock image
	 * through message 2, and step 12 sends message 1.
	 */
	private void launchTimer() {
		mDone = false;
		frame = 0;
		imageTime.setImageDrawable(tla_list.get(0));
		if (clockMp != null && check_snd()) {
			clockMp.start();
		}

		// Stops an earlier countdown thread; its sleep throws InterruptedException and the thread
		// returns.
		if (thread != null)
			thread.interrupt();
		thread = new Thread("ClockThread") {
			@Override
			public void run() {
				// While paused, the loop neither sleeps nor advances frame, so the countdown
				// resumes where it stopped.
				while (!mDone) {

					if (!mPause) {
						try {
							sleep(700);
						} catch (InterruptedException e) {
							return;
						}

						if (frame < 12)
							frame++;

						handler.sendEmptyMessage(2);

						// mDone is set here as well, so this thread sends message 1 only once.
						if (frame == 12) {

							handler.sendEmptyMessage(1);
							mDone = true;
						}
					}

				}
			}
		};

		thread.start();

	}

	/**
	 * Stores the choice for the current frame, then shows its answer with showFrame, or jumps on
	 * with nextFrame when that answer is "(-)".
	 */
	private void nextAction1() {

		wybRef[aktScFrame.numerKlatki - 1] = ktorePyt;
		if (typRamki == 1) {

			if (teksty[aktScFrame.numerTekstu[ktorePyt * 2 - 1]].compareTo("(-)") == 0) {
				nextFrame();
			} else
				showFrame();
		} else if (typRamki == 2) {

			// 'r' frames work out their pair again from the referenced frame's choice, as
			// showFrame does.
			ktorePyt = wybRef[aktScFrame.numerRef - 1];

			if (ktorePyt != -1)
				ktorePyt++;
			else
				ktorePyt = 1;

			if (teksty[aktScFrame.numerTekstu[(ktorePyt - 1) * 2]].compareTo("(-)") == 0) {
				nextFrame();
			} else
				showFrame();

		}

	}

	/**
	 * Handles every touch. Any press highlights the continue button. On release, the dialog table
	 * advances only when no second option is visible, text view N picks option N, and after game
	 * over a release closes the activity.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			btnCont.setPressed(true);
		if (event.getAction() == MotionEvent.ACTION_UP)
			btnCont.setPressed(false);
		/* rozpoznaj zdarzenia w zależności od obiektu */
		if (!bGameOver && event.getAction() == MotionEvent.ACTION_UP) {
			// The dialog table counts as a continue only for one-text frames; with options shown,
			// the player must touch one of them.
			if (v == tl && text2Tv.getVisibility() == View.GONE) {
				mDone = true;
				if (pytOdp) { /* ktore pytanie 1/2/3/4 */
					pytOdp = false;
					ktorePyt = 1;
					nextAction1();
				} else
					nextFrame();
			} else if (v == text1Tv) {
				mDone = true;
				if (pytOdp) { /* ktore pytanie 1/2/3/4 */
					pytOdp = false;
					ktorePyt = 1;
					nextAction1();
				} else
					nextFrame();
			} else if (v == text2Tv) {
				mDone = true;
				if (pytOdp) { /* ktore pytanie 1/2/3/4 */
					pytOdp = false;
					ktorePyt = 2;
					nextAction1();
				} else
					nextFrame();
			} else if (v == text3Tv) {
				mDone = true;
				if (pytOdp) { /* ktore pytanie 1/2/3/4 */
					pytOdp = false;
					ktorePyt = 3;
					nextAction1();
				} else
					nextFrame();
			} else if (v == text4Tv) {
				mDone = true;
				if (pytOdp) { /* ktore pytanie 1/2/3/4 */
					pytOdp = false;
					ktorePyt = 4;
					nextAction1();
				} else
					nextFrame();
			}
		} else if (bGameOver && event.getAction() == MotionEvent.ACTION_UP)
			finish();

		// Returning true consumes the event, so the touched views get no click handling.
		return true;
	}

	/**
	 * The Back key goes where finish() says; since Android 12 the platform's own handling would
	 * move the task to the back instead of calling it.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Closes only when the menu overlay is visible or the game is over. Otherwise, for example on
	 * a first Back press, it shows the overlay with refreshed labels, and a second call then
	 * exits.
	 */
	@Override
	public void finish() {

		FrameLayout fr = (FrameLayout) findViewById(R.id.playLayout);

		// Saving happens after super.finish(), which only marks the activity as finishing.
		if (fr.getVisibility() == View.VISIBLE || bGameOver) {
			super.finish();
			FileOutputStream fos = null;
			try {
				fos = openFileOutput("save_game", MODE_PRIVATE);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			for (int i = 0; i < wybRef.length; i++)
				try {
					// write(int) stores the low 8 bits, so each choice takes one byte and -1 is
					// saved as 255.
					fos.write(wybRef[i]);
				} catch (IOException e) {
					e.printStackTrace();
				}

			try {

				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			getSharedPreferences("save", MODE_PRIVATE);
			SharedPreferences pref = getSharedPreferences("save", MODE_PRIVATE);
			Editor e = pref.edit();
			aktFrame = 0;

			// The saved frame is reset to 0 on every exit.
			e.putInt("frame", aktFrame);
			e.commit();

		} else {
			loadPref();
			fr.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		// Pauses music and the clock sound. mPause freezes the countdown without ending its
		// thread.
		MusicPlayer.pause();
		if (clockMp != null && clockMp.isPlaying()) {
			clockMp.pause();
		}

		mPause = true;

		obrazek.setBackgroundDrawable(null);
		imgOdp.setBackgroundDrawable(null);
		ikona.setBackgroundDrawable(null);
		ikona2.setBackgroundDrawable(null);
		imageTime.setBackgroundDrawable(null);
		Log.v("", "activity onPause");
		super.onPause();
	}

	/**
	 * Reloads texts and settings, restarts the clock sound if a countdown is still running, and
	 * then applies any outcome left by ModulActivity in the "game" preferences.
	 */
	@Override
	protected void onResume() {
		/* poprawa teksów */
		teksty = null;
		teksty = getResources().getStringArray(R.array.teksty);

		btnCont.setText(R.string.Continue);

		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		String lang = pref.getString("lang", "en");

		bSound = pref.getBoolean("sound", false);

		soundVol = pref.getInt("soundVol", 4);
		sfxVol = pref.getInt("sfxVol", 4);

		// The answer-timer image depends on the language, for example wyb_t_en.
		imgOdp.setBackgroundResource(getId("wyb_t_" + lang, "drawable")); /* zmiana tła */

		MusicPlayer.setVolume(soundVol / 4.f);
		MusicPlayer.resume();

		if (clockMp != null)
			clockMp.setVolume(sfxVol / 4.f, sfxVol / 4.f);

		mPause = false;

		if (!mDone && check_snd())
			clockMp.start();

		// idz do nastepnej klatki z modułu
		pref = getSharedPreferences("game", MODE_PRIVATE);
		// The "modul" flag is cleared on both paths, so each outcome is applied once.
		if (pref.getBoolean("modul", false)) {
			Log.e("#######################   RESUME               Sklatka",
					"typ " + aktScFrame.typKlatki + " ile wyb " + aktScFrame.iloscWyb + " numer "
							+ aktScFrame.numerKlatki + " text " + aktScFrame.numerTekstu[0]);
			// Outcome false follows jump 1 (skoki[0]) and plays track 6; outcome true follows jump
			// 3 (skoki[2]).
			if (!pref.getBoolean("win_lose", false)) {
				SharedPreferences.Editor e = getSharedPreferences("game", MODE_PRIVATE).edit();
				e.putBoolean("modul", false);
				e.putBoolean("win_lose", false);
				e.commit();

				scrollImg.smoothScrollTo(iShift / 2, 0);
				Log.e("#######################   RESUME  ", "przegrana: " + aktScFrame.skoki[0]);
				ktorePyt = 1;
				nextFrame();
				if (check_snd())
					MusicPlayer.playMusic(6, soundVol / 4.f);
				textPos = 0;
			} else {
				if (pref.getBoolean("win_lose", false))
					Log.e("#######################   RESUME  ", "wygrana: " + aktScFrame.skoki[2]);
				ktorePyt = 3;

				SharedPreferences.Editor e = getSharedPreferences("game", MODE_PRIVATE).edit();
				e.putBoolean("modul", false);
				e.putBoolean("win_lose", false);
				e.commit();

				nextFrame();
			}
		}
		// Keeps the current score when no score has been saved.
		SharedPreferences prefScore = getSharedPreferences("score", MODE_PRIVATE);
		score = prefScore.getInt("score", score);
		super.onResume();
	}

	/**
	 * Returns true only in normal ringer mode; silent and vibrate turn the sound off, and any
	 * other mode counts as normal.
	 */
	private boolean check_snd() {
		int stan = 2;
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			stan = 0;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			stan = 1;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			stan = 2;
			break;
		}

		return stan == 2 ? true : false;

	}

	/**
	 * Ends both worker threads through their flags and releases the clock player.
	 */
	@Override
	protected void onDestroy() {
		// uwalnianie zasobow
		if (clockMp != null) {
			clockMp.release();
			clockMp = null;
		}

		mDone = true;
		mDoneText = true;
		obrazek = null;

		tla_list.clear();

		super.onDestroy();
	}

	/**
	 * Looks up a resource id by name and type in this package; getIdentifier returns 0 when no
	 * such resource exists.
	 */
	private int getId(String s, String type) {
		return this.getResources().getIdentifier(s, type, this.getPackageName());

	}
}
