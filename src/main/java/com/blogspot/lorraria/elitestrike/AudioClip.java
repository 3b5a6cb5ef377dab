package com.blogspot.lorraria.elitestrike;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a raw sound resource. Where the host cannot play it, MediaPlayer.create gives null and
 * the clip stays silent.
 */
public class AudioClip {

	MediaPlayer mediaPlayer;

	public AudioClip(Context context, int rawId) {
		mediaPlayer = MediaPlayer.create(context, rawId);
	}

	public void play() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	/**
	 * Plays the clip over and over until stop().
	 */
	public void loop() {
		if (mediaPlayer != null)
			mediaPlayer.setLooping(true);
		play();
	}

	/**
	 * Stops and rewinds, so that a later play() starts again from the beginning.
	 */
	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
		}
	}
}
