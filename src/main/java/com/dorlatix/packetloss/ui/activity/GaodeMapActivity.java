/*
 * Shows a 2D map of the device's position and draws a track of points recorded while an alarm
 * session runs. A print-point broadcast starts or stops a session; while it runs, the handler loop
 * keeps restarting a location request, and each fix is drawn as a polyline vertex with a circle
 * and marker, queued for saving and, depending on the alarm ids, reported to the server. On stop
 * or Bluetooth disconnect, a background task replaces the stored track in the local database with
 * the queued points. When the intent brings no coordinates, the last disconnect position and the
 * stored track are loaded from the database, and the track is fetched from the server if none is
 * stored.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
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
import com.dorlatix.packetloss.entity.PointLocation;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.LocationDBUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;
import com.dorlatix.packetloss.utils.UserUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles taps on the title-bar back, stop and history buttons and on the start and stop controls.
 */
public class GaodeMapActivity extends Activity implements View.OnClickListener {
	private static final int REQUESTCODE_GET_LOST_LOCATION = 10;
	/**
	 * These two codes form a loop: a request schedules a reset 5 s later, and a reset stops
	 * location and sends a request again at once.
	 */
	private static final int REQUESTLOCATIONDATA = 2;
	private static final int RESETLOCATIONDATA = 3;
	private TextView lost_history;
	/**
	 * Created lazily by startLocation or by the location source's activate, and set back to null
	 * by stopLocation and deactivate, so the next start builds a fresh instance.
	 */
	private LocationManagerProxy mAMapLocationManager;//gaode定位
	private BitmapDescriptor mBleMarker;
	private BitmapDescriptor mSosMarker;
	/**
	 * addMarker holds the single disconnect marker; sosMarker and addPolyline are replaced each
	 * time a track point is drawn.
	 */
	private Marker addMarker;
	private Marker sosMarker;
	private Polyline addPolyline;
	private AMap aMap;
	private MapView mapView;
	/**
	 * True while a recording session runs; it enables recording in the location listener and makes
	 * a repeated start broadcast do nothing.
	 */
	private boolean isStarting;
	private LocationDBUtils mLocationDBUtils;
	private MyApplication mMyApplication;
	private RequestQueue mQueue;
	private String deviceMacAddress;
	private GaodeMapActivity context;
	/**
	 * When true, startRecordPath appends points to mPointLocationList. Replays of stored or server
	 * tracks set it false so those points are not saved again.
	 */
	private boolean mShouldSave;
	private TextView tv_base_title_stop;
	private View tv_base_title_line;
	private int linecolor =  0xAAF06292;
	private int fillColor = 0xAAE91E63;//圆圈里面的颜色
	private int strokeColor = Color.WHITE;//圆圈周围线的颜色
	/**
	 * Built on the thread that constructs the activity, so its messages run on the main thread
	 * alongside the map callbacks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REQUESTLOCATIONDATA:
				DebugLog.i("重新请求打点");
				startLocation();
				// Removing any pending reset first keeps a single reset timer, even if two
				// requests arrive close together.
				removeMessages(RESETLOCATIONDATA);
				sendEmptyMessageDelayed(RESETLOCATIONDATA, 5000);
				break;
			case RESETLOCATIONDATA:
				DebugLog.i("停止,再重新请求打点");
				// Each 5-second cycle tears the manager down and builds a new one. The loop runs
				// until stopPrint, the stop button or onDestroy removes both message codes.
				stopLocation();
				sendEmptyMessage(REQUESTLOCATIONDATA);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Sent with each report: 1 for an sos session, 2 for qiangbao. It stays 0 until a start
	 * broadcast sets it, and keeps its last value when the stored type matches neither.
	 */
	private int status = 0;
	/**
	 * Id the server returned for this session; each print-point broadcast resets it to 0, and
	 * requestReportalarm fills it in from the response.
	 */
	private int alarm_id = 0;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "com.dorlatix.packetloss.intent.action.ACTION_ASYNC_SEND_PRINT_POINT":
				String hex = intent.getStringExtra("hex");
				// Element 0 is compared with the print-point header and element 1 is read as the
				// state code.
				String[] hexHeadAndEnd = UserUtils.getHexHeadAndEnd(hex);
				if ("8001030701".equals(hexHeadAndEnd[0])) {//打点
					alarm_id=0;
					// If the stored type is neither qiangbao nor sos, the raw stored string is
					// used as the toast label.
					String type = PreferencesUtils.getString(getApplicationContext(), "type", "");
					if (type.equalsIgnoreCase("qiangbao")) {
						type = context.getString(R.string.map_qingbao);
						status = 2;
					} else if (type.equalsIgnoreCase("sos")) {
						type = context.getString(R.string.map_sos);
						status = 1;
					}
					String state = hexHeadAndEnd[1];
					// State 01 starts a session only when none is running, 00 stops it, and any
					// other state is ignored.
					if ("01".equals(state)) {//开始打点
						if (!isStarting) {
							startPrint(type);
						}
					} else if ("00".equals(state)) {
						stopPrint(type);
					}
					System.out.println("type=" + type);
				}
				break;
			case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED"://蓝牙断开时保存轨迹
				// Runs even when the list is empty, in which case the task deletes the stored
				// track and inserts nothing.
				new LocationSaveAsyncTask().execute(mPointLocationList);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * True when the activity was opened with coordinates; the back button then finishes instead of
	 * opening MainActivity.
	 */
	boolean isPeopleFind = false;
	
	/**
	 * While true, location callbacks are ignored and setBleDisconnectToMapLocation does nothing.
	 * It is set after a position passed by intent is shown and cleared in onPause.
	 */
	private boolean isFind= false;
	/**
	 * The map calls activate and deactivate. activate keeps the listener that draws the blue dot,
	 * which onLocationChanged needs before it handles any fix.
	 */
	private LocationSource locationSource = new LocationSource() {

		@Override
		public void deactivate() {
			mListener = null;
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(aMapLocationListener);
				mAMapLocationManager.destroy();
			}
			mAMapLocationManager = null;
		}

		@Override
		public void activate(OnLocationChangedListener listener) {
			mListener = listener;
			// A manager already created by startLocation is reused here, so its registration stays
			// in place.
			if (mAMapLocationManager == null) {
				mAMapLocationManager = LocationManagerProxy.getInstance(context);
				mAMapLocationManager.requestLocationData(
						"lbs", -1, 10, aMapLocationListener);
			}
		}
	};
	/**
	 * 打点
	 */
	AMapLocationListener aMapLocationListener = new AMapLocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			DebugLog.i("打点之onStatusChanged");
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			DebugLog.i("打点之onProviderEnabled=" +provider);
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			DebugLog.i("打点之onProviderDisabled=" +provider);
		}
		
		// Only the AMapLocation overload below acts on fixes.
		@Override
		public void onLocationChanged(Location location) {
			
		}
		
		// Draws the current position and, during a session, records a track point and stops
		// location so each request gives one fix.
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			DebugLog.i("打点之onLocationChanged=");
			if (isFind) {
				DebugLog.i("打点之isFind");
				return;
			}
			// Without the map listener, which is only set by activate, no fix is shown or
			// recorded.
			if (mListener != null && aLocation != null) {
				// Fixes with any nonzero error code are dropped.
				if (aLocation.getAMapException().getErrorCode() == 0) {
					mListener.onLocationChanged(aLocation);// 显示系统小蓝点

					// Stored as latitude&longitude, for example "31.2&121.5", which initLastLatng
					// reads back on the next launch.
					PreferencesUtils.putString(getApplicationContext(), "LatLng", aLocation.getLatitude() + "&" + aLocation.getLongitude());

					if (isStarting) {//打点时
						DebugLog.i("打点"+aLocation.getAddress()+","+ aLocation.getLatitude() +"," + aLocation.getLongitude());
						// Trace: startPrint sets lastAlarm_id to -1 and the broadcast sets
						// alarm_id to 0, so the first fix reports with id 0 and lastAlarm_id
						// becomes 0. Later fixes skip reporting until the server returns an id,
						// say 57. After that, 0 differs from 57 on every fix, so each fix is
						// reported with 57.
						if (lastAlarm_id != alarm_id) {//如果和上次打点不一样的话
							DebugLog.e("之前:"+"alarm_id="+alarm_id);
							requestReportalarm(alarm_id, mMyApplication.getId(), aLocation.getLongitude(), aLocation.getLatitude(), aLocation.getAddress(),status);
							if (lastAlarm_id != 0) {
								lastAlarm_id = alarm_id;
								DebugLog.e("定位比上传轨迹过快!导致0上传2次,lastAlarm_id="+lastAlarm_id);
							}
						}
						// The point is drawn and queued whether or not a report was sent.
						startRecordPath(new PointLocation(deviceMacAddress, aLocation.getAddress(), aLocation.getLatitude(),
								aLocation.getLongitude(), String.valueOf(System.currentTimeMillis()), 1),false);//定位一次画一点
						// Ends this request; the handler loop starts the next one.
						stopLocation();
					}
					
				} 
			}
		}
	};

	/**
	 * -1 is the value startPrint sets before each session, so it differs from the alarm_id of 0
	 * that the broadcast sets.
	 */
	private int lastAlarm_id=-1;
	
	/**
	 * 开始定位startLocation
	 */
	public void startLocation() {
		DebugLog.e("开始定位startLocation");
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationData(
					"lbs", -1, 10, aMapLocationListener);
			DebugLog.i("开始定位mAMapLocationManager == null" );
		} else {
			DebugLog.i("开始定位mAMapLocationManager !!!= null" );
			// Removing the listener first keeps it from being registered twice on the same
			// manager.
			mAMapLocationManager.removeUpdates(aMapLocationListener);
			mAMapLocationManager.requestLocationData(
					"lbs", -1, 10, aMapLocationListener);
		}

	}
	/**
	 * registReceiver
	 */
	private void registReceiver() {
		DebugLog.i("registReceiver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dorlatix.packetloss.intent.action.ACTION_ASYNC_SEND_PRINT_POINT");
		intentFilter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * 停止打点
	 */
	private void stopPrint(String type) {
		handler.removeMessages(REQUESTLOCATIONDATA);
		handler.removeMessages(RESETLOCATIONDATA);
		TipsUtils.toast(getApplicationContext(), type + getString(R.string.map_stop_print));
		stopRecordPath();
		// Cleared after stopRecordPath has already handed the list to the save task.
		mShouldSave = false;
		isStarting = false;
	}
	/**
	 * 开始打点
	 */
	private void startPrint(String type) {
		TipsUtils.toast(getApplicationContext(), type + getString(R.string.map_start_print));
		mShouldSave = true;
		lastAlarm_id=-1;
		poinList.clear();
		mPointLocationList.clear();
		clearAllPoint();
		DebugLog.i("清除位置集合");
		isStarting = true;
		aMap.invalidate();
		// Stops any running request so the handler's request starts from a fresh manager.
		stopLocation();//开始打点之前应该是停止定位
		handler.sendEmptyMessage(REQUESTLOCATIONDATA);
		tv_base_title_stop.setVisibility(View.VISIBLE);
		tv_base_title_line.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes each circle from the map before emptying the list, since clearing the list alone
	 * would leave them drawn.
	 */
	private void clearAllPoint() {
		int size = mCircles.size();
		for (int i = 0; i < size; i++) {
			Circle circle = mCircles.get(i);
			circle.remove();
		}
		mCircles.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_location);
		
		mMyApplication = (MyApplication) getApplication();
		mQueue = Volley.newRequestQueue(getApplicationContext());
		context = this;
		mBleMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_disconnect);
		mSosMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_sos_or_qiang);
		mapView = (MapView) findViewById(R.id.myMapView);
		// 此方法必须重写
		mapView.onCreate(savedInstanceState);
		printHistoryPoint = true;
		// initMaps runs only when the map is first obtained.
		if (aMap == null) {
			aMap = mapView.getMap();
			initMaps();
		}
		
		initUI();
		initEvent();
		registReceiver();
		Intent intent = getIntent();
		if (intent != null) {
			double mLatitude = intent.getDoubleExtra("mLatitude", 0);
			double mLongitude = intent.getDoubleExtra("mLongitude", 0);
			// Missing extras default to 0, so 0 + 0 is not above 0 and initData runs. Any pair
			// whose sum is zero or less, such as 10 and -20, is handled the same way.
			if (mLatitude + mLongitude > 0) {
				isPeopleFind = true;
				// The marker is drawn before isFind is set because setBleDisconnectToMapLocation
				// does nothing once isFind is true.
				setBleDisconnectToMapLocation(new LatLng(mLatitude, mLongitude), true);
				isFind = true;
			} else {
				initData();
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		// Lets location callbacks act again after a position view is left.
		isFind = false;
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		printHistoryPoint = false;
		if (intent != null) {
			double mLatitude = intent.getDoubleExtra("mLatitude", 0);
			double mLongitude = intent.getDoubleExtra("mLongitude", 0);
			
			if (mLatitude + mLongitude > 0) {
				isPeopleFind = true;
				setBleDisconnectToMapLocation(new LatLng(mLatitude, mLongitude), true);
				isFind = true;
			} else {
				String mLatLngString = intent.getStringExtra("LatLng");
				if (mLatLngString != null && mLatLngString.contains("&")) {
					// A malformed string is ignored, and no marker is drawn.
					try {
						String[] lalo = mLatLngString.split("&");
						LatLng mLatLng = new LatLng(Double.parseDouble(lalo[0]), Double.parseDouble(lalo[1]));
						setBleDisconnectToMapLocation(mLatLng, true);
					} catch (Exception e) {
					}
				} else if (!isStarting) {
					initData();
					DebugLog.w("initData");
				}
			}
		}
		super.onNewIntent(intent);
	}
	private void initEvent() {
		lost_history.setOnClickListener(this);
		findViewById(R.id.iv_base_title_left).setOnClickListener(this);
		tv_base_title_stop.setOnClickListener(this);
		
	}

	/**
	 * Needs a non-empty MAC address. It starts two queries: type 0 for the last disconnect
	 * position and type 1 for the stored track.
	 */
	private void initData() {
		deviceMacAddress = ((MyApplication) getApplication()).getCurrentUserBleMacAddress();
		if (deviceMacAddress != null && deviceMacAddress.length() > 0) {
			if (mLocationDBUtils == null) {
				mLocationDBUtils = new LocationDBUtils(getApplicationContext());
			}
			new LocationAsyncTask(0).execute(new String[]{deviceMacAddress});
			new LocationAsyncTask(1).execute(new String[]{deviceMacAddress});
		}else {
			DebugLog.e("deviceMacAddress==null");
		}
	}
	/**
	 * The stop button and its divider stay hidden until startPrint shows them.
	 */
	private void initUI() {
		lost_history = (TextView) findViewById(R.id.tv_base_title_right);
		tv_base_title_stop = (TextView) findViewById(R.id.tv_base_title_stop);
		tv_base_title_line = findViewById(R.id.tv_base_title_line);
		tv_base_title_stop.setVisibility(View.GONE);
		tv_base_title_line.setVisibility(View.GONE);
	}
	/**
	 * 初始化地图
	 */
	private void initMaps() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(android.graphics.Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(50, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);

		// Only a zh locale gets zh_cn; every other locale uses en.
		String language = Locale.getDefault().getLanguage();
		switch (language) {
		case "zh":
			aMap.setMapLanguage("zh_cn");
			break;
		default:
			aMap.setMapLanguage("en");
			break;
		}
		aMap.setLocationSource(locationSource);// 设置定位监听
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(true);// 显示默认的定位按钮
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setScaleControlsEnabled(true);
		
		aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置

		// initMaps is only called from onCreate, before isFind can be set, so the camera always
		// starts at the last stored fix.
		if (!isFind) {
			initLastLatng();
		}
	}

	/**
	 * 得到防拾轨迹gaode地图
	 * 
	 * @param user_id
	 */
	public void requestGetalarmtrack(final int user_id) {
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://203.0.113.10:9527/?service=retrieve.getalarmtrack",
		new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugLog.i("----requestGetalarmtrack=" + response);
				JSONObject jbdata;
				try {
					jbdata = new JSONObject(response).getJSONObject("data");
					// code is only logged; the track is drawn whenever info contains it.
					int code = jbdata.getInt("code");
					if (code == 0) {
						DebugLog.i("得到轨迹成功");
					}
					JSONObject info = jbdata.getJSONObject("info");
					if (info.has("track")) {
						JSONArray track = info.getJSONArray("track");
						mShouldSave = false;
						for (int i = 0; i < track.length(); i++) {
							JSONObject t = track.getJSONObject(i);
							String latitude = t.optString("latitude");
							String longitude = t.optString("longitude");
							String lostTime = t.optString("track_time");
							String status = t.optString("status");
							DebugLog.i(status.equals("1")?"是SOS轨迹":"是防抢轨迹");
							PointLocation pointLocation = new PointLocation(deviceMacAddress,
									null, Double.parseDouble(latitude), Double.parseDouble(longitude), lostTime, 1);
							startRecordPath(pointLocation,false);
						}
						mShouldSave = true;
						mapView.invalidate();
						return;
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
			protected Map<String, String> getParams()throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", user_id+"");
				return params;

			}

			// 请求头带上cookie
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", mMyApplication.getRawCookies());
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> resp = null;
				try {
					String str = new String(response.data, "UTF-8");
					resp = Response.success(str,HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					resp = Response.error(new ParseError(e));
				}
				return resp;
			}
		};
		mQueue.add(stringRequest);

	}

	/**
	 * For example "31.2&121.5" centres the camera there at zoom 20. A missing or unparsable value
	 * only zooms by 20.
	 */
	private void initLastLatng() {
		CameraUpdate cu;
		String mLatLngString = PreferencesUtils.getString(getApplicationContext(), "LatLng");
		if (mLatLngString != null && mLatLngString.contains("&")) {
			try {
				String[] lalo = mLatLngString.split("&");
				cu = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lalo[0]), Double.parseDouble(lalo[1])), 20f);
				
			} catch (Exception e) {
				cu = CameraUpdateFactory.zoomBy(20f);
			}
		} else {
			cu = CameraUpdateFactory.zoomBy(20f);
		}
		aMap.moveCamera(cu);
	}
	
	/**
	 * Keeps a single disconnect marker, replacing the previous one, and does nothing while isFind
	 * is true.
	 */
	private void setBleDisconnectToMapLocation(LatLng mLatLng, boolean moveToCenter) {
		
		if (!isFind) {
			if (moveToCenter) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mLatLng, 20f);
				aMap.animateCamera(cameraUpdate);
			}
			MarkerOptions mMarker = new MarkerOptions().icon(mBleMarker).position(mLatLng);
			if (addMarker != null) {
				addMarker.remove();
			}
			addMarker = aMap.addMarker(mMarker);
		}
	}

	boolean printHistoryPoint ;
	/**
	 * The map view keeps its own state and needs these calls forwarded to it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 此方法必须重写
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		handler.removeMessages(REQUESTLOCATIONDATA);
		handler.removeMessages(RESETLOCATIONDATA);
		stopLocation();
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * 停止定位
	 */
	public void stopLocation() {
		DebugLog.e("停止定位stopLocation");
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(aMapLocationListener);
			mAMapLocationManager.destroy();
			mAMapLocationManager = null;
		}
	}

	int printNum = 0;
	/**
	 * One circle per drawn point; clearAllPoint removes them.
	 */
	private LinkedList<Circle> mCircles = new LinkedList<Circle>();
	/**
	 * Holds every vertex. The polyline is rebuilt from the whole list on each new point, so the
	 * cost grows with the track length.
	 */
	private LinkedList<LatLng> poinList = new LinkedList<LatLng>();//添加的一系列点集合
	private LinkedList<PointLocation> mPointLocationList = new LinkedList<PointLocation>();//保存的点库集合
	/**
	 * 开始画轨迹
	 * @param mPointLocation
	 */
	public void startRecordPath(PointLocation mPointLocation, boolean moveToCenter) {
		if (addPolyline != null) {
			addPolyline.remove();
		}
		if (sosMarker != null) {
			sosMarker.remove();
		}
		LatLng latLng = new LatLng(mPointLocation.getLostLatitude(), mPointLocation.getLostLongitude());
		DebugLog.e(latLng.toString());
		if (moveToCenter) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 20f);
			aMap.animateCamera(cameraUpdate);
		}
		poinList.add(latLng);
		
		PolylineOptions mPolyline = new PolylineOptions().color(linecolor).width(3f)
					.addAll(poinList);
			addPolyline = aMap.addPolyline(mPolyline );
		CircleOptions mCircle = new CircleOptions().center(latLng).radius(0.8)
				.fillColor(fillColor)
				.strokeColor(strokeColor)
				.strokeWidth(1);
		mCircles.add(aMap.addCircle(mCircle));

		MarkerOptions mMarker = new MarkerOptions().icon(mSosMarker).position(latLng);
		sosMarker = aMap.addMarker(mMarker);
		
		if (mShouldSave) {
			mPointLocationList.add(mPointLocation);
		}
	}

	/**
	 * Saves only when points were queued. The queue itself is handed to the task.
	 */
	public void stopRecordPath() {
		isStarting = false;
		tv_base_title_stop.setVisibility(View.GONE);
		tv_base_title_line.setVisibility(View.GONE);
		if (mPointLocationList.size() > 0) {
			new LocationSaveAsyncTask().execute(mPointLocationList);
		}
		stopLocation();
	}

	// 定位监听
	private LocationSource.OnLocationChangedListener	mListener;
	

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_base_title_left:
			onBackPressed();
			break;
		case R.id.tv_base_title_stop:
			handler.removeMessages(REQUESTLOCATIONDATA);
			handler.removeMessages(RESETLOCATIONDATA);
			stopRecordPath();
			mShouldSave = false;
			isStarting = false;
			Intent stop = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE_ZZ");
			stop.putExtra ("ByteArray",UserUtils.getStopPrintPoint());
			sendBroadcast(stop);
			break;
		case R.id.tv_base_title_right:// 点击历史防抢轨迹按钮
			Intent intent = new Intent(this, RecordActivity.class);
			startActivityForResult(intent, REQUESTCODE_GET_LOST_LOCATION);
			break;
		// The start and stop controls always use the sos label and leave status unchanged.
		case R.id.start:// 开始打点
			startPrint(getString(R.string.map_sos));
			break;
		case R.id.stop:// 结束打点
			stopPrint(getString(R.string.map_sos));
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (!isPeopleFind) {
			startActivity(new Intent(this, MainActivity.class));
			//淡入淡出
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			finish();
		}

	}

	
	
	/**
	 * 上报alarm  联网操作
	 */
	public void requestReportalarm(final int alarm_id,final int userid,final double longitude,final double latitude ,final String addr,final int status) {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://203.0.113.10:9527?service=retrieve.reportalarm",
		new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				DebugLog.i("----requestReportalarm=" + response);
				JSONObject jbdata;
				try {
					jbdata = new JSONObject(response).getJSONObject("data");
					int code = jbdata.getInt("code");
					if (code == 0) {
						DebugLog.i("上报防抢轨迹成功");
						if (jbdata.has("info")) {
							JSONObject jbinfo = jbdata.getJSONObject("info");
							if (jbinfo.has("alarm_id")) {
								GaodeMapActivity.this.alarm_id = jbinfo.optInt("alarm_id");
								DebugLog.e("alarm_id="+GaodeMapActivity.this.alarm_id);
							}
						}
					}else {
						DebugLog.e("上报防抢轨迹失败:"+ ErrorCode.getErrorCode(getApplicationContext(), code));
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
			protected Map<String, String> getParams()throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Logs the id captured when the request was built, not the field.
				DebugLog.e("put -  alarm_id="+alarm_id);
				params.put("alarm_id", alarm_id+"");
				params.put("userid", userid+"");
				params.put("status", status+"");
				params.put("longitude", longitude+"");
				params.put("latitude", latitude+"");
				params.put("track_time", System.currentTimeMillis()+"");
				params.put("addr",addr);
				return params;

			}

			// 请求头带上cookie
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", mMyApplication.getRawCookies());
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> resp = null;
				try {
					String str = new String(response.data, "UTF-8");
					resp = Response.success(str,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					resp = Response.error(new ParseError(e));
				}
				return resp;
			}
		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * Replaces the stored type 1 track for the device: it deletes the old rows, then inserts each
	 * queued point in order. Nothing happens when the MAC address is null.
	 */
	private class LocationSaveAsyncTask extends AsyncTask<LinkedList<PointLocation>, Void, Void> {

		@Override
		protected Void doInBackground(LinkedList<PointLocation>... params) {
			if (deviceMacAddress!=null) {
				boolean delete = mLocationDBUtils.delete(deviceMacAddress, 1);//防抢轨迹数据库
				LinkedList<PointLocation> linkedList = params[0];
				int size = linkedList.size();
				DebugLog.i("删除打点记录任务 = "+delete+",linkedList="+linkedList.size());
				for (int i = 0; i < size; i++) {
					PointLocation pointLocation = linkedList.get(i);
					boolean insert = mLocationDBUtils.insert(pointLocation);
					DebugLog.i("insert="+insert);
				}
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DebugLog.i("保存轨迹完毕");
			super.onPostExecute(result);
		}

	}

	//定位搜索 rType:0防拾最后位置 1防拾轨迹
	private class LocationAsyncTask extends AsyncTask<String, Void, List<PointLocation>> {

		private int recordtype;

		public LocationAsyncTask(int rType) {
			recordtype = rType;
		}

		@Override
		protected List<PointLocation> doInBackground(String... params) {
			return mLocationDBUtils.queryForAddress(params[0], recordtype);
		}

		@Override
		protected void onPostExecute(List<PointLocation> result) {
			// Expects the query to return a list, possibly empty, and never null.
			int size = result.size();
			DebugLog.e("LocationAsyncTask size=" + size);
			if (size > 0) {
				if (recordtype == 0) {//设备防抢最后位置
					PointLocation lostLocation = result.get(0);
					setBleDisconnectToMapLocation(new LatLng(
							lostLocation.getLostLatitude(),
							lostLocation.getLostLongitude()), false);
					
				} else if (recordtype == 1) {//设备防抢轨迹
					mShouldSave = false;
					for (int i = 0; i < size; i++) {
						PointLocation pointLocation = result.get(i);
						startRecordPath(pointLocation,false);
					}
					mShouldSave = true;
				}
			} else if (recordtype == 1) {//设备无防抢轨迹
				DebugLog.e("木有本地打点记录");
				requestGetalarmtrack(mMyApplication.getId());
			}
			super.onPostExecute(result);
		}

	}

}
