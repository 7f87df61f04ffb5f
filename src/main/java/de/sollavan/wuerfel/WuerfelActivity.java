/*
 * Shows a video of two dice rolled at random. A roll starts in one of two ways. The roll button
 * plays a video directly. A shake calls Mp3Player.playSound while the shake option is checked, and
 * once the sound pauses, Mp3Player calls videoStarter, which plays a random video on the UI thread
 * unless one is already running. A wake lock keeps the screen bright while the activity is in the
 * foreground, and the shake option is saved through MyDataStorage.
 */
package de.sollavan.wuerfel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Random;

public class WuerfelActivity extends Activity {

	private PowerManager.WakeLock wl;

	private PowerManager pm;

	private Context mContext;

	private Mp3Player mediaPlayer;

	private VideoView myVideoView;

	private int mVideoWidth;

	private int mVideoHeight;

	private AdView adView;

	/**
	 * Mirrors the checkbox and is read by accListener on sensor callbacks.
	 */
	private boolean isShake = false;

	private AccelerometerManager accelerometer;

	/**
	 * There is one video for each unordered pair of die faces, named smaller face first, which
	 * gives 21 fields.
	 */
	private Uri w11;
	private Uri w12;
	private Uri w13;
	private Uri w14;
	private Uri w15;
	private Uri w16;
	private Uri w22;
	private Uri w23;
	private Uri w24;
	private Uri w25;
	private Uri w26;
	private Uri w33;
	private Uri w34;
	private Uri w35;
	private Uri w36;
	private Uri w44;
	private Uri w45;
	private Uri w46;
	private Uri w55;
	private Uri w56;
	private Uri w66;

	private CheckBox checkBox;

	/**
	 * Called from Mp3Player's background thread when the sound pauses, and from the roll button.
	 */
	private Mp3Player.IVideoStarter videoStarter = new Mp3Player.IVideoStarter() {

		public void onStartVideo() {

			try {
				// VideoView may only be changed on the UI thread, so the work is posted there.
				runOnUiThread(new Runnable() {

					public void run() {

						// A roll that arrives while a video is playing is dropped rather than
						// restarting the video.
						if (!myVideoView.isPlaying()) {

							Uri video = getNextRandomUri();

							myVideoView.setVideoURI(video);
							myVideoView.start();
						}
					}

				});
			} catch (Exception e) {
			}

		}

	};

	private AccelerometerManager.AccelerometerListener accListener = new AccelerometerManager.AccelerometerListener() {

		public void onShake(float force) {

			// Shakes only keep the sound going. The video starts later, when the player pauses
			// about 600 ms after the last shake.
			if (isShake) {
				try {
					mediaPlayer.playSound();
				} catch (Exception e) {
				}
			}

		}

		public void onAccelerationChanged(float x, float y, float z) {

		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		mContext = getApplicationContext();

		showAdView();

		// The listener is attached here, and the sensor is only registered in onResume.
		accelerometer = new AccelerometerManager(WuerfelActivity.this);
		accelerometer.addListener(accListener);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "2 Real Dice Lock");
		// Acquired on every resume and released on pause and again on destroy, so it must not count.
		wl.setReferenceCounted(false);

		// The field is still null at this point. getInstance returns the shared player and points
		// it at this activity's videoStarter. The application context is the same object across
		// recreated activities, so the existing player is kept.
		if (mediaPlayer == null) {
			mediaPlayer = Mp3Player.getInstance(mContext, videoStarter,
					R.raw.sound);
		}

		w11 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w11);
		w12 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w12);
		w13 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w13);
		w14 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w14);
		w15 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w15);
		w16 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w16);
		w22 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w22);
		w23 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w23);
		w24 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w24);
		w25 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w25);
		w26 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w26);
		w33 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w33);
		w34 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w34);
		w35 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w35);
		w36 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w36);
		w44 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w44);
		w45 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w45);
		w46 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w46);
		w55 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w55);
		w56 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w56);
		w66 = Uri.parse("android.resource://"
				+ getApplication().getPackageName() + "/" + R.raw.w66);

		ImageButton rollButton = (ImageButton) findViewById(R.id.go);
		rollButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				videoStarter.onStartVideo();

			}
		});

		myVideoView = (VideoView) findViewById(R.id.videoView1);
		// Loads the 1-1 video as the first picture without starting it.
		myVideoView.setVideoURI(w11);

		// Read before the first layout pass, so both values are 0 at this point. onResume passes
		// them to setFixedSize.
		mVideoWidth = myVideoView.getWidth();
		mVideoHeight = myVideoView.getHeight();

		checkBox = (CheckBox) findViewById(R.id.shakebox);
		// The listener is attached before setChecked below, so restoring the saved value also runs
		// it and writes the same value back.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				isShake = isChecked;
				MyDataStorage.setShakeOn(WuerfelActivity.this, isChecked);

			}
		});

		isShake = MyDataStorage.isShakeOn(WuerfelActivity.this);

		checkBox.setChecked(isShake);
		checkBox.setTextColor(Color.GRAY);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (pm != null && wl != null) {
			// The lock is not reference counted, so acquiring it on every resume still needs only
			// one release.
			wl.acquire();
		}

		if (accelerometer != null) {

			accelerometer.startListening();

		}

		// Calling start on a thread that has already started throws, and resume swallows that
		// exception, so after the first start this does nothing.
		mediaPlayer.resume();
		myVideoView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregisters the sensor so that no shakes are detected while paused.
		accelerometer.stopListening();

		// Lets the screen dim while the app is in the background; onResume acquires it again.
		if (pm != null && wl != null) {
			wl.release();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pm != null && wl != null) {
			wl.release();
		}
	}

	/**
	 * Shows the ad banner.
	 */
	protected void showAdView() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
		// Creates a standard banner and adds it to linearLayout1. A request with default settings
		// is loaded right away.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		layout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}

	/**
	 * Rolls two independent dice and returns the video for that pair.
	 */
	public Uri getNextRandomUri() {

		int max = 6;
		int min = 1;

		Uri next = null;

		Random zufallsgenerator = new Random();
		// nextInt(6) yields 0 to 5, and adding min shifts this to 1 to 6.
		int z1 = zufallsgenerator.nextInt(max);
		int z2 = zufallsgenerator.nextInt(max);

		z1 += min;
		z2 += min;

		// Putting the smaller face first lets one field cover both orders. For example, 5 then 2
		// becomes 2, 5 and maps to w25. Mixed pairs therefore come up with probability 2/36 and
		// doubles with 1/36.
		if (z2 < z1) {
			int dummy = z1;
			z1 = z2;
			z2 = dummy;
		}

		// The chain covers all 21 sorted pairs of 1 to 6, so next is never null on return.
		if (z1 == 1 && z2 == 1) {
			next = w11;
		} else if (z1 == 1 && z2 == 2) {
			next = w12;
		} else if (z1 == 1 && z2 == 3) {
			next = w13;
		} else if (z1 == 1 && z2 == 4) {
			next = w14;
		} else if (z1 == 1 && z2 == 5) {
			next = w15;
		} else if (z1 == 1 && z2 == 6) {
			next = w16;
		} else if (z1 == 2 && z2 == 2) {
			next = w22;
		} else if (z1 == 2 && z2 == 3) {
			next = w23;
		} else if (z1 == 2 && z2 == 4) {
			next = w24;
		} else if (z1 == 2 && z2 == 5) {
			next = w25;
		} else if (z1 == 2 && z2 == 6) {
			next = w26;
		} else if (z1 == 3 && z2 == 3) {
			next = w33;
		} else if (z1 == 3 && z2 == 4) {
			next = w34;
		} else if (z1 == 3 && z2 == 5) {
			next = w35;
		} else if (z1 == 3 && z2 == 6) {
			next = w36;
		} else if (z1 == 4 && z2 == 4) {
			next = w44;
		} else if (z1 == 4 && z2 == 5) {
			next = w45;
		} else if (z1 == 4 && z2 == 6) {
			next = w46;
		} else if (z1 == 5 && z2 == 5) {
			next = w55;
		} else if (z1 == 5 && z2 == 6) {
			next = w56;
		} else if (z1 == 6 && z2 == 6) {
			next = w66;
		}

		return next;
	}
}
