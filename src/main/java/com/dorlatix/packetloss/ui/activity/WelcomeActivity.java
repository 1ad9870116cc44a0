/*
 * Shows a splash image, then after two seconds routes the user from saved preferences. Stored
 * credentials go straight to MainActivity. Otherwise a one-time image guide runs before
 * LoginActivity, or LoginActivity opens directly once the guide is done. The guide flag is written
 * only when the user taps the entry button on the last guide page.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.view.DZViewPager;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

	private DZViewPager viewPager;
	private List<View> views;
	private ImageView iv_home;
	/**
	 * Guide pages in display order; one inflated page is appended after them.
	 */
	private int[] images = { R.drawable.w_1, R.drawable.w_2, R.drawable.w_3,R.drawable.w_4 };

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		viewPager = (DZViewPager) findViewById(R.id.viewPager);
		iv_home = (ImageView) findViewById(R.id.iv_home);

		// The delayed post keeps the splash image on screen for 2000 ms before any routing
		// happens.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doData();
			}
		}, 2000);

	}

	private void doData() {
		String userId = PreferencesUtils.getString(
				getApplicationContext(), "user_id");
		String userPsw = PreferencesUtils.getString(
				getApplicationContext(), "user_psw");

		boolean isFirstStart = PreferencesUtils.getBoolean(this,
				"isFirstStart", false);

		// Credentials count only when the stored id has exactly 11 characters and the password at
		// least 6; for example, a 10-character id falls through to the guide or login path.
		if (userId != null && userPsw != null && userId.length() == 11 && userPsw.length() >= 6) {
			startActivity(new Intent(this, MainActivity.class));
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			finish();
		} else {
			// The flag defaults to false when it was never stored, so a fresh install sees the
			// guide; once it is true, login opens at once.
			if (!isFirstStart) {
				iv_home.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);

				views = new ArrayList<View>();

				for (int i = 0; i < images.length; i++) {
					ImageView img = new ImageView(this);
					img.setImageResource(images[i]);
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					views.add(img);
				}

				// The last page comes from a layout and holds the iv_into button that ends the
				// guide.
				View last = getLayoutInflater().inflate(
						R.layout.view_last_welcome, null);
				views.add(last);

				viewPager.initViewData(views);

				last.findViewById(R.id.iv_into).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PreferencesUtils.putBoolean(
										WelcomeActivity.this, "isFirstStart",
										true);

								start();
							}

						});
			} else {
				start();
			}
		}
	}

	private void start() {
		startActivity(new Intent(this, LoginActivity.class));
		
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// finish removes the welcome screen so that Back does not return to it.
		finish();
	}

}
