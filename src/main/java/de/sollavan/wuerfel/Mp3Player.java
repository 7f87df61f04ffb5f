package de.sollavan.wuerfel;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Single shared looping sound. It pauses itself once playSound() stops being called, and each
 * pause starts the next video.
 */
public class Mp3Player {

	private static Mp3Player instance = null;

	/** The mediaplayer to play the sound */
	private MediaPlayer player;

	private IVideoStarter videoStarter;

	private Context context;

	private int soundRef;

	private long lastCall = 0L;

	private boolean isPlayerReady = false;

	private Thread t;

	/**
	 * Private; obtain the instance through getInstance().
	 */
	private Mp3Player(Context ctx, IVideoStarter starter, int soundId) {
		videoStarter = starter;
		context = ctx;
		soundRef = soundId;

		initMediaPlayer();

		// Pauses the sound once playSound() has not been called for 600 ms
		t = new Thread(new Runnable() {

			public void run() {

				while (true) {

					if (isPlaying()
							&& (lastCall == 0 || lastCall < System
									.currentTimeMillis() - 600)) {
						pauseSound();
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

			}
		});

		t.start();

	}

	private void initMediaPlayer() {

		player = MediaPlayer.create(context, soundRef);

		if (player != null) {
			player.setLooping(true);

			isPlayerReady = true;
		} else {
			isPlayerReady = false;
		}
	}

	public static Mp3Player getInstance(Context ctx, IVideoStarter starter,
			int soundId) {

		if (instance == null) {
			instance = new Mp3Player(ctx, starter, soundId);
		}

		// The latest caller's starter gets the videos, so a re-created screen shows them. A
		// different context re-creates the MediaPlayer. Passing the same context every time
		// keeps the existing player.
		instance.videoStarter = starter;
		if (ctx != instance.context) {
			instance.context = ctx;
			instance.initMediaPlayer();
		}

		return instance;
	}

	public void playSound() {

		lastCall = System.currentTimeMillis();

		if (!isPlaying()) {

			if (isPlayerReady) {
				player.start();
			} else {
				initMediaPlayer();
			}

		}
	}

	public void resume() {
		try {
			t.start();
		} catch (Exception e) {
		}
	}

	public void pauseSound() {

		lastCall = 0L;

		if (isPlaying()) {

			if (isPlayerReady) {
				player.pause();
			} else {
				initMediaPlayer();
			}

			// Called only when playback actually stopped here, so pausing an idle player starts no
			// video.
			videoStarter.onStartVideo();
		}
	}

	/**
	 * When the player could not be created, this retries creating it and reports false.
	 */
	public boolean isPlaying() {

		boolean erg = false;

		if (isPlayerReady) {
			erg = player.isPlaying();
		} else {
			initMediaPlayer();
		}

		return erg;
	}

	public static interface IVideoStarter {

		public void onStartVideo();

	}

}
