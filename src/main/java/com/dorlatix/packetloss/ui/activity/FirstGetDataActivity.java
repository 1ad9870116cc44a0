/*
 * Prompt screen with a back button that closes it and a button that opens SettingPlaceActivity.
 * The screen stays on the back stack underneath, so pressing back in SettingPlaceActivity returns
 * here. It registers itself with the application's activity list on creation.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorlatix.packetloss.R;

/**
 * 第一次添加定位点的时候的开启数据流量页面
 */
public class FirstGetDataActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstgetdata);
		((MyApplication) getApplication()).addActivity(this);
		//返回
		findViewById(R.id.iv_base_title_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		//马上开启
		findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(FirstGetDataActivity.this, SettingPlaceActivity.class);
				 FirstGetDataActivity.this.startActivity(intent);
				
			}
		});
	}

	
}
