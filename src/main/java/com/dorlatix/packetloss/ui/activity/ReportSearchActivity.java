/*
 * Shows a switch for the people-finding feature and opens two other screens. The switch state is
 * kept as the boolean preference "ll_people_find_switch", which defaults to true. The label, its
 * colour and the icon are drawn by initSwitchText, which is always passed the opposite of the
 * stored value.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.utils.PreferencesUtils;

/**
 * 报警，是否开启寻人
 * 
 * 
 */
public class ReportSearchActivity extends Activity implements View.OnClickListener {

	private TextView tv_people_find_switch;
	private ImageView iv_search;

	private boolean find_switch;

	private MyApplication mMyApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_people_find);

		mMyApplication = (MyApplication) getApplication();

		initUI();
		initEvent();

		// The screen renders the negated value. With the default true, initSwitchText(false) shows
		// report_search_close in orange with icon ic_t_search_b.
		find_switch = PreferencesUtils.getBoolean(getApplicationContext(), "ll_people_find_switch", true);
		initSwitchText(!find_switch);
	}

	private void initUI() {
		tv_people_find_switch = (TextView) findViewById(R.id.tv_people_find_switch);
		iv_search = (ImageView) findViewById(R.id.iv_search);
	}

	private void initEvent() {
		findViewById(R.id.iv_base_title_left).setOnClickListener(this);
		findViewById(R.id.ll_chuwuxiang).setOnClickListener(this);
		findViewById(R.id.ll_people_find_switch).setOnClickListener(this);
		findViewById(R.id.ll_send_reportsearch).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_base_title_left:

			finish();

			break;
		case R.id.ll_people_find_switch:

			// Renders with the old value before flipping it, which keeps to the negated-value
			// rule. For example, if the stored value is true, initSwitchText(true) is called and
			// then false is saved.
			initSwitchText(find_switch);

			find_switch = !find_switch;

			PreferencesUtils.putBoolean(getApplicationContext(), "ll_people_find_switch", find_switch);

			break;
		case R.id.ll_send_reportsearch:

			startActivity(new Intent(this, MyReportSearchActivity.class));

			break;
		case R.id.ll_chuwuxiang:
			startActivity(new Intent(this, BoxDetilsActivity.class));
			break;

		default:

			break;
		}
	}

	/**
	 * The parameter hides the field of the same name, so only the argument decides what is shown.
	 */
	private void initSwitchText(boolean find_switch) {
		tv_people_find_switch.setText(find_switch ? R.string.people_finds : R.string.report_search_close);
		tv_people_find_switch.setTextColor(find_switch ? getResources().getColor(R.color.black2) : getResources()
				.getColor(R.color.orange));
		iv_search.setImageResource(find_switch ? R.drawable.ic_t_search_a : R.drawable.ic_t_search_b);

	}

}
