/*
 * Runs the registration screen. It collects a nickname, phone number, password and its
 * confirmation, and an SMS code, then checks them locally before posting them to the server
 * through a Volley queue. The code button starts a 90-second countdown that locks it and posts the
 * phone number so a code is sent. On a successful registration, the phone and password are saved
 * in preferences and returned to the caller with RESULT_OK before the screen closes. The timer and
 * queue are created in initData and released in onDestroy.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 * 
 */
public class RegistActivity extends Activity implements View.OnClickListener {
	/** 昵称 */
	private EditText et_nick_name;
	/** 电话号码 */
	private EditText et_phone;
	/** 密码 */
	private EditText et_psw;
	/** 验证码 */
	private EditText et_auth_code;
	/** 重复密码 */
	private EditText et_psw_c;
	/** 获取验证码 */
	private TextView tv_auth_code;

	/**
	 * Locks the code button after each request. It is created in initData and cancelled in
	 * onDestroy.
	 */
	private TimeCount time;

	/**
	 * Both requests share this queue. It is created in initData and stopped in onDestroy.
	 */
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);

		setTitle(R.string.regist_title);

		((MyApplication) getApplication()).addActivity(this);
		
		// initUI must run before initEvent, because initEvent attaches a listener to tv_auth_code,
		// which stays null until initUI looks it up.
		initUI();
		initEvent();
		initData();

	}

	private void initData() {
		// The timer runs for 90000 ms and ticks every 1000 ms, so the button label counts down in
		// whole seconds from about 90 to 1.
		time = new TimeCount(90000, 1000);
		mQueue = Volley.newRequestQueue(getApplicationContext());
	}

	private void initEvent() {
		tv_auth_code.setOnClickListener(this);

		findViewById(R.id.tv_regist).setOnClickListener(this);

		findViewById(R.id.iv_base_title_left).setOnClickListener(this);
	}

	private void initUI() {
		tv_auth_code = (TextView) findViewById(R.id.tv_get_auth_code);

		et_nick_name = (EditText) findViewById(R.id.et_nick_name);

		et_phone = (EditText) findViewById(R.id.et_phone);

		et_psw = (EditText) findViewById(R.id.et_psw);

		et_auth_code = (EditText) findViewById(R.id.et_auth_code);

		et_psw_c = (EditText) findViewById(R.id.et_psw_c);

	}

	/**
	 * 注册
	 * @param mobile
	 *            手机号码
	 * @param verifycode
	 *            验证码
	 * @param password
	 *            密码
	 * @param username
	 *            昵称
	 */
	public void requestUserRegister(final String mobile, final String verifycode, final String password,
			final String username) {
		String url = "https://203.0.113.10:9527?service=user.register";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugLog.i(response);
				try {
					// The reply must hold a "data" object with an integer "code". If either is
					// missing, a JSONException skips to the catch, and no message is shown.
					JSONObject jbdata = new JSONObject(response).getJSONObject("data");
					int code = jbdata.getInt("code");
					jbdata.getString("msg");

					if (code == 0) {// 注册成功
						TipsUtils.toast(getApplicationContext(), R.string.regist_ok);
						
						// Stores the phone number as user_id together with the password, then
						// hands both back to the calling activity in the result Intent.
						PreferencesUtils.putString(getApplicationContext(), "user_id", mobile);
						PreferencesUtils.putString(getApplicationContext(), "user_psw", password);
						
						Intent data = new Intent();
						data.putExtra("mobile", mobile);
						data.putExtra("password", password);
						setResult(RESULT_OK, data);

						finish();
					} else if (code == 103) {// 手机号已经注册
						TipsUtils.toast(getApplicationContext(), R.string.regist_is_registed);
					} else if (code == 102) {// 注册验证码不成功
						TipsUtils.toast(getApplicationContext(), R.string.regist_auth_error);
					} else if (code == 101) {
						TipsUtils.toast(getApplicationContext(), R.string.authcode_losttome);
					} else {
						// 其他错误提示信息
						TipsUtils.toast(getApplicationContext(), ErrorCode.getErrorCode(getApplicationContext(), code));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures are only logged, so the user sees no message.
				DebugLog.e(error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobile);
				map.put("verifycode", verifycode);
				map.put("password", password);
				map.put("username", username);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * 发送验证码
	 * @param mobile
	 *            手机号码
	 */
	public void requestSendverifycode(final String mobile) {
		String url = "https://203.0.113.10:9527?service=user.sendverifycode";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				// Code 0 means the code was sent. Any other code gives one generic failure
				// message.
				DebugLog.e("response=" + response);

				try {
					JSONObject jbdata = new JSONObject(response).getJSONObject("data");
					int code = jbdata.getInt("code");
					jbdata.getString("msg");

					if (code == 0) {
						TipsUtils.toast(getApplicationContext(), R.string.regist_auth_code_sendok);
					} else {
						TipsUtils.toast(getApplicationContext(), R.string.regist_auth_code_send_error);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Unlike registration, a network failure here is shown to the user using the
				// Volley error message.
				TipsUtils.toast(getApplicationContext(), error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobile);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {

		// All five fields are read and trimmed on every click, whichever view was tapped.
		final String username = et_nick_name.getText().toString().trim();
		final String mobile = et_phone.getText().toString().trim();
		final String password = et_psw.getText().toString().trim();
		String psw_c = et_psw_c.getText().toString().trim();
		final String verifycode = et_auth_code.getText().toString().trim();

		switch (v.getId()) {
		case R.id.iv_base_title_left:
			finish();
			break;
		case R.id.tv_get_auth_code:
			// Only the length is checked, not whether the characters are digits. For example, a
			// 10-character entry is rejected before any request is made.
			if (mobile.length() != 11) {
				TipsUtils.toast(getApplicationContext(), R.string.regist_11);
				return;
			}
			// The countdown starts before the send request and runs whatever the send result is.
			time.start();

			requestSendverifycode(mobile);

			break;
		case R.id.tv_regist:

			// The nickname is measured in GBK bytes. With the limit of 20, that allows 10 two-byte
			// Chinese characters or 20 ASCII letters. An empty nickname passes this check.
			if (getLength(username) > 20) {
				TipsUtils.toast(getApplicationContext(), R.string.regist_10_20);
				return;
			}
			if (mobile.length() != 11) {
				TipsUtils.toast(getApplicationContext(), R.string.regist_11);
				return;
			}
			// The trimmed password must be 6 to 12 characters long.
			if (password.length() < 6 || password.length() > 12) {
				TipsUtils.toast(getApplicationContext(), R.string.regist__6_12);
				return;
			}

			// The confirmation is compared after trimming, so leading or trailing spaces in either
			// field do not cause a mismatch.
			if (!psw_c.equals(password)) {
				TipsUtils.toast(getApplicationContext(), R.string.regist_psw_deff);
				return;
			}

			// The code must be exactly 4 characters long.
			if (verifycode.length()!=4) {
				TipsUtils.toast(getApplicationContext(), R.string.regist_authcode);
				return;
			}

			// 注册
			requestUserRegister(mobile, verifycode, password, username);

			break;
		}
	}

	/**
	 * Returns the byte length of value in GBK. If encoding fails, it falls back to the number of
	 * chars.
	 */
	private int getLength(String value) {
		int valueLength = 0;
		try {
			valueLength = value.getBytes("GBK").length;
		} catch (Exception e) {
			valueLength = value.length();
			e.printStackTrace();
		}

		return valueLength;
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Re-enables the button and shows the retry text once the 90 seconds run out.
			tv_auth_code.setText(R.string.regist_tryagan);
			tv_auth_code.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			tv_auth_code.setEnabled(false);
			// Integer division truncates the remaining time. For example, 45600 ms is shown as 45.
			tv_auth_code.setText(getString(R.string.regist_s_try_agan, millisUntilFinished / 1000));
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from updating the views of a destroyed activity.
		time.cancel();
		mQueue.stop();
		super.onDestroy();
	}
}
