/*
 * Shows the user's devices with their crowd-search status and lets the user start or cancel a
 * search for each one. onCreate reads the locally stored devices into nameMap and then asks the
 * server for the bound-device list. The response becomes MyCouldDevice rows named from nameMap,
 * stores any device the local DB lacks, and feeds the adapter. When the list comes back empty or
 * the request fails, local devices are shown with status "1" instead. A row's button sends a start
 * or cancel request, and its response re-requests the device list so statuses refresh. Drawing a
 * row also requests its search process, which fills maps with a location used when a status-3 row
 * is tapped. All requests share one Volley queue, carry the application's cookies, and the queue
 * is stopped in onDestroy.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.dorlatix.packetloss.ui.dialog.TipsAlarmDialog;
import com.dorlatix.packetloss.ui.dialog.TipsDialog;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyReportSearchActivity extends Activity {
	
	private ListView lv_device_list;
	private MyDeviceAdapter adapter;
	private RequestQueue mQueue;
	private MyApplication mMyApplication;
	private DeviceDBUtils dbUtils;
	private String userId;
	private TipsAlarmDialog dialog;
	private TipsUtils showProgressDialog;
	/**
	 * Device address to device name, filled once from the local DB in onCreate; requestGetdevices
	 * uses it to name devices the server returns.
	 */
	HashMap<String, String> nameMap = new HashMap<String, String>();
	int color_touming;
	int color_lost;
	int color_finded;
	/**
	 * Device id to the location taken from the latest search-process response; filled by
	 * requestSearchProcess and read when a status-3 row is clicked.
	 */
	private Map<String, com.dorlatix.packetloss.entity.Process> maps = new HashMap<String, com.dorlatix.packetloss.entity.Process>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_report_search);
		// 获取item背景的三种颜色
		color_touming = Color.TRANSPARENT;
		// ARGB colour values; getView gives a status-1 row color_touming, a status-2 row
		// color_lost and a status-3 row color_finded.
		color_lost = 0X99FF0000;
		color_finded = 0XFF009688;
		mMyApplication = (MyApplication) getApplication();
		// The single queue for every request in this screen; onDestroy stops it.
		mQueue = Volley.newRequestQueue(getApplicationContext());
		lv_device_list = (ListView) findViewById(R.id.lv_device_list);
		adapter = new MyDeviceAdapter(this);
		lv_device_list.setAdapter(adapter);
		// 1111用户id
		userId = PreferencesUtils.getString(getApplicationContext(),
				"user_id");
		dbUtils = new DeviceDBUtils(this);
		// Reads the local devices for the current user before the network list is requested, so
		// nameMap is ready when the response arrives.
		List<Device> queryAll = dbUtils.queryForNumber(userId);
		// 1111存与本地
		int size = queryAll.size();
		for (int i = 0; i < size; i++) {
			Device device = queryAll.get(i);
			// 1111放到本地
			nameMap.put(device.getDeviceAddress(), device.getDeviceName());
		}
		// 网络绑定的设备
		requestGetdevices();
		findViewById(R.id.iv_base_title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * Returns the same local device list for userId that onCreate reads.
	 */
	private List<Device> refresh() {
		return dbUtils.queryForNumber(userId);
	}

	// 1111发起寻宝
	public void requestReportsearch(final String deviceMacAdress, final View view,
			final boolean findstatus) {
		// The progress helper is created on first use and reused by later requests.
		if (showProgressDialog == null) {
			showProgressDialog = new TipsUtils();
		}
		showProgressDialog.showProgressDialog(this, getString(R.string.report_search_commint));
		// findstatus true calls the reportsearch service and false calls cancelsearch; both send
		// only the device id.
		String url = "";
		if (findstatus) {
			url = "https://203.0.113.10:9527?service=retrieve.reportsearch";
		} else {
			url = "https://203.0.113.10:9527?service=retrieve.cancelsearch";
		}
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						DebugLog.i("response=" + response);
						try {
							JSONObject jbobject = new JSONObject(response);
							JSONObject jbdata = jbobject.getJSONObject("data");
							int code = jbdata.getInt("code");
							String msg = jbdata.optString("msg");
							DebugLog.i("众寻设置:" + msg);
							// On code 0 a confirmation dialog is shown, with a start or cancel
							// message chosen by findstatus; any other code is turned into a toast
							// through ErrorCode.
							if (code == 0) {
								dialog = new TipsAlarmDialog(
										MyReportSearchActivity.this,
										findstatus ? getString(R.string.report_search_issend) : 
											getString(R.string.report_search_iscencle), 
										getString(R.string.ok));
								dialog.show(null);
							} else {
								TipsUtils.toast(getApplicationContext(),
										ErrorCode.getErrorCode(getApplicationContext(),
												code));
							}
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This runs after the try block, so the progress dialog closes even if
						// parsing throws. The device list is then fetched again so the button text
						// and background show the new server status.
						if (showProgressDialog != null) {
							showProgressDialog.dismissProgressDialog();
						}
						// 1111更新众包数据
						requestGetdevices();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network failure the dialog is dismissed and a toast is shown; the
						// list is not fetched again.
						DebugLog.e(error.getMessage());
						if (showProgressDialog != null) {
							showProgressDialog.dismissProgressDialog();
						}
						TipsUtils.toast(getApplicationContext(),
								R.string.report_search_send_error);
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Sent as a form-encoded POST body with the single field deviceid.
				Map<String, String> map = new HashMap<String, String>();
				map.put("deviceid", deviceMacAdress);
				return map;
			}

			/**
			 * 重写getHeaders，设置请求头
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The cookie string held by the application is sent with each request, as it is in
				// the other two requests here.
				String rawCookies = mMyApplication.getRawCookies();
				DebugLog.i("rawCookies=" + rawCookies);
				headers.put("Cookie", rawCookies);
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					// The body is always decoded as UTF-8 whatever the response headers say; an
					// encoding failure becomes a ParseError, which reaches the error listener.
					String str = new String(response.data, "UTF-8");
					return Response.success(str,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}
		};
		mQueue.add(stringRequest);
	}

	public void requestSearchProcess(final MyCouldDevice device,final View convertView) {
		// The old location is removed before the request, so a failed or empty response leaves no
		// location and tapping that row does nothing.
		maps.remove(device.getDeviceid());
		// 1.获取连接
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:9527?service=retrieve.searchprocess",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						DebugLog.i("---requestReportsearch=" + response);
						// 2.解析
						try {
							JSONObject jbobject = new JSONObject(response);
							JSONObject jbdata = jbobject.getJSONObject("data");
							// A response with no code is handled as success; a non-zero code
							// returns without storing anything.
							if (jbdata.has("code")) {
								int code = jbdata.getInt("code");
								if (code == 0) {
									DebugLog.i("获取完毕!");
								} else {
									return;
								}
							} 
							if (jbdata.has("info")) {
								JSONObject jbinfo = jbdata.getJSONObject("info");
								if (jbinfo.has("process")) {
									// 3.有负载
									JSONArray jsonArray = jbinfo.getJSONArray("process");
									// Every entry is put under the same device id, so after the
									// loop maps holds only the last element of the process array.
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.getJSONObject(i);
										String latitude = jsonObject.optString("latitude");
										String longitude = jsonObject.optString("longitude");
										String scan_time = jsonObject.optString("scan_time");
										com.dorlatix.packetloss.entity.Process process = new com.dorlatix.packetloss.entity.Process(
												longitude, latitude, scan_time);
										maps.put(device.getDeviceid(), process);
									}
								}
							} 
						} catch (Exception e) {
							// Parse errors are only printed, and the device is left without a
							// location in maps.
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
				Map<String, String> map = new HashMap<String, String>();
				map.put("deviceid", device.getDeviceid());
				return map;
			}

			/**
			 * 重写getHeaders，设置请求头
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", mMyApplication.getRawCookies());
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					String str = new String(response.data, "UTF-8");
					return Response.success(str,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}
		};
		mQueue.add(stringRequest);
	}

	// 寻回设置添加绑定设备
	public void requestGetdevices() {
		String url = "https://203.0.113.10:9527?service=user.getdevice";
		// A GET with no parameters; the user is identified only by the Cookie header.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						DebugLog.i("requestGetdevices=" + response);
						// A new list is built for each response; it stays empty on a non-zero code
						// or when parsing fails before the first device.
						List<MyCouldDevice> mMyCouldDevice = new ArrayList<MyCouldDevice>();
						try {
							JSONObject jbobject = new JSONObject(response);
							JSONObject jbdata = jbobject.getJSONObject("data");
							int code = jbdata.getInt("code");
							String msg = jbdata.optString("msg");
							DebugLog.i("网络绑定历史列表:" + msg);
							if (code == 0) {
								if (jbdata.has("info")) {
									JSONObject jbinfo = jbdata
											.getJSONObject("info");
									if (jbinfo.has("device")) {
										JSONArray device = jbinfo
												.getJSONArray("device");
										int length = device.length();
										for (int i = 0; i < length; i++) {
											JSONObject d = device
													.getJSONObject(i);
											// getString throws if deviceid is missing. That skips
											// the remaining devices and the local insert loop, but
											// rows added before the throw are still given to the
											// adapter below.
											String deviceid = d
													.getString("deviceid");
											// Uses the name stored locally for this address, or
											// the default name when the device is not in the local
											// DB.
											String deviceName = nameMap.get(deviceid);
											if (deviceName == null) {
												deviceName = "AtBag";
											}
											// Status stays a string here; getView trims it and
											// parses it as an int.
											MyCouldDevice mDevice = new MyCouldDevice(
													deviceid,
													d.getString("status"),
													deviceName);
											mMyCouldDevice.add(mDevice);
										}
									}
								}
							} else {
								DebugLog.e("获取网络绑定历史列表失败 code=" + code);
								TipsUtils.toast(
										getApplicationContext(),
										ErrorCode.getErrorCode(
												getApplicationContext(), code));
							}
							// 1111将云端设备自动添加进本地
							for (MyCouldDevice device : mMyCouldDevice) {
								// Each server device not yet in the local DB is inserted under
								// userId with the default name, so it shows up in the local list
								// next time.
								String deviceid = device.getDeviceid();
								com.dorlatix.packetloss.entity.Device searchDevice = null;
								searchDevice = dbUtils.queryHas(deviceid);
								if (searchDevice == null) {
									dbUtils.insert(new Device(deviceid,
											"AtBag", userId,
											true, false));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							DebugLog.e("获取网络绑定历史列表失败 " + e.getMessage());
						}
						// 数据适配器
						if (mMyCouldDevice != null && mMyCouldDevice.size() > 0) {
							adapter.setList(mMyCouldDevice);
						} else {
							//1111数据库有数据云端没有
							adapter.setList(convertDeviceToCouldDevice(dbUtils.queryForNumber(userId)));
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// No network or no response: the adapter falls back to the local devices
						// with status "1".
						DebugLog.e(error.getMessage());
						//1111没网或者没数据
						adapter.setList(convertDeviceToCouldDevice(dbUtils.queryForNumber(userId)));
					}

				}) {

			/**
			 * 重写getHeaders，设置请求头
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", mMyApplication.getRawCookies());
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				try {
					String str = new String(response.data, "UTF-8");
					return Response.success(str,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				}
			}
		};
		mQueue.add(stringRequest);
	}

	// 众寻设置适配器
	class MyDeviceAdapter extends MyBaseAdapter<MyCouldDevice> {

		/**
		 * Holds the most recent confirmation dialog opened from any row.
		 */
		TipsDialog open;

		public MyDeviceAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored, so the listeners,
			// tag and background set below never carry over to another item.
			convertView = getLayoutInflaterView(R.layout.item_device_reportsearch_list);
			TextView tv_device_address = (TextView) convertView
					.findViewById(R.id.tv_device_address);
			TextView tv_device_name = (TextView) convertView
					.findViewById(R.id.tv_device_name);
			final Button bt_device_find = (Button) convertView
					.findViewById(R.id.tv_device_find);
			// 数据处理
			final MyCouldDevice item = getItem(position);
			if (item != null) {
				// 获取地址 item_设备id 设备地址 三个状态
				final String deviceAddress = item.getDeviceid();
				tv_device_address.setText(deviceAddress);
				tv_device_name.setText(item.getDeviceName());
				// Throws NumberFormatException if the status is not numeric. A value other than 1,
				// 2 or 3 keeps the layout's default text and background, and its button click does
				// nothing.
				final int devicelostStatus = Integer.parseInt(item.getStatus().trim());
				if (devicelostStatus == 1) {
					bt_device_find.setText(getString(R.string.report_search_open));
					convertView.setBackgroundColor(color_touming);
				} else if (devicelostStatus == 2) {
					bt_device_find.setText(getString(R.string.report_search_cancle));
					convertView.setBackgroundColor(color_lost);
				} else if (devicelostStatus == 3) {
					bt_device_find.setText(getString(R.string.report_search_open));
					convertView.setBackgroundColor(color_finded);
				}
				// The status travels on the button's tag so the click handler reads it from the
				// view that was clicked.
				bt_device_find.setTag(devicelostStatus);
				// A search-process request goes out each time a row is drawn, so maps is refreshed
				// whenever the list redraws.
				requestSearchProcess(item, convertView);
				// 寻宝
				bt_device_find.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Status 2 asks to cancel the search and 1 or 3 asks to start one; only
						// the right button sends the request, and the left button does nothing
						// here.
						int tag_status = (Integer)((Button) v).getTag();
						// 判断寻回状态
						if (tag_status == 2) {
							// 丢失 取消
							open = new TipsDialog(
									MyReportSearchActivity.this,
									getString(R.string.report_search_will_cancle), 
									getString(R.string.report_search_no), 
									getString(R.string.report_search_yes));
							open.show(new ButtonClickInterface() {

								@Override
								public void rightButtonClick() {
									requestReportsearch(deviceAddress,(View)v.getParent(),false);
								}

								@Override
								public void leftButtonClick() {

								}
							});
						} else if (tag_status == 1 || tag_status == 3) {
							// 启动 寻回
							open = new TipsDialog(
									MyReportSearchActivity.this,
									getString(R.string.report_search_send), 
									getString(R.string.report_search_no),
									getString(R.string.report_search_yes));
							open.show(new ButtonClickInterface() {

								@Override
								public void rightButtonClick() {
									requestReportsearch(deviceAddress,(View)v.getParent(),true);
								}

								@Override
								public void leftButtonClick() {
									
								}
							});
						}
					}
				});
				// 进入地图显示寻宝负载
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only a status-3 row opens the map, and only after maps has a location
						// for it. Latitude and longitude are parsed from strings, and an empty
						// value from optString makes parseDouble throw.
						if (item != null && devicelostStatus == 3) {
							// 寻回成功 进入地图显示寻宝负载
							com.dorlatix.packetloss.entity.Process process = maps.get(item.getDeviceid());
							if (process != null) {
								double mLatitude = Double.parseDouble(process.getLatitude());
								double mLongitude = Double.parseDouble(process.getLongitude());
								//1111进入地图
								Intent intent = new Intent(MyReportSearchActivity.this, ReportSearchMapActivity.class);
								intent.putExtra("mLatitude", mLatitude);
								intent.putExtra("mLongitude", mLongitude);
								startActivity(intent);
							} 
						} 
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Wraps local devices as rows with status "1", using the stored address as id and the local
	 * name.
	 */
	private List<MyCouldDevice> convertDeviceToCouldDevice(List<Device> queryAll) {
		List<MyCouldDevice> mMyCouldDevices = new ArrayList<MyCouldDevice>();
		for (int i = 0; i < queryAll.size(); i++) {
			
			Device device = queryAll.get(i);
			MyCouldDevice mDevice = new MyCouldDevice(device.getDeviceAddress(), "1", device.getDeviceName());
			mMyCouldDevices.add(mDevice);
		}
		return mMyCouldDevices;
	}

	@Override
	protected void onDestroy() {
		// Stopping the queue halts its dispatchers, so queued requests are not processed after the
		// activity is gone.
		mQueue.stop();
		super.onDestroy();
	}
}
