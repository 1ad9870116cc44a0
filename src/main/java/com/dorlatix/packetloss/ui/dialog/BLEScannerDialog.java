/*
 * Shows a bottom sheet that scans for BLE devices, lists each one once with the bind state read
 * from its advertisement, and drives binding or login of the device the user taps. The first show
 * runs onCreate, which builds the views, the Volley queue, the database helper, the scanner, the
 * adapter and the broadcast receiver, and then starts a scan. Scan callbacks fill the adapter and
 * may post the device with the phone's last location to the server. A tap either posts the address
 * to the server first, for unbound devices, or broadcasts a connect request at once; connection
 * steps and the device's reply codes come back as broadcasts handled by mBroadcastReceiver. The
 * fields bindStatus, currentClickItem and showProgressDialog are shared by these paths, and
 * dismiss unregisters the receiver and reports the application's current device to the listener.
 */
package com.dorlatix.packetloss.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calterex.uenergy.ota.ui.OtaUpdateActivity;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.adapter.MyBaseAdapter;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.entity.MyBluetoothDevice;
import com.dorlatix.packetloss.ui.activity.MainActivity;
import com.dorlatix.packetloss.ui.activity.MyApplication;
import com.dorlatix.packetloss.utils.BluetoothManagerUtil;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.FontManager;
import com.dorlatix.packetloss.utils.NetWorkUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The context passed to the constructor is cast to Activity, with a MyApplication application, in
 * several methods, so it must be one.
 */
@SuppressLint("HandlerLeak")
public class BLEScannerDialog extends BaseDialog implements View.OnClickListener{
	private Button btn_scanner;
	private Button btn_scanner_1;
	/**
	 * Two-character hex bind state, where "00" is treated as unbound and "01" as bound. Every scan
	 * result, each tap and the preference read on service discovery overwrite it, so it holds
	 * whichever wrote last.
	 */
	private String bindStatus;
	/**
	 * False while a scan runs with no device listed yet. The first new device switches the panels
	 * once and sets it true, and a stopped scan also sets it true.
	 */
	private boolean isOk;
	/**
	 * Receives an address from dismiss; may be null, in which case nothing is reported.
	 */
	private OnScannerResultListener listener;

	private ListView iv_device_list;
	MyBluetoothDevice currentClickItem;                                             //当前点击的设备
	private BluetoothManagerUtil bm;
	private DeviceDBUtils dbUtils;
	/**
	 * Frame animation of the scanning ripple, taken from iv_load in initView; scanner starts it
	 * and the first new device stops it.
	 */
	private AnimationDrawable animationDrawable;
	private MyDeviceAdapter myDeviceAdapter;
	private Context context;
	private RelativeLayout ll_scanner;                                              //扫描按钮布局
	private ImageView iv_load;                                                      //正在扫描波纹布局
	private LinearLayout ll_list_view;                                              //扫描结果列表布局
	private LinearLayout ll_not_view;                                               //无扫描结果布局
	private LinearLayout ll_scanner_view;                                           //正在扫描布局
	TipsUtils showProgressDialog;                                                   //显示连接中提示
	
	/**
	 * Only stores the arguments; views and helpers are built in onCreate, which the first show
	 * triggers.
	 */
	public BLEScannerDialog(Context context, OnScannerResultListener listener) {
		super(context, R.style.scanner_dialog);
		this.listener = listener;
		this.context = context;
	}

	/**
	 * Order matters: initView finds the views the later steps use, and initData must create
	 * dbUtils before MyDeviceAdapter's constructor queries it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner_device);
		initView();
		initData();
		initEvent();
		// The receiver is registered here once per creation and unregistered only in dismiss, so
		// the two calls pair up.
		registReceiver();	
	}

	/**
	 * Listens for the connection-state and data-result actions that follow bindAndDialog's connect
	 * request.
	 */
	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTED");
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTING");
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT");
		getContext().registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Does nothing if no progress dialog was created yet; the field keeps its reference
	 * afterwards, so later code may reuse or replace it.
	 */
	private void dismissProgressDialog() {
		if(showProgressDialog != null)
			showProgressDialog.dismissProgressDialog();
	}
	
    /**
     * super.show() runs onCreate the first time, so the views, bm and the adapter exist before
     * scanner() starts; every later show starts a fresh scan.
     */
    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_menu);
        scanner();
    }

	/**
	 * Both rescan buttons fall through into the ll_scanner case, so they first swap the list panel
	 * for the scanning panel and hide the empty panel, then scan. A tap on ll_scanner only
	 * rescans.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scanner:
		case R.id.btn_scanner_1:
			setAnimation(ll_scanner_view, ll_list_view);
			ll_not_view.setVisibility(View.GONE);
			//继续执行扫描
		case R.id.ll_scanner:
			scanner();
			break;
		}
	}
	/**
	 * Resetting isOk lets the first device found switch panels again, and clearing the adapter
	 * lets contains() list previously seen devices anew.
	 */
	private void scanner() {
		isOk = false;
		if (animationDrawable!=null) {
			animationDrawable.start();
		}
		myDeviceAdapter.clear();
		bm.startScannerDevice();
		DebugLog.i("---扫描");
	}
	
	/**
	 * Visibility is switched before the animations start, so the exit animation plays on a view
	 * already marked GONE.
	 */
	public void setAnimation(View in, View out) {
		out.setVisibility(View.GONE);
		in.setVisibility(View.VISIBLE);
		out.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dialog_exit_top));
		in.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dialog_enter));
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, with negative bytes taken as unsigned; for
	 * example {0x0A, (byte)0xFF} gives "0AFF". Null or empty input returns null, not an empty
	 * string.
	 */
	protected String converToHex(byte[] data) {
        if(data!=null&&data.length>0){
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));
            return stringBuilder.toString();
        }
        return null;
    }
	
	private void initView() {
		ll_scanner = (RelativeLayout) findViewById(R.id.ll_scanner);
		ll_scanner_view = (LinearLayout) findViewById(R.id.ll_scanner_view);
		ll_list_view = (LinearLayout) findViewById(R.id.ll_list_view);
		ll_not_view = (LinearLayout) findViewById(R.id.ll_not_view);
		
		// Each of the three panels is given the full display width and height in pixels.
		int width = getContext().getResources().getDisplayMetrics().widthPixels;
		int height = getContext().getResources().getDisplayMetrics().heightPixels;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		ll_not_view.setLayoutParams(params);
		ll_scanner_view.setLayoutParams(params);
		ll_list_view.setLayoutParams(params);
		
		iv_load = (ImageView) findViewById(R.id.iv_load);
		iv_device_list = (ListView) findViewById(R.id.iv_device_list);
		btn_scanner = (Button) findViewById(R.id.btn_scanner);
		btn_scanner_1 = (Button) findViewById(R.id.btn_scanner_1);
		
		// Setting the animation-list resource and reading it back yields the AnimationDrawable
		// used by scanner and onScanning.
		iv_load.setImageResource(R.drawable.scan_animation);
		animationDrawable = (AnimationDrawable) iv_load.getDrawable();
		
	}

	/**
	 * The confirm button only calls bm.openBluetooth; it does not restart the scan.
	 */
	private void showOpenBlueToolDialog() {
		TipsAlarmDialog tipsAlarmDialog = new TipsAlarmDialog(getContext(), context.getString(R.string.ble_dialog_ble_close), context.getString(R.string.ble_dialog_open));
		tipsAlarmDialog.show(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (bm!=null) {
					bm.openBluetooth();
				}
			}
		});
	}
	

	
	/**
	 * The dialog opens on the scanning panel, with the list and empty panels hidden.
	 */
	private void initEvent() {
		ll_scanner_view.setVisibility(View.VISIBLE);
		ll_list_view.setVisibility(View.GONE);
		ll_not_view.setVisibility(View.GONE);
		iv_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped item is kept because the later broadcast replies and the server reply
				// need its device.
				currentClickItem = myDeviceAdapter.getItem(position);
				bindStatus = currentClickItem.getBindStatus();
				
				String deviceName = currentClickItem.getDevice().getName();
				
				// A device advertising this name skips binding: its address is stored in the
				// application and the update screen opens.
				if("OTA Update".equalsIgnoreCase(deviceName)){					
					TipsUtils.toast(context, R.string.device_failed);
					BluetoothDevice device = currentClickItem.getDevice();
					MyApplication application = (MyApplication) ((Activity)context).getApplication();										
					application.setCurrentUserBleMacAddress(device.getAddress());
					context.startActivity(new Intent(context,OtaUpdateActivity.class));										
					return;
				}
				
				// An unbound device needs the server call below, so when both the Wi-Fi and
				// network checks fail the tap ends here with a toast.
				if (bindStatus.equals("00") && !NetWorkUtils.isWifiEnabled(context) && !NetWorkUtils.isNetworkAvailable(context)) {
					TipsUtils.toast(getContext(), R.string.ble_dialog_please_open_network);
					return;
				}
				// Unbound devices first have their address posted, and requestSetMac calls
				// bindAndDialog only on a code 0 reply. Any other state connects at once.
				if (bindStatus.equals("00")) {
					load = new TipsUtils().showProgressDialog(context, context.getString(R.string.um_loading));
					requestSetMac(currentClickItem.getDevice().getAddress());
				} else {
					bindAndDialog();
				}
				
				
			}
		});
		
		btn_scanner.setOnClickListener(this);
		btn_scanner_1.setOnClickListener(this);
		ll_scanner.setOnClickListener(this);
	}
	
	/**
	 * Stops scanning and shows the connecting dialog unless one is already held. It then saves
	 * bindStatus to preferences so the receiver can read it back on service discovery, and
	 * broadcasts a connect request carrying the tapped item's address, SOS state and bind state.
	 */
	private void bindAndDialog(){
		bm.stopScannerDevice();
		BluetoothDevice device = currentClickItem.getDevice();
		if(showProgressDialog == null)
			showProgressDialog = new TipsUtils().showProgressDialog(getContext(), getContext().getString(R.string.ble_dialog_connect));
		PreferencesUtils.putString(getContext(), "bindStatus", bindStatus);
		getContext().sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_CONNECTED").putExtra("address", device.getAddress()).putExtra("sosStatus",currentClickItem.getSosStatus()).putExtra("bindStatus", currentClickItem.getBindStatus()));
	}
	
	/**
	 * Posts the address as a one-element JSON array string in the device form field, for example
	 * [{"deviceid":"AA:BB:CC:DD:EE:FF"}], with the application's raw cookies as the Cookie header.
	 * A data.code of 0 moves on to bindAndDialog only while an item is still selected. The
	 * bind-success path clears currentClickItem right after calling this, so that upload does not
	 * reconnect.
	 */
	public void requestSetMac(final String deviceMac) {
		
		StringRequest request = new StringRequest(Request.Method.POST, "https://203.0.113.1:9527?service=user.setinfo", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugLog.i("requestSetMac=" + response);
				try {
					// Any parsing failure is swallowed, so the load dialog below is still
					// dismissed.
					JSONObject jbdata = new JSONObject(response).getJSONObject("data");
					int code = jbdata.getInt("code");
					String msg = jbdata.optString("msg");
					if (code == 0) {
						DebugLog.e("上传MAC成功!");
						DebugLog.e("上传MAC code:" + ErrorCode.getErrorCode(context, code));
						if (currentClickItem != null) {
							bindAndDialog();
						}
					} else {
						if (msg != null) {
							DebugLog.e("上传MAC失败!Error:" + code);
							TipsUtils.toast(context, ErrorCode.getErrorCode(context, code));
							
						}
					}
				} catch (Exception e) {
					
				}
				
				if(load != null)
					load.dismissProgressDialog();
			}
		
		}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DebugLog.e("上传MAC失败!" + error.getMessage());
					if(load != null)
						load.dismissProgressDialog();
					TipsUtils.toast(context, R.string.ble_dialog_please_open_network);
				}
		
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("device", "[{\"deviceid\":\"" + deviceMac + "\"}]");
				return map;
			}
			
		    @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            HashMap<String, String> headers = new HashMap<String, String>();  
	            headers.put("Cookie", ((MyApplication) ((Activity) context).getApplication()).getRawCookies());
	            return headers;
	        }
		    
		    // Decodes the body as UTF-8 whatever charset the response headers name, unlike the
		    // default StringRequest parsing.
		    @Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> parsed;
				try {
					String dataString = new String(response.data, "UTF-8");
					parsed = Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					parsed = Response.error(new ParseError(e));
				}
				return parsed;
			}
		};
		// mQueue is created in initData, so this only works after onCreate.
		mQueue.add(request);
	}

	/**
	 * Progress dialog for the tap-triggered requestSetMac upload, kept apart from
	 * showProgressDialog, which tracks connection steps.
	 */
	private TipsUtils load;
	private RequestQueue mQueue;
	/**
	 * Each connection step dismisses the current progress dialog and replaces showProgressDialog
	 * with one showing the next message.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String hex;
			switch (action) {
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTING":
				DebugLog.i("-------------ACTION_GATT_CONNECTING");
				break;
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTED":
				// On connect, the connecting message is swapped for a waiting one.
				dismissProgressDialog();
				showProgressDialog = new TipsUtils().showProgressDialog(getContext(), context.getString(R.string.ble_dialog_wait));
				DebugLog.i("-------------ACTION_GATT_CONNECTED");
				break;
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED":
				dismissProgressDialog();
				DebugLog.i("-------------ACTION_GATT_DISCONNECTED");
				break;
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
				dismissProgressDialog();
				// The value saved by bindAndDialog wins over the field, which later scan results
				// may have overwritten; the field is only the fallback.
				bindStatus = PreferencesUtils.getString(getContext(), "bindStatus", bindStatus);
				// Unbound devices get a binding message and bound ones a login message; any other
				// value leaves no progress dialog showing.
				if(bindStatus != null && bindStatus.equals("00")){
					dismissProgressDialog();
					showProgressDialog = new TipsUtils().showProgressDialog(getContext(), context.getString(R.string.ble_dialog_binding));
					DebugLog.i("--------------dialog-正在绑定设备... ");
				}else if(bindStatus != null && bindStatus.equals("01")){
					dismissProgressDialog();
					showProgressDialog = new TipsUtils().showProgressDialog(getContext(), context.getString(R.string.ble_dialog_login));
					DebugLog.i("--------------dialog-正在登录设备... ");
				}
				break;
			case "com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT":
				// The reply is compared as an exact hex string, and unknown values reach the inner
				// default and change nothing.
				hex = intent.getStringExtra("hex");
				DebugLog.i("--------------BindActivity得到通知返回的: " + hex);
				switch (hex) {
				case "800101010100":
					//绑定成功
					if(currentClickItem != null){
						BluetoothDevice currentDevice = currentClickItem.getDevice();
						// Only a device not yet in the database is inserted, posted to the server,
						// saved as device_mac with bindStatus "01", and made the application's
						// device. An already stored device just closes the dialog.
						if (dbUtils.queryHas(currentDevice.getAddress()) == null) {
							Device device = new Device(currentDevice.getAddress(), currentDevice.getName(), PreferencesUtils.getString(getContext().getApplicationContext(), "user_id"), true);
							dbUtils.insert(device);
							requestSetMac(currentDevice.getAddress());
							PreferencesUtils.putBoolean(getContext().getApplicationContext(), "hasBind", true);
							TipsUtils.toast(getContext().getApplicationContext(), R.string.ble_dialog_bind_ok);
							PreferencesUtils.putString(getContext(), "device_mac", currentDevice.getAddress());
							PreferencesUtils.putString(getContext(), "bindStatus", "01");
							MyApplication application = (MyApplication) ((Activity) BLEScannerDialog.this.context).getApplication();
							application.setDevice(device);
							currentClickItem = null;
						}
					}
					dismissProgressDialog();
					// dismiss unregisters this receiver and passes the application's device to the
					// listener.
					dismiss();
					break;
				case "800101010102":
					//已绑定
					TipsUtils.toast(getContext().getApplicationContext(), R.string.ble_dialog_is_bined);
					// For this reply the app is told to disconnect without relinking or alarming,
					// and then the tapped address is sent to the unbind service.
					PreferencesUtils.putBoolean(getContext().getApplicationContext(), "hasBind", false);
					getContext().sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED").putExtra("unRelink", true).putExtra("unAlarm", true));
					dismissProgressDialog();
					if(currentClickItem != null){
						BluetoothDevice device = currentClickItem.getDevice();
						if(device != null)
							requestUnbindDevice(device.getAddress());
					}
					break;
				case "8001010101FA":
					//绑定失败
					PreferencesUtils.putBoolean(getContext().getApplicationContext(), "hasBind", false);
					TipsUtils.toast(getContext().getApplicationContext(), R.string.ble_dialog_bind_err);
					dismissProgressDialog();
					break;
				case "800101020100":
					//登录设备
					if(!(context instanceof MainActivity))
						TipsUtils.toast(getContext().getApplicationContext(), R.string.ble_dialog_login);
					// The toast is skipped when the dialog belongs to MainActivity. As with bind
					// success, a device not yet stored is inserted and made the application's
					// device, but no server upload or bindStatus change happens here.
					PreferencesUtils.putBoolean(getContext().getApplicationContext(), "hasBind", true);
					if(currentClickItem != null){
						BluetoothDevice currentDevice = currentClickItem.getDevice();
						if (dbUtils.queryHas(currentDevice.getAddress()) == null) {
							Device device = new Device(currentDevice.getAddress(), currentDevice.getName(), PreferencesUtils.getString(getContext().getApplicationContext(), "user_id"), true);
							dbUtils.insert(device);
							PreferencesUtils.putString(getContext(), "device_mac", currentDevice.getAddress());
							MyApplication application = (MyApplication) ((Activity) BLEScannerDialog.this.context).getApplication();
							application.setDevice(device);
							currentClickItem = null;
						}
					}
					dismissProgressDialog();
					dismiss();
					break;
				case "800101020102":
					//登录失败
					TipsUtils.toast(getContext().getApplicationContext(), R.string.ble_dialog_login_err_2);
					// The 800101020102 and 800101020103 replies broadcast a disconnect without
					// relink or alarm; the 8001010201FA reply only clears hasBind and toasts.
					getContext().sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED").putExtra("unRelink", true).putExtra("unAlarm", true));
					PreferencesUtils.putBoolean(getContext().getApplicationContext(), "hasBind", false);
					dismissProgressDialog();
					break;
				case "800101020103":
					//登录失败
					TipsUtils.toast(getContext().getApplicationContext(), R.string.ble_dialog_login_err_3);
					PreferencesUtils.putBoolean(getContext().getApplicationContext(), "hasBind", false);
					getContext().sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED").putExtra("unRelink", true).putExtra("unAlarm", true));
					dismissProgressDialog();
					break;
				case "8001010201FA":
					//登录失败
					TipsUtils.toast(getContext().getApplicationContext(), R.string.ble_dialog_login_err_1);	
					PreferencesUtils.putBoolean(getContext().getApplicationContext(), "hasBind", false);
					dismissProgressDialog();
					break;
				default:
					break;
				}
			default:
				break;
			}
		}
	};

	/**
	 * Shows a please-wait dialog through showProgressDialog, creating a TipsUtils if none is held,
	 * then posts deviceid as a form field with the session cookie. The reply and any error both
	 * end by closing that progress dialog.
	 */
	public void requestUnbindDevice(final String deviceid) {
		if(showProgressDialog == null)
			showProgressDialog = new TipsUtils();
		showProgressDialog.showProgressDialog(context, context.getString(R.string.place_wait));
		StringRequest request = new StringRequest(Request.Method.POST, "https://203.0.113.1:9527?service=user.unbinddevice", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugLog.i("requestUnbindDevice=" + response);
				try {
					new JSONObject(response).getJSONObject("data").getInt("code");
				} catch (Exception e) {
					e.printStackTrace();
					e.printStackTrace();
				}
				if(showProgressDialog != null)
					showProgressDialog.dismissProgressDialog();
			}
		
		}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DebugLog.e(error.getMessage());
					if(showProgressDialog != null)
						showProgressDialog.dismissProgressDialog();
				}
		
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("deviceid", deviceid);
				return map;
			}
			
		    @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            HashMap<String, String> headers = new HashMap<String, String>();  
	            headers.put("Cookie", ((MyApplication) ((Activity) context).getApplication()).getRawCookies());
	            return headers;
	        }
		    
		    @Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> parsed;
				try {
					String dataString = new String(response.data, "UTF-8");
					parsed = Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					parsed = Response.error(new ParseError(e));
				}
				return parsed;
			}
		};
		mQueue.add(request);
	}
	/**
	 * The request queue and database helper come first because MyDeviceAdapter's constructor below
	 * reads dbUtils. The scanner helper is built only when bm is still null.
	 */
	private void initData() {
		mQueue = Volley.newRequestQueue(context);
		dbUtils = new DeviceDBUtils(getContext());
		if (bm==null) {
			bm = new BluetoothManagerUtil(getContext(), new BluetoothManagerUtil.OnBluetoothScannerListener() {
				
				@Override
				public void onScannerStop() {
					// If no device was found the list panel is still GONE, so the scanning panel
					// is swapped for the empty panel.
					if (ll_list_view.getVisibility()==View.GONE) {
						setAnimation(ll_not_view, ll_scanner_view);
						ll_list_view.setVisibility(View.GONE);
					}
					isOk = true;
					DebugLog.i("-----扫描时间停止");
				}
				
				@Override
				public void onScannerStart() {
					isOk = false;
				}
				
				@Override
				public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
					// Each address is handled once per scan; contains() compares addresses against
					// the adapter's items.
					if (!contains(myDeviceAdapter.getList(), device)) {
						String sScanRecord = converToHex(scanRecord);
						// Hex characters 32 to 47, which are record bytes 16 to 23, are kept. In
						// that 16-character slice, characters 12 and 13 become sosStatus and
						// characters 14 and 15 become bindStatus, which also overwrites the field.
						sScanRecord = sScanRecord.substring(32, 48);
						String sosStatus = sScanRecord.substring(sScanRecord.length() - 4, sScanRecord.length() - 2);
						bindStatus = sScanRecord.substring(sScanRecord.length() -2, sScanRecord.length());
						DebugLog.i(sosStatus);
						DebugLog.i(bindStatus);
						myDeviceAdapter.addItem(new MyBluetoothDevice(device, sosStatus, bindStatus));
						
						//拿去经纬度上传到服务器
						String deviceid = device.getAddress();
						// The location upload runs unless the preference is off. It needs a last
						// known location in the application, and it skips addresses already
						// uploaded with success. The status sent is the SOS byte parsed as decimal
						// plus one, so "00" sends 1 and "01" sends 2.
						boolean find_switch = PreferencesUtils.getBoolean(context, "ll_people_find_switch", true);
						System.out.println("---find_switch="+find_switch);
						if(find_switch){
							MyApplication application = (MyApplication) ((Activity)context).getApplication();
							AMapLocation aMapLocation = application.getLocation();
							System.out.println("---location");
							if(aMapLocation != null&&!addressList.contains(deviceid)){
								double longitude = aMapLocation.getLongitude();
								double latitude = aMapLocation.getLatitude();
								String addr = aMapLocation.getAddress();
								requestScannerDeviceMessage(deviceid,Integer.parseInt(sosStatus)+1,longitude,latitude,addr);
							}
						}
						// Only the first new device of a scan stops the ripple and swaps in the
						// list panel.
						if (!isOk) {
							animationDrawable.stop();
							setAnimation(ll_list_view, ll_scanner_view);
							isOk = true;
						}
						// A device advertising the unbound state is removed from the local
						// database by its address.
						if(bindStatus.equals("00")){
							boolean delete = dbUtils.delete(device.getAddress());
							DebugLog.i("------删除数据库,未绑定:"+delete);
						}
					}
				}
			});
		}
		
		// Without BLE support only a toast is shown; the dialog is not closed.
		if (bm.isSupportBLE()) {
			if(!bm.isOpenBluetooth()) {
				showOpenBlueToolDialog();
			}
		} else {
			TipsUtils.toast(getContext(), R.string.ble_dialog_not_support);
		}
		myDeviceAdapter = new MyDeviceAdapter(getContext());
		
		iv_device_list.setAdapter(myDeviceAdapter);
	}
	/**
	 * Addresses whose scan upload returned code 0. It is checked before uploading and cleared in
	 * dismiss, so a successful upload is not repeated for that address while the dialog stays
	 * open.
	 */
	List<String> addressList = new ArrayList<>();
	//上传记录(扫描到的设备和位置信息)
	public void requestScannerDeviceMessage(final String deviceid , final int status, final double longitude,final double latitude,final String addr) {
		// Numbers are sent as form strings from String.valueOf, so status 2 and longitude 113.5
		// become "2" and "113.5". Errors are only logged, so a failed upload may run again when
		// the device shows up in a new scan.
		StringRequest request = new StringRequest(Request.Method.POST, "https://203.0.113.1:9527?service=retrieve.scanning", new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				DebugLog.i("----requestScannerDeviceMessage=" + response );
				try {
					JSONObject jbdata = new JSONObject(response).getJSONObject("data");
					int code = jbdata.getInt("code");
					if (code == 0) {
						DebugLog.i("上传成功");
						addressList.add(deviceid);	//放进集合里面
					} else {
						DebugLog.i(ErrorCode.getErrorCode(context, code));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DebugLog.e(error.getMessage());
				}
		
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("deviceid", deviceid);
				map.put("status", new StringBuilder(String.valueOf(status)).toString());
				map.put("longitude", new StringBuilder(String.valueOf(longitude)).toString());
				map.put("latitude", new StringBuilder(String.valueOf(latitude)).toString());
				map.put("addr", addr);
				return map;
			}
			
		    @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            HashMap<String, String> headers = new HashMap<String, String>();  
	            headers.put("Cookie", ((MyApplication) ((Activity) context).getApplication()).getRawCookies());
	            return headers;
	        }
		    
		    @Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> parsed;
				try {
					String dataString = new String(response.data, "UTF-8");
					parsed = Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					parsed = Response.error(new ParseError(e));
				}
				return parsed;
			}
		};
		mQueue.add(request);
	}
	
	/**
	 * A row shows the stored name for a device when the local database has one for its address,
	 * and the advertised name otherwise.
	 */
	class MyDeviceAdapter extends MyBaseAdapter<MyBluetoothDevice> {
		Map<String, String> nameMap = new HashMap<String, String>();
		public MyDeviceAdapter(Context context) {
			super(context);
			nameMap.clear();
			//查询当前用户绑定的设备,用来在设备名字上显示用户绑定的设备
			List<Device> users = BLEScannerDialog.this.dbUtils.queryForNumber(PreferencesUtils.getString(BLEScannerDialog.this.getContext().getApplicationContext(), "user_id"));
			int size = users.size();
			for(int i = 0; i < size; i++){
				Device device = users.get(i);
				nameMap.put(device.getDeviceAddress(), device.getDeviceName());
			}
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, without reusing convertView, and the fonts are
			// applied to it again.
			View view = getLayoutInflaterView(R.layout.item_scanner_device);
			FontManager.getInstance().changeFonts(BLEScannerDialog.this.getContext(), (ViewGroup)view);
			TextView tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
			TextView tv_device_adress = (TextView) view.findViewById(R.id.tv_device_adress);
			MyBluetoothDevice item = getItem(position);
			BluetoothDevice device = item.getDevice();
			String name = device.getName();
			String address = device.getAddress();
			// Devices with the update name always show their advertised name.
			if(!"OTA Update".equalsIgnoreCase(name) && nameMap != null && nameMap.size() > 0){
				String nameTemp = nameMap.get(address);
				if(nameTemp != null){
					name = nameTemp;
				}
			}
			tv_device_name.setText(name);
			tv_device_adress.setText(address +" "+(item.getBindStatus().equals("01")?BLEScannerDialog.this.context.getString(R.string.ble_dialog_bind) :BLEScannerDialog.this.context.getString(R.string.ble_dialog_not_bind)));//01表示已绑定，00表示未绑定
			return view;
		}
		
	}
	
	/**
	 * Linear search by address string, so different BluetoothDevice objects with equal addresses
	 * count as the same device.
	 */
	private boolean contains(List<MyBluetoothDevice> list, BluetoothDevice device) {
		for (MyBluetoothDevice bd : list) {
			if (bd.getDevice().getAddress().equals(device.getAddress())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs for every dismissal, including those from the bind and login replies. It clears the
	 * upload record, unregisters the receiver from onCreate, and passes the application's current
	 * device address when there is both a listener and a device.
	 */
	@Override
	public void dismiss() {
		if(addressList != null)
			addressList.clear();
		getContext().unregisterReceiver(mBroadcastReceiver);
		if (listener != null) {
			MyApplication application = (MyApplication) ((Activity)context).getApplication();
			Device device = application.getDevice();
			if(device != null){
				listener.onResult(device.getDeviceAddress());
			}
		}
		super.dismiss();
	}
	
	/**
	 * Receives the application's current device address, which need not be the device tapped in
	 * this dialog.
	 */
	public interface OnScannerResultListener {
		public void onResult(String deviceMac);
	}
	
}
