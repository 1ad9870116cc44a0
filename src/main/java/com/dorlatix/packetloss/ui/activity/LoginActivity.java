/*
 * Runs the login screen. It fills the phone and password fields from saved preferences, checks the
 * typed values, and posts them to the login service through a Volley queue. The JSON reply decides
 * what happens next. On success the server user id goes to MyApplication, the credentials are
 * saved, and the app moves to either the first-data screen or the main screen. The session cookie
 * is taken from the response headers before the body is parsed, and MyApplication keeps it. A
 * successful registration started from here returns its credentials and triggers the same login
 * request.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	
	private EditText et_name,et_psw;
	private MyApplication myApplication;
	private TipsUtils showProgressDialog;
	/**
	 * Created at the end of onCreate; clicks and registration results can only arrive after that,
	 * so requestUserLogin always finds it set.
	 */
	private RequestQueue mQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		myApplication = (MyApplication) getApplication();
		// Comes after setContentView because addActivity applies fonts to the window's decor view,
		// so the layout must already be inflated.
		myApplication.addActivity(this);
		initUI();
		initEvent();
		initData();
		mQueue = Volley.newRequestQueue(getApplicationContext());
	}

	private void initUI() {
		et_name = (EditText) findViewById(R.id.et_name);
		et_psw = (EditText) findViewById(R.id.et_psw);
	}

	private void initData() {
		String name = PreferencesUtils.getString(getApplicationContext(), "user_id");
		et_name.setText(name);
		String psw = PreferencesUtils.getString(getApplicationContext(), "user_psw");
		et_psw.setText(psw);
	}
	
	/**
	 * Reloads the saved credentials on every resume, so values saved by a login or registration
	 * elsewhere show up when the user returns.
	 */
	@Override
	protected void onResume() {
		String name = PreferencesUtils.getString(getApplicationContext(), "user_id");
		et_name.setText(name);
		String psw = PreferencesUtils.getString(getApplicationContext(), "user_psw");
		et_psw.setText(psw);
		super.onResume();
	}

	private void initEvent() {
		findViewById(R.id.tv_login).setOnClickListener(this);
		findViewById(R.id.tv_regist).setOnClickListener(this);
		findViewById(R.id.tv_find_psw).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_regist:
			startActivityForResult(new Intent(this, RegistActivity.class ),23);
			break;
		case R.id.tv_find_psw:
			startActivity(new Intent(this, FindPassword.class));
			break;
		case R.id.tv_login:
			// Both values are trimmed, so surrounding spaces neither count toward the length
			// checks nor reach the server.
			final String mobile = et_name.getText().toString().trim();
			final String password = et_psw.getText().toString().trim();
			// The password is checked before the phone number, so when both are wrong only the
			// password message appears. For example, "12345" (5 characters) is rejected, and so is
			// a 13-character password.
			if (password == null || password.length() < 6 || password.length() > 12) {
				TipsUtils.toast(getApplicationContext(), R.string.login_psw_error);
				return;
			}
			if (mobile == null || mobile.length() != 11) {
				TipsUtils.toast(getApplicationContext(), R.string.login_phone_error);
				return;
			}
			// The "user_id" preference holds the phone number, not the server's numeric id. A
			// number other than the last saved one resets the bind flag first.
			if (!mobile.equals(PreferencesUtils.getString(getApplicationContext(), "user_id"))) {
				PreferencesUtils.putBoolean(getApplicationContext(), "bind_state", false);
			}
			
			DeviceDBUtils dbUtils = new DeviceDBUtils(getApplicationContext());
			List<Device> list = dbUtils.queryForNumber(mobile );
			// Any device stored locally for this number sets the flag back to true. A repeated
			// number with no stored device leaves the flag unchanged.
			if(list != null && list.size() >0 ){
				PreferencesUtils.putBoolean(getApplicationContext(), "bind_state", true);
			}
			
			requestUserLogin(mobile, password);
			
			break;

		default:
			break;
		}
	}

	public void requestUserLogin(final String mobile, final String password) {
		if (showProgressDialog == null) {
			showProgressDialog = new TipsUtils();
		}
		// One dialog object is reused across attempts, and both the success and error listeners
		// dismiss it.
		showProgressDialog.showProgressDialog(LoginActivity.this, getString(R.string.login_logining));
		
		StringRequest mStringRequest = new StringRequest(
				Method.POST, "https://203.0.113.10:9527?service=user.login",
				new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						DebugLog.i( response);
						if (showProgressDialog != null) {
							showProgressDialog.dismissProgressDialog();
						}
						// The -1 defaults send a reply without "code" to the failure toast. A
						// value read before a later lookup throws still decides the branch below.
						int code = -1;
						int user_id = -1;
						int state = -1;
						String msg;
						try {
							JSONObject jb = new JSONObject(response);
							JSONObject jbdata = jb.getJSONObject("data");
							if (jbdata.has("code")) {
								code = jbdata.getInt("code");
							}
							JSONObject info = jbdata.getJSONObject("info");
							if (info.has("user_id")) {
								user_id = info.optInt("user_id");
							}
							if (info.has("isFirst")) {
								state = info.optInt("isFirst");
							}
							msg = jbdata.optString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if (code == 0) {
							myApplication.setId(user_id);
							
							TipsUtils.toast(getApplicationContext(), R.string.login_login);
							PreferencesUtils.putString(getApplicationContext(), "user_id", mobile);
							PreferencesUtils.putString(getApplicationContext(), "user_psw", password);
							
							// Only an "isFirst" value of exactly 1 opens the first-data screen. A
							// missing field leaves state at -1, which leads to MainActivity.
							boolean isFirst = (state == 1);
							gotoNextActivity(isFirst);
						} else {
							TipsUtils.toast(getApplicationContext(), R.string.login_login_error_psw_or_phone_failed);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DebugLog.e( error.getMessage());
						if (showProgressDialog != null) {
							showProgressDialog.dismissProgressDialog();
						}
						TipsUtils.toast(getApplicationContext(), R.string.login_error_check_network);
					}
				}){

			  @Override
			  protected Map<String, String> getParams() throws AuthFailureError {
				  Map<String,String> map = new HashMap<String, String>();
				  map.put("mobile", mobile);
				  map.put("password", password);
				  return map;
			  }
		      	
			  @Override
			  protected Response<String> parseNetworkResponse(NetworkResponse response) {
				  Response<String> result = null;
				  try {
					// A missing header makes get return null, and that null is stored as the
					// cookie. The body is always decoded as UTF-8, whatever charset the headers
					// name.
					String set_cookie = response.headers.get("Set-Cookie");
					String parsed = new String(response.data, "UTF-8");
					// keep the session cookie for later requests
					myApplication.setRawCookies(set_cookie);
					
					result = Response.success(parsed,
					          HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					result = Response.error(new ParseError(e));
				}
	              return result;
	          }
		   };
		   mQueue.add(mStringRequest);
	}
	
	private void gotoNextActivity(boolean isFirst) {
		if (isFirst) {
			startActivity(new Intent(this, FirstGetDataActivity.class ));
		} else {
			startActivity(new Intent(this, MainActivity.class ));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 23 matches the request code used when RegistActivity is started from onClick.
		if (23 == requestCode && Activity.RESULT_OK == resultCode) {
			requestUserLogin(data.getStringExtra("mobile"), data.getStringExtra("password"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Stops the queue created in onCreate so that it does not outlive the screen.
		mQueue.stop();
		super.onDestroy();
	}
}
