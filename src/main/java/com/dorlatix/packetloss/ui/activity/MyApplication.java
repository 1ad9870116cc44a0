/*
 * Holds state for the whole process that screens share. This includes the login session (cookie
 * and server id), the current device, bind and connection flags, the last location, three address
 * strings and an RSSI value. At startup it sets up fonts, loads the device whose address was saved
 * under "device_mac", and registers a lifecycle callback. Screens register through addActivity,
 * which also applies the app fonts to them. The callback drops each destroyed screen, and
 * removeActivity/startNewActivity finish registered screens to reset the back stack.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.FontManager;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Created on the first addActivity call, so every reader checks it for null first.
	 */
	private List<Activity> list;
	private DeviceDBUtils dbUtils;
	private Device device;

	public static final int BINDSTATE_UNBIND = 0;
	public static final int BINDSTATE_BIND = 1;

	/**
	 * The Set-Cookie value from the last login response. It may be null.
	 */
	private String rawCookies;
	/**
	 * The server-side user id set after a successful login; it is 0 until then.
	 */
	private int id;

	public String getRawCookies() {
		return rawCookies;
	}

	public void setRawCookies(String rawCookies) {
		this.rawCookies = rawCookies;
		DebugLog.i("rawCookies=" + rawCookies);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FontManager.getInstance().initFont(this);

		dbUtils = new DeviceDBUtils(this);
		String deviceAddress = PreferencesUtils.getString(getApplicationContext(), "device_mac", "");
		// With no saved address the lookup runs with "", and whatever queryHas returns becomes the
		// current device.
		device = dbUtils.queryHas(deviceAddress);

		// A destroyed activity leaves the list that addActivity keeps for exit.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity activity) {
				if (list != null) {
					list.remove(activity);
				}
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
	}

	public void addActivity(Activity activity) {
		if (list == null) {
			list = new ArrayList<Activity>();
		}
		list.add(activity);

		FontManager.getInstance().changeFonts(MyApplication.this,
				(ViewGroup) activity.getWindow().getDecorView());
	}

	public void removeActivity() {
		removeActivity(-1);
	}

	/**
	 * Walks the list from the end and finishes every screen except the one at index, then leaves
	 * only that screen in the list. For example, with [A, B, C] and index 1, C and A are finished
	 * and the list becomes [B]; with -1 all three are finished and the list is emptied.
	 */
	public void removeActivity(int index) {
		if (list == null) {
			return;
		}
		int l =list.size();
		if (list != null && l > 0) {
			for (int i = l -1; i >= 0; i--) {
				if (i != index) {
					Activity activity = list.get(i);
					if (activity != null) {
						activity.finish();
					}
				}
			}

		}
		if (index != -1) {
			Activity activity = list.get(index);
			list.clear();
			list.add(activity);
		} else {
			list.clear();
		}
	}

	public void startNewActivity(Intent i) {
		removeActivity();
		// NEW_TASK is required because the activity is started from the Application context, not
		// from an Activity.
		startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	

	// current User Ble MacAddresss
	private String currentUserBleMacAddress;

	public String getCurrentUserBleMacAddress() {
		return currentUserBleMacAddress;
	}

	public void setCurrentUserBleMacAddress(String currentUserBleMacAddress) {
		this.currentUserBleMacAddress = currentUserBleMacAddress;
	}

	// 绑定状态
	public int mBindState = BINDSTATE_BIND;

	public int getBindState() {
		return mBindState;
	}

	public void setBindState(int bindState) {
		this.mBindState = bindState;
	}

	// 连接状态
	public int mConnectionState = 0;

	public int getConnectionState() {
		return mConnectionState;
	}

	public void setConnectionState(int connectionState) {
		this.mConnectionState = connectionState;
	}
	
	private AMapLocation location;
	
	
	public AMapLocation getLocation() {
		return location;
	}

	public void setLocation(AMapLocation location) {
		this.location = location;
	}

	//私人物品的家地址
	private String homeAddress = null ;
	//单位
	private String workAddress = null;
	//出行
	private String outAddress = null;
	
	public String getHomeAddress() {
		return homeAddress;
	}

	public void setHomeAddress(String homeAddress) {
		this.homeAddress = homeAddress;
	}

	public String getWorkAddress() {
		return workAddress;
	}

	public void setWorkAddress(String workAddress) {
		this.workAddress = workAddress;
	}

	public String getOutAddress() {
		return outAddress;
	}

	public void setOutAddress(String outAddress) {
		this.outAddress = outAddress;
	}
	
	/**
	 * Starts at -1 until a caller assigns it.
	 */
	public int alertRssi = -1;
	
}
