package com.dorlatix.packetloss.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlatix.packetloss.R;

/**
 * 其他功能
 */
public class OrtherActivity extends BaseActivity {

	@Override
	protected void onApplication(MyApplication application) {
		application.addActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orther);
		setTitle(R.string.orther_title);
		getLeftView(true, R.drawable.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv_ortherdetils = (ListView) findViewById(R.id.lv_ortherdetils);
		lv_ortherdetils.setAdapter(new ArrayAdapter<String>(this, R.layout.item_orther, new String[] { getString(R.string.box_box) }));
		lv_ortherdetils.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(OrtherActivity.this, BoxActivity.class));
			}
		});
	}
}
