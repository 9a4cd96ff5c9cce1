/*
 * Wraps a MediaPlayer for previewing remote tracks. startStreaming creates the player and prepares
 * it asynchronously. The prepared flag, set in the callback, guards every other method, so calls
 * made while the track is loading are ignored instead of reaching a player in the wrong state.
 */
package com.beldeza.Utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.weltedex.Utils.UriCreator;

import java.io.IOException;

/**
 * Plays a track from a url through MediaPlayer, starting as soon as it is prepared. Until then
 * the controls do nothing and duration and position read 0. interrupt() releases the player, after
 * which getMediaPlayer() is null.
 */
public class StreamingMediaPlayer {

	private final Context context;
	private MediaPlayer mediaPlayer;
	private boolean prepared = false;

	public StreamingMediaPlayer(Context context) {
		this.context = context;
	}

	public void startStreaming(String url) {
		Logger.i("StreamingMediaPlayer " + url);
		// Creates a new player on each call; call interrupt() first so that the previous player is
		// released.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mp.start();
			}
		});
		try {
			mediaPlayer.setDataSource(context, UriCreator.createUriFromString(url));
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Logger.i(e);
		}
	}

	public void interrupt() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
	}

	public boolean isPlaying() {
		// prepared is checked first, so mediaPlayer is never touched after interrupt() has set it
		// to null.
		return prepared && mediaPlayer.isPlaying();
	}

	public void start() {
		if (prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void seekTo(int msec) {
		if (prepared) {
			mediaPlayer.seekTo(msec);
		}
	}

	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
}
