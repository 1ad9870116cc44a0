/*
 * Shows an AMap 2D map centred on coordinates passed in the starting Intent and places a custom
 * marker there. The map labels follow the device language, and the location layer and gestures are
 * enabled. Each Activity lifecycle callback, plus onSaveInstanceState, is forwarded to the
 * MapView, as the map SDK requires.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.dorlatix.packetloss.R;

import java.util.Locale;

public class ReportSearchMapActivity extends Activity {

	private MapView mapView;

	/** 自定义图片的标注 */
	private BitmapDescriptor mDeviceMarker;

	private AMap aMap;
	private Marker addMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_location);

		mDeviceMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_sos_or_qiang);

		mapView = (MapView) findViewById(R.id.myMapView);
		// The MapView must receive onCreate with the saved state before getMap is used.
		mapView.onCreate(savedInstanceState);

		// In a new instance aMap is null, so the map is set up once in each onCreate.
		if (aMap == null) {
			aMap = mapView.getMap();
			initMaps();
		}

		initUI();
		initEvent();

		//根据获取的经纬度进行定位
		Intent intent = getIntent();
		if (intent != null) {
			// If an extra is missing, it defaults to 0.
			double mLatitude = intent.getDoubleExtra("mLatitude", 0);
			double mLongitude = intent.getDoubleExtra("mLongitude", 0);
			// Only a positive sum moves the map. For example, 39.9 and 116.4 give 156.3 and pass.
			// Missing extras give 0 and are skipped. A negative sum, such as -33.9 and -70.6, is
			// also skipped.
			if (mLatitude + mLongitude > 0) {
				LatLng mLatLng = new LatLng(mLatitude, mLongitude);
				setMoveToMapLocation(mLatLng, true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The map is paused before the Activity's own onPause.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	private void initEvent() {
		findViewById(R.id.iv_base_title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Hides the stop button and divider in the shared title bar, and blanks the right-hand
		// text with spaces.
		findViewById(R.id.tv_base_title_stop).setVisibility(View.GONE);
		findViewById(R.id.tv_base_title_line).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_base_title_right)).setText("        ");
	}

	private void initUI() {

	}

	/**
	 * 设置地图的样式
	 */
	private void initMaps() {

		// Any "zh" locale gets Chinese map labels. Every other language gets English.
		String language = Locale.getDefault().getLanguage();

		switch (language) {
		case "zh":
			aMap.setMapLanguage("zh_cn");
			break;

		default:
			aMap.setMapLanguage("en");
			break;
		}

		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(true);// 显示默认的定位按钮
		uiSettings.setZoomGesturesEnabled(true);// 可以放大缩小
		uiSettings.setScrollGesturesEnabled(true);// 可以移动
		uiSettings.setScaleControlsEnabled(true);// 比例尺
		// Turns on the location layer, which the location button enabled above works with.
		aMap.setMyLocationEnabled(true);// 可触发定位并显示定位层

	}

	/**
	 * 在指定位置添加标注
	 * 
	 * @param mLatLng
	 *            定位到的地方
	 * @param moveToCenter
	 *            移动到指定的位置
	 */
	private void setMoveToMapLocation(LatLng mLatLng, boolean moveToCenter) {
		if (moveToCenter) {
			// 移动地图显示到指定的位置
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mLatLng, 20);
			aMap.animateCamera(cameraUpdate);
		}

		MarkerOptions mMarker = new MarkerOptions().icon(mDeviceMarker).position(mLatLng);

		// Removes the previous marker so that at most one stays on the map.
		if (addMarker != null) {
			addMarker.remove();
		}
		addMarker = aMap.addMarker(mMarker);// 添加标记到地图上

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwards the state so the MapView can restore itself on the next onCreate.
		mapView.onSaveInstanceState(outState);
	}

}
