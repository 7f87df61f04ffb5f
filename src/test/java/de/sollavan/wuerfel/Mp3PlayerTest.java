/*
 * Checks that calling pauseSound on a player that was never started does not call onStartVideo on
 * the supplied starter.
 */
package de.sollavan.wuerfel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Mp3PlayerTest {

	private int videos = 0;

	@Test
	public void pausingAnIdlePlayerStartsNoVideo() {
		// Every data source gets media info with a 1000 ms duration and no preparation delay, so
		// the sound resource can load under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Mp3Player player = Mp3Player.getInstance(RuntimeEnvironment.getApplication(),
				new Mp3Player.IVideoStarter() {

					public void onStartVideo() {
						videos++;
					}
				}, R.raw.sound);

		// The player has not been started, so the pause has no playback to end, and the counter
		// must stay at zero.
		player.pauseSound();
		assertEquals(0, videos);
	}
}
