/*
 * Main screen of the app: it hosts a sliding three-page layout (a blank page, the main view and a
 * side menu), logs in to the server, pulls the account's bound devices into the local database,
 * and then either scans for the remembered BLE tag or asks the user to connect one. Control runs
 * from onCreate through initData and initBleData to initBLEOpenAfter, which either shows the
 * connect dialog or starts scanning through the handler. bmListener parses scan records and
 * broadcasts a connect request, and the BLE service answers through mBroadcastReceiver. The
 * receiver mirrors connection state into both this activity and the application object and turns
 * device reply hex codes into bind, login and user-mode results. Every command to the device
 * leaves as a BROADCAST_TRY_WRITE broadcast carrying a "ByteArray" extra. mBluetoothDevice and
 * bindStatus are filled during scanning and read back later, when the reply broadcasts arrive.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calterex.uenergy.ota.ui.OtaUpdateActivity;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.control.ButtonClickInterface;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.entity.MyCouldDevice;
import com.dorlatix.packetloss.entity.UserLocation;
import com.dorlatix.packetloss.service.BaseBluetoothLeService;
import com.dorlatix.packetloss.service.GaodeMapService;
import com.dorlatix.packetloss.ui.dialog.BLEScannerDialog;
import com.dorlatix.packetloss.ui.dialog.DialogTakePhoto;
import com.dorlatix.packetloss.ui.dialog.TipsAlarmDialog;
import com.dorlatix.packetloss.ui.dialog.TipsDialog;
import com.dorlatix.packetloss.ui.view.PagImageView;
import com.dorlatix.packetloss.ui.view.Sliding3DMenu;
import com.dorlatix.packetloss.utils.BluetoothManagerUtil;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.DimensionUtil;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.LocaltionUtils;
import com.dorlatix.packetloss.utils.LongClickUtils;
import com.dorlatix.packetloss.utils.MovementDetector;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;
import com.dorlatix.packetloss.utils.UserLocationDBUtils;
import com.dorlatix.packetloss.utils.UserUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 主页面
 */
public class MainActivity extends Activity {

	/**
	 * Connection state values, written to mConnectionState, connectStatus and the application
	 * object in step, and compared against the application's copy when the UI decides what to
	 * allow.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	/**
	 * LONGCLICK, OPENBLE_OK and SCANNER are "what" codes for the handler below; SELECT_SKIN is the
	 * request code used for the skin picker in startActivityForResult.
	 */
	private static final int LONGCLICK = 145;
	private static final int OPENBLE_OK = 214;
	private static final int SCANNER = 1214;
	private static final int SELECT_SKIN = 457;
	private Sliding3DMenu slidingMenu;
	private View mMainView;
	private View mMenuView;
	private View v_black_bg;
	private View ll_et_layout;
	private View v_main_bg;
	private CheckBox iv_cloud_grab;
	private CheckBox iv_cloud_lost;
	private CheckBox iv_cloud_pirates;
	private CheckBox iv_cloud_sos;
	private CheckBox iv_cloud_steal;
	private TextView et_input;
	private ImageView iv_model;
	private boolean isSetting;
	private boolean isEditMode;
	private boolean isOpenMode;
	private int width;
	private int height;
	private long exitTime = 0;
	/**
	 * Connection state as seen by this activity, updated only from mBroadcastReceiver; button
	 * logic reads the application's copy, which the receiver sets at the same moments.
	 */
	public int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Reference RSSI and path-loss exponent for the distance estimate 10^((rssi - rssi_1m) / (10 *
	 * n)) shown in the RSSI text.
	 */
	private int rssi_1m = 0;
	private double n = 2.5;
	private TextView tv_test_rssi;
	private PagImageView iv_pag;
	private String userId;
	private String address;
	/**
	 * Checkbox states in the order sos, grab, steal, pirates, lost, which is the index order
	 * initCheckBox expects.
	 */
	private boolean[] barrays;
	/**
	 * Snapshot of the checkboxes taken when edit mode opens, restored when the device rejects the
	 * new user mode.
	 */
	private boolean[] lastbarrays;
	/**
	 * Guards showConnectDialog against opening twice; it is set when the dialog opens and cleared
	 * only in initBLEOpenAfter when no address is known.
	 */
	private boolean isShowing = false;
	private TextView tv_user_name;
	private ConnectivityManager connectivityManager;
	private DeviceDBUtils dbUtils;
	private BluetoothManagerUtil bm;
	private List<Device> historyDeviceList;
	/**
	 * Device found by the scan whose address matches the remembered one; the bind-success and
	 * login-success replies consume it and set it back to null.
	 */
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Set by stopScanner; while it is false, onScannerStop schedules a new scan one second later.
	 */
	boolean isStopScan;
	private TipsUtils showProgressDialog;
	/**
	 * True only after the sync-done broadcast and cleared on every other connection event; the
	 * firmware update entry is allowed only while it is true.
	 */
	boolean isSyncDone;
	private RequestQueue mQueue;
	/**
	 * Last two hex digits of the matching device's scan record window; "00" and "01" select the
	 * unbound and bound paths once services are discovered.
	 */
	private String bindStatus;
	private Intent gattServiceIntent;
	private DimensionUtil dim;
	/**
	 * Added to each design-size width and height before DimensionUtil scales them in
	 * dimensionAdapter.
	 */
	private final int OFFSET = 20; // 偏移
	private ImageView iv_ball;
	/**
	 * True while a BLE scanner dialog is open, so showConnectDialog stays quiet at the same time.
	 */
	private boolean isScannerDialogShowing = false;
	private TipsDialog tipsDialog;
	private int connectStatus = STATE_DISCONNECTED;

	@Override
	public void onDestroy() {
		// Pairs with registReceiver, which onCreate calls.
		unregisterReceiver(mBroadcastReceiver);
		System.exit(0);
		super.onDestroy();
	}

	/**
	 * Fetches the account's bound devices with the login cookie and adds each deviceid that is
	 * missing from the local database as a Device for userId, so whetherScanner can find it later.
	 */
	public void requestGetdevices() {
		StringRequest stringRequest = new StringRequest(Method.GET,
				"https://203.0.113.10:9527?service=user.getdevice",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DebugLog.i("requestGetdevices=" + response);
						JSONObject jbobj, jbdata, jbinfo;
						int code;
						// Stays null when the reply code is not 0 or the reply has no info.device
						// list.
						MyCouldDevice[] mMyCouldDevice = null;
						try {
							jbobj = new JSONObject(response);
							jbdata = jbobj.getJSONObject("data");
							code = jbdata.getInt("code");
							// Reply shape is data.code with data.info.device[] entries, each
							// carrying "deviceid" and "status".
							if (code == 0) {
								if (jbdata.has("info")) {
									jbinfo = jbdata.getJSONObject("info");
									if (jbinfo.has("device")) {
										JSONArray device = jbinfo
												.getJSONArray("device");
										int length = device.length();
										mMyCouldDevice = new MyCouldDevice[length];
										// 转成数组
										for (int i = 0; i < length; i++) {
											JSONObject d = device
													.getJSONObject(i);
											MyCouldDevice mDevice = new MyCouldDevice(
													d.getString("deviceid"), // 设备mac
													d.getString("status"),
													"AtBag");
											mMyCouldDevice[i] = mDevice;
										}
									}
								}

							} else {
								DebugLog.e("获取网络绑定历史列表失败 code=" + code);
							}
							DebugLog.i("获取:" + Arrays.toString(mMyCouldDevice));
							int length = mMyCouldDevice.length;
							String deviceid;
							for (int i = 0; i < length; i++) {
								deviceid = mMyCouldDevice[i].getDeviceid();
								// Only rows that are not in the database yet are inserted, so
								// devices already stored keep their local name and fields.
								if (dbUtils.queryHas(deviceid) == null) {
									dbUtils.insert(new Device(deviceid,
											"AtBag", userId, true, false));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							DebugLog.e("获取网络绑定历史列表失败 " + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DebugLog.e(error.getMessage());
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Reuses the raw Set-Cookie value that requestUserLogin stored in the application,
				// so this request depends on the login having answered first.
				headers.put("Cookie", getMyApplication().getRawCookies());
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				String parsed;
				try {
					// Decodes the body as UTF-8 no matter what charset the headers declare, while
					// still keeping Volley's cache handling.
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}
		};

		// mQueue is created in initData, which onCreate calls before this method.
		mQueue.add(stringRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root layout holds the Sliding3DMenu; the main and menu pages are inflated separately
		// and added to it below.
		setContentView(R.layout.activity_menu_root_layout);

		LayoutInflater inflater = LayoutInflater.from(this);
		mMainView = inflater.inflate(R.layout.activity_main, null);
		mMenuView = inflater.inflate(R.layout.view_menu_layout, null);
		slidingMenu = (Sliding3DMenu) findViewById(R.id.slidingMenu);

		// Views must be looked up before initEvent attaches listeners that read these fields.
		initUI(mMainView);
		initMenuView(mMenuView);
		// An empty first page, then the main view, then the menu view; the menu code elsewhere
		// relies on the menu being the right-hand page.
		slidingMenu.addView(new View(this));
		slidingMenu.addView(mMainView);
		slidingMenu.addView(mMenuView);
		slidingMenu.setMenuEnable(2);

		initEvent(mMainView);
		// initData creates mQueue and dbUtils, which requestGetdevices and the receiver's
		// login-success branch use, so it must run before them.
		initData();
		registReceiver();

		// Starts the location service with isBleDisConnect set to false at launch.
		startService(new Intent(this, GaodeMapService.class).putExtra(
				"isBleDisConnect", false));
		initUser7DayData(); // 获取更新 7天个人宝宝 位置
		requestGetdevices(); // 获取网络绑定历史列表
	}

	/**
	 * 根据最近7天的位置记录推算家和公司的地址
	 */
	private void initUser7DayData() {
		// Runs on a background thread because it prunes and reads the location database; the
		// results go only into the application object, not into views.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// 1现在获取到最近 7天的 用户 位置历史数据
				UserLocationDBUtils userLocationDBUtils = new UserLocationDBUtils(
						getApplicationContext());
				userLocationDBUtils.deleteBy7Day(); // 删除超过7天的数据
				List<UserLocation> queryAll = userLocationDBUtils.queryAll(); // 查询只保留7天数据

				// 2将拿到的数据进行 分类： 家的地址、 工作地址
				if (queryAll != null) {
					List<UserLocation> homesList = new LinkedList<UserLocation>();
					List<UserLocation> worksList = new LinkedList<UserLocation>();
					UserLocation uh;
					// Sorts each record by getTimeType: 1 goes to the home list, 2 to the work
					// list, and any other value is dropped.
					for (int i = 0, size = queryAll.size(); i < size; i++) {
						uh = queryAll.get(i);
						// 1在家, 2在工作
						switch (uh.getTimeType()) {
						case 1:
							homesList.add(uh);
							break;
						case 2:
							worksList.add(uh);
							break;
						default:
						}
					}

					// 3将 数据按规则 进行排序
					LinkedList<Map.Entry<String, Object[]>> sortHomesList = LocaltionUtils
							.sort(homesList);
					LinkedList<Map.Entry<String, Object[]>> sortWorksList = LocaltionUtils
							.sort(worksList);

					// 4取家排序后的第一个数据
					if (sortHomesList.size() > 0) {
						Object[] valueArrays = sortHomesList.get(0).getValue();
						UserLocation uhome = (UserLocation) valueArrays[1];
						DebugLog.i("您的家在" + uhome.getUserAddress());
						getMyApplication()
								.setHomeAddress(uhome.getUserAddress());
					} else {
						DebugLog.i("还没算出您的家在哪里");
					}

					// 5取公司排序后的第一个数据
					if (sortWorksList.size() > 0) {
						Object[] valueArrays = sortWorksList.get(0).getValue();
						UserLocation uwork = (UserLocation) valueArrays[1];
						DebugLog.i("您的公司在" + uwork.getUserAddress());
						getMyApplication()
								.setWorkAddress(uwork.getUserAddress());
					} else {
						DebugLog.i("还没算出您的公司在哪里");
					}
				} else {
					DebugLog.e("数据库没数据");
				}

				return null;
			}

		}.execute();
	}

	// 注册广播接收器
	private void registReceiver() {
		// Only these actions reach onReceive; the device-protocol actions come from the BLE
		// service as plain broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTED");
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTING");
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT");
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_RSSI");
		filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_MAIN_SYNC_DONE");
		// CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current network
		// state at once and triggers a login here as well as the one in initData.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mBroadcastReceiver, filter);
	}

	// state监听
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Switches on the action string; each case mirrors the new state into the application
			// object so other screens see it.
			switch (action) {

			case ConnectivityManager.CONNECTIVITY_ACTION:
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
				boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
				// A login is sent when mobile or Wi-Fi is connected; it refreshes the cookie with
				// the stored id and password.
				if (!mobConnected && !wifiConnected) {
					DebugLog.i("unconnect network");
				} else {
					DebugLog.i("connect network");
					// 去服务器登陆
					String id = PreferencesUtils.getString(
							getApplicationContext(), "user_id");
					String psw = PreferencesUtils.getString(
							getApplicationContext(), "user_psw");
					requestUserLogin(id, psw);
				}
				break;

			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED":
				// On disconnect the app is also marked unbound, so the next services-discovered
				// event must establish the bind state again.
				mConnectionState = STATE_DISCONNECTED;
				((MyApplication) getApplication())
						.setConnectionState(STATE_DISCONNECTED); // 设置 app 状态
				connectStatus = STATE_DISCONNECTED;
				getMyApplication().setBindState(MyApplication.BINDSTATE_UNBIND); // 设置未绑定
				dismissProgressDialog();
				DebugLog.i("已断开");
				iv_pag.setImageResource(R.drawable.ic_main_center_disconnect);
				isSyncDone = false;
				// Cleared so a stale threshold from the old session does not colour the next
				// readings before a new RSSI broadcast copies it again.
				alertRssi = 0; // 更换为默认 0，否则会以前的值报警
				break;
			// 信号强度与估算距离
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_RSSI": {
				int rssi = intent.getIntExtra("int", 0);
				// Readings at or above the application's alert threshold show in red, weaker ones
				// in blue.
				alertRssi = getMyApplication().alertRssi;
				if (rssi >= alertRssi) {
					tv_test_rssi.setTextColor(Color.RED);
				} else {
					tv_test_rssi.setTextColor(Color.BLUE);
				}
				String s = MovementDetector.getInstance().isMotionDetected ? "在动" : "不动";
				// Log-distance estimate truncated to int for display: with rssi_1m 0 and n 2.5, an
				// rssi of -50 gives 10^(-50/25) = 0.01, shown as D=0.
				double distances = Math.pow(10.0, (rssi - rssi_1m) / (10.0 * n));
				tv_test_rssi.setText(String.format("R=%d,D=%d", rssi,
						(int) distances) + "  " + s);
				break;
			}
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTING":
				mConnectionState = STATE_CONNECTING;
				((MyApplication) getApplication())
						.setConnectionState(STATE_CONNECTING); // 设置 app 状态
				connectStatus = STATE_CONNECTING;
				isSyncDone = false;
				break;
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTED":
				mConnectionState = STATE_CONNECTED;
				((MyApplication) getApplication())
						.setConnectionState(STATE_CONNECTED); // 设置 app 状态
				connectStatus = STATE_CONNECTED;
				dismissProgressDialog(); // 取消之前 存在的进度框
				// Waiting dialog that stays up until services are discovered or the link drops,
				// both of which dismiss it.
				showProgressDialog = new TipsUtils().showProgressDialog(
						MainActivity.this, context.getString(R.string.main_wait_ble));
				iv_pag.setImageResource(R.drawable.ic_main_center);
				isSyncDone = false;
				break;
			case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_MAIN_SYNC_DONE":
				isSyncDone = true;
				break;
			// Bind state comes from the "bindStatus" preference that onScanning saved, falling
			// back to the field's current value.
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
				dismissProgressDialog(); // 取消之前 存在的进度框

				// 1.设置设备绑定状态
				bindStatus = PreferencesUtils
						.getString(getApplicationContext(),
								"bindStatus", bindStatus);
				// "00" shows a binding-in-progress dialog and "01" a login-in-progress dialog; any
				// other value leaves no dialog open.
				if (bindStatus != null && bindStatus.equals("00")) {
					getMyApplication().setBindState(MyApplication.BINDSTATE_UNBIND); // app设为未绑定
					showProgressDialog = new TipsUtils().showProgressDialog(
							MainActivity.this,
							context.getString(R.string.main_bind_device));
				} else if (bindStatus != null && bindStatus.equals("01")) {
					getMyApplication().setBindState(MyApplication.BINDSTATE_BIND); // app设为已绑定

					dismissProgressDialog();
					showProgressDialog = new TipsUtils().showProgressDialog(
							MainActivity.this, context.getString(R.string.main_login));
					DebugLog.i("--------------正在登录设备... ");
				}
				isSyncDone = false;
				break;

			// 设备回复数据回调，根据回复数据的不同，做出不同的回复（绑定、登录等）
			case "com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT":
				// Reply codes are matched exactly in the switch first; the prefix checks after it
				// run as well, whatever the switch did.
				String hex = intent.getStringExtra("hex");
				// Disconnect request with unRelink and unAlarm set, reused by the login-failure
				// and device-unbound cases.
				final Intent intent2 = new Intent(
						"com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED");
				intent2.putExtra("unRelink", true);
				intent2.putExtra("unAlarm", true);
				switch (hex) {
				case "01":
					TipsUtils.toast(getApplicationContext(), R.string.main_a);
					break;
				case "02":
					TipsUtils.toast(getApplicationContext(), R.string.main_b);
					break;
				case "03":
					TipsUtils.toast(getApplicationContext(), R.string.main_c);
					// Both buttons of this dialog do nothing beyond closing it.
					new TipsDialog(MainActivity.this,
							getString(R.string.main_c),
							getString(R.string.cancle), getString(R.string.ok))
							.show(new ButtonClickInterface() {

								@Override
								public void rightButtonClick() {

								}

								@Override
								public void leftButtonClick() {
								}
							});
					break;
				// Bind succeeded: the device is stored in the application and preferences and its
				// MAC is uploaded; unlike the login-success case, no local database row is written
				// here.
				case "8001010101" + "00":
					// 设备绑定成功
					TipsUtils.toast(getApplicationContext(),
							R.string.main_bind_ok);
					getMyApplication().setBindState(MyApplication.BINDSTATE_BIND);
					PreferencesUtils
							.putBoolean(getApplicationContext(), "hasBind", true);
					dismissProgressDialog();
					if (mBluetoothDevice != null) {
						Device device = new Device(
								mBluetoothDevice.getAddress(),
								mBluetoothDevice.getName(), userId,
								bindStatus.equals("01"));
						getMyApplication().setDevice(device);
						PreferencesUtils.putString(getApplicationContext()
								.getApplicationContext(),
								"device_mac",
								mBluetoothDevice.getAddress());
						requestSetMac(mBluetoothDevice.getAddress());
						// Cleared so a repeated reply does not save or upload the same device
						// again.
						mBluetoothDevice = null;
					}

					break;
				// Login succeeded: the device is saved with the bound flag set and inserted into
				// the local database if missing, which lets whetherScanner reconnect automatically
				// on a later start.
				case "8001010201" + "00":
					// 设备登录成功
					TipsUtils.toast(getApplicationContext(),
							R.string.main_login_ok);
					dismissProgressDialog();
					PreferencesUtils
							.putBoolean(getApplicationContext(), "hasBind", true);
					if (mBluetoothDevice != null) {
						// 登录成功之后，设备+登录用户，存数据库
						Device device = new Device(
								mBluetoothDevice.getAddress(),
								mBluetoothDevice.getName(), userId, true);
						getMyApplication().setDevice(device);
						PreferencesUtils.putString(getApplicationContext()
								.getApplicationContext(),
								"device_mac",
								mBluetoothDevice.getAddress());
						if (dbUtils.queryHas(mBluetoothDevice.getAddress()) == null) {
							dbUtils.insert(device);
						}
						mBluetoothDevice = null;
					}

					break;
				// This bind failure sends a disconnect request without the unRelink and unAlarm
				// extras, unlike the login failures below.
				case "8001010101" + "02":
					dismissProgressDialog();
					// 绑定失败，断开连接
					TipsUtils.toast(getApplicationContext(), R.string.main_error2);
					PreferencesUtils
							.putBoolean(getApplicationContext(), "hasBind", false);
					sendBroadcast(new Intent(
							"com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED"));
					break;
				// This bind failure leaves the link up and only clears hasBind.
				case "8001010101" + "FA":
					// 绑定失败
					TipsUtils.toast(getApplicationContext(),R.string.main_error1);
					PreferencesUtils.putBoolean(getApplicationContext(),
							"hasBind", false);
					dismissProgressDialog();
					break;
				// Both login-failure codes here disconnect with intent2; the one after them keeps
				// the link.
				case "8001010201" + "02":
					// 登陆失败，断开连接
					TipsUtils.toast(getApplicationContext(), R.string.main_login_error_2);
					PreferencesUtils.putBoolean(getApplicationContext(),"hasBind", false);
					sendBroadcast(intent2);
					dismissProgressDialog();
					break;
				case "8001010201" + "03":
					// 登陆失败，断开连接
					TipsUtils.toast(getApplicationContext(), R.string.main_login_error_3);
					dismissProgressDialog();
					sendBroadcast(intent2);
					PreferencesUtils.putBoolean(getApplicationContext(),
							"hasBind", false);
					break;
				case "8001010201" + "FA":
					// 登陆失败
					TipsUtils.toast(getApplicationContext(), R.string.main_login_error);
					dismissProgressDialog();
					PreferencesUtils.putBoolean(getApplicationContext(),
							"hasBind", false);
					break;
				}
				
				// 用户模式设置结果
				if (hex.startsWith("80010202")) {
					String string = hex.substring(hex.length() - 2, hex.length());
					if ("FA".equals(string) || "FB".equals(string)) {
						TipsUtils.toast(getApplicationContext(), "优先级错误");
						initCheckBox(lastbarrays);
					} else if ("FC".equals(string)) {
						TipsUtils.toast(getApplicationContext(), "用户模式错误");
						initCheckBox(lastbarrays);
					} else {
						TipsUtils.toast(getApplicationContext(), R.string.diy_ok);
					}
				}
				// 设备已被解绑-通知
				if (hex.equals("80010103")) {
					sendBroadcast(intent2);
					new TipsAlarmDialog(MainActivity.this,getString(R.string.main_device_is_unbined),
							getString(R.string.ok)).show(null);
				}

				// 读取
				if (hex.startsWith("8001040102")) {
					String string = hex.substring(hex.length() - 4, hex.length());
					if (string.length() == 4) {
						String substring = string.substring(0, 2);
						String s = string.substring(2, 4);
						if (substring.equals("01")) {
						} else if (substring.equals("02")) {
						} else if (substring.equals("03")) {
						}

						// "1F" and "16" take shortcuts that give the same arrays the generic path
						// would build: 11111 and 10110.
						if (s.equals("1F")) {// 全部打开
							initCheckBox(new boolean[] { true, true, true, true,
									true });
						} else if (s.equals("16")) {
							initCheckBox(new boolean[] { true, false, true, true,
									false });
						} else {
							// Hex to binary, left-padded to 5 digits, then digit i sets
							// barrays[i]; for example "0A" becomes 1010, then 01010, so grab and
							// pirates are checked. Longer values such as "3F" give 6 digits, and
							// only the first five are read.
							String toBinaryString = new BigInteger(s, 16)
									.toString(2);
							while (toBinaryString.length() < 5) {
								toBinaryString = "0" + toBinaryString;
							}
							barrays = new boolean[5];
							for (int i = 0, length = barrays.length; i < length; i++) {
								barrays[i] = toBinaryString.charAt(i) == '1';
							}
							initCheckBox(barrays);
						}
					}
				}
				break;
			}
		}
	};
	/**
	 * Copied from the application on every RSSI broadcast and reset to 0 on disconnect.
	 */
	private int alertRssi = 0;

	/**
	 * Each new progress dialog replaces showProgressDialog, so only the most recent one can be
	 * dismissed through here.
	 */
	private void dismissProgressDialog() {
		if (showProgressDialog != null) {
			showProgressDialog.dismissProgressDialog();
		}
	}

	private MyApplication getMyApplication() {
		return (MyApplication) getApplication();
	}

	// 向服务器上传当前设备MAC
	private void requestSetMac(final String deviceMac) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://203.0.113.10:9527?service=user.setinfo",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DebugLog.i("requestSetMac=" + response);
						JSONObject jbobj, jbdata;
						int code;
						try {
							jbobj = new JSONObject(response);
							jbdata = jbobj.getJSONObject("data");
							code = jbdata.getInt("code");
							if (code == 0) {
								DebugLog.e("上传MAC成功!");
							} else {
								DebugLog.e("上传MAC失败!Error:"+ ErrorCode.getErrorCode(getApplicationContext(),code));
								TipsUtils.toast(getApplicationContext(),ErrorCode.getErrorCode(getApplicationContext(), code));
							}
						} catch (Exception e) {
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DebugLog.e("上传MAC失败!" + error.getMessage());
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The MAC is put into the JSON text by concatenation, so the value must be a plain
				// address string.
				map.put("device", "[{\"deviceid\":\"" + deviceMac + "\"}]");
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", getMyApplication().getRawCookies());
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}
		};

		mQueue.add(stringRequest);
	}

	/**
	 * Index order is sos, grab, steal, pirates, lost; null is ignored, and any array passed must
	 * have at least five entries.
	 */
	private void initCheckBox(boolean[] barrays) {
		if (barrays != null) {
			iv_cloud_sos.setChecked(barrays[0]);
			iv_cloud_grab.setChecked(barrays[1]);
			iv_cloud_steal.setChecked(barrays[2]);
			iv_cloud_pirates.setChecked(barrays[3]);
			iv_cloud_lost.setChecked(barrays[4]);
		}
	}

	private void initData() {
		// A saved skin is applied only if the file still exists; otherwise the default background
		// is used, and the stale path stays in preferences.
		String skinPath = PreferencesUtils.getString(getApplicationContext(),"skin-path");
		if (skinPath != null && new File(skinPath).exists()) { // 是否设置皮肤
			slidingMenu.setBackgroundDrawable(BitmapDrawable.createFromPath(skinPath));
		} else { // 使用默认皮肤
			slidingMenu.setBackgroundResource(R.drawable.menu_background); // 设置皮肤
		}

		// The queue must exist before the first request, and this login is the one that fills the
		// cookie other requests send.
		mQueue = Volley.newRequestQueue(getApplicationContext());
		String id = PreferencesUtils.getString(getApplicationContext(),"user_id");
		String psw = PreferencesUtils.getString(getApplicationContext(),"user_psw");
		requestUserLogin(id, psw);

		dbUtils = new DeviceDBUtils(this);

		// Registered so the application can finish this activity when the app exits.
		getMyApplication().addActivity(this); // 程序退出时用

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		height = outMetrics.heightPixels;
		width = outMetrics.widthPixels;

		// 适配不同尺寸手机
		dim = new DimensionUtil(getApplicationContext(), 720f, 1280f);

		// Positions as fractions of the screen; on a 1080x1920 screen pirates sits at (36, 480)
		// and lost at (594, 240).
		dimensionAdapter(iv_cloud_pirates, 127, 82, width / 30, height / 4);
		dimensionAdapter(iv_cloud_lost, 150, 77, width / 2 + width / 20, height / 8);
		dimensionAdapter(iv_cloud_sos, 156, 92, width - width / 4, height / 3);
		dimensionAdapter(iv_cloud_steal, 120, 77, width / 4, height / 10);
		dimensionAdapter(iv_cloud_grab, 122, 67, width - width / 3.8f, height / 4.5f);

		ll_et_layout.setX(width - width / 1.27f); // 宝宝文字位置
		ll_et_layout.setY(height - height / 2.89f);

		iv_ball.setX(width - width / 3.8f);
		iv_ball.setY(height - height / 2.29f);

		// The five checkboxes stay read-only until the fast-setting button turns on edit mode.
		setClickable(false, iv_cloud_pirates, iv_cloud_lost, iv_cloud_sos,
				iv_cloud_steal, iv_cloud_grab);

		userId = PreferencesUtils.getString(getApplicationContext(), "user_id"); // 获取用户名
		// Local devices stored for this user; address is set only if the saved device_mac matches
		// one of them, compared case-insensitively.
		historyDeviceList = dbUtils.queryForNumber(userId); // 根据用户名 获取本地设备历史记录

		int listSize = historyDeviceList.size();
		if (historyDeviceList != null && listSize > 0) {
			String device_mac = PreferencesUtils.getString(
					getApplicationContext().getApplicationContext(),
					"device_mac");
			if (device_mac != null) {
				for (Device d : historyDeviceList) {// 在历史记录表里面查找
					if (device_mac.equalsIgnoreCase(d.getDeviceAddress())) {
						address = device_mac;
						getMyApplication().setCurrentUserBleMacAddress(address); // 当前用户的BleMac地址
					}
				}
			}
		}

		// The BLE service is started before scanning, so it is running to receive the connect
		// broadcast that onScanning sends.
		gattServiceIntent = new Intent(this, BaseBluetoothLeService.class);
		startService(gattServiceIntent); // 启动服务
		initBleData();
	}

	/**
	 * Runs after the view is laid out, via post, and replaces its layout params with
	 * RelativeLayout params, so the parent must be a RelativeLayout. Width and height are design
	 * pixels plus OFFSET, scaled by dim; x and y are used as given.
	 */
	private void dimensionAdapter(final View v, final int w, final int h,
			final float x, final float y) {
		v.post(new Runnable() {

			@Override
			public void run() {
				int ht = dim.getTranslateHeight(h + OFFSET);
				int wt = dim.getTranslateWidth(w + OFFSET);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wt, ht);
				v.setLayoutParams(params);
				v.setX(x);
				v.setY(y);
			}
		});
	}

	/**
	 * If BLE is unsupported it shows a toast and still goes on to initBLEOpenAfter; if Bluetooth
	 * is off it shows the enable dialog and resumes later through OPENBLE_OK.
	 */
	private void initBleData() {
		if (bm == null) {
			bm = new BluetoothManagerUtil(this, bmListener);
		}

		if (bm == null || !bm.isSupportBLE()) {
			TipsUtils.toast(getApplicationContext(), R.string._4_0_ble_4_0_);
		} else {
			if (!bm.isOpenBluetooth()) {
				showOpenBlueToolDialog(); // 打开蓝牙并扫描
				return;
			}
		}

		initBLEOpenAfter();
	}

	private void initBLEOpenAfter() {
		// 有历史连接地址时判断是否扫描，否则提示连接
		if (address == null || address.length() == 0) {
			isShowing = false;
			showConnectDialog();
		} else {
			DebugLog.i("-------历史连接:" + address);
			whetherScanner(); // 是否需要扫描
		}
	}

	/**
	 * 停止扫描
	 */
	private void stopScanner() {
		// Removing a pending SCANNER matters because onScannerStop may already have queued a
		// restart one second out.
		handler.removeMessages(SCANNER);
		if (bm != null) {
			bm.stopScannerDevice();
		}
		isStopScan = true;
	}

	/**
	 * 是否需要扫描
	 */
	private void whetherScanner() {
		// Scans only when the remembered address is in the database and bound to the current user
		// ID, compared case-insensitively; otherwise it asks the user to connect.
		Device queryHas = dbUtils.queryHas(address);
		if (historyDeviceList != null && historyDeviceList.size() > 0
				&& queryHas != null
				&& queryHas.getDeviceBindUserNum().equalsIgnoreCase(userId)) {
			handler.sendEmptyMessage(SCANNER);
			DebugLog.i("-------------数据库有,扫描尝试找到后连接");
			TipsUtils.toast(getApplicationContext(),R.string.bind_scanner );
		} else {
			DebugLog.i("-------------没记录,不连接");
			showConnectDialog();
		}
	}

	private void showOpenBlueToolDialog() {
		new TipsDialog(this, getString(R.string.main_ble_open),
				getString(R.string.cancle), getString(R.string.open)).show(new ButtonClickInterface() {

			@Override
			public void rightButtonClick() {
				TipsUtils.toast(getApplicationContext(), R.string.main_ble_isopen);
				if (bm != null) {
					// Tries to enable Bluetooth at most three times off the UI thread, then always
					// posts OPENBLE_OK, whether or not it worked, so the flow continues on the
					// main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							int i = 0;
							while (!bm.isOpenBluetooth() && i++ < 3) {
								bm.openBluetooth();
							}
							handler.sendEmptyMessage(OPENBLE_OK);
						}
					}).start();
				}
			}

			@Override
			public void leftButtonClick() {
			}
		});
	}

	private void showConnectDialog() {
		// Not shown while a scanner dialog is open or this dialog was already shown.
		if (isShowing || isScannerDialogShowing) {
			return;
		}
		isShowing = true;
		tipsDialog = new TipsDialog(this, getString(R.string.main_unlinkl),
				getString(R.string.cancle), getString(R.string.main_search));
		tipsDialog.show(new ButtonClickInterface() {
			@Override
			public void rightButtonClick() {
				// Automatic scanning is stopped before the manual scanner dialog opens, so the two
				// scans do not run together.
				isScannerDialogShowing = true;
				stopScanner();
				BLEScannerDialog scannerDialog = new BLEScannerDialog(MainActivity.this,new BLEScannerDialog.OnScannerResultListener() {
							@Override
							public void onResult(String deviceMac) {
								isScannerDialogShowing = false;
								syncBaoBaoName();
							}
						});
				scannerDialog.show();
			}

			@Override
			public void leftButtonClick() {
				stopScanner();
			}
		});
	}

	/**
	 * Together with the handler this makes a scan loop: every stop that is not a manual one queues
	 * SCANNER again after 1000 ms.
	 */
	private BluetoothManagerUtil.OnBluetoothScannerListener bmListener = new BluetoothManagerUtil.OnBluetoothScannerListener() {
		@Override
		public void onScannerStart() {
		}

		@Override
		public void onScannerStop() {
			if (isStopScan == false) {
				handler.sendEmptyMessageDelayed(SCANNER, 1000); // 未手动停止时继续扫描
				System.out
						.println("----------onScannerStop(),handler.sendEmptyMessageDelayed(SCANNER, 1000);isStop="
								+ isStopScan);
			}
		}

		@Override
		public void onScanning(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Only the remembered address is handled; other devices seen in the scan are ignored.
			if (device.getAddress().equalsIgnoreCase(address)) { // 如果是我们自己家的宝宝
				mBluetoothDevice = device;
				// Two hex digits per byte, so characters 32 to 48 are record bytes 16 to 23;
				// sosStatus is byte 22 and bindStatus byte 23. The record must be at least 24
				// bytes long for this cut.
				String converToHex = converToHex(scanRecord);
				converToHex = converToHex.substring(32, 48); // 截取有效部分
				String sosStatus = converToHex.substring(
						converToHex.length() - 4, converToHex.length() - 2);
				bindStatus = converToHex.substring(converToHex.length() - 2,
						converToHex.length());

				DebugLog.i(sosStatus);
				DebugLog.i(bindStatus);

				// "00" means the tag is not bound: scanning stops, its database row is deleted and
				// the user is asked to connect again.
				if (bindStatus.equals("00")) { // 不扫描了
					showConnectDialog();
					stopScanner();
					DebugLog.i("---不扫描了,因为未绑定");
					boolean delete = dbUtils.delete(device.getAddress());
					DebugLog.i("------删除数据库,未绑定:" + delete);
					mBluetoothDevice = null;
				} else {
					// Saved so the services-discovered branch of the receiver can choose between
					// the bind and login paths after connecting.
					PreferencesUtils.putString(getApplicationContext(),"bindStatus", bindStatus);
					// 发广播去连接
					Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_CONNECTED");
					intent.putExtra("address", device.getAddress());
					intent.putExtra("sosStatus", sosStatus);
					intent.putExtra("bindStatus", bindStatus);
					sendBroadcast(intent);
					TipsUtils.toast(getApplicationContext(), R.string.ble_server_linking);
					stopScanner(); // 扫描到之后，停止扫描
				}
			}
		}
	};

	/**
	 * Runs on the main looper; it serializes the scan restarts, the Bluetooth-enabled continuation
	 * and the delayed long press onto the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPENBLE_OK:
				TipsUtils.toast(getApplicationContext(), R.string.main_ble_isopen);
				initBLEOpenAfter();
				break;
			case SCANNER:
				if (bm != null) {
					bm.startScannerDevice();
				}
				break;
			case LONGCLICK:
				onLongClick();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 解析 byte 为 十六进制字符串
	 * 
	 * @param data
	 *            需要解析的byte
	 * @return 解析后的String
	 */
	protected String converToHex(byte[] data) {
		// Returns null for null or empty input; otherwise two uppercase hex digits per byte, with
		// negative bytes shown unsigned, so {0x0A, -1} becomes "0AFF".
		if (data == null || data.length <= 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length);
		for (byte byteChar : data) {
			sb.append(String.format("%02X", byteChar));
		}
		return sb.toString();
	}

	private void initEvent(View mMainView) {
		// Top-left button: when disconnected it opens the scanner dialog, when connected it asks
		// the service to disconnect without relink or alarm, and while connecting it does nothing.
		mMainView.findViewById(R.id.iv_base_title_left).setOnClickListener(
				new View.OnClickListener() {

					// Kept in the listener so repeated taps do not stack scanner dialogs while one
					// is still showing.
					private BLEScannerDialog bleScannerDialog;

					// 左上角联机按钮
					@Override
					public void onClick(View v) {
						if (tipsDialog != null) {
							tipsDialog.dismiss();
						}
						MyApplication app = (MyApplication) getApplication();
						switch (app.getConnectionState()) {
						case STATE_DISCONNECTED: // 未连接
							stopScanner();

							if (slidingMenu != null
									&& slidingMenu.isRightMenuOpen()) {
								slidingMenu.scrollRightMenu(); // 关闭侧栏
							}
							if (bleScannerDialog == null || !bleScannerDialog.isShowing()) {
								isScannerDialogShowing = true;
								bleScannerDialog = new BLEScannerDialog(
										MainActivity.this,
										new BLEScannerDialog.OnScannerResultListener() {
											@Override
											public void onResult(
													String deviceMac) {
												isScannerDialogShowing = false;
												syncBaoBaoName();
											}
										});
								bleScannerDialog.show();
								TipsUtils.toast(getApplicationContext(),R.string.main_link_ble );
							}
							break;
						case STATE_CONNECTED: // 已连接
							stopScanner();
							// 发送广播断开
							Intent intent = new Intent(
									"com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED");
							intent.putExtra("unRelink", true);
							intent.putExtra("unAlarm", true);
							sendBroadcast(intent);
							break;
						}
					}
				});

		mMainView.findViewById(R.id.iv_tab_1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this,
								ReportSearchActivity.class);
						startActivity(intent);
					}
				});

		// 地图页面
		mMainView.findViewById(R.id.iv_tab_3).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								GaodeMapActivity.class));
					}
				});

		// 编辑模式下黑色背景拦截触摸
		v_black_bg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes touches only in edit mode, so the views beneath stay untouchable behind
				// the dark overlay.
				return isEditMode;
			}
		});

		// Fast setting toggles edit mode: the first tap unlocks the checkboxes and snapshots them,
		// the second sends the new user mode, whose reply the receiver's 80010202 branch handles.
		mMainView.findViewById(R.id.tv_fast_setting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyApplication app = (MyApplication) getApplication();
						// 判断蓝牙状态
						if (app.mConnectionState == STATE_CONNECTED) {
							if (isSetting == false) {
								// 设置黑色透明背景
								v_black_bg.setVisibility(View.VISIBLE);
								((TextView) v).setText(R.string.main_set_done);
								// 设置多个Checkbox可用
								setClickable(true, iv_cloud_pirates,
										iv_cloud_lost, iv_cloud_sos,
										iv_cloud_steal, iv_cloud_grab);
								lastbarrays = new boolean[] {
										iv_cloud_sos.isChecked(),
										iv_cloud_grab.isChecked(),
										iv_cloud_steal.isChecked(),
										iv_cloud_pirates.isChecked(),
										iv_cloud_lost.isChecked() };
								isEditMode = true;
							} else {
								v_black_bg.setVisibility(View.GONE);
								((TextView) v).setText(R.string.main_fast_set);
								// 发送指令
								boolean isgrb = iv_cloud_grab.isChecked();
								boolean islost = iv_cloud_lost.isChecked();
								boolean ispirates = iv_cloud_pirates.isChecked();
								boolean issos = iv_cloud_sos.isChecked();
								boolean issteal = iv_cloud_steal.isChecked();
								// The five flags are passed in the order sos, grab, steal,
								// pirates, lost, with 1 as the first argument.
								byte[] madeUserMode = UserUtils.madeUserMode(1,
										issos, isgrb, issteal, ispirates,
										islost);
								Intent intent = new Intent(
										"com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
								intent.putExtra("ByteArray", madeUserMode);
								sendBroadcast(intent);

								setClickable(false, iv_cloud_pirates,
										iv_cloud_lost, iv_cloud_sos,
										iv_cloud_steal, iv_cloud_grab);
								isEditMode = false;
							}
							// Flipped after either branch, so taps alternate between entering and
							// leaving edit mode.
							isSetting = !isSetting;
						} else {
							TipsUtils.toast(getApplicationContext(), R.string.main_link_ble);
						}
					}
				});

		// The tag records whether the normal image is showing (true) or the pressed one (false),
		// so the image is swapped only once per press.
		iv_pag.setTag(true);
		iv_pag.setImageResource(R.drawable.ic_main_center_disconnect);
		// Holding a coloured area of the centre image for 600 ms, while connected, sends the
		// find-device command; lifting the finger or moving more than TOUCH_SLOP pixels cancels
		// it.
		iv_pag.setOnTouchListener(new View.OnTouchListener() {

			private int TOUCH_SLOP = 50;
			private int mLastMotionX;
			private int mLastMotionY;
			private Bitmap bitmap;
			int count = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ischange = true;
				if (((MyApplication) getApplication()).mConnectionState != STATE_CONNECTED) {
					// Returning false when not connected lets the touch pass to other views.
					return false;
				}
				int x = (int) event.getX();
				int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					handler.removeMessages(LONGCLICK);
					mLastMotionX = x;
					mLastMotionY = y;
					iv_pag.setDrawingCacheEnabled(true);
					if (bitmap == null) {
						// The drawing-cache bitmap is captured on the first press only and reused
						// for every later hit test.
						bitmap = Bitmap.createBitmap(iv_pag.getDrawingCache());
					}
					if (bitmap == null) {
						return false;
					}
					tryCheckColorToLongClick(x, y);
					break;
				case MotionEvent.ACTION_UP:
					iv_pag.setDrawingCacheEnabled(false);
					handler.removeMessages(LONGCLICK);
					if ((Boolean) iv_pag.getTag() == false) {
						iv_pag.setImageResource(R.drawable.ic_main_center);
						iv_pag.setTag(true);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (Math.abs(mLastMotionX - x) <= TOUCH_SLOP
							&& Math.abs(mLastMotionY - y) <= TOUCH_SLOP) {
						// Small moves within 50 pixels on both axes keep the pending long press.
						return ischange;
					}
					handler.removeMessages(LONGCLICK);
					if ((Boolean) iv_pag.getTag() == false) {
						iv_pag.setImageResource(R.drawable.ic_main_center);
						iv_pag.setTag(true);
					}
					break;
				}
				return ischange;
			}

			// If the touched pixel is not one of the two target colours, it probes again at +5,+5
			// up to three more times; a touch at (100,100) checks up to (115,115). count is reset
			// only after all probes miss, so a hit carries the count over to the next touch.
			private void tryCheckColorToLongClick(int x, int y) {
				if (x >= 0 && y >= 0 && y < bitmap.getHeight()
						&& x < bitmap.getWidth()) {
					int color = bitmap.getPixel(x, y);
					if (color == -1834881 || color == -196864) {
						handler.sendEmptyMessageDelayed(LONGCLICK, 600);
						if ((Boolean) iv_pag.getTag() == true) {
							iv_pag.setImageResource(R.drawable.ic_main_center_pressed);
							iv_pag.setTag(false);
						}
					} else {
						if (count < 3) { // 偏移后再判断几次颜色
							count++;
							tryCheckColorToLongClick(x + 5, y + 5);
						} else {
							count = 0;
						}
					}
				}
			}
		});

		slidingMenu.setOnMenuOpenListener(new Sliding3DMenu.OnMenuOpenListener() {

			@Override
			public void onMenuMove() {
				// Dragging the menu cancels a pending long press and restores the normal image.
				handler.removeMessages(LONGCLICK);
				if ((Boolean) iv_pag.getTag() == false) {
					iv_pag.setImageResource(R.drawable.ic_main_center);
					iv_pag.setTag(true);
				}
			}

			@Override
			public void onMenuChange(boolean isOpen, int flag) {
				DebugLog.e("isOpen=" + isOpen + ", flag=" + flag);
				// isOpenMode is true only when the menu reports open with flag 1; the background
				// listener below uses it to decide whether to consume touches.
				if (isOpen && flag == 1) {
					isOpenMode = true;
				} else {
					isOpenMode = false;
				}
			}
		});

		// 右侧菜单有打开时，点击中间背景可以关闭
		v_main_bg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						&& slidingMenu != null && slidingMenu.isRightMenuOpen()) {
					slidingMenu.scrollRightMenu();
				}
				return isOpenMode;
			}
		});

		// Long press on the mode icon flips indoor/outdoor mode: the current state is read from
		// the icon tag that onResume sets from "rb_open", then it is saved, the icon swapped, the
		// command sent, and the switch time stored.
		LongClickUtils.setLongClick(handler, iv_model, 3000,
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String modeStatus;
						boolean CheckStatus = !((Boolean) iv_model.getTag())
								.booleanValue();
						if (CheckStatus) {
							PreferencesUtils.putBoolean(getApplicationContext(),"rb_open", true);
							modeStatus = "01";
							iv_model.setImageResource(R.drawable.ic_model_open);
						} else {
							PreferencesUtils.putBoolean(getApplicationContext(),"rb_open", false);
							modeStatus = "00";
							iv_model.setImageResource(R.drawable.ic_model_close);
						}
						iv_model.setTag(CheckStatus);
						DebugLog.i("模式=" + modeStatus + "[1 户外，0 室内 ]");
						Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
						intent.putExtra("ByteArray", UserUtils.madeUserModeFromLocation(modeStatus));
						sendBroadcast(intent); // 接收以后发送服务
						PreferencesUtils.putString(getApplicationContext(),"rb_open_time", String.valueOf(System.currentTimeMillis()));
						return false;
					}
		});
	}

	/**
	 * Triggered through the LONGCLICK message; the BLE service receives the broadcast and writes
	 * the bytes to the device.
	 */
	private void onLongClick() {
		byte[] findDevice = UserUtils.findDevice(); // 寻找设备
		Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
		intent.putExtra("ByteArray", findDevice);
		sendBroadcast(intent); // 接收以后发送服务
	}

	private void setClickable(boolean status, CheckBox... cb) {
		for (CheckBox checkBox : cb) {
			checkBox.setClickable(status);
		}
	}

	/**
	 * Looks up the main-page views that the other init methods and the receiver use; it must run
	 * before them.
	 */
	private void initUI(View mMainView) {
		iv_cloud_grab = (CheckBox) mMainView.findViewById(R.id.iv_cloud_grab);
		iv_model = (ImageView) mMainView.findViewById(R.id.cb_model);
		iv_cloud_lost = (CheckBox) mMainView.findViewById(R.id.iv_cloud_lost);
		iv_cloud_pirates = (CheckBox) mMainView
				.findViewById(R.id.iv_cloud_pirates);
		iv_cloud_sos = (CheckBox) mMainView.findViewById(R.id.iv_cloud_sos);
		iv_cloud_steal = (CheckBox) mMainView.findViewById(R.id.iv_cloud_steal);
		iv_pag = (PagImageView) mMainView.findViewById(R.id.iv_pag);
		v_black_bg = mMainView.findViewById(R.id.v_black_bg);
		v_main_bg = mMainView.findViewById(R.id.v_main_bg);
		ll_et_layout = mMainView.findViewById(R.id.ll_et_layout);
		et_input = (TextView) mMainView.findViewById(R.id.et_input);
		tv_test_rssi = (TextView) mMainView.findViewById(R.id.tv_rssi);
		iv_ball = (ImageView) mMainView.findViewById(R.id.iv_ball);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.ll_menu_home:
				if (slidingMenu != null && slidingMenu.isRightMenuOpen()) {
					slidingMenu.scrollRightMenu(); // 关闭侧栏
				}
				break;

			case R.id.tv_user_name:
			case R.id.ic_user_name_icon:
				startActivity(new Intent(MainActivity.this,
						UserMessageActivity.class));
				break;

			case R.id.iv_skin:
				Intent intent = new Intent(MainActivity.this,
						DialogTakePhoto.class);
				intent.putExtra("loginPhone", "skin"); // 修改皮肤
				startActivityForResult(intent, SELECT_SKIN);
				break;
			// 蓝牙模块
			case R.id.ll_menu_ble_link:
				startDeviceManagerActivity();
				break;
			// 其他功能
			case R.id.ll_menu_orther:
				startActivity(new Intent(MainActivity.this,
						OrtherActivity.class));
				break;

			// 宝报固件升级
			case R.id.ll_menu_update:
				// Firmware update needs a connected tag and a finished sync; scanning is stopped
				// because returning with code 224 restarts the BLE service.
				if (((MyApplication) getApplication()).mConnectionState != STATE_CONNECTED) {
					TipsUtils.toast(getApplicationContext(),R.string.main_link_ble);
				} else if (isSyncDone) {
					startActivityForResult(new Intent(MainActivity.this,
							OtaUpdateActivity.class), 224);
					stopScanner();
				} else {
					TipsUtils.toast(getApplicationContext(), R.string.wait_sync);
				}
				break;

			// 设置
			case R.id.ll_menu_setting:
				startActivity(new Intent(MainActivity.this,
						SettingActivity.class));
				break;
			// 意见反馈
			case R.id.ll_menu_feedback:
				startActivity(new Intent(MainActivity.this,
						FeedbackActivity.class));
				break;
			// 关于我们
			case R.id.ll_menu_about:
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
				break;
			}
		}
	};

	private void initMenuView(View menuView) {
		tv_user_name = (TextView) menuView.findViewById(R.id.tv_user_name);
		menuView.findViewById(R.id.ll_menu_about).setOnClickListener(
				clickListener);
		menuView.findViewById(R.id.ll_menu_ble_link).setOnClickListener(
				clickListener);
		menuView.findViewById(R.id.ll_menu_feedback).setOnClickListener(
				clickListener);
		menuView.findViewById(R.id.ll_menu_setting).setOnClickListener(
				clickListener);
		menuView.findViewById(R.id.ll_menu_update).setOnClickListener(
				clickListener);
		menuView.findViewById(R.id.ll_menu_orther).setOnClickListener(
				clickListener);

		menuView.findViewById(R.id.ll_menu_home).setOnClickListener(
				clickListener);
		menuView.findViewById(R.id.tv_user_name)
				.setOnClickListener(clickListener);
		menuView.findViewById(R.id.ic_user_name_icon).setOnClickListener(
				clickListener);
		menuView.findViewById(R.id.iv_skin).setOnClickListener(clickListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when either data is present or the result is OK, so case 224 restarts the service
		// after any return that carries data.
		if (data != null || resultCode == RESULT_OK) {
			switch (requestCode) {
			case 224: // OTA升级
				DebugLog.i("@@重启服务");
				gattServiceIntent = new Intent(this,
						BaseBluetoothLeService.class);
				startService(gattServiceIntent);
				break;
			case SELECT_SKIN:
				String photoPath = data.getStringExtra("path");
				if (photoPath != null) {
					// The path is saved before it is checked; "defSkin" restores the default
					// background, and a missing file only logs.
					PreferencesUtils.putString(getApplicationContext(), "skin-path", photoPath);
					if (photoPath.equalsIgnoreCase("defSkin")) {
						slidingMenu.setBackgroundResource(R.drawable.menu_background); // 设置皮肤
					} else {
						File file = new File(photoPath);
						if (file.exists()) {
							slidingMenu.setBackground(BitmapDrawable.createFromPath(photoPath));
						} else {
							DebugLog.e("图片不存在");
						}
					}
				}
				break;
			default:
			}
		}
	}

	private void startDeviceManagerActivity() {
		// BLE APIs start at API 18 (JELLY_BEAN_MR2), so older systems get a toast instead of the
		// bind screen.
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT) {
			TipsUtils.toast(this, R.string.main_talk_support);
		} else {
			Intent intent = new Intent(this, BindActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		try {
			if (tv_user_name != null) {
				tv_user_name.setText(userId);
			}
			syncBaoBaoName();

			if (iv_model != null) {
				// Defaults to true when unset, and the tag is set here before the mode long press
				// can read it.
				boolean auto_check = PreferencesUtils.getBoolean(getApplicationContext(), "rb_open", true);
				iv_model.setTag(auto_check);
				if (auto_check) {
					iv_model.setImageResource(R.drawable.ic_model_open);
				} else {
					iv_model.setImageResource(R.drawable.ic_model_close);
				}
			}
			// The centre image follows the application's connection state, which may have changed
			// while another screen was open.
			if (((MyApplication) getApplication()).mConnectionState == STATE_CONNECTED) {
				iv_pag.setImageResource(R.drawable.ic_main_center);
			} else {
				iv_pag.setImageResource(R.drawable.ic_main_center_disconnect);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	private void syncBaoBaoName() {
		// 1 获取当前设备，可能为空
		Device dv = getMyApplication().getDevice();

		// 2 从数据库同步名字
		if (dv != null) {
			String deviceAddress = dv.getDeviceAddress();
			Device queryHas = dbUtils.queryHas(deviceAddress);
			if (queryHas != null) {
				String deviceName = queryHas.getDeviceName();
				dv.setDeviceName(deviceName);
				et_input.setText(deviceName);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back closes the side menu first; otherwise it takes two presses within 2000 ms to
			// leave. A press at t then t+1500 exits, while t+2500 only shows the toast again and
			// restarts the window.
			if (slidingMenu != null && slidingMenu.isRightMenuOpen()) {
				slidingMenu.scrollRightMenu(); // 关闭侧栏
			} else if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), R.string.main_tryagan_exit,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Leaving sends the app to the home screen and unregisters this activity from the
				// application instead of finishing it directly.
				stopScanner(); // 取消扫描
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				getMyApplication().removeActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs in with the stored phone and password; on success it saves the server user ID in the
	 * application and stores the credentials again, otherwise it toasts the mapped error code.
	 */
	public void requestUserLogin(final String mobile, final String password) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://203.0.113.10:9527?service=user.login",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DebugLog.i(response);
						JSONObject jbobj, jbdata, jbinfo;
						int code;
						String msg;
						// This local int shadows the String field userId; the field is not changed
						// here.
						int userId = -1;
						try {
							jbobj = new JSONObject(response);
							jbdata = jbobj.getJSONObject("data");
							code = jbdata.getInt("code");
							// A reply without data.info throws here, so neither branch runs and
							// only the stack trace is printed.
							jbinfo = jbdata.getJSONObject("info");
							if (jbinfo.has("user_id")) {
								userId = jbinfo.optInt("user_id");
							}
							msg = jbdata.optString("msg");
							if (code == 0) {
								getMyApplication().setId(userId);
								DebugLog.i("后台登录成功!");
								PreferencesUtils.putString(
										getApplicationContext(), "user_id", mobile);
								PreferencesUtils.putString(
										getApplicationContext(), "user_psw",
										password);
							} else {
								TipsUtils.toast(getApplicationContext(),ErrorCode.getErrorCode(getApplicationContext(), code));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DebugLog.e(error.getMessage());
						TipsUtils.toast(getApplicationContext(),R.string.main_login_error_network);
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobile);
				map.put("password", password);
				return map;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				// Runs on Volley's worker thread before onResponse; the Set-Cookie header is
				// stored as received, which may be null, and the other requests send it back as
				// their Cookie header.
				String rawCookies = "", parsed;
				Map<String, String> headers = response.headers;
				try {
					rawCookies = headers.get("Set-Cookie");
					parsed = new String(response.data, "UTF-8");
					getMyApplication().setRawCookies(rawCookies);

					return Response.success(parsed,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}
		};

		mQueue.add(stringRequest);
	}

}
