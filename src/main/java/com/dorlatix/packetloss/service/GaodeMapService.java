/*
 * Runs a repeating network location loop using the AMap SDK and stores each usable fix in the
 * local database. Each round requests one update, then stops and destroys the manager when the fix
 * arrives and schedules the next request 5 seconds later through a Handler. Every good fix is
 * saved as a user location tagged with a time-of-day code. After a start intent flags a Bluetooth
 * disconnect, the first good fix is also saved against the bound device's MAC address. Database
 * writes run in AsyncTasks so the callback thread is not blocked.
 */
package com.dorlatix.packetloss.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.entity.PointLocation;
import com.dorlatix.packetloss.entity.UserLocation;
import com.dorlatix.packetloss.ui.activity.MyApplication;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.LocaltionUtils;
import com.dorlatix.packetloss.utils.LocationDBUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.UserLocationDBUtils;

/***
 * 高德地图定位服务
 */
public class GaodeMapService extends Service implements AMapLocationListener {

	/**
	 * Null between rounds; startLocation creates it and stopLocation destroys it and clears it.
	 */
	private LocationManagerProxy aMapLocManager = null;
	private LocationDBUtils mLocationDBUtils;
	private UserLocationDBUtils userLocationDBUtils;
	/**
	 * Set by a start intent and cleared once a disconnect location is saved, so each flagged
	 * disconnect is recorded at most once.
	 */
	private boolean isBleDisConnect;
	private MyApplication myApplication;
	/**
	 * Used for disconnect records only while no bound device has replaced it in onStartCommand.
	 */
	private String deviceMacAddress = "AA:BB:CC:DD:EE";
	private static final int REQUESTLOCATIONDATA = 1;
	/**
	 * Each REQUESTLOCATIONDATA removes any pending copy, queues another for 5 seconds later and
	 * starts a request, so if no fix arrives the loop retries every 5 seconds.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUESTLOCATIONDATA:
				// Removing first keeps at most one pending request in the queue.
				handler.removeMessages(REQUESTLOCATIONDATA);
				handler.sendEmptyMessageDelayed(REQUESTLOCATIONDATA, 1000 * 5);
				startLocation();// 发起定位操作

				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.d("onCreate");
		mLocationDBUtils = new LocationDBUtils(getApplicationContext());
		userLocationDBUtils = new UserLocationDBUtils(getApplicationContext());
		// Starts the first round at creation; onStartCommand runs afterwards, so the device and
		// flag are not yet known at this point.
		startLocation();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service can get a null intent; the flag then keeps its previous value.
		if (intent != null) {
			this.isBleDisConnect = intent.getBooleanExtra("isBleDisConnect", false);
		}
		myApplication = (MyApplication) getApplication();
		Device device = myApplication.getDevice();//获取已绑定的设备信息
		if (device != null) {
			deviceMacAddress = device.getDeviceAddress();
			if (deviceMacAddress == null) {
				DebugLog.e("deviceMacAddress==null");
				// Without a MAC address there is nothing to link a disconnect to, so the flag is
				// dropped.
				isBleDisConnect = false;
			}
		} else {
			DebugLog.e("device == null");
			isBleDisConnect = false;
		}
		// Returns the base class result, so the restart behaviour is the framework default.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * 初始化定位
	 */
	public void startLocation() {
		// Both branches make the same request; the first also creates the manager, so the request
		// always goes to a live instance.
		if (aMapLocManager == null) {
			// 初始化定位，只采用网络定位
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationData("lbs", -1, 10, this);
		} else {
			aMapLocManager.requestLocationData("lbs", -1, 10, this);
		}
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Skips null results and any fix whose latitude plus longitude is exactly 0, such as 0,0,
		// which are treated as failed fixes.
		if (amapLocation != null && amapLocation.getLatitude() + amapLocation.getLongitude() != 0) {
			if (this.isBleDisConnect) {
				// The flag is cleared before the save starts, so a second fix in a later round
				// cannot record the same disconnect again.
				this.isBleDisConnect = false;
				saveBleDisconnect(amapLocation);
			}
			saveUserLocation(amapLocation);
			// Requires onStartCommand to have run first; that is where myApplication is assigned.
			myApplication.setLocation(amapLocation);
		}

		// Runs for failed fixes too, so every callback ends the round and the next begins 5
		// seconds later.
		stopLocation();// 销毁定位
		handler.removeMessages(REQUESTLOCATIONDATA);
		handler.sendEmptyMessageDelayed(REQUESTLOCATIONDATA, 1000 * 5);

	}

	private void saveUserLocation(AMapLocation amapLocation) {
		new AsyncTask<AMapLocation, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(AMapLocation... params) {
				AMapLocation amapLocation = params[0];
				// 从偏好设置获取时间设置
				int fromHousr_1 = PreferencesUtils.getInt(getApplicationContext(), "fromHousr_1", 9);
				int fromMin_1 = PreferencesUtils.getInt(getApplicationContext(), "fromMin_1", 0);
				int toHousr_1 = PreferencesUtils.getInt(getApplicationContext(), "toHousr_1", 21);
				int toMin_1 = PreferencesUtils.getInt(getApplicationContext(), "toMin_1", 0);

				// The home window is fixed at 0:00 to 6:00 and is not read from preferences.
				boolean equalsHomeTime = LocaltionUtils.equalsHomeTime(0, 0, 6, 0);
				boolean equalsWorkTime = LocaltionUtils.equalsWorkTime(fromHousr_1, fromMin_1, toHousr_1, toMin_1);

				/**
				 * 时间类型 0:无法判断时间 1:用户在家 2：用户在上班 TODO 此处写死时间
				 */
				int timetype = 0;
				// Home is checked first, so a time that falls in both windows is coded 1.
				if (equalsHomeTime) {
					timetype = 1;
				} else if (equalsWorkTime) {
					timetype = 2;
				}

				// The time saved is the phone clock in milliseconds, as text, taken when the task
				// runs, not when the fix was made.
				UserLocation mUserLocation = new UserLocation(amapLocation.getAddress(), amapLocation.getLatitude(),
						amapLocation.getLongitude(), String.valueOf(System.currentTimeMillis()), timetype);

				return userLocationDBUtils.insert(mUserLocation);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the main thread and only logs; a failed insert is not
				// retried.
				if (!result) {
					DebugLog.e("user insert=false");
				}
				super.onPostExecute(result);
			}
		}.execute(amapLocation);
	}

	/**
	 * 保存蓝牙断开
	 * 
	 * @param amapLocation
	 */
	private void saveBleDisconnect(AMapLocation amapLocation) {
		new AsyncTask<AMapLocation, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(AMapLocation... params) {

				AMapLocation amapLocation = params[0];
				// Record type 0 marks a disconnect; deviceMacAddress is read when the task runs,
				// so a later onStartCommand could change it first.
				PointLocation mLostLocation = new PointLocation(deviceMacAddress, amapLocation.getAddress(),
						amapLocation.getLatitude(), amapLocation.getLongitude(),
						String.valueOf(System.currentTimeMillis()), 0);
				return mLocationDBUtils.insert(mLostLocation);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Only logs the outcome; nothing is retried.
				DebugLog.i(result ? "断开位置已记录:"+deviceMacAddress :"断开位置记录失败!!!!!:"+deviceMacAddress);
				super.onPostExecute(result);
			}

		}.execute(amapLocation);
	}

	/**
	 * 销毁定位
	 */
	public void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			// destroy releases the SDK instance, which is why a new one must be created for the
			// next round.
			aMapLocManager.destroy();
		}
		// Clearing the field makes startLocation build a fresh manager next time and makes
		// repeated calls harmless.
		aMapLocManager = null;
	}

	@Override
	public void onDestroy() {
		// 停止定时发起定位，避免服务销毁后继续定位
		handler.removeMessages(REQUESTLOCATIONDATA);
		// Stopping the Handler first means no queued request can start a new round after the
		// manager is destroyed.
		stopLocation();
		super.onDestroy();
	}

}
