/*
 * Manages the device bind screen: it lists the devices stored locally for the logged-in user,
 * merges in the device list returned by the server, and lets the user connect to a listed device
 * or unbind the current one. Connecting works by broadcasts. The screen asks the Bluetooth service
 * to disconnect, polls the adapter until the device is found, then asks the service to connect,
 * and a bind result later arrives through the GATT data broadcast. Unbinding first calls the
 * server. Only on success does it write the unbind command over Bluetooth, repeating every 500 ms
 * until a result code arrives. The handler, the progress dialog holders and the isConnecting and
 * count fields are shared by these callbacks.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.adapter.MyBaseAdapter;
import com.dorlatix.packetloss.control.ButtonClickInterface;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.entity.MyCouldDevice;
import com.dorlatix.packetloss.service.BaseBluetoothLeService;
import com.dorlatix.packetloss.ui.dialog.BLEScannerDialog;
import com.dorlatix.packetloss.ui.dialog.TipsAlarmDialog;
import com.dorlatix.packetloss.ui.dialog.TipsDialog;
import com.dorlatix.packetloss.ui.dialog.TipsInputDialog;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.LocationDBUtils;
import com.dorlatix.packetloss.utils.NetWorkUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;
import com.dorlatix.packetloss.utils.UserUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定界面，管理已绑定和可绑定的设备
 */
public class BindActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	/**
	 * Set in onApplication; supplies the cookie header for every server request.
	 */
	private MyApplication myApplication;

	private TextView tv_user_id ;

	private TextView tv_none ;

	private TextView tv_bind_state ;

	private ListView lv_device_list ;

	private MyDeviceAdapter adapter ;
	
	private DeviceDBUtils dbUtils ;

	private BluetoothManager bm;	

	/**
	 * Progress dialog shown only while the server unbind request is pending; it is created once
	 * and reused.
	 */
	private TipsUtils showProgressDialog;
     
	/**
	 * Progress dialog for the connect and bind flow; the receiver dismisses it when a bind result
	 * arrives.
	 */
	private TipsUtils tipsUtils;

	private String userId;

	/**
	 * Handles result notifications from the Bluetooth service. A bind result reloads the list, and
	 * each listed unbind result stops the unbind retry loop.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		// Created lazily on the first successful unbind and kept for the receiver's lifetime.
		private LocationDBUtils mLocationDBUtils ;
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT":
				String hex = intent.getStringExtra("hex");

				DebugLog.i("--------------BindActivity得到通知返回的: "+hex);
				//绑定成功或失败
				
				if(hex.startsWith("80010102")){
					if (tipsUtils!=null) {
						tipsUtils.dismissProgressDialog();
						List<Device> queryAll = dbUtils.queryForNumber(userId);
						adapter.setList(queryAll);
					}
				}
				
				//解绑结果
				switch (hex) {
				//解绑成功
				case "800101030100":
					// Clears the bound flag, tells the service to disconnect without relinking or
					// alarming, deletes the device row and its location rows, and then closes the
					// screen.
					PreferencesUtils.putBoolean(getApplicationContext(), "hasBind", false);
					tv_bind_state.setText(R.string.bind_binded);
					TipsUtils.toast(getApplicationContext(), R.string.bind_unbind_done);
					Intent intent2 = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED");
					intent2.putExtra("unRelink", true);
					intent2.putExtra("unAlarm", true);
					getApplication().sendBroadcast(intent2);
					//移除本地数据库数据
					DeviceDBUtils dbUtils = new DeviceDBUtils(BindActivity.this);
					String deviceAddress = ((MyApplication)getApplication()).getDevice().getDeviceAddress();
					boolean delete = dbUtils.delete(deviceAddress);
					if(mLocationDBUtils == null){
					mLocationDBUtils = new LocationDBUtils(getApplicationContext());
					}
					mLocationDBUtils.delete(deviceAddress, 0);
					PreferencesUtils.putString(getApplicationContext(), "bindStatus", "00");
					
					DebugLog.i("-------"+(delete?"删除成功":"删除失败"));
					
					// Stops the 500 ms unbind resend loop so that no further unbind writes go out
					// once the device has answered.
					handler.removeCallbacks(unbindRetry);
					finish();
					break;
					//解绑失败
				case "800101030102":
					tv_bind_state.setText(R.string.bind_unbind);
					TipsUtils.toast(getApplicationContext(), R.string.banerr);
					handler.removeCallbacks(unbindRetry);
					break;
				case "800101030103":
					tv_bind_state.setText(R.string.bind_unbind);
					TipsUtils.toast(getApplicationContext(), R.string.bind_unbind_error);
					handler.removeCallbacks(unbindRetry);
					break;
				case "8001010301FA":
					tv_bind_state.setText(R.string.bind_unbind);
					TipsUtils.toast(getApplicationContext(), R.string.bind_err_1);
					handler.removeCallbacks(unbindRetry);
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
		}
	};

	private Handler handler = new Handler();
	private Runnable unbindRetry;
	private RequestQueue mQueue;
	public void requestGetdevices() {
		// Fetches the user's server-side device list and adds any device ids missing from the
		// local database. The list is refreshed from the database whether parsing succeeds or
		// fails.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://203.0.113.10:9527?service=user.getdevice",
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				DebugLog.i("requestGetdevices="+response);
				try {
					JSONObject jbroot = new JSONObject(response);
					JSONObject jbdata = jbroot.getJSONObject("data");
					int code = jbdata.getInt("code");
					MyCouldDevice[] mMyCouldDevice = null;
					// Only a code of 0 with data.info.device present builds the array. Each entry
					// takes its deviceid and status, with a fixed name.
					if(code==0){
						if(jbdata.has("info")){
							JSONObject jbinfo = jbdata.getJSONObject("info");
							if(jbinfo.has("device")){
								JSONArray device = jbinfo.getJSONArray("device");
								int length = device.length();
								mMyCouldDevice = new MyCouldDevice[length];
								for (int i = 0; i < length; i++) {
									JSONObject d = device.getJSONObject(i);
									MyCouldDevice mDevice = new MyCouldDevice(d.getString("deviceid"), d.getString("status"), "AtBag") ;
									mMyCouldDevice[i]=mDevice;
								}
							}
						}
					}else{
						DebugLog.e("获取网络绑定历史列表失败 code="+code);
					}
					// Every exception from here on, including one from the insert loop, goes to
					// the catch below, and the list refresh after it still runs.
					DebugLog.i("获取:"+Arrays.toString(mMyCouldDevice));
					int length = mMyCouldDevice.length;
					for (int i = 0; i < length; i++) {
						String deviceid = mMyCouldDevice[i].getDeviceid();
						Device queryHas = dbUtils.queryHas(deviceid);
						// Only ids not already stored are inserted, marked bound under the current
						// user, so existing rows keep their local state.
						if(queryHas==null){
							dbUtils.insert(new Device(deviceid, "AtBag", userId, true, false));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.e("获取网络绑定历史列表失败 "+e.getMessage());
				}
				//刷新列表
				List<Device> queryAll = dbUtils.queryForNumber(userId);
				adapter.setList(queryAll);
				if (queryAll.size()==0) {
					tv_none.setVisibility(View.VISIBLE);
				}else{
					tv_none.setVisibility(View.GONE);
				}
				
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.e(error.getMessage());
				//刷新列表
				List<Device> queryAll = dbUtils.queryForNumber(userId);
				adapter.setList(queryAll);
				if (queryAll.size()==0) {
					tv_none.setVisibility(View.VISIBLE);
				}else{
					tv_none.setVisibility(View.GONE);
				}
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();  
				// The session cookie from the application authenticates the request.
				headerMap.put("Cookie",myApplication.getRawCookies());
				return headerMap;
			}
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> parsed;
				try {
					// The body is always decoded as UTF-8, ignoring any charset in the response
					// headers.
					String reString = new String(response.data, "UTF-8");
					parsed = Response.success(reString, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					parsed = Response.error(new ParseError(e));
				}
				return parsed;
			}

		};
		mQueue.add(stringRequest);
	}


	@Override
	protected void onApplication(MyApplication application) {
		myApplication = application ;

		application.addActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. mQueue must exist before initData, which issues the server request.
		// initUI must run before initEvent and initData, which use the views and the retry
		// runnable.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind);
		mQueue = Volley.newRequestQueue(getApplicationContext());  

		setTitle(R.string.device_manager);
		getLeftView(true, R.drawable.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initUI();

		initEvent();

		initData();

		registReceiver();
	}

	/**
	 * 加载本地信息
	 */
	private void initData() {
		// The Bluetooth manager is read later by the connect flow to get the adapter.
		bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		userId = PreferencesUtils.getString(getApplicationContext(), "user_id");
		tv_user_id.setText(getString(R.string.bind_username)+userId);
		
		adapter = new MyDeviceAdapter(this);
		lv_device_list.setAdapter(adapter);
		dbUtils = new DeviceDBUtils(this);
		//加载本地数据库数据
		List<Device> queryAll = dbUtils.queryForNumber(userId);
		adapter.setList(queryAll);
		if (queryAll.size()==0) {
			tv_none.setVisibility(View.VISIBLE);
		}else{
			tv_none.setVisibility(View.GONE);
		}
		//加载网络绑定历史记录
		requestGetdevices();
	}

	/**
	 * 注册绑定广播
	 */
	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT");

		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Removes all pending runnables, including the unbind retry, the connect polling and the
		// timeout, so none run after the activity is gone.
		handler.removeCallbacks(unbindRetry);
		handler.removeCallbacksAndMessages(null);
		mQueue.stop();
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private void initEvent() {
		tv_bind_state .setOnClickListener(this);
		lv_device_list.setOnItemClickListener(this);
	}

	private void initUI() {
		tv_user_id = (TextView) findViewById(R.id.tv_user_id);
		tv_none = (TextView) findViewById(R.id.tv_none);
		tv_bind_state = (TextView) findViewById(R.id.tv_bind_state);
		lv_device_list = (ListView) findViewById(R.id.lv_device_list);
		tv_bind_state.setText(R.string.bind_unbind);
		// Resends the unbind write every 500 ms while the service reports a connected state. The
		// loop ends when the connection drops, a listed unbind result arrives, or the activity is
		// destroyed.
		unbindRetry = new Runnable() {
			@Override
			public void run() {
				int connectionState = getMyApplication().getConnectionState();
				if (connectionState==BaseBluetoothLeService.STATE_CONNECTED) {	
					unBinder();
					DebugLog.e("-----强制解绑");
					handler.postDelayed(unbindRetry, 500);
				}else{
					handler.removeCallbacks(unbindRetry);
				}
			}
		};
	}

	/**
	 * 网络解绑设备
	 * @param deviceid 
	 */
	public void requestUnbindDevice(final String deviceid) {
		// Creates the dialog holder once and shows it before the request; every response path
		// below dismisses it.
		if (showProgressDialog==null) {
			showProgressDialog = new TipsUtils();
		}
		showProgressDialog.showProgressDialog(this, getString(R.string.place_wait));
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://203.0.113.10:9527?service=user.unbinddevice",
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				DebugLog.i("requestUnbindDevice="+response);
				try {
					JSONObject jbroot = new JSONObject(response);
					JSONObject jbdata = jbroot.getJSONObject("data");
					int code = jbdata.getInt("code");
					// A code of 0 means the server unbound the device. Only then is the Bluetooth
					// unbind started. Other codes are turned into a message by ErrorCode.
					if(code==0){
						//网络解绑成功
						unbindtoDevice();
					}else{
						TipsUtils.toast(getApplicationContext(), ErrorCode.getErrorCode(getApplicationContext(), code));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtils.toast(getApplicationContext(), R.string.bind_not_open_network);
				}
				if (showProgressDialog!=null) {
					showProgressDialog.dismissProgressDialog();
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.e(error.getMessage());
				if (showProgressDialog!=null) {
					showProgressDialog.dismissProgressDialog();
				}
				TipsUtils.toast(getApplicationContext(), R.string.bind_not_open_network);
			}
		})
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String,String> map=new HashMap<String,String>();
				// Sent as a form parameter; the value passed in is the current device's address.
				map.put("deviceid", deviceid);
				return map;
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();  
				headerMap.put("Cookie",myApplication.getRawCookies());
				return headerMap;
			}
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> parsed;
				try {
					String reString = new String(response.data, "UTF-8");
					parsed = Response.success(reString, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					parsed = Response.error(new ParseError(e));
				}
				return parsed;
			}

		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_bind_state:
			// Unbinding needs a live connection, and the password prompt appears only when
			// connected.
			int connectionState = getMyApplication().getConnectionState();
			if (connectionState!=BaseBluetoothLeService.STATE_CONNECTED) {
				TipsUtils.toast(getApplicationContext(), R.string.main_link_ble);
			}else{

				new TipsInputDialog(this, getString(R.string.inputpsw_toUnbind), "", getString(R.string.um_psw), InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
				.show(new TipsInputDialog.OnInputContentListener() {

					@Override
					public void onDone(String inputText) {
						String userPsw = PreferencesUtils.getString(getApplicationContext(), "user_psw");
						// The typed text must exactly match the password stored in preferences.
						if(inputText.equals(userPsw)){
							unBindSet();
						}else{
							TipsUtils.toast(getApplicationContext(), R.string.psw_err);
						}
					}

					@Override
					public void onCancel() {

					}
				});
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 解绑设置
	 */
	private void unBindSet() {
		
		// Blocks only when Wi-Fi is disabled and no network is available; either one alone is
		// enough to proceed.
		if(!NetWorkUtils.isWifiEnabled(this)&&!NetWorkUtils.isNetworkAvailable(this)){
			TipsUtils.toast(getApplicationContext(), R.string.bind_not_open_network);
		}else{

			// The checks then require a stored bound flag and a connected device, in that order,
			// before the server call.
			boolean hasBind = PreferencesUtils.getBoolean(getApplicationContext(), "hasBind", false);
			if(!hasBind){
				TipsUtils.toast(this, R.string.main_device_unbind);
			}else{
				int connectionState = myApplication.getConnectionState();
				if (connectionState!=BaseBluetoothLeService.STATE_CONNECTED) {
					TipsUtils.toast(this, R.string.main_link_device);
				}else{
					//网络解绑，成功后再蓝牙解绑
					requestUnbindDevice(getMyApplication().getDevice().getDeviceAddress());
				}
			}

		}
	}
	/**
	 * 蓝牙解绑
	 */
	private void unbindtoDevice() {
		int connectionState = getMyApplication().getConnectionState();
		// State values 0 and 1 open the scanner dialog. Value 2 writes the unbind command, shows
		// the unbinding text and starts the retry loop. Any other value does nothing.
		switch (connectionState) {
		case 0:
		case 1:
			showScannerDialog();
			break;
		case 2:
			tv_bind_state.setText(R.string.bind_unbinding);
			unBinder();
			handler.postDelayed(unbindRetry, 500);
			break;
		default:
			break;
		}
	}

	private void unBinder() {
		// The command bytes built from the user id go to the service as a write request under the
		// "ByteArray" extra.
		byte[] unBindUser = UserUtils.unBindUser(userId);
		Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
		intent.putExtra("ByteArray", unBindUser);
		sendBroadcast(intent);
	}

	private void showScannerDialog() {
		TipsUtils.toast(this, R.string.main_link_device);
		BLEScannerDialog scannerDialog = new BLEScannerDialog(this, new BLEScannerDialog.OnScannerResultListener() {
			@Override
			public void onResult(String deviceMac) {
			}
		});
		scannerDialog.show();
	}

	/**
	 * Set when the user confirms a connect and cleared when polling ends, so clicks during polling
	 * only log.
	 */
	boolean isConnecting = false;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Device item = adapter.getItem(position);
		final String address = item.getDeviceAddress();
		if(isConnecting){
			DebugLog.i("重复操作干嘛");
		}else{
			final Device device = getMyApplication().getDevice();
			boolean isConnected = getMyApplication().getConnectionState()==BaseBluetoothLeService.STATE_CONNECTED;
			// The device is already current and connected, so only an information dialog is shown.
			if(device!=null&&address.equalsIgnoreCase(device.getDeviceAddress())&&isConnected){
				new TipsAlarmDialog(this, getString(R.string.bind_isbined), getString(R.string.ok)).show(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}else{
				final Intent intent_disconnect= new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED");
				intent_disconnect.putExtra("unRelink", true);
				intent_disconnect.putExtra("unAlarm", true);
				// The 10-second timeout is armed as soon as the confirm dialog opens, even before
				// the user confirms. Cancelling removes it.
				handler.removeCallbacks(timeout);
				handler.postDelayed(timeout, 10000);
				new TipsDialog(this, isConnected?getString(R.string.bind_linkthis):getString(R.string.bind_link), getString(R.string.cancle), getString(R.string.ok)).show(new ButtonClickInterface() {

					@Override
					public void rightButtonClick() {
						isConnecting = true;
						sendBroadcast(intent_disconnect);
						if(tipsUtils == null){
							tipsUtils = new TipsUtils().showProgressDialog(BindActivity.this,getString(R.string.bind_scanner));
						}
						// Resets the poll counter. After a 100 ms delay the adapter is fetched,
						// and polling starts 1000 ms later.
						count=0;
						handler.postDelayed(new Runnable() {

							@Override
							@SuppressLint("NewApi")
							public void run() {
								final BluetoothAdapter ba = bm.getAdapter();
								if(ba == null){
									TipsUtils.toast(getApplicationContext(), R.string.bind_initfialed);
								}else{
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											BluetoothDevice remoteDevice = ba.getRemoteDevice(address);
											// The limit check comes before the lookup result is
											// used. With five null lookups at about 1.1, 2.1, 3.1,
											// 4.1 and 5.1 seconds, count reaches 5, and the sixth
											// run at about 6.1 seconds calls notFind.
											if(count>=5){
												notFind(this,intent_disconnect);
												isConnecting = false;
												return;
											}
											if(remoteDevice==null){
												DebugLog.i("设备未找到,继续...");
												count++;
												handler.postDelayed(this, 1000);
											}else{
												if (tipsUtils!=null) {
													tipsUtils.dismissProgressDialog();
												}
												DebugLog.i("设备已找到!!!");
												// Asks the service to connect only if not already
												// connected. A new progress dialog then waits for
												// the bind result broadcast.
												if(mMyApplication.getConnectionState()!=BaseBluetoothLeService.STATE_CONNECTED){
													DebugLog.i("尝试连接设备");
													Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_CONNECTED").putExtra("address", address);
													sendBroadcast(intent);
													tipsUtils = new TipsUtils().showProgressDialog(BindActivity.this,getString(R.string.bind_link_and_login));
												}
												isConnecting = false;
												handler.removeCallbacks(this);
											}
										}


									}, 1000);
								}

							}
						}, 100);

					}

					@Override
					public void leftButtonClick() {
						handler.removeCallbacks(timeout);
					}
				});

			}
		}
	}

	/**
	 * Ends a failed connect attempt. It stops the given poll runnable, tells the service to drop
	 * relinking and disconnect, shows the device-not-found dialog and dismisses any progress
	 * dialog.
	 */
	private void notFind(Runnable r,Intent intent_disconnect) {
		sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_REMOVE_RELINK"));
		handler.removeCallbacks(r);
		sendBroadcast(intent_disconnect);
		showNotDeviceDialog();
		DebugLog.i("设备未找到5次,弹出提示");
		if(tipsUtils!=null){
			tipsUtils.dismissProgressDialog();
		}
	}

	private void showNotDeviceDialog() {
		new TipsDialog(this, getString(R.string.bind_check_device_if_open), getString(R.string.cancle), getString(R.string.ok)).show(new ButtonClickInterface() {

			@Override
			public void rightButtonClick() {

			}

			@Override
			public void leftButtonClick() {

			}
		});
	}
	/**
	 * Counts the unsuccessful lookups in the current connect poll; it is reset on each confirm.
	 */
	int count=0;
	/**
	 * 连接超时检查
	 */
	Runnable timeout = new Runnable() {
		@Override
		public void run() {
			int bindState = mMyApplication.getBindState();
			if(bindState == MyApplication.BINDSTATE_UNBIND){
				Intent intent_disconnect= new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED");
				intent_disconnect.putExtra("unRelink", true);
				intent_disconnect.putExtra("unAlarm", true);
				notFind(this,intent_disconnect);
				DebugLog.i("时间到,未绑定了");
			}else{
				DebugLog.i("时间到,绑定了");
			}
		}
	};

	class MyDeviceAdapter extends MyBaseAdapter<Device>{

		public MyDeviceAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			View convertview = getLayoutInflaterView(R.layout.item_device_bind_list) ;

			TextView tv_device_address = (TextView) convertview.findViewById(R.id.tv_device_address) ;

			TextView tv_device_name = (TextView) convertview.findViewById(R.id.tv_device_name) ;

			TextView tv_device_bindstatus = (TextView) convertview.findViewById(R.id.tv_device_bindstatus) ;

			final Device item = getItem(position) ;
			if(item != null){
				tv_device_address.setText(item.getDeviceAddress());
				tv_device_name.setText(item.getDeviceName());
				String connet_status = "";
				Device device = getMyApplication().getDevice();
				// The connected suffix applies to the application's current device, or to the only
				// row when the list has one item. It also requires the bound flag and a connected
				// state. For example, a single bound row while connected shows the bound text plus
				// the connected text.
				if(getCount()==1||(device!=null&&device.getDeviceAddress().equalsIgnoreCase(item.getDeviceAddress()))){
					
					boolean hasBind = PreferencesUtils.getBoolean(getApplicationContext(), "hasBind",false);
					if(hasBind){
						int state = getMyApplication().getConnectionState();
						if(state==BaseBluetoothLeService.STATE_CONNECTED){
							connet_status = getString(R.string.bind_islinked);
						}
					}
				}
				tv_device_bindstatus.setText(item.isDeviceBindStatus()?getString(R.string.bind_bined)+connet_status:getString(R.string.bind_unbinded));
			}
			return convertview;
		}

	}

}
