/*
 * Lists the stored loss records for the current user's BLE device, each with its address, time and
 * MAC. onCreate finds the list view, then initData sets up the DB helper and adapter and starts a
 * background query whose result fills the adapter. initEvent then attaches the item click, which
 * toasts the address and opens GaodeMapActivity at that record's coordinates. Pressing back or
 * tapping the title's back icon opens the map screen with a fade instead of only closing this one.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.adapter.MyBaseAdapter;
import com.dorlatix.packetloss.entity.PointLocation;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.LocationDBUtils;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RecordActivity extends BaseActivity {
	
	private LocationDBUtils mLocationDBUtils;
	private ListView lv_record;
	private LostLocationAdapter mLostLocationAdapter;
	/**
	 * Turns a millisecond timestamp into a date with Chinese unit labels; it is used only in
	 * getView on the main thread.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
	
	
	@Override
	protected void onApplication(MyApplication application) {
		application.addActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		
		setTitle(getString(R.string.map_lost));
		getLeftView(true, R.drawable.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The order matters: initData calls setAdapter on lv_record, which initUI must find first,
		// and the click listener reads the adapter that initData creates.
		initUI();
		initData();
		initEvent();
	}

	private void initEvent() {
		lv_record.setOnItemClickListener(listener);
	}
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PointLocation item = mLostLocationAdapter.getItem(position);
			if (item != null) {
				TipsUtils.toast(getApplicationContext(), item.getLostAddress());
				Intent data = new Intent(RecordActivity.this,GaodeMapActivity.class);
				// Latitude and longitude go in one string joined by '&', latitude first.
				data.putExtra("LatLng",item.getLostLatitude()+"&"+item.getLostLongitude());
				startActivity(data);
			} 
			
		}
	};

	@Override
	public void onBackPressed() {
		//跳转至地图界面
		Intent data = new Intent(this,GaodeMapActivity.class);
		startActivity(data);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void initData() {
		mLocationDBUtils = new LocationDBUtils(getApplicationContext());
		
		//找到ListView通过adapter初始化
		mLostLocationAdapter = new LostLocationAdapter(this);
		lv_record.setAdapter(mLostLocationAdapter);
		
		String currentUserBleMacAddress = getMyApplication().getCurrentUserBleMacAddress();
		// The query runs only for a non-empty address; otherwise the list stays empty and only an
		// error is logged.
		if(currentUserBleMacAddress != null && currentUserBleMacAddress.length() > 0) {
			new LostLocationAsyncTask().execute(currentUserBleMacAddress);
		}else {
			DebugLog.e("currentUserBleMacAddress==null&0");
		}
	}

	private void initUI() {
		lv_record = (ListView) findViewById(R.id.lv_record);
	}

	/**
	 * 查询异步任务
	 */
	private class LostLocationAsyncTask extends AsyncTask<String, Void, List<PointLocation>> {

		@Override
		protected List<PointLocation> doInBackground(String... params) {
			// Runs the DB query off the main thread for the address passed to execute.
			return mLocationDBUtils.queryForAddress(params[0],0);
		}

		@Override
		protected void onPostExecute(List<PointLocation> result) {
			// Runs on the main thread, so the adapter can be updated directly.
			mLostLocationAdapter.setList(result);
			DebugLog.i("遗失记录("+result.size() + ")");
			super.onPostExecute(result);
		}
		
	}

	/**
	 * 遗失记录适配器
	 */
	private class LostLocationAdapter extends MyBaseAdapter<PointLocation> {
		  
		public LostLocationAdapter(Context context) {
			super(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//1.得到View
			ViewHolder holder;
			// Row views are reused: the three TextViews are looked up once per new view and kept
			// in a ViewHolder stored as the view's tag.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflaterView(R.layout.item_device_lost_list);
				holder.tv_device_lost_address = (TextView)convertView.findViewById(R.id.tv_device_lost_address);
				holder.tv_device_lost_time = (TextView)convertView.findViewById(R.id.tv_device_lost_time);
				holder.tv_device_mac = (TextView)convertView.findViewById(R.id.tv_device_mac);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//2.根据position得到数据
			PointLocation item = getItem(position);
			
			//3.把数据设置给View
			holder.tv_device_lost_address.setText(item.getLostAddress());
			
			String lostTime = item.getLostTime();
			// The stored time is expected to be epoch milliseconds as a string; a null or
			// non-numeric value shows the unknown-time text instead.
			try {
				long time = Long.parseLong(lostTime);
				lostTime = format.format(new Date(time));
			} catch (Exception e) {
				//未知时间
				lostTime = getString(R.string.unknown_time);
			}
			
			holder.tv_device_lost_time.setText(lostTime);
			holder.tv_device_mac.setText(item.getDeviceMacAddress());
			return convertView;
		}
		
		class ViewHolder {
			public TextView tv_device_lost_address;
			public TextView tv_device_mac;
			public TextView tv_device_lost_time;
		}
		
	}
	
}
