/*
 * Each qualifying jolt updates one shared count and window start. On the third jolt in a window,
 * every added listener's shakeDetected is called in the order added, and the count starts again.
 * Readings below the threshold change nothing.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Listens to the accelerometer between onResume and onPause. A shake is SHAKE_COUNT jolts of more
 * than SHAKE_THRESHOLD g, each within SHAKE_WINDOW_NS of the first.
 */
public class ShakeDetectActivity implements SensorEventListener {
	static final float SHAKE_THRESHOLD = 2.0f;
	static final int SHAKE_COUNT = 3;
	static final long SHAKE_WINDOW_NS = 1000000000L;

	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final ArrayList<ShakeDetectActivityListener> listeners = new ArrayList<ShakeDetectActivityListener>();
	private long firstJoltTime = 0;
	private int joltCount = 0;

	public ShakeDetectActivity(Activity activity) {
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void addListener(ShakeDetectActivityListener listener) {
		listeners.add(listener);
	}

	public void onResume() {
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void onPause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by standard gravity gives the reading in g. A device at rest reads about 1, and
		// 30 m/s² on one axis reads about 3.06.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD) {
			return;
		}
		// A jolt more than a second after the window's first jolt opens a new window. Jolts at 0,
		// 0.8, 1.6 and 2.4 s give counts 1, 2, then 1 (1.6 s is past the window) and 2, so no
		// shake. Jolts at 3.0, 3.2 and 3.4 s then reach 3.
		if (joltCount == 0 || event.timestamp - firstJoltTime > SHAKE_WINDOW_NS) {
			firstJoltTime = event.timestamp;
			joltCount = 0;
		}
		joltCount++;
		if (joltCount >= SHAKE_COUNT) {
			// Reset before notifying, so a fourth quick jolt opens a new window instead of firing
			// again.
			joltCount = 0;
			for (ShakeDetectActivityListener listener : listeners) {
				listener.shakeDetected();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
