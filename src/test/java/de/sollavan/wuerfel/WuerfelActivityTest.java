/*
 * Drives the dice screen through Robolectric, launching it the way the manifest's launcher entry
 * does. The tests check the first layout, rolling with the button, that the random choice covers
 * every clip, the shake flow in which a looping sound is followed by a clip, the stored shake
 * setting, and how the wake lock and accelerometer listener follow pause, resume and destroy.
 * setUp gives each test an accelerometer that shake feeds events through. It also keeps a
 * reference to the latest MediaPlayer created, which waitForWatcher polls until the sound stops.
 */
package de.sollavan.wuerfel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class WuerfelActivityTest {

	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	/**
	 * Set by the create listener each time a MediaPlayer is constructed, so it holds the newest
	 * one. It is volatile because waitForWatcher reads it repeatedly while waiting.
	 */
	private volatile MediaPlayer sound;

	/** Gives the device an accelerometer and a decoder for the sound, as a phone has. */
	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
	}

	/** The activity that the launcher entry of the manifest names. */
	private ActivityController<? extends Activity> launch() throws Exception {
		// The activity class comes from the launch intent rather than being named here, so the
		// test follows whatever the manifest declares.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.sollavan.wuerfel");
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, so the sensor listener and
		// wake lock are already in place.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The 21 clips, one for each sorted pair: R.raw.w11 to R.raw.w66. */
	private static Set<String> clipUris() throws Exception {
		Set<String> uris = new HashSet<String>();
		// Every raw resource whose name starts with "w" counts as a clip, so no other raw resource
		// may use that prefix. The sound resource does not.
		for (Field clip : R.raw.class.getFields()) {
			if (clip.getName().startsWith("w")) {
				uris.add("android.resource://de.sollavan.wuerfel/" + clip.getInt(null));
			}
		}
		return uris;
	}

	private static VideoView video(Activity activity) {
		return (VideoView) activity.findViewById(R.id.videoView1);
	}

	/**
	 * A strong reading followed one second later by a resting one. The tests take this pair as a
	 * shake.
	 */
	private void shake() {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 5, 3, 20 }).setTimestamp(1_000_000_000L).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 0 }).setTimestamp(2_000_000_000L).build());
	}

	/** Waits past the player's 600 ms watch, then runs what it posted to the screen. */
	private void waitForWatcher() throws InterruptedException {
		// Waits at most three seconds, so a sound that never stops cannot hang the test.
		long deadline = System.currentTimeMillis() + 3000;
		while (sound.isPlaying() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// The extra 200 ms gives the player's watch time to post its work before idle() runs the
		// main looper queue.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsDiceScreen() throws Exception {
		Activity activity = launch().get();

		assertTrue(activity instanceof WuerfelActivity);
		assertTrue(activity.findViewById(R.id.go) instanceof ImageButton);
		assertTrue(activity.findViewById(R.id.shakebox) instanceof CheckBox);
		assertEquals("android.resource://de.sollavan.wuerfel/" + R.raw.w11,
				shadowOf(video(activity)).getVideoURIString());
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.linearLayout1);
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		// The wake lock is taken as soon as the screen is set up.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void rollPlaysClipOfPairAndPressDuringClipKeepsIt() throws Exception {
		Activity activity = launch().get();
		VideoView video = video(activity);

		activity.findViewById(R.id.go).performClick();
		// The roll posts its work, so the queue is run before the video state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isPlaying());
		assertTrue(clipUris().contains(shadowOf(video).getVideoURIString()));

		// A marker URI shows whether a second press replaces the clip. While the clip plays, the
		// press must leave the marker in place.
		video.setVideoURI(Uri.parse("playing"));
		activity.findViewById(R.id.go).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("playing", shadowOf(video).getVideoURIString());
	}

	@Test
	public void everyPairOfDiceHasItsClip() throws Exception {
		WuerfelActivity activity = (WuerfelActivity) launch().get();
		Set<String> seen = new HashSet<String>();
		// If all 36 ordered rolls are equally likely, a double appears with odds of 1 in 36. The
		// chance that one double is missing from 2000 draws is (35/36)^2000, about e^-56, so the
		// test does not fail by chance.
		for (int i = 0; i < 2000; i++) {
			Uri next = activity.getNextRandomUri();
			assertNotNull(next);
			seen.add(next.toString());
		}
		// The two sets are equal only if every draw is a known clip and all 21 clips were drawn.
		assertEquals(clipUris(), seen);
	}

	@Test
	public void shakeLoopsSoundThenPlaysClip() throws Exception {
		Activity activity = launch().get();

		shake();
		assertTrue(sound.isPlaying());

		waitForWatcher();
		assertFalse(sound.isPlaying());
		assertTrue(video(activity).isPlaying());
		assertTrue(clipUris().contains(shadowOf(video(activity)).getVideoURIString()));
	}

	@Test
	public void reopenedScreenGetsItsOwnShakeRoll() throws Exception {
		ActivityController<? extends Activity> first = launch();
		// The first screen is destroyed before the second opens. The shake must roll on the new
		// screen only, not on the destroyed one.
		first.pause().stop().destroy();
		Activity second = launch().get();

		shake();
		waitForWatcher();
		assertTrue(video(second).isPlaying());
		assertFalse(video(first.get()).isPlaying());
	}

	@Test
	public void shakeSettingIsStoredAndTurnsShakingOff() throws Exception {
		Activity activity = launch().get();
		CheckBox box = (CheckBox) activity.findViewById(R.id.shakebox);
		assertTrue(box.isChecked());

		box.setChecked(false);
		// The default passed here is true, so the assertion fails unless unchecking the box
		// actually stored false under SHAKEON.
		assertFalse(activity.getSharedPreferences("DiceStorage", Context.MODE_PRIVATE)
				.getBoolean("SHAKEON", true));

		// A fresh launch must read the stored setting back and show the box unchecked.
		Activity next = launch().get();
		assertFalse(((CheckBox) next.findViewById(R.id.shakebox)).isChecked());
		shake();
		assertFalse(sound.isPlaying());
		// 800 ms is longer than the player's 600 ms watch, so any clip the watch would start has
		// been posted before idle() runs.
		Thread.sleep(800);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video(next).isPlaying());
	}

	@Test
	public void lockAndAccelerometerFollowTheScreensLife() throws Exception {
		ActivityController<? extends Activity> screen = launch();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		screen.pause();
		// Pausing unregisters the accelerometer listener and releases the wake lock. Resuming
		// restores both.
		assertTrue(sensors.getListeners().isEmpty());
		assertFalse(lock.isHeld());
		screen.resume();
		assertFalse(sensors.getListeners().isEmpty());
		assertTrue(lock.isHeld());

		screen.pause().stop().destroy();
		// After destroy the lock stays released.
		assertFalse(lock.isHeld());
	}
}
