/*
 * Screen that shows the OTA layout under its title string, registers itself with the application
 * in onApplication, and finishes when the back icon on the left is tapped.
 */
package com.dorlatix.packetloss.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.dorlatix.packetloss.R;

public class OTAActivity extends BaseActivity {

	@Override
	protected void onApplication(MyApplication application) {
		application.addActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ota);
		setTitle(R.string.ota_title);
		getLeftView(true, R.drawable.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
}
