/*
 * Runs a four-lane tap-rhythm screen. onCreate reads named atlas rectangles from two XML assets
 * into a map, builds sprites scaled from a 320x480 reference layout, and hands them to a renderer
 * and a GameLoop that starts paused. Touches in four bottom strips go to GameLoop.touchFoot as
 * lanes 0 to 3. Each onResume shows a loader; a 5-second Counter then hides it, either resuming
 * play at once or, when entered from the story flow, showing an OK button the player must press
 * first. Outcomes go to the "game" preferences ("modul", "win_lose"), and finish() writes the
 * score to "score" on each call.
 */
package com.jalrora.cas.lovec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalrora.cas.ccktwa.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModulActivity extends Activity
{	
	static final String leaderboardsId="000000";
	/**
	 * Scale factors from the 320x480 reference layout to the real display, set in onCreate; a
	 * 480x800 screen gives propW 1.5 and propH about 1.667.
	 */
	static float propW=1, propH=1;
	private GLSurfaceView 							mGLSurfaceView;	
	private GLRenderer 							spriteRenderer;	
	/**
	 * Nodes in the order they are handed to the renderer through setNodes.
	 */
	ArrayList<GLNode> 							spriteArray2 = new ArrayList<GLNode>();
	/**
	 * Each foot map holds ten pooled lane sprites keyed 0 to 9, created hidden and passed to
	 * GameLoop.setFoots.
	 */
	private HashMap<Integer, GLSprite> 			foots1 = new HashMap<Integer, GLSprite>();
	private HashMap<Integer, GLSprite> 			foots2 = new HashMap<Integer, GLSprite>();
	private HashMap<Integer, GLSprite> 			foots3 = new HashMap<Integer, GLSprite>();
	private HashMap<Integer, GLSprite> 			foots4 = new HashMap<Integer, GLSprite>();
	/**
	 * Seventeen hidden star sprites keyed 0 to 16, laid along the top bar.
	 */
	private HashMap<Integer, GLSprite> 			stars = new HashMap<Integer, GLSprite>();
	/**
	 * Atlas entries keyed by sprite name; a later put with the same name replaces the earlier
	 * entry.
	 */
	private HashMap<String, TextureItem> 		textures = new HashMap<String, TextureItem>();	
	private GameLoop							mGameLoop;
	private DisplayMetrics 						dm;
	private TextView 							scoreTv;	
	private Rect 								f1Rect, f2Rect, f3Rect, f4Rect;
	public boolean 								bLoading=true;
	public boolean 								bDisableTouch=false;
	public int									score=0;
	private boolean								bFromStory = false;
	/**
	 * Static flag set by showLoader and cleared by hideLoader's non-story branch; Counter.onFinish
	 * reads it to decide whether to hide the loader.
	 */
	static boolean 									paused = false;
	static float 									viewHeight;
	private Typeface[] 								font = new Typeface[1];
	AnimationDrawable 			animLoader = null;
	AnimationDrawable 			animLoader2 = null;
	/**
	 * True when a result path has already handled the outcome; finish() records a story loss only
	 * while this is false.
	 */
	private boolean								bFinish = false;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spriteArray2.clear();
		textures.clear(); 
		// parse list sprites
		try {
			// wyn.xml is parsed second, so its entries win on duplicate names; a failed parse is
			// only logged, and any name left out of the map makes the later
			// textures.get(...).texResId calls throw NullPointerException.
			parseList("wyn2.xml");
			parseList("wyn.xml");

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("text ","size: "+textures.size());
		setContentView(R.layout.modul);
		// set volume ////////////////////////////////////////////////
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		// The volume defaults to 4, and vol/4.0f maps 4 to 1.0 and 2 to 0.5; music is started only
		// when check_snd reports a normal ringer, then resumed or paused by whether vol is above
		// zero.
		int vol=pref.getInt("soundVol", 4);			
		if(check_snd()) MusicPlayer.playMusic(8, vol/4.0f);
		if(vol>0) MusicPlayer.resume();
		else MusicPlayer.pause();
		//////////////////////////////////////////////////////////////
		pref = getSharedPreferences("game", MODE_PRIVATE);
		bFromStory = pref.getBoolean("from_story", false);
		// In story mode the loader waits for the OK button, whose handler does what hideLoader's
		// non-story branch does except for clearing paused.
		if(bFromStory){
			TextView loaderTv = (TextView)findViewById(R.id.loaderTv);
			loaderTv.setVisibility(View.VISIBLE);
			Button btnOk = (Button)findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FrameLayout loader = (FrameLayout)findViewById(R.id.loaderLayout);
				    loader.setVisibility(View.GONE);
				    animLoader2.stop();
				    mGameLoop.setPause(false);
				    mGameLoop.timer.playAnimation(1, true);
				}
			});
		}
		// Loading modul
		ImageView imgLoader2 = (ImageView)findViewById(R.id.imgLoader2);     
		imgLoader2.setBackgroundResource(R.anim.anim_load);     
        // This looping loader animation is started and stopped in onWindowFocusChanged.
        animLoader2 = (AnimationDrawable) imgLoader2.getBackground();
		
	    FrameLayout fr = (FrameLayout)findViewById(R.id.FrameSurface);
	    mGLSurfaceView = new GLSurfaceView(this);
	    mGLSurfaceView.setContext(this);
	    mGLSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.MATCH_PARENT ));	    		    
	    fr.addView(mGLSurfaceView);
	    dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm); 
	    viewHeight=dm.heightPixels;	    
	    font[0]= Typeface.createFromAsset(getAssets(),"BD_Cartoon_Shout.ttf");
	    scoreTv = (TextView)findViewById(R.id.scoreTv);
	    scoreTv.setTypeface(font[0]);
	    // Example on 480x800: propW = 480/320 = 1.5 and propH = 800/480 ≈ 1.667.
	    propW = dm.widthPixels/320f; propH = dm.heightPixels/480f;
	    // Four touch strips, each 80*propW wide and 80*propW tall at the bottom edge in touch
	    // coordinates (y counts down from the top); on 480x800 f1 is (0,680,120,800) and f4 is
	    // (360,680,480,800), so the four cover the full width.
	    f1Rect = new Rect(0,(int)(dm.heightPixels-80*propW),(int)(80*propW),dm.heightPixels);
	    f2Rect = new Rect((int)(80*propW),(int)(dm.heightPixels-80*propW),(int)(160*propW),dm.heightPixels);
	    f3Rect = new Rect((int)(160*propW),(int)(dm.heightPixels-80*propW),(int)(240*propW),dm.heightPixels);
	    f4Rect = new Rect((int)(240*propW),(int)(dm.heightPixels-80*propW),(int)(320*propW),dm.heightPixels);
	    GLSprite background = new GLSprite(textures.get("tlo").texResId, 1, 0, 480, 480,0);
	    background.addFrameParams(textures.get("tlo"));
	    // The 480-wide background is scaled by propW and shifted left 80*propW, which puts its
	    // centre at 160*propW, the screen's horizontal centre.
	    background.x = -80*propW;
	    background.y = 0;	    
	    background.setScale(propW, propH);	    
	    Log.i("load"," bg");  
	    
		Log.i("load"," lit2");
		
		    
	    // Sprite y values here count from the bottom edge, the opposite of the touch rectangles:
	    // bottomBar sits at 0 and topBar at heightPixels minus its 26-unit height.
	    GLSprite danceCouple = new GLSprite(textures.get("d1").texResId, 10, 1, 480, 268,10);
	    
		// Frames run d1 to d6 and back through d5 to d2, so a repeating loop returns smoothly to
		// d1 without doubling either end frame.
		danceCouple.addFrameParamsC(textures.get("d1"));
	    danceCouple.addFrameParamsC(textures.get("d2"));
	    danceCouple.addFrameParamsC(textures.get("d3"));
	    danceCouple.addFrameParamsC(textures.get("d4"));
	    danceCouple.addFrameParamsC(textures.get("d5"));
	    danceCouple.addFrameParamsC(textures.get("d6"));
	    danceCouple.addFrameParamsC(textures.get("d5"));
	    danceCouple.addFrameParamsC(textures.get("d4"));
	    danceCouple.addFrameParamsC(textures.get("d3"));
	    danceCouple.addFrameParamsC(textures.get("d2"));
	    danceCouple.setScale(propW, propW);
	    danceCouple.x=0;
	    danceCouple.y=viewHeight/2-0*propW;
	    danceCouple.setAnimation(0,10);
	    danceCouple.repeateFirstAnim=true;
	    danceCouple.setAnimate(false);
	    
	    GLSprite bass = new GLSprite(textures.get("d1").texResId, 1, 0, 480, 154,0);    
	    bass.addFrameParamsC(textures.get("d_dol"));
	    bass.x=0;
	    // Subtracting the 154-unit height of this sprite places it directly beneath danceCouple,
	    // which starts at viewHeight/2.
	    bass.y=viewHeight/2-154*propW;
	    bass.setScale(propW, propW);
	    
	    Log.i("load"," dance");  
	    
	    GLSprite topBar = new GLSprite(textures.get("top").texResId, 1, 0, 320, 26,0);
	    topBar.addFrameParams(textures.get("top"));
	    topBar.x = 0;
	    topBar.y = dm.heightPixels-26*propW;
	    topBar.setScale(propW, propW);
	    Log.i("load"," tb");
	    
	    GLSprite topBar2 = new GLSprite(textures.get("bottom").texResId, 1, 0, 320, 74,0);
	    topBar2.addFrameParams(textures.get("bottom_bl"));
	    topBar2.x = 0;
	    topBar2.y = dm.heightPixels-90*propW-60*propW ;
	    topBar2.setScale(propW, propW);
	    Log.i("load"," tb2");
	    
	    GLSprite bottomBar = new GLSprite(textures.get("bottom").texResId, 1, 0, 320, 74,0);
	    bottomBar.addFrameParams(textures.get("bottom"));
	    bottomBar.x = 0;
	    bottomBar.y = 0;
	    bottomBar.setScale(propW, propW);
	    Log.i("load"," bb");
	    // The four lane pools differ only in frame name and x (32, 96, 160, 224 reference units);
	    // all share velocityY of 120 reference units scaled by propH.
	    for (int i = 0; i < 10 ; i++) {
			GLSprite foot = new GLSprite(textures.get("bottom").texResId, 1, 0, 64, 64,0);
			foot.addFrameParams(textures.get("b_1"));
			foot.velocityY = 120*propH;
			foot.x=32*propW;
			foot.bVisible=false;
			foot.setScale(propW, propW);
			foots1.put(i, foot);
		}
	    for (int i = 0; i < 10 ; i++) {
			GLSprite foot = new GLSprite(textures.get("bottom").texResId, 1, 0, 64, 64,0);
			foot.addFrameParams(textures.get("b_2"));
			foot.velocityY = 120*propH;
			foot.bVisible=false;
			foot.x=96*propW;
			foot.setScale(propW, propW);
			foots2.put(i, foot);
		}
	    for (int i = 0; i < 10 ; i++) {
			GLSprite foot = new GLSprite(textures.get("bottom").texResId, 1, 0, 64, 64,0);
			foot.addFrameParams(textures.get("b_3"));
			foot.velocityY = 120*propH;
			foot.x=160*propW;
			foot.bVisible=false;
			foot.setScale(propW, propW);
			foots3.put(i, foot);
		}
	    for (int i = 0; i < 10 ; i++) {
			GLSprite foot = new GLSprite(textures.get("bottom").texResId, 1, 0, 64, 64,0);
			foot.addFrameParams(textures.get("b_4"));
			foot.velocityY = 120*propH;
			foot.x=224*propW;
			foot.bVisible=false;
			foot.setScale(propW, propW);
			foots4.put(i, foot);
		}
	    for (int i = 0; i < 17 ; i++) {
	    	GLSprite star = new GLSprite(textures.get("star").texResId, 1, 0, 18, 18,0);
	    	star.addFrameParams(textures.get("star"));
			// Stars sit 18 units apart from x = 7, so the last of the 17 starts at 7 + 16*18 = 295
			// and ends at 313, inside the 320 reference width.
			star.x=7*propW+i*18*propW;
			star.y=dm.heightPixels-22*propW;
			star.bVisible=false;
			star.setScale(propW, propW);
			stars.put(i, star);
		}
	    ParticleSystem particleNuty = new ParticleSystem((int)(240*propW),(int)(viewHeight/2+80*propW), 32,32, 
	    		(int)(32*propW), (int)(32*propW),R.drawable.nuta,2);
	    GLSprite timer = new GLSprite(textures.get("3_4").texResId, 12, 2, 72, 94,8);
	    // Frames are added from 3_4 down to 1_1, giving twelve frames at indices 0 to 11.
	    for (int r = 3; r >0 ; r--) {
	    	for (int i = 4; i > 0; i--) {	    		
	    		timer.addFrameParams(textures.get(r+"_"+i));	    		
	    	}
	    	
	    }
	    timer.x=160*propW-51*propW/2;
	    timer.y=viewHeight/2-39*propW/2;
	    timer.setScale(propW, propW);
	    timer.setAnimation(0, 1);
	    timer.setAnimation(0, 12);
	    timer.repeateFirstAnim = false;
	    particleNuty.bVisible = false;
	    GLSprite spText = new GLSprite(textures.get("tlo").texResId, 10, 0, 194, 34,0);
	    // Frames 0 to 4 come from napis_g_0..4 and frames 5 to 9 from napis_w_0..4; opacity 0
	    // keeps the sprite invisible until GameLoop changes it.
	    for (int i = 0; i < 5; i++) {	  
	    	spText.addFrameParams(textures.get("napis_g_"+i));
	    }
	    for (int i = 0; i < 5; i++) {
	    	spText.addFrameParams(textures.get("napis_w_"+i));
	    }
	    spText.setScale(propW, propW);
	    spText.x=160*propW-97*propW;
	    spText.y=viewHeight/2-viewHeight/4;
	    spText.opacity = 0.0f;
	    
	    
	    
	    // The order of adds here is the order the renderer receives the nodes, so the bars, feet
	    // and overlay sprites follow the background.
	    spriteArray2.add(background);
	    spriteArray2.add(bass);
	    spriteArray2.add(danceCouple);
	    spriteArray2.add(spText);
	    spriteArray2.add(topBar2);
	    spriteArray2.add(bottomBar);
	    // The loop index runs from 7 to 16 and i-7 maps it to pool keys 0 to 9; the star loop
	    // likewise maps 48 to 64 onto keys 0 to 16.
	    for (int i = 7; i < 17; i++) 
	    	spriteArray2.add(foots1.get(i-7));
	    for (int i = 7; i < 17; i++) 
	    	spriteArray2.add(foots2.get(i-7));
	    for (int i = 7; i < 17; i++) 
	    	spriteArray2.add(foots3.get(i-7));
	    for (int i = 7; i < 17; i++) 
	    	spriteArray2.add(foots4.get(i-7));
	    spriteArray2.add(topBar);
	    
	    for (int i = 48; i < 65; i++) 
	    	spriteArray2.add(stars.get(i-48));
	    
	    GLSprite level = new GLSprite(textures.get("l_1").texResId, 10, 0, 38, 34,0);
	    // Frames l_1 to l_10 become indices 0 to 9.
	    for (int i = 1; i < 11; i++) 
	    	level.addFrameParams(textures.get("l_"+i));
	    level.setScale(propW, propW);
	    level.x=141*propW;
	    level.y=dm.heightPixels/2f-45*propW;
	    level.opacity = 0f;
	    spriteArray2.add(level);	    
	    spriteArray2.add(timer); 	    
	    spriteArray2.add(particleNuty);
	    
	    GLSprite spMod = new GLSprite(textures.get("l_1").texResId, 2, 0, 62, 46,0);
	    spMod.addFrameParams(textures.get("mod2"));
	    spMod.addFrameParams(textures.get("mod4"));
	    spMod.setScale(propW, propW);
	    spMod.x=129*propW;
	    spMod.y=viewHeight/2-23*propW;
	    spMod.opacity = 0f;
	    spriteArray2.add(spMod);
	    
	    GLSprite spLevel = new GLSprite(textures.get("level").texResId, 1, 0, 81, 29,0);
	    spLevel.addFrameParams(textures.get("level"));
	    spLevel.setScale(propW, propW);
	    spLevel.x=120*propW;
	    spLevel.y=viewHeight/2-15*propW;
	    spLevel.opacity = 0f;
	    spriteArray2.add(spLevel);
	    
	    GLSprite spWinner = new GLSprite(textures.get("winner").texResId, 1, 0, 146, 50,0);
	    spWinner.addFrameParams(textures.get("winner"));	    
	    spWinner.setScale(propW, propW);
	    spWinner.x=74*propW;
	    spWinner.y=viewHeight/2-25*propW;
	    spWinner.opacity = 0f;
	    spriteArray2.add(spWinner);	    
	    	    
	    // Create an OpenGL renderer for the sprite nodes
	    spriteRenderer = new GLRenderer(this);
	    // GameLoop receives references to the same sprite objects the renderer draws, so changes
	    // it makes to them show up on screen.
	    mGameLoop = new GameLoop(this);
	    mGameLoop.bFromStory=bFromStory;
	    mGameLoop.setFoots(foots1,foots2,foots3,foots4);
	    mGameLoop.setStars(stars);
	    mGameLoop.setParticle(particleNuty);
	    mGameLoop.timer = timer;
	    mGameLoop.danceCouple=danceCouple;
	    mGameLoop.levelSprite1 = spLevel;
	    mGameLoop.levelSprite2 = level;
	    mGameLoop.spMod = spMod;
	    mGameLoop.spText = spText;
	    mGameLoop.spWinner = spWinner;
	    mGameLoop.tlo = background;
	    mGameLoop.setViewSize(dm.widthPixels, dm.heightPixels);
	    // The loop starts paused; only hideLoader's non-story branch or the story OK button
	    // unpauses it.
	    mGameLoop.setPause(true);
	    mGLSurfaceView.setGameLoop(mGameLoop);
	    spriteRenderer.setNodes(spriteArray2);
	    mGLSurfaceView.setRenderer(spriteRenderer);

	    // Start the game loop
	    mGameLoop.start();
	}	
	
	/**
	 * Updates both the field and the score TextView, so it has to be called on the UI thread, as
	 * Android view changes require.
	 */
	public void setScore(int newScore){
		score = newScore;	
		scoreTv.setText(""+score);
	}
	
	/**
	 * Resolves a drawable name to its resource id; getIdentifier returns 0 when no such drawable
	 * exists.
	 */
	private int getResId(String name){
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}
	
	/**
	 * Shows the loader table with the OK button hidden, pauses the loop and sets the static paused
	 * flag that Counter.onFinish checks.
	 */
	public void showLoader(){
		FrameLayout loader = (FrameLayout)findViewById(R.id.loaderLayout);
		loader.setVisibility(View.VISIBLE);
		TableLayout tb = (TableLayout)findViewById(R.id.loaderTl);
		tb.setVisibility(View.VISIBLE);
		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setVisibility(View.GONE);
		mGameLoop.setPause(true);
		paused = true;
	}
	
	public void vibrate(){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if(v!=null) v.vibrate(200);
	}
	/**
	 * Outside story mode this dismisses the loader and resumes play; in story mode it only swaps
	 * the loader table for the OK button, leaving the loop paused until that button is pressed.
	 */
	public void hideLoader(){
		if(!bFromStory){
			FrameLayout loader = (FrameLayout)findViewById(R.id.loaderLayout);
		    loader.setVisibility(View.GONE);
		    animLoader2.stop();
		    mGameLoop.setPause(false);
		    mGameLoop.timer.playAnimation(1, true);
		    paused = false;
		}
		else {
			TableLayout tb = (TableLayout)findViewById(R.id.loaderTl);
			tb.setVisibility(View.GONE);
			Button btnOk = (Button)findViewById(R.id.btnOk);
			btnOk.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Records a win, then sets bFinish before finish() so the story-loss write there is skipped.
	 */
	public void wygralem(){
		SharedPreferences pref=getSharedPreferences("game", MODE_PRIVATE);
		SharedPreferences.Editor e=pref.edit(); 
		e.putBoolean("modul", true);
		e.putBoolean("win_lose", true);
		e.commit();
		bFinish = true;
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.try_again))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Retry restarts the loop, resets the score field to zero, then
							// unpauses.
							mGameLoop.restart();
							score = 0;
							mGameLoop.setPause(false);
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog,
								int whichButton) {
							bFinish = true;
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							bFinish = true;
							finish();
						}
					}).create();
			break;
		}
		case 1: {
			dialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("GREAT DANCE!!!")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SharedPreferences pref=getSharedPreferences("game", MODE_PRIVATE);
							SharedPreferences.Editor e=pref.edit(); 
							e.putBoolean("modul", true);
							e.putBoolean("win_lose", true);
							e.commit();
							bFinish = true;
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							SharedPreferences pref=getSharedPreferences("game", MODE_PRIVATE);
							SharedPreferences.Editor e=pref.edit(); 
							e.putBoolean("modul", true);
							e.putBoolean("win_lose", true);
							e.commit();
							bFinish = true;
							finish();
						}
					}).create();
			break;
		}		
		case 3: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.try_again))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mGameLoop.restart();
							score = 0;
							mGameLoop.setPause(false);
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SharedPreferences pref=getSharedPreferences("game", MODE_PRIVATE);
							SharedPreferences.Editor e=pref.edit(); 
							e.putBoolean("modul", true);
							e.putBoolean("win_lose", false);
							e.commit();
							bFinish = true;
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							SharedPreferences pref=getSharedPreferences("game", MODE_PRIVATE);
							SharedPreferences.Editor e=pref.edit(); 
							e.putBoolean("modul", true);
							e.putBoolean("win_lose", false);
							e.commit();
							bFinish = true;
							finish();
						}
					}).create();
			break;
		}
		}

		return dialog;
	}
	
	@Override
	public void finish() {
		// The score is saved first on every call, whatever the path.
		SharedPreferences prefScore=getSharedPreferences("score", MODE_PRIVATE);
		SharedPreferences.Editor eScore=prefScore.edit();
		eScore.putInt("score", score);
		eScore.commit();
		if(bFinish) super.finish();
		else {
			// Reached when finish() runs without a result path having set bFinish, for example
			// from the default back-button handling; in story mode it records a loss.
			if(bFromStory){
				SharedPreferences pref=getSharedPreferences("game", MODE_PRIVATE);
				SharedPreferences.Editor e=pref.edit(); 
				e.putBoolean("modul", true);
				e.putBoolean("win_lose", false);
				e.commit();
			}
			super.finish();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	  // The loader animation runs only while the window has focus.
	  if(hasFocus) {
		  animLoader2.start();
	  } else {

	    animLoader2.stop();

	  }
	}

	protected void onPause() {	
		MusicPlayer.pause();
		mGLSurfaceView.onPause();
		mGameLoop.setPause(true);
		super.onPause();
	}

	
	/**
	 * Only RINGER_MODE_NORMAL gives true; silent and vibrate give false, and any other mode keeps
	 * the initial true.
	 */
	private boolean check_snd() {		
		boolean stan=true;
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		switch(am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		stan=false;
		break;

		case AudioManager.RINGER_MODE_NORMAL:
		stan=true;
		break;

		case AudioManager.RINGER_MODE_VIBRATE:
		stan=false;
		break;
		}
		return stan;                      
	}
	
	protected void onResume() {
		MusicPlayer.resume();
		mGLSurfaceView.onResume();
		// The loader is shown on every resume, including the first one after onCreate, and the
		// loop is paused until the Counter below finishes.
		showLoader();
		super.onResume();
		// A 5000 ms countdown with 1000 ms ticks; only onFinish does work.
		Counter c = new Counter(5000, 1000, 1);
		c.start();
	}
	
	@Override
	protected void onDestroy() {
		// Drawing is stopped before the textures are deleted, and the game loop is finished after
		// that.
		mGLSurfaceView.stopDrawing();
		TextureManager.deleteTextures();
		TextureManager.clear();
		mGameLoop.finish();
		super.onDestroy();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        // Only ACTION_DOWN is handled, and the first matching strip wins; on a 480-wide screen a
        // touch at (200, 750) falls in f2 and calls touchFoot(1), while touches outside all four
        // strips are ignored.
        if(event.getAction()==MotionEvent.ACTION_DOWN){
	        if(f1Rect.contains((int)touchX, (int)touchY)){
	        	mGameLoop.touchFoot(0);
	        }
	        else if(f2Rect.contains((int)touchX, (int)touchY)){
	        	mGameLoop.touchFoot(1);
	        }
	        else if(f3Rect.contains((int)touchX, (int)touchY)){
	        	mGameLoop.touchFoot(2);
	        }
	        else if(f4Rect.contains((int)touchX, (int)touchY)){
	        	mGameLoop.touchFoot(3);
	        }
        }
        return super.onTouchEvent(event);
    }
	
	/**
	 * One-shot timer used by onResume; when it ends, it hides the loader only if showLoader's
	 * pause is still in effect.
	 */
	public class Counter extends CountDownTimer
	{
		int what = 0;
		
		public Counter(long duration, long tick, int _what) 
		{
			super(duration, tick);			
			what = _what;			
		}

		@Override
		public void onFinish() 
		{												
			 Log.i("end","count");
			 if (paused) hideLoader();
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{
			
		}
	}
	
	/**
	 * Streams one atlas file: a TextureAtlas element's first attribute is resolved to a drawable
	 * id, and each later sprite element becomes a TextureItem carrying that id. A sprite's
	 * attributes are read by position as name, x, y, w and h, so their order in the file matters.
	 * A non-numeric value throws NumberFormatException, which onCreate does not catch. The item is
	 * stored when its END_TAG arrives, and XmlPullParser also reports an END_TAG for self-closing
	 * elements.
	 */
	private void parseList(String file) throws XmlPullParserException, IOException {
        
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();       
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        
        InputStream inputStream = getAssets().open(file);
        try {
		xpp.setInput( inputStream, "utf-8" );
        int eventType = xpp.getEventType();
        int image_id = 0;
		TextureItem item = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
         if(eventType == XmlPullParser.START_DOCUMENT) {
            
         } else if(eventType == XmlPullParser.START_TAG) {
        	if(xpp.getName().equals("sprite")){
        		item = new TextureItem();
        		item.texResId = image_id;
        		item.n = xpp.getAttributeValue(0);
        		item.x = Integer.parseInt(xpp.getAttributeValue(1));
				item.y = Integer.parseInt(xpp.getAttributeValue(2));
				item.w = Integer.parseInt(xpp.getAttributeValue(3));
				item.h = Integer.parseInt(xpp.getAttributeValue(4));
			}
        	if(xpp.getName().equals("TextureAtlas")){			
				image_id = getResId(xpp.getAttributeValue(0));	
			}
         
         }
         else if(eventType == XmlPullParser.END_TAG) {
             if (xpp.getName().equals("sprite")) textures.put(item.n, item);
         }
         eventType = xpp.next();
       }
        } finally {
        	// The asset stream is closed even when parsing throws.
        	inputStream.close();
        }
	}
}
