/*
 * Decides from accelerometer and orientation readings whether the device is moving, and reports
 * the result to registered listeners on the main thread. One shared instance comes from
 * getInstance. init must run first, because it creates the SensorManager and the main-looper
 * Handler that start, stop and onSensorChanged use. Sensor events post message 1 (moving) at once
 * or message 0 (still) after 2 seconds, and the Handler relays each to every listener and updates
 * isMotionDetected.
 */
package com.dorlatix.packetloss.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;

public class MovementDetector implements SensorEventListener {
	protected final String TAG = getClass().getSimpleName();

	private static MovementDetector mInstance;
	private SensorManager mSensorManager;
	// 加速度传感器
	private Sensor accelerometer;
	// 方向传感器
	private Sensor orientationSensor;

	/**
	 * Last accelerometer readings, truncated to whole units, used to measure the change between
	 * events; oZ holds the last orientation x value.
	 */
	private int mX;
	private int mY;
	private int mZ;
	private int oZ;
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private HashSet<Listener> mListeners = new HashSet<Listener>();
	public boolean isMotionDetected;
	long count = 0;

	public static MovementDetector getInstance() {
		if (mInstance == null) {
			mInstance = new MovementDetector();
		}
		return mInstance;
	}

	private MovementDetector() {
	}

	public void init(Context mContext) {
		// Only the first call does any work; later calls with another Context are ignored.
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

			if (mSensorManager == null) {
				Log.d(TAG, "deveice not support SensorManager");
			}
			if (handler == null) {
				handler = new Handler(mContext.getMainLooper()) {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 0:
							for (Listener l : mListeners) {
								l.onMotionDetected(false);
							}
							isMotionDetected = false;
							break;

						case 1:
							for (Listener l : mListeners) {
								l.onMotionDetected(true);
							}
							isMotionDetected = true;
							break;
						}
						super.handleMessage(msg);
					}
				};
			}
		}
	}

	public void start() {
		mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	/**
	 * 根据加速度与方向传感器数值的变化判断设备是否在移动
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor != null) {
			count++;
			// Every tenth event (count 10, 20, ...) is dropped before either sensor check.
			if (count % 10 == 0) {
				return;
			}
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				int x = (int) event.values[SensorManager.DATA_X];
				int y = (int) event.values[SensorManager.DATA_Y];
				int z = (int) event.values[SensorManager.DATA_Z];
				int px = Math.abs(mX - x);
				int py = Math.abs(mY - y);
				int pz = Math.abs(mZ - z);

				// Changes of at most 1 on x and y and at most 5 on z count as still; for example,
				// readings 9.8 then 9.3 both truncate to 9, a change of 0. Each still reading
				// queues another delayed 0, while any moving reading removes all queued 0s and
				// reports moving at once, so still is reported only after 2 seconds without
				// motion.
				if (px <= 1 && py <= 1 && pz <= 5) {
					handler.sendEmptyMessageDelayed(0, 2000);
				} else {
					handler.removeMessages(0);
					handler.sendEmptyMessage(1);
				}

				mX = x;
				mY = y;
				mZ = z;

			}

			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {

				int x = (int) event.values[SensorManager.DATA_X];
				// DATA_X is the first orientation value; a change above 3 between events counts as
				// moving.
				int pz = Math.abs(oZ - x);
				if (pz > 3) {
					handler.removeMessages(0);
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessageDelayed(0, 2000);
				}

				oZ = x;
			}
		}

	}

	private Handler handler = null;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public interface Listener {
		public void onMotionDetected(boolean isMoving);
	}
}
