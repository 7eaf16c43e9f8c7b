package com.jalrora.cas.lovec;

import android.content.Context;
import android.media.MediaPlayer;

import com.jalrora.cas.ccktwa.R;

/**
 * Plays one looping music track at a time. Tracks are numbered 1 to 9: 8 is the dance's, 9 the
 * menu's.
 */
public class MusicPlayer {
	/**
	 * tracks[track - 1], so track numbers run from 1 to 9.
	 */
	private static final int[] tracks = { R.raw.awesome, R.raw.beach, R.raw.discotuti, R.raw.easy,
			R.raw.feelyou, R.raw.moonlight, R.raw.groove, R.raw.funk, R.raw.menu };
	private static Context mContext;
	static MediaPlayer player = null;
	private static int actTrack = 0;

	public static void init(Context context) {
		// The application context, so this static field holds no activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Starts the track looped at the given volume; the track already playing only takes the new
	 * volume and goes on.
	 */
	public static void playMusic(int track, float vol) {
		if (player == null || track != actTrack) {
			release();
			player = MediaPlayer.create(mContext, tracks[track - 1]);
			// The old player is already released and actTrack is 0, so the next call tries again.
			if (player == null)
				return;
			actTrack = track;
			player.setLooping(true);
		}
		player.setVolume(vol, vol);
		player.start();
	}

	public static void pause() {
		if (player != null && player.isPlaying())
			player.pause();
	}

	public static void resume() {
		if (player != null && !player.isPlaying())
			player.start();
	}

	public static void setVolume(float vol) {
		if (player != null)
			player.setVolume(vol, vol);
	}

	public static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// 0 matches no track, so the next playMusic always creates a player.
		actTrack = 0;
	}
}
