package com.dorlatix.packetloss.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.dorlatix.packetloss.R;

/**
 * 查看储物箱图片
 */
public class LookImageActivity extends BaseActivity {

	@Override
	protected void onApplication(MyApplication application) {
		application.addActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_image);
		setTitle(R.string.box_box);
		getLeftView(true, R.drawable.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		NetworkImageView tiv_image = (NetworkImageView) findViewById(R.id.tiv_image);
		tiv_image.setDefaultImageResId(R.drawable.ic_def_load_icon);
		tiv_image.setImageUrl(getIntent().getStringExtra("image"), new ImageLoader(Volley.newRequestQueue(getApplicationContext()), new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return null;
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
			}
		}));
	}
}
