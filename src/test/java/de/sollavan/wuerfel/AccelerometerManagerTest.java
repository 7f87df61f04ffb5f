/*
 * Tests that the accelerometer manager reports a shake to its registered listeners only when a
 * reading differs enough from the one before, and stops reporting once a listener is removed. An
 * accelerometer is put into Robolectric's sensor manager before the manager is built, and readings
 * are then fed to it one at a time.
 */
package de.sollavan.wuerfel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerManagerTest {

	/**
	 * Holds every force passed to onShake, in order, so each step can check how many shakes have
	 * arrived so far.
	 */
	private final List<Float> shakes = new ArrayList<Float>();

	private final AccelerometerManager.AccelerometerListener recorder = new AccelerometerManager.AccelerometerListener() {

		public void onAccelerationChanged(float x, float y, float z) {
		}

		public void onShake(float force) {
			shakes.add(force);
		}
	};

	@Test
	public void onlyChangesAboveTwelveShakeTheRegisteredListeners() {
		Context context = RuntimeEnvironment.getApplication();
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the manager is constructed, so the sensor service
		// already has one when the manager is built.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		AccelerometerManager manager = new AccelerometerManager(context);
		manager.addListener(recorder);

		manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 2, 2, 8 }).setTimestamp(1_000_000_000L).build());
		// A first reading with nothing before it to compare against produces no shake.
		assertEquals(0, shakes.size());

		manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 2, 2, 20.5f }).setTimestamp(2_000_000_000L).build());
		assertEquals(1, shakes.size());
		// 12.5 is the change from the previous reading: z rises from 8 to 20.5 while x and y stay
		// at 2.
		assertEquals(12.5f, shakes.get(0), 0.001f);

		manager.removeListener(recorder);
		// The reading drops sharply to zero, but the listener is no longer registered, so the
		// count stays at one.
		manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 0, 0, 0 }).setTimestamp(3_000_000_000L).build());
		assertEquals(1, shakes.size());
	}
}
