/*
 * Detects shakes from the first accelerometer the system reports and forwards every reading to
 * registered listeners. Each reading's three axis values are summed and compared with the previous
 * reading's sum, and a large enough jump counts as a shake. The constructor looks up the sensors,
 * startListening registers this object at the fastest rate, and stopListening unregisters it.
 * Listeners added with addListener get onAccelerationChanged for every reading and onShake only
 * for readings that pass both the threshold and the time gap.
 */
package de.sollavan.wuerfel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class AccelerometerManager implements SensorEventListener {

	/**
	 * Minimum change in the summed axis values, in the sensor's m/s² units, that counts as a
	 * shake.
	 */
	private static float threshold = 12;
	/**
	 * Milliseconds that must pass after an over-threshold reading before another one is dispatched
	 * as a shake.
	 */
	private static int interval = 100;

	private static Boolean supported;
	/**
	 * Static, so it is shared by all instances; it holds the result of registerListener.
	 */
	private static boolean running = false;
	
	private ArrayList<AccelerometerListener> listener;
	
	private SensorManager sensorManager;
	private List<Sensor> sensors;

	private long now = 0;
	/**
	 * Millisecond time of the last over-threshold reading, whether or not that reading was
	 * dispatched.
	 */
	private long lastShake = 0;
	private float x, y, z;
	private float lastX, lastY, lastZ;
	private float force;

	public AccelerometerManager(Context context) {

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		sensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);

		supported = new Boolean(sensors.size() > 0);
	}

	public void addListener(AccelerometerListener l) {
		if (listener == null) {
			listener = new ArrayList<AccelerometerListener>();
		}
		listener.add(l);
	}

	public void removeListener(AccelerometerListener listener) {
		if (this.listener != null && this.listener.contains(listener)) {
			this.listener.remove(listener);
		}
	}

	public static boolean isListening() {
		return running;
	}

	public void stopListening() {
		
		running = false;
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void startListening() {

		// With no accelerometer this does nothing and running keeps its old value.
		if (sensors.size() > 0) {
			Sensor sensor = sensors.get(0);
			running = sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	private void dispatchOnShake(float force) {
		for (AccelerometerListener l : listener) {
			l.onShake(force);
		}
	}

	private void dispatchOnAccelerationChanged(float x, float y, float z) {
		for (AccelerometerListener l : listener) {
			
			l.onAccelerationChanged(x, y, z);
			
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
        // Event timestamps are in nanoseconds; interval is in milliseconds.
        now = event.timestamp / 1000000;

        x = event.values[0];
        y = event.values[1];
        z = event.values[2];

        // Example: a previous reading of 0, 9.8, 0 (sum 9.8) followed by 5, 15, 2 (sum 22) gives a
        // force of 12.2, which is above 12. Changes of opposite sign on different axes cancel out
        // in the sum.
        force = Math.abs(x+y+z - lastX - lastY - lastZ);

        if (force > threshold) {
            if ((now - lastShake) >= interval) {
                dispatchOnShake(force);
            }
            // Set on every over-threshold reading. If such readings arrive 50 ms apart, only the
            // first one of the burst is dispatched.
            lastShake = now;
        }
        // Saved after the force is computed, so the next reading is compared with this one.
        lastX = x;
        lastY = y;
        lastZ = z;

        dispatchOnAccelerationChanged(x, y, z);
	}
	
	public static interface AccelerometerListener {

		public void onAccelerationChanged(float x, float y, float z);

		public void onShake(float force);

	}
}
