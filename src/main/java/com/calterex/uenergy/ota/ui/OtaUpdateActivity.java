/*
 * Runs an over-the-air firmware update for the user's selected Bluetooth LE device. On creation it
 * asks the device service, by broadcast, for the current firmware version. The reply triggers a
 * network lookup of the latest version, and the user can then download the image through a bound
 * download service and confirm the update. Confirming broadcasts a kill request to the device
 * service and, after a delay, hands the device to the shared OtaUpdateManager, which calls back
 * through the IOtaMessageListener methods here as it connects, reads CS key blocks, loads the
 * matching key list from XML and streams the image. Fields such as the Bluetooth address, crystal
 * trim and root keys collect those callback values, and they must be set before the image is
 * merged and sent.
 */
package com.calterex.uenergy.ota.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calterex.uenergy.ota.model.CsKeyXmlParser;
import com.calterex.uenergy.ota.model.CskeyItem;
import com.calterex.uenergy.ota.model.IOtaMessageListener;
import com.calterex.uenergy.ota.model.OtaUpdateManager;
import com.calterex.uenergy.ota.model.State;
import com.calterex.uenergy.ota.model.UserKeyConfiguration;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.control.ButtonClickInterface;
import com.dorlatix.packetloss.control.DownLoadListener;
import com.dorlatix.packetloss.service.DownloadServices;
import com.dorlatix.packetloss.ui.activity.BaseActivity;
import com.dorlatix.packetloss.ui.activity.MyApplication;
import com.dorlatix.packetloss.ui.dialog.TipsAlarmDialog;
import com.dorlatix.packetloss.ui.dialog.TipsDialog;
import com.dorlatix.packetloss.utils.BluetoothManagerUtil;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("NewApi")
public class OtaUpdateActivity extends BaseActivity implements
		IOtaMessageListener {
	/**
	 * Target device, built from the application's stored MAC address. It stays null when no device
	 * is selected, and startOTAUpdate then stops early.
	 */
	private BluetoothDevice mBleDevice = null;
	/**
	 * Path of the image file to flash. It is set by startOta or by a finished download, and both
	 * startOTAUpdate and startDownloading require it to be non-null.
	 */
	private String mFilePath = null;
	/**
	 * Device Bluetooth address as a colon-separated hex string, filled by onBtAddressUpdate or by
	 * an address CS block. startDownloading refuses to merge while it is null.
	 */
	private String mBtAddress = null;
	/**
	 * -1 means the crystal trim has not been read yet; startDownloading waits for any other value.
	 */
	private int mCrystalTrim = -1;
	private String mIdentityRoot;
	private String mEncryptionRoot;
	private TextView mDataField;
	private ProgressBar mProgressBar;
	private ScrollView mScrollView;
	private Button mDownloadBtn;
	private TextView mProgressingval;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Exclusive upper bound for the build ids that LoadCskeysFromXmlFileTask accepts.
	 */
	private static final int MAX_CS_KEY_NUMBER = 100;
	private static final int DEFAULT_CS_VERSION = 0;
	private static final int MESSAGE_UNKNOWN = -1; // Unknown message id
	/**
	 * Count of lines written to the log view since it was last cleared. showMessageLog clears the
	 * view when this count reaches the view's maximum line count.
	 */
	private int mMessageLine = 0;
	/**
	 * Rebuilt on each resume and read by setApplicaitonId and loadUserKeyConfiguration.
	 */
	private UserKeyConfiguration mUserConfig;
	/**
	 * Build id reported by the device's CS block. It is reset to DEFAULT_CS_VERSION on every
	 * connection change, so the first build-id block of the next session is always accepted.
	 */
	private int mCSVersion = DEFAULT_CS_VERSION;
	private TextView tv_current_ota_version;
	private TextView tv_new_ota_version;
	private RequestQueue mQueue;
	/**
	 * Download location for the newer image. It stays null unless the server reports a version
	 * higher than the device's, and it decides the first branch in startOta.
	 */
	private String updateURL;
	/**
	 * Latest version reported by the server, also used to name the image file; for example, 1.2
	 * gives "1.2.img". It stays 0 until a response parses.
	 */
	private float networkWareVeriosn;
	/**
	 * Version read from the device through the version broadcast; it is 0 if the broadcast carried
	 * no float extra.
	 */
	private float currentWareVeriosn;
	private DownloadServices mDownloadServices;
	/**
	 * While true, onBackPressed refuses to leave. It is set when the update starts or the device
	 * connects, and cleared on completion or on error id 1.
	 */
	private boolean isStartOtaUpdate; // 升级开始，便不能返回
	private MyApplication mMyApplication;
	/**表示杀死服务**/
	private boolean isKill;
	/**
	 * Progress dialog created when a download starts. The download callbacks only dismiss it and
	 * update the button when it is non-null.
	 */
	private TipsUtils downloadProgress;//显示下载进度框

	/**
	 * Stores the application and registers this activity with it. onCreate and onActivityResult
	 * read the stored application, so it must be set before they run.
	 */
	@Override
	protected void onApplication(MyApplication application) {
		mMyApplication = application;
		mMyApplication.addActivity(this);
	}

	/**
	 * 网络获取OTA版本
	 */
	public void requestGetupdateVersion() {
		// Fetches the latest firmware version with a Volley GET queued on mQueue; the listener
		// runs on the main thread, so it updates views directly. updateURL is stored and shown
		// only when data.code is 0 and info has a non-zero, parseable wareVeriosn above the device
		// version together with an updateURL; otherwise a toast says no new version. A non-zero
		// code toasts the mapped error text, while parse and network errors are only logged.
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				"https://203.0.113.10:9527/?service=user.getupdateversion", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DebugLog.i("onResponse = " + response);
						try {
							JSONObject jb = new JSONObject(response)
									.getJSONObject("data");
							int code = jb.getInt("code");
							if (code == 0) {
								if (jb.has("info")) {
									JSONObject jbinfo = jb
											.getJSONObject("info");
									String wareVeriosn = jbinfo
											.optString("wareVeriosn");
									// A value that does not parse as a float throws, lands in the
									// catch below, and leaves both updateURL and the new-version
									// label unchanged.
									networkWareVeriosn = Float
											.parseFloat((wareVeriosn == null) ? "0"
													: wareVeriosn);
									// Example: device 1.0 and server 1.2 with an updateURL shows
									// 1.2 in the label; a server value of 1.0 or 0 shows the toast
									// instead.
									if (networkWareVeriosn != 0 && networkWareVeriosn > currentWareVeriosn
											&& jbinfo.has("updateURL")) {
										updateURL = jbinfo
												.optString("updateURL");
										tv_new_ota_version.setText(String
												.valueOf(networkWareVeriosn));// 显示新版本
									} else {
										TipsUtils.toast(
												getApplicationContext(),
												R.string.nofoundnewotaversion);
									}
								}
							} else {//失败
								DebugLog.e("获取网络固件版本失败 code=" + code);
								TipsUtils.toast(
										getApplicationContext(),
										ErrorCode.getErrorCode(
												getApplicationContext(), code));
							}
						} catch (Exception e) {
							e.printStackTrace();
							DebugLog.e("获取网络固件版本失败 " + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DebugLog.e("获取网络固件版本失败 " + error.getMessage());
					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * Asks the user to download the newer image. On confirm, if the download service is bound, it
	 * shows a progress dialog and starts downloading updateURL under the same file name startOta
	 * looks for. The button text changes even when the service is not yet bound.
	 */
	private void downLoadNewOtaVersion(final String updateURL) {
		new TipsDialog(this, getString(R.string.ota_find_new_ota_version)
				+ networkWareVeriosn + getString(R.string.ota_tip),
				getString(R.string.cancle), getString(R.string.ota_download))
				.show(new ButtonClickInterface() {
					@Override
					public void rightButtonClick() {
						if (mDownloadServices != null) {
							downloadProgress = new TipsUtils().showProgressDialog(
									OtaUpdateActivity.this, getString(R.string.ota_downloading));
							mDownloadServices.startDownLoad(updateURL,networkWareVeriosn+".img");
						}
						mDownloadBtn.setText(R.string.ota_downloading);

					}

					@Override
					public void leftButtonClick() {
					}
				});
	}
	/**
	 * Shows a confirm dialog with the given title; only the right button starts the update, and
	 * cancel does nothing.
	 */
	private void updateVersionTips(String title){
		new TipsDialog(
				this,
				title,
				getString(R.string.cancle), getString(R.string.ok))
				.show(new ButtonClickInterface() {
					@Override
					public void rightButtonClick() {
						startOTAUpdate();
					}
					@Override
					public void leftButtonClick() {
					}
				});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver is registered and the manager initialized before anything else. This way
		// the version reply requested at the end of this method is received, and later getInstance
		// calls find an initialized manager.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota_update_activity);
		registReceiver();
		OtaUpdateManager.initialize(this);
		setTitle(R.string.ota_title);
		// 初始化volley请求队列
		mQueue = Volley.newRequestQueue(getApplicationContext());
		// 绑定下载服务
		bindService(new Intent(OtaUpdateActivity.this, DownloadServices.class),
				downloadServiceConnection, Context.BIND_AUTO_CREATE);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter mBluetoothAdapter = bluetoothManager
				.getAdapter();
		// If the adapter is missing or off, the system enable prompt is shown; its result comes
		// back in onActivityResult.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		mProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		mProgressingval = (TextView) findViewById(R.id.progress_indicator);
		tv_current_ota_version = (TextView) findViewById(R.id.tv_current_ota_version);
		tv_new_ota_version = (TextView) findViewById(R.id.tv_new_ota_version);
		mDataField = (TextView) findViewById(R.id.data_value);
		mScrollView = (ScrollView) findViewById(R.id.textview_scrollview);
		mDownloadBtn = (Button) findViewById(R.id.start_download);
		mMessageLine = 0;
		getLeftView(true, R.drawable.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// Address of the device chosen elsewhere in the app. Without it only a toast is shown and
		// mBleDevice stays null, so startOTAUpdate later refuses to run.
		String btaddreess = mMyApplication.getCurrentUserBleMacAddress();//选中蓝牙设备
		if (btaddreess == null) {
			TipsUtils.toast(getApplicationContext(), R.string.main_link_ble);
		} else {
			mBleDevice = mBluetoothAdapter.getRemoteDevice(btaddreess);
			// A bonded device has its bond removed through BluetoothManagerUtil before the update;
			// the outcome is only logged, and any exception is swallowed.
			if (mBleDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					boolean isSucess = BluetoothManagerUtil.removeBond(mBleDevice);
					showMessageLog(isSucess ? "Successfully removed bond state"
							: "Remove the bond status is failed!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Marks the target as a non-mesh device, then asks the device service for its firmware
			// version; the answer arrives in mBroadcastReceiver.
			OtaUpdateManager.getInstance().setIsMeshDevice(false);
			sendBroadcast(new Intent(
					"com.dorlatix.packetloss.bluetooth.le.ACTION_READDEVICEVERSION"));// 获取版本号
		}
	}

	/**
	 * Registers mBroadcastReceiver for the version-reply action only; onDestroy unregisters it.
	 */
	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GETDEVICEVERSION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Handles the version reply: it stores the float extra as the device version, shows it, and
	 * only then queries the server, so the server comparison sees the device version.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GETDEVICEVERSION":
				currentWareVeriosn = intent.getFloatExtra("float", 0.0f);
				tv_current_ota_version
						.setText(String.valueOf(currentWareVeriosn));
				requestGetupdateVersion();// compared with the tag's version
				break;
			}
		}
	};

	/**
	 * Acts only when the enable request was not accepted. It disables the update button and, if
	 * the adapter is nonetheless enabled, rebuilds mBleDevice from the stored address.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
			mDownloadBtn.setEnabled(false);
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter mBluetoothAdapter = bluetoothManager
					.getAdapter();
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				mBleDevice = mBluetoothAdapter.getRemoteDevice(mMyApplication
						.getCurrentUserBleMacAddress());
			}
		}
	}

	/**
	 * Allows one automatic reconnect after a disconnect. It is cleared after that reconnect fires,
	 * or once image transfer begins in startDownloading.
	 */
	private boolean needReConnect = true;

	/**
	 * Reloads the user key configuration on every resume, preferring the file at
	 * USER_KEYS_CONFIGURATION and falling back to the bundled raw resource. It then applies the
	 * configuration's confirmation method to the manager.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mUserConfig = new UserKeyConfiguration();
		File file = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
		if (file.exists()) {
			mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
		} else {
			mUserConfig.load(getResources().openRawResource(R.raw.userkey));
		}
		loadUserKeyConfiguration();
	}

	/**
	 * Tears down in reverse order of setup: it releases the manager for this activity, unbinds the
	 * download service and unregisters the receiver before the base class runs.
	 */
	@Override
	protected void onDestroy() {
		OtaUpdateManager.getInstance().destroy(this);
		unbindService(downloadServiceConnection);
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Appends a timestamped line to the log view and scrolls to the bottom. The counter is
	 * compared before it increments: with a maximum of 5 lines, calls one to five see 0 to 4, and
	 * the sixth sees 5, clears the view, resets the counter and skips the scroll. Null input is
	 * ignored, and exceptions are printed.
	 */
	private void showMessageLog(String data) {
		if (data != null) {
			boolean isShowLastText = true;
			try {
				if (mMessageLine++ >= mDataField.getMaxLines()) {
					mDataField.setText("");
					mMessageLine = 0;
					isShowLastText = false;
				}
				DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM,
						Locale.UK);
				String formattedDate = df.format(new Date());
				mDataField.append("<" + formattedDate + "> ");
				mDataField.append(data);
				mDataField.append("\n");
				if (isShowLastText) {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Button handler that picks the next step using the image file expected in the external cache
	 * "ota" folder. If a download URL exists and the file is missing, it offers a download. If the
	 * server version is newer and the file exists, it asks to update now. Otherwise it shows the
	 * no-new-version prompt, whose confirm still starts the update with the same path.
	 */
	public void startOta(View view) {
		mFilePath = getExternalCacheDir().getAbsolutePath() + "/ota/"
				+ networkWareVeriosn + ".img";// OTA升级文件路径
		File imgfile = new File(mFilePath);
		boolean isExists = imgfile.exists(); // 判断文件是否存在
		if (updateURL != null && !isExists) { // 判断OTA升级文件版本是否存在
			downLoadNewOtaVersion(updateURL);
		} else if (networkWareVeriosn > currentWareVeriosn
				&& networkWareVeriosn != 0 && isExists) {
			updateVersionTips(getString(R.string.ota_find_new_ota_version)+networkWareVeriosn+ getString(R.string.ota_update_now_tip));
		} else {
			updateVersionTips(getString(R.string.ota_nofind_ole_update_tips));
		}
	}

	public void startOTAUpdate() {
		// Both the image path and the device are needed; otherwise a prompt is logged and nothing
		// starts.
		if (mFilePath == null || mBleDevice == null) {
			showMessageLog(getResources().getString(
					R.string.choose_image_or_target_prompt));
			return;
		}
		DebugLog.i("mFilePath=" + mFilePath + ",mBleDevice=" + mBleDevice);
		if (mBleDevice != null) {
			// Locks back navigation and broadcasts the kill request. The manager connects, with
			// this activity as listener, only after a 3000 ms delay, and the button is disabled at
			// that point.
			isStartOtaUpdate = true;
			mDownloadBtn.setText(R.string.ota_updateing);
			sendBroadcast(new Intent(
					"com.dorlatix.packetloss.bluetooth.le.ACTION_KILL_SERVICE"));// 杀死服务
			DebugLog.i("@@杀死服务");
			isKill = true;
			// 3s后连接
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					OtaUpdateManager.getInstance().connect(mBleDevice,
							OtaUpdateActivity.this);
					mDownloadBtn.setEnabled(false);
				}
			}, 3000);
		}
	}

	/**
	 * While an update runs, back only shows a toast. Otherwise the activity finishes, first
	 * reporting RESULT_OK when the kill broadcast was sent.
	 */
	@Override
	public void onBackPressed() {
		if (isStartOtaUpdate) {
			TipsUtils.toast(getApplicationContext(),
					R.string.ota_update_cant_back);
		} else {
			if (isKill) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}

	/**
	 * Posts cancelDownload to the main thread, so callers on any thread go through the UI thread.
	 */
	public void cancelOta() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OtaUpdateManager.getInstance().cancelDownload();
			}
		});
	}

	/**
	 * Upgrade behaviour 1 or 4 selects on-chip application 1; any other value leaves the manager's
	 * setting unchanged.
	 */
	private void setApplicaitonId() {
		if (mUserConfig.getUpgradeBehaviour() == 1) {
			OtaUpdateManager.getInstance().setApplicationOnChip(1);
		} else if (mUserConfig.getUpgradeBehaviour() == 4) {
			OtaUpdateManager.getInstance().setApplicationOnChip(1);
		}
	}

	/**
	 * Shows the bar and its text, and resets the bar to 0 of 100, the percent scale that
	 * onOtaProgressUpdate reports.
	 */
	private void showOtaProgressbar() {
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressingval.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
	}

	// 隐藏进度条
	private void hideOtaProgressbar() {
		// Also disables the update button, so any failure, abort, disconnect or completion that
		// hides the bar leaves the button off until the encryption-root state enables it again.
		mProgressBar.setVisibility(View.INVISIBLE);
		mProgressingval.setVisibility(View.INVISIBLE);
		mDownloadBtn.setEnabled(false);
	}

	// 开始下载
	private void startDownloading() {
		// Runs when the device reports transfer control set. It turns off the automatic reconnect,
		// then merges and sends the image only when both the address and the crystal trim are
		// known; otherwise a message is logged and no transfer starts.
		needReConnect = false;
		if (mFilePath != null) {
			if (mBtAddress != null && mCrystalTrim != -1) {
				DebugLog.i("mFilePath=" + mFilePath);
				new MergeCsKeysToImage().execute(mFilePath);
			} else {
				showMessageLog(getResources().getString(
						R.string.null_btaddress_xlst));
			}
		}
	}

	/*
	 * The following APIs are being defined in IOtaMessageListener to update application layer
	 * information to application as well as feed java layer with data information received from
	 * remote CSR target device.
	 */
	@Override
	public void onBtAddressUpdate(String addres) {
		// Stores the address that startDownloading requires and logs the successful read.
		mBtAddress = addres;
		showMessageLog(getResources().getString(R.string.ble_read_btaddress)
				+ getResources().getString(R.string.ble_ota_success));
	}

	@Override
	public void onCrystalTrimUpdate(int value) {
		// Stores the trim; any value other than -1 lets startDownloading proceed.
		mCrystalTrim = value;
		showMessageLog(getResources().getString(R.string.ble_read_xlst)
				+ getResources().getString(R.string.ble_ota_success));
	}

	@Override
	public void onIdentityRootUpdate(String value) {
		mIdentityRoot = value;
		showMessageLog(getResources().getString(
				R.string.ble_identity_root_value)
				+ value);
	}

	@Override
	public void onEncryptionRootUpdate(String value) {
		mEncryptionRoot = value;
		showMessageLog(getResources().getString(
				R.string.ble_encryption_root_value)
				+ value);
	}

	@Override
	public void onBootloaderVersionUpdate(String version) {
	}

	@Override
	public void onCsrOtaVersionUpdate(String version) {
		showMessageLog(getResources().getString(
				R.string.ble_csr_ota_version_desc)
				+ getResources().getString(R.string.ble_ota_success));
		// A numeric version above 4 starts reading CS blocks on the main thread. A version of 4 or
		// lower, or non-numeric text, leaves block reading unstarted.
		try {
			if (Integer.parseInt(version) > 4) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OtaUpdateManager.getInstance().readNextCsBlock();
					}
				});
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSoftwareVersionUpdate(String version) {
		showMessageLog(getResources().getString(
				R.string.btloader_software_version)
				+ version);
	}

	@Override
	public void onApplicationVersionUpdate(String version) {
		showMessageLog(getResources().getString(
				R.string.ble_csr_ota_version_desc)
				+ getResources().getString(R.string.ble_ota_success));
	}

	@Override
	public void onOtaMessageUpdate(int errorMessageId) {
		String message = null;
		switch (errorMessageId) {
		case 1:
			message = getString(R.string.error_message_id_readcskey_btaddress);
			mDownloadBtn.setText(R.string.ota_update_err);
			isStartOtaUpdate = false;//允许点击返回
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TipsUtils.toast(getApplicationContext(), R.string.update_err_need_unbind);
				}
			});
			break;
		case 2:
			message = getString(R.string.error_message_id_readcskey_xlst);
			break;
		case 3:
			message = getString(R.string.error_message_id_readcskey_idroot);
			break;
		case 4:
			message = getString(R.string.error_message_id_readcskey_encroot);
			break;
		case 5:
			message = getString(R.string.error_message_id_challenge_response);
			break;
		case 6:
			message = getString(R.string.error_message_id_enable_ota);
			break;
		case 7:
			message = getString(R.string.error_message_id_write_to_target);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideOtaProgressbar();
				}
			});
			break;
		case 8:
			message = getString(R.string.error_message_id_bl_transfercontrol_notification);
			break;
		case 10:
			message = getString(R.string.error_message_id_null_service);
			break;
		case 12:
			message = getString(R.string.error_message_id_set_application_id);
			break;
		default:
			break;
		}
		if (message != null)
			showMessageLog(message);
	}

	@Override
	public void onConnectionStateUpdate(int state) {
		// State 2 records a connection and locks back. State 3 hides progress and, if still
		// allowed, reconnects once after 3000 ms. State -1 disables the button with a
		// not-supported message. Each of these branches resets mCSVersion, and other values are
		// ignored.
		if (state == 2) {
			showMessageLog(getResources().getString(R.string.gatt_connected_desc));
			mCSVersion = DEFAULT_CS_VERSION;
			isStartOtaUpdate = true;
		} else if (state == 3) {
			hideOtaProgressbar();
			showMessageLog(getResources().getString(R.string.menu_disconnect));
			if (needReConnect) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						OtaUpdateManager.getInstance().connect(mBleDevice,
								OtaUpdateActivity.this);
						mDownloadBtn.setEnabled(false);
						needReConnect = false;// 避免多次重连
					}
				}, 3000);
			}
			mCSVersion = DEFAULT_CS_VERSION;
		} else if (state == -1) {
			mDownloadBtn.setEnabled(false);
			showMessageLog(getResources().getString(
					R.string.ble_not_support_ota_feature));
			mCSVersion = DEFAULT_CS_VERSION;
		}
	}

	@Override
	public void onOtaStateUpdate(State.OtaState state) {
		// Mostly logs each manager state. Transfer-control set starts the merge and send; transfer
		// complete shows the done dialog and re-allows back; reading the encryption root enables
		// the button and relabels it.
		switch (state) {
		case STATE_OTA_INIT_READ_BT_ADDRESS:
			showMessageLog(getResources().getString(
					R.string.ble_read_btaddress));
			break;
		case STATE_OTA_INIT_READ_XTAL_TRIM:
			showMessageLog(getResources().getString(R.string.ble_read_xlst));

			break;
		case STATE_OTA_INIT_READ_CHALLENGE:
			showMessageLog(getResources().getString(
					R.string.ble_read_challenge_key));
			break;
		case STATE_OTA_PAUSE_DATA_TRANSFER:
			showMessageLog(getResources().getString(
					R.string.ble_download_paused_desc));
			break;
		case STATE_OTA_ABORT_DATA_TRANSFER:
			hideOtaProgressbar();
			showMessageLog(getResources().getString(
					R.string.ble_download_cancelled_desc));
			break;
		case STATE_OTA_SET_MODE:
			showMessageLog(getResources().getString(
					R.string.ble_boot_loader_mode));
			break;
		case STATE_OTA_SET_CURRENT_APP:
			showMessageLog(getResources().getString(
					R.string.ble_set_onchip_application_desc));
			break;
		case STATE_OTA_WRITE_RESPONSE:
			showMessageLog(getResources().getString(
					R.string.ble_respond_challenge_key));
			break;
		case STATE_OTA_SET_TRANSFER_CTRL:
			showMessageLog(getResources()
					.getString(R.string.ble_downloading_desc));
			startDownloading();
			break;
		case STATE_OTA_SET_TRANSFER_COMPLETE:
			hideOtaProgressbar();
			showMessageLog(getResources().getString(
					R.string.ble_download_complete_desc));
			mDownloadBtn.setText(R.string.ota_update_done);
			new TipsAlarmDialog(this, getString(R.string.ota_update_done_tips),
					getString(R.string.ok)).show(null);
			isStartOtaUpdate = false;
			break;
		case STATE_OTA_INIT_READ_IDENTITY_ROOT:
			showMessageLog(getResources().getString(
					R.string.ble_read_identity_root));
			break;
		case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
			showMessageLog(getResources().getString(
					R.string.ble_read_encryption_root));
			mDownloadBtn.setEnabled(true);
			mDownloadBtn.setText(R.string.ota_update_now);
			showMessageLog(getResources().getString(R.string.ota_started));
			break;
		case STATE_OTA_READ_CS_BLOCK:
			showMessageLog(getResources().getString(R.string.ble_read_cs_block));
			break;
		case STATE_OTA_RECONNECT_GATT:
			showMessageLog(getResources().getString(R.string.reconnect_gatt));
			break;
		default:
			break;
		}
	}

	@Override
	public void onOtaProgressUpdate(int progress, int total, int sentNumber) {
		// Example: progress 40, total 20000 and sent 8000 give "40%," followed by the max label
		// with 20000 and the current label with 8000 bytes.
		mProgressBar.setProgress(progress);
		String m = getString(R.string.ota_max);
		String c = getString(R.string.ota_current);
		mProgressingval.setText(String.format("%d", progress)
				+ "%,"
				+ String.format(m + ":" + "%d," + c + ":" + "%d bytes", total,
						sentNumber));
	}

	@Override
	public void onBondStateUpdate(int state) {
		// 17 and 16 select the bonded and bonding messages; every other value logs the no-bond
		// message.
		if (state == 17) {
			showMessageLog(getResources().getString(R.string.ble_bonded_state_desc));
		} else if (state == 16) {
			showMessageLog(getResources().getString(R.string.ble_bonding_desc));
		} else {
			showMessageLog(getResources().getString(R.string.ble_nobond_desc));
		}
	}

	/**
	 * Handles the transfer control status reported by the boot loader.
	 * 
	 * @param state
	 *            transfer control state
	 */
	@Override
	public void onOtaTransferControlStatus(short state) {
		// Status 0 reads the data transfer characteristic. Status 1 registers transfer-control
		// notifications, reads the boot loader versions, optionally reads four CS keys, and
		// prepares the start. Both branches do nothing unless boot loader software version support
		// is reported, and other statuses only log.
		switch (state) {
		case 0:
			OtaUpdateManager man = OtaUpdateManager.getInstance();
			if (man.getBootloaderSoftwareVersionSupported()) {
				man.readDataTransferCharacteristic();
			}
			break;
		case 1:
			OtaUpdateManager otaMan = OtaUpdateManager.getInstance();
			if (otaMan.getBootloaderSoftwareVersionSupported()) {
				// enable notification for transfer control characteristic
				otaMan.registerBootloaderTransferControlNotifiocation();

				otaMan.readBootloadVersion(); // Read boot load version
												// information
				otaMan.readBootloaderSoftwareVersion(); // Read boot load
														// software version
														// supported by
														// target device

				if (otaMan.getReadCskeyFromBootloader()) {
					// Each key request is followed by a data transfer read, and the four pairs are
					// issued in this fixed order.
					otaMan.readCSKeysFromBootloaderService(21, 1); // Start reading CS key
																	// from boot loader
																	// service
					otaMan.readDataTransferCharacteristic(); // Read Data Transfer
																// characteristic

					otaMan.readCSKeysFromBootloaderService(22, 2); // Read CS Key
																	// crystal trim
					otaMan.readDataTransferCharacteristic(); // Read Data Transfer
																// characteristic
					otaMan.readCSKeysFromBootloaderService(23, 17); // Read CS keys
																	// identity
																	// root key
					otaMan.readDataTransferCharacteristic(); // Read Data Transfer
																// characteristic
					otaMan.readCSKeysFromBootloaderService(24, 18); // Read CS keys
																	// Encryption
																	// root key
					otaMan.readDataTransferCharacteristic(); // Read Data Transfer
																// characteristic
				}
				// Prepare for Otau start
				onOtauStarted();
			}
			break;
		case 3:
			showMessageLog(getResources().getString(
					R.string.bl_contransfer_control_paused));
			break;
		case 15:
			showMessageLog(getResources().getString(
					R.string.bl_contransfer_control_inprogress));
			break;
		case 4:
			showMessageLog(getResources().getString(
					R.string.bl_contransfer_control_completed));
			break;
		case 5:
			showMessageLog(getResources().getString(
					R.string.bl_contransfer_control_failed));
			break;
		case 6:
			showMessageLog(getResources().getString(
					R.string.bl_contransfer_control_aborted));
			break;
		default:
			showMessageLog(getResources().getString(
					R.string.bl_contransfer_control_unknown));
			break;
		}
	}

	/**
	 * Load CS Keys block information from extracted CS Keys segment structure
	 * 
	 * @param buff
	 *            Raw data information of CS Block needs to be parsed for each
	 *            CS key
	 * 
	 */
	@Override
	public void onCsBlockData(byte[] buff) {
		// At least two bytes are required, because the build id and crystal trim read buff[0] and
		// buff[1]. A build-id block is accepted only when no version is stored yet or the stored
		// one is at least the new id. Otherwise the block is dropped and no further read is
		// requested.
		if (buff != null && buff.length != 0 && buff.length != 1) {
			State.ReadCsBlockState state = State.getReadCsBlockState();
			if (state != null) {
				if ((state != State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID)
						|| (mCSVersion >= (buff[1] << 8 | buff[0]))
						|| (mCSVersion == DEFAULT_CS_VERSION)) {
					switch (state) {
					case READ_CS_BLOCK_BUILD_ID:
						int buildId;
						// Little-endian pairing: buff {0x05, 0x00} gives 5. Returning here skips
						// the read-next step below, because LoadCskeysFromXmlFileTask advances the
						// state once the key list is loaded.
						mCSVersion = (buff[1] << 8 | buff[0]);
						buildId = mCSVersion;
						// start load cs key
						new LoadCskeysFromXmlFileTask().execute(buildId);
						return;
					case READ_CS_BLOCK_BT_ADDRESS:
						String m = "";
						// Bytes are printed in reverse: {0x11, 0x22, 0x33} becomes "33:22:11:",
						// and cutting the trailing colon leaves "33:22:11".
						for (int i = (buff.length - 1); i >= 0; i--)
							m = m + String.format("%02X:", buff[i]);
						mBtAddress = m.substring(0, m.length() - 1);
						setMergedCskeyValue(
								State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS
										.valueOf(), buff);
						break;
					case READ_CS_BLOCK_XLST:
						// Same little-endian pairing as the build id; {0x10, 0x00} gives 16.
						mCrystalTrim = buff[1] << 8 | buff[0];
						setMergedCskeyValue(
								State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(),
								buff);
						break;
					case READ_CS_BLOCK_IDENTITY_ROOT:
						String identityRoot = "";
						// Root keys are kept as lowercase hex in buffer order, two characters per
						// byte.
						for (byte bb : buff) {
							identityRoot += String.format("%02x", bb);
						}
						mIdentityRoot = identityRoot;
						setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT
								.valueOf(), buff);
						break;
					case READ_CS_BLOCK_ENCRYPTION_ROOT:
						String encryptRoot = "";
						for (byte bb : buff) {
							encryptRoot += String.format("%02x", bb);
						}
						mEncryptionRoot = encryptRoot;
						setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT
								.valueOf(), buff);
						break;
					default:
						showMessageLog(getResources().getString(
								R.string.invalid_csblock_id));
						break;
					}
					// After any non-build-id block, including an unknown one, the state advances
					// and the next block read is requested on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							OtaUpdateManager.getInstance().setNextReadCsBlockState();
							OtaUpdateManager.getInstance().readNextCsBlock();
						}
					});
				}
			}

		}
	}

	@Override
	public void onOtauEnabled(boolean enabled) {
		// Switches the manager into OTA mode and logs the start.
		OtaUpdateManager.getInstance().enableOTAMode();
		showMessageLog(getResources().getString(R.string.ota_started));
	}

	@Override
	public void onOtauStarted() {
		// Setting application id
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The application id is set before transfer control is marked in progress, both on
				// the main thread.
				setApplicaitonId();
				OtaUpdateManager.getInstance().setTransferControlInProgress(); // Set Transfer control In Progress
			}
		});
	}

	/**
	 * Enables host validation when the user key configuration asks for it.
	 */
	private void loadUserKeyConfiguration() {
		// Confirmation methods 0x02 and 0x04 turn host validation on, and any other value turns it
		// off, so each resume sets it afresh.
		if (mUserConfig.getConfirmationMethod() == 0x02
				|| mUserConfig.getConfirmationMethod() == 0x04) {
			OtaUpdateManager.getInstance().setHostValidation(true);
		} else {
			OtaUpdateManager.getInstance().setHostValidation(false);
		}
	}

	/**
	 * Loads the CS key list for a build id in the background and, on success, resumes block
	 * reading from the main thread.
	 */
	private class LoadCskeysFromXmlFileTask extends
			AsyncTask<Integer, Integer, Boolean> {

		private String mXmlFilepath;

		LoadCskeysFromXmlFileTask() {
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Log.w("OTAUpdateActivity", "Cskey build id is:" + params[0]);
			// Accepts build ids 1 to 99; anything else fails and leaves block reading stopped.
			if (params[0] <= 0 || params[0] >= MAX_CS_KEY_NUMBER) {
				Log.e("OTAUpdateActivity", "Cskey build id is not right,"
						+ params[0]);
				return false;
			}
			File file = new File(CsKeyXmlParser.CSKEY_XML_FILE);
			InputStream is = null;
			try {
				CsKeyXmlParser parser = new CsKeyXmlParser();
				mXmlFilepath = getResources().getString(
						R.string.default_cskey_db_xml);
				ArrayList<CskeyItem> cskeyList;
				// An external key file is parsed for the given build id, while the bundled
				// resource is parsed with 0 instead. mXmlFilepath records which source was used,
				// for the log.
				if (file.exists()) {
					is = new FileInputStream(file);
					cskeyList = (ArrayList<CskeyItem>) parser.parse(is,
							params[0]);
					mXmlFilepath = file.getPath();
				} else {
					is = getResources().openRawResource(R.raw.cskey_db);
					cskeyList = (ArrayList<CskeyItem>) parser.parse(is, 0);
				}
				is.close();
				is = null;
				// A null or empty list counts as failure, and the manager's list is left as it
				// was.
				if (cskeyList != null && cskeyList.size() > 0) {
					OtaUpdateManager.getInstance().setCskeyList(cskeyList);
				} else {
					return false;
				}
			} catch (FileNotFoundException e) {
				// Each failure path closes the stream if it is open and returns false.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ee) {
						ee.printStackTrace();
						return false;
					}
				}
				e.printStackTrace();
				return false;
			} catch (XmlPullParserException e) {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ee) {
						ee.printStackTrace();
					}
				}
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ee) {
						ee.printStackTrace();
					}
				}
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success logs the source and advances to the next CS block. Failure only logs a
			// warning, so the block sequence halts.
			if (result) {

				showMessageLog(getResources().getString(
						R.string.loading_cskey_db_xml)
						+ ":"
						+ mXmlFilepath);
				OtaUpdateManager.getInstance().setNextReadCsBlockState();
				OtaUpdateManager.getInstance().readNextCsBlock();

			} else {
				Log.w("OtaUpdateActivity",
						getResources().getString(
								R.string.cskey_db_xml_io_error));
			}
		}
	}

	/**
	 * Reads the image file, hands it to the manager together with the CS key
	 * values and starts sending it to the target device.
	 */
	private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Reads the whole image into an array sized from the file length, using a single read
			// call. setImageData receives the collected key values, and its result becomes the
			// task result; open or read errors yield false.
			File imgFile = new File(params[0]);
			int size = (int) imgFile.length();
			byte[] data = new byte[size];
			DebugLog.e("data = " + data.length);
			try {
				BufferedInputStream buf = new BufferedInputStream(
						new FileInputStream(imgFile));
				buf.read(data, 0, data.length);
				boolean ret = OtaUpdateManager.getInstance().setImageData(data, mBtAddress,
						mCrystalTrim, mIdentityRoot, mEncryptionRoot);
				buf.close();
				return ret;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success shows the bar and sends the first chunk. Failure hides the bar, which also
			// disables the button, and logs the merge error.
			if (result) {
				showOtaProgressbar();
				OtaUpdateManager.getInstance().sendNextImageChunk();
			} else {
				hideOtaProgressbar();
				showMessageLog(getResources().getString(
						R.string.merging_image_cs_key_exception));
			}
		}
	}

	/**
	 * 设置当前的handle中的cskey list的值
	 */
	private void setMergedCskeyValue(int cskeyId, byte[] data) {
		// Copies a read CS block into a new item built from the first list entry with that id,
		// then adds it to the manager's merged items. A missing list, no matching id, or any
		// exception, such as a block longer than the item's value array, leaves nothing added;
		// exceptions are only logged.
		ArrayList<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();
		if (cskeyList != null) {
			try {
				for (CskeyItem entry : cskeyList) {
					if (entry.id == cskeyId) {
						CskeyItem cskeyItem = new CskeyItem(entry.name,
								entry.id, entry.offset, entry.length);

						System.arraycopy(data, 0, cskeyItem.value, 0,
								data.length);
						OtaUpdateManager.getInstance().addMergedCskeyItem(cskeyItem);
						break;
					}
				}
			} catch (Exception e) {
				Log.w("OtaUpdateActivity",
						"Reading CS Block throw exception!");
			}
		}
	}

	/**
	 * 下载服务连接
	 */
	private ServiceConnection downloadServiceConnection = new ServiceConnection() {

		// Download callbacks. The dialog, toast and button change only when the progress dialog
		// exists, and success also asks the user to start the update.
		private DownLoadListener mDownLoadListener = new DownLoadListener() {

			@Override
			public void onDownLoadFailed() {
				DebugLog.e("onDownLoadFailed");
				if(downloadProgress != null){
					downloadProgress.dismissProgressDialog();
					TipsUtils.toast(getApplicationContext(), R.string.ota_download_error);
					mDownloadBtn.setText(R.string.ota_update_now);
				}
			}

			@Override
			public void onDownLoadDone(String filePath) {
				DebugLog.e("onDownLoadDone");
				if(downloadProgress != null){
					downloadProgress.dismissProgressDialog();
					TipsUtils.toast(getApplicationContext(), R.string.ota_downloaddone);
					updateVersionTips(getString(R.string.ota_download_tips));
					mDownloadBtn.setText(R.string.ota_update_now);
				}
				// Stored even without a dialog, so a later startOTAUpdate uses the downloaded
				// file.
				mFilePath = filePath;
			}

			@Override
			public void onDownLoad(int DownLoadProgress) {
				DebugLog.e("onDownLoad Progress="+DownLoadProgress);

			}
		};

		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
			// 设置下载监听
			DownloadServices.DownLoadBinder mDownLoadBinder = ((DownloadServices.DownLoadBinder) ibinder);
			mDownLoadBinder.setOnDownLoadListener(mDownLoadListener);
			mDownloadServices = mDownLoadBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
}
