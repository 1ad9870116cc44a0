/*
 * Wraps Android Bluetooth LE scanning around one adapter that isSupportBLE looks up and caches.
 * scanLeDevice(true) starts a scan and posts stopScanRunnable to end it after SCAN_PERIOD ms.
 * mLeScanCallback keeps only devices named "AtBag" or "OTA Update" (ignoring case) and passes each
 * hit to mHandler. mHandler then calls the scanner listener on its own looper thread. The start
 * and stop paths, the timer and the callback all share the isStart flag. setBleTimeOut arms a
 * separate one-shot timeout on the same handler.
 */
package com.dorlatix.packetloss.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;

/**
 * 蓝牙管理类 需要权限
 * 
 * @Description: 只上报设备名为 "AtBag" 或 "OTA Update" 的设备
 * 
 * @Function: 每次扫描持续 {@code SCAN_PERIOD} 毫秒，由定时任务停止扫描
 * 
 */
@SuppressLint("NewApi")
public class BluetoothManagerUtil {
	/**
	 * Stays null until isSupportBLE succeeds; every scan path checks it first or runs only while
	 * isStart is true.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The message codes for mHandler must stay distinct, so that removeMessages(BLETIMEOUT) leaves
	 * scan messages alone.
	 */
	private final int SCANLEDEVICE_ING = 1;// 扫描设备中
	private final int SCANLEDEVICE_OK = 0;// 停止扫描
	private final int BLETIMEOUT = 4;// 蓝牙连接超时
	/**
	 * A scan started at time 0 is ended by stopScanRunnable at 6300 ms unless it is stopped
	 * earlier.
	 */
	private final long SCAN_PERIOD = 6300;// 扫描时长，毫秒
	/**
	 * Volatile because onLeScan runs off the UI thread while start and stop run on the caller's
	 * thread.
	 */
	private volatile boolean isStart = false;

	private Context context;
	private OnBluetoothScannerListener bluetoothScannerListener;
	/**
	 * Stays null until setBleTimeOut is called; while it is null, a BLETIMEOUT message does
	 * nothing.
	 */
	private OnGattTimeOutListener onGattTimeOutListener;

	/**
	 * 扫描回调函数
	 * 
	 * 
	 */
	public interface OnBluetoothScannerListener {
		/**
		 * 回调
		 * 
		 * @param device
		 * @param rssi
		 * @param scanRecord
		 */
		public void onScanning(BluetoothDevice device, int rssi,
				byte[] scanRecord);

		/**
		 * 开始扫描
		 */
		public void onScannerStart();

		/**
		 * 结束扫描
		 */
		public void onScannerStop();
	}

	/**
	 * gatt 链接超时
	 * 
	 */
	public interface OnGattTimeOutListener {
		public void onTimeOut();
	}

	/**
	 * 设置蓝牙超时, @param time 超时时间，单位[ms]
	 */
	public void setBleTimeOut(long time,
			OnGattTimeOutListener onGattTimeOutListener) {
		this.onGattTimeOutListener = onGattTimeOutListener;
		// Clearing any pending timeout means only the latest call fires: calling with 5000 and
		// then with 3000 gives a single onTimeOut 3000 ms after the second call.
		mHandler.removeMessages(BLETIMEOUT);
		mHandler.sendEmptyMessageDelayed(BLETIMEOUT, time);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param bluetoothScannerListener
	 *            回调接口
	 */
	public BluetoothManagerUtil(Context context,
			OnBluetoothScannerListener bluetoothScannerListener) {
		this.context = context;
		this.bluetoothScannerListener = bluetoothScannerListener;
		// The result is ignored; if BLE is unsupported, the adapter stays null and scan calls only
		// log.
		isSupportBLE();
	}

	/**
	 * 处理扫描结果、扫描结束和连接超时消息
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object[] objects = null;
			// The anonymous Handler binds to the looper of the thread that builds this object, so
			// every listener call below runs there.
			switch (msg.what) {
			case SCANLEDEVICE_OK:// 扫描结束
				// The listener is never null-checked, so the constructor must receive a non-null
				// one.
				bluetoothScannerListener.onScannerStop();
				break;
			case SCANLEDEVICE_ING:// 扫描中
				// The array order (device, boxed rssi, scanRecord) must match what onLeScan packs.
				objects = (Object[]) msg.obj;
				bluetoothScannerListener.onScanning(
						(BluetoothDevice) objects[0], (Integer) objects[1],
						(byte[]) objects[2]);

				break;
			case BLETIMEOUT:
				if (onGattTimeOutListener != null) {
					onGattTimeOutListener.onTimeOut();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 获取蓝牙管理者，用来连接蓝牙
	 * 
	 * @return
	 */
	public BluetoothAdapter getDefaultBluetoothAdapter() {

		// Retries the lookup until support is confirmed; after that the cached adapter is
		// returned.
		isSupportBLE();
		return mBluetoothAdapter;
	}

	/**
	 * 是否正在开启蓝牙扫描
	 * 
	 * @return
	 */
	public boolean isStart() {
		return isStart;
	}

	/**
	 * 判断蓝牙是否打开
	 * 
	 * @return true 蓝牙打开
	 */
	public boolean isOpenBluetooth() {
		// Also false when no adapter was found.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * 打开蓝牙
	 */
	public void openBluetooth() {
		if (mBluetoothAdapter != null) {
			// enable() runs on a new thread for each call, and its result is discarded.
			new Thread() {
				public void run() {
					mBluetoothAdapter.enable();// 在子线程中打开蓝牙
				}
			}.start();
		}
	}

	private boolean isSupport = false;

	// 是否支持BLE
	public boolean isSupportBLE() {

		// Only a positive result is cached; a false result re-checks on the next call.
		if (isSupport) {
			return true;
		}
		// 确定设备是否支持BLE
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			isSupport = false;
			return false;
		}

		// 初始化蓝牙适配器。对于API级别18及更高，得到蓝牙适配器通过BluetoothManager。
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// 检查设备上是否支持蓝牙。
		if (mBluetoothAdapter == null) {
			isSupport = false;
			return false;
		}
		isSupport = true;

		return true;
	}

	/**
	 * 开始搜索设备
	 */
	public void startScannerDevice() {
		DebugLog.i("---startScannerDevice");
		// Clearing the flag forces scanLeDevice into its start branch, even while a scan is
		// already running.
		isStart = false;
		scanLeDevice(true);
	}

	/**
	 * 终止扫描 调SCANLEDEVICE_OK的时候，更新列表
	 */
	public void stopScannerDevice() {
		DebugLog.e("---call 停止扫描");
		scanLeDevice(false);
	}

	/**
	 * 解除蓝牙配对 removeBond
	 * 
	 * @param btDevice
	 * @return
	 * @throws Exception
	 */
	public static boolean removeBond(BluetoothDevice btDevice) throws Exception {
		// Looks up removeBond by reflection on the device's runtime class; a missing method or a
		// failed call throws to the caller.
		Method removeBondMethod = btDevice.getClass().getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Description:扫描蓝牙设备
	 * 
	 * @param enable
	 *            true 开始扫描，false 停止扫描
	 */
	public void scanLeDevice(@SuppressWarnings("hiding") final boolean enable) {
		if (mBluetoothAdapter != null) {
			// Starts only when no scan is running; every other case, including enable=true during
			// a scan, takes the stop branch.
			if (enable && (isStart == false)) {
				bluetoothScannerListener.onScannerStart();
				mBluetoothAdapter.startLeScan(mLeScanCallback);// 开启扫描
				isStart = true;
				mHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);// 停止扫描
				DebugLog.e("---------------start scanner,isStart=" + isStart);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);// 结束
				// onScannerStop is delivered later through the handler, even if no scan was
				// running.
				mHandler.sendEmptyMessage(SCANLEDEVICE_OK);
				// Cancels the pending timer so it cannot stop a later scan.
				mHandler.removeCallbacks(stopScanRunnable);// 结束
				isStart = false;
				DebugLog.e("---------------stop scanner,isStart=" + isStart);
			}
		} else {
			DebugLog.i("---mBluetoothAdapter=null");
		}
	}

	// 定时处理
	Runnable stopScanRunnable = new Runnable() {

		public void run() {
			// 扫描时长到了之后停止扫描
			if (isStart) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);// 结束
				isStart = false;
				mHandler.sendEmptyMessage(SCANLEDEVICE_OK);
				mHandler.removeCallbacks(stopScanRunnable);// 结束
				DebugLog.e("---------------stop scanner,Runnable");
			}
		}
	};

	/**
	 * 搜索到设备的回调方法，不在UI线程中执行
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// Drops results that arrive after the scan was stopped.
			if (!isStart) {
				return;
			}

			// Calling equalsIgnoreCase on the literal makes a null device name simply fail to
			// match.
			if ("AtBag".equalsIgnoreCase(device.getName())
					|| "OTA Update".equalsIgnoreCase(device.getName())) {
				DebugLog.i("=onLeScan=" + device.getName() + ","
						+ device.getAddress());
				mHandler.sendMessage(mHandler.obtainMessage(SCANLEDEVICE_ING,
						new Object[] { device, rssi, scanRecord }));
			}
		}
	};
}
