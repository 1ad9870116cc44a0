/*
 * Runs a form for saving a user's usual places and contacts: work address, home address, two phone
 * numbers and an email. When Done is tapped, the entries are checked and then posted to the
 * user.setinfo service. The request carries the session cookie from MyApplication, and a progress
 * dialog stays up until a reply or error arrives. A success code opens MainActivity and closes
 * this screen. On API levels below JELLY_BEAN_MR2, nothing is submitted: a message is shown and
 * the screen closes.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 设置常用地址
 * 
 */
public class SettingPlaceActivity extends Activity {

	private EditText et_work_place;
	private EditText et_family_place;
	private EditText et_phone_1;
	private EditText et_phone_2;
	private EditText et_email_place;

	private RequestQueue mQueue;

	private MyApplication myApplication;

	/**
	 * Created on first use and kept, so the same helper can dismiss the dialog it showed.
	 */
	private TipsUtils showProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_place);

		myApplication = (MyApplication) getApplication();
		// The screen registers with the application. Both exits that close it for good call
		// removeActivity before finish.
		myApplication.addActivity(this);

		setTitle(R.string.place_title);

		initUI();
		initData();
	}

	private void initUI() {
		et_work_place = (EditText) findViewById(R.id.et_work_place);
		et_family_place = (EditText) findViewById(R.id.et_family_place);
		et_phone_1 = (EditText) findViewById(R.id.et_phone_1);
		et_phone_2 = (EditText) findViewById(R.id.et_phone_2);
		et_email_place = (EditText) findViewById(R.id.et_email_place);
	}

	private void initData() {
		mQueue = Volley.newRequestQueue(getApplicationContext());

		findViewById(R.id.iv_base_title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 完成
		findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Below API 18, the form is closed without saving anything.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					TipsUtils.toast(getApplicationContext(), R.string.place_notsupport);
					myApplication.removeActivity();
					finish();

				} else {

					String work_place = et_work_place.getText().toString().trim();
					String family_place = et_family_place.getText().toString().trim();
					String phone_1 = et_phone_1.getText().toString().trim();
					String phone_2 = et_phone_2.getText().toString().trim();
					String email_place = et_email_place.getText().toString().trim();

					// These lengths are taken from the raw field text, not the trimmed strings, so
					// surrounding spaces count toward the 11.
					int length1 = et_phone_1.length();
					int length2 = et_phone_2.length();

					// Each phone must be empty or 11 characters long, and at least one must be
					// filled. For example, lengths 11 and 0 pass, 0 and 0 give place_must_1, and
					// 10 and 11 give place_p_1.
					if (!(length1 == 11 || length1 == 0)) {
						TipsUtils.toast(getApplicationContext(), R.string.place_p_1);

					} else if (!(length2 == 11 || length2 == 0)) {
						TipsUtils.toast(getApplicationContext(), R.string.place_p_2);
					} else if ((length1 + length2) == 0) {
						TipsUtils.toast(getApplicationContext(), R.string.place_must_1);

					} else {
						// The email is optional. If one is entered, it must pass isEmail.
						if (email_place.length() == 0 || isEmail(email_place)) {

							requestSetinfo(email_place, family_place, work_place, phone_1, phone_2);

						} else {
							TipsUtils.toast(getApplicationContext(), R.string.place_email_error);
						}
					}

				}
			}
		});
	}

	private boolean isEmail(String content) {
		if (null == content)
			return false;
		Pattern p = null;
		Matcher m = null;
		boolean b = false;
		String regular = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		p = Pattern.compile(regular);
		m = p.matcher(content);
		b = m.matches();
		return b;
	}

	private void goMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		myApplication.removeActivity();
		finish();
	}

	/**
	 * 设置用户常用信息
	 * 
	 * @param email
	 *            邮箱
	 * @param home_addr
	 *            家庭住址
	 * @param work_addr
	 *            工作地址
	 * @param phone_1
	 *            第一个电话号码
	 * @param phone_2
	 *            第二个电话号码
	 */
	public void requestSetinfo(final String email, final String home_addr, final String work_addr, final String phone_1,
			final String phone_2) {

		String url = "https://203.0.113.10:9527?service=user.setinfo";

		if (showProgressDialog == null) {
			showProgressDialog = new TipsUtils();
		}
		// The dialog is shown before the request is queued and is dismissed in both the success
		// and error listeners.
		showProgressDialog.showProgressDialog(this, getString(R.string.place_wait));

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				DebugLog.i("requestSetinfo=" + response);

				try {
					JSONObject obj = new JSONObject(response);
					JSONObject data = obj.getJSONObject("data");
					int code = data.getInt("code");

					// Code 0 means the data was saved and leads to MainActivity. Any other code
					// keeps the user on the form. If parsing throws, no toast is shown, but the
					// dialog is still dismissed below.
					if (code == 0) {
						TipsUtils.toast(getApplicationContext(), R.string.place_seve);

						goMainActivity();

					} else {
						TipsUtils.toast(getApplicationContext(), R.string.place_save_error);
					}
				} catch (Exception e) {

				}

				if (showProgressDialog != null) {
					showProgressDialog.dismissProgressDialog();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.e(error.getMessage());
				if (showProgressDialog != null) {
					showProgressDialog.dismissProgressDialog();
				}
				TipsUtils.toast(getApplicationContext(), R.string.place_change_network);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();

				// The email field is left out when empty. Both addresses are always sent, even
				// when empty.
				if (email.length() > 0) {
					map.put("email", email);// 邮箱
				}
				map.put("home_addr", home_addr);// 家庭住址
				map.put("work_addr", work_addr);// 工作地址

				// The "relative" value is a JSON array built by joining strings, with one object
				// per non-empty phone. For example, with only phone_1 set to 13800138000 it
				// becomes [{"phone_num":"13800138000"}].
				if (phone_1.length() > 0 && phone_2.length() > 0) {
					String ps = "[{\"phone_num\":\"" + phone_1 + "\"},{\"phone_num\":\"" + phone_2 + "\"}]";
					map.put("relative", ps);// 两个电话号码
				} else if (phone_1.length() > 0) {
					String ps = "[{\"phone_num\":\"" + phone_1 + "\"}]";
					map.put("relative", ps);// 第一个电话号码
				} else if (phone_2.length() > 0) {
					String ps = "[{\"phone_num\":\"" + phone_2 + "\"}]";
					map.put("relative", ps);// 第二个电话号码
				}

				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Sends the session cookie that MyApplication holds, so the server can tell whose
				// data is being set.
				headers.put("Cookie", myApplication.getRawCookies());
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {

				Response<String> result = null;

				String str;
				try {
					// Decodes the body as UTF-8 whatever charset the headers declare, while
					// keeping the cache metadata taken from the headers.
					str = new String(response.data, "UTF-8");
					result = Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					result = Response.error(new ParseError(e));
				}

				return result;
			}

		};
		mQueue.add(stringRequest);
	}

	@Override
	protected void onDestroy() {
		// Stops the queue this screen created, once the screen is destroyed.
		mQueue.stop();
		super.onDestroy();
	}
}
