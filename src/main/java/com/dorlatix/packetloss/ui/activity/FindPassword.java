/*
 * Password reset in two steps: first ask the server to send a verification code, then submit a new
 * password with that code. Both steps run the same checks on the account phone and the contact
 * field, and these checks decide whether the contact is an email or a phone number. That flag
 * picks the email or phone_num field in the send-code request and type 3 or 2 in the reset
 * request. TimeCount disables the resend link for 90 seconds, and codes 114 and 115 reset it
 * early. onCreate must run initView before initEvent, because the listeners are attached to the
 * views that initView finds.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dorlatix.packetloss.utils.TipsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPassword extends Activity {

	private ImageView iv_base_title_left;
	private EditText  et_phone, et_phone_or_email, et_password,
			et_repeat;
	private Button btn_submit;
	/**
	 * Drives the resend-link countdown; started on each valid code request and cancelled on codes
	 * 114/115 and in onDestroy.
	 */
	private TimeCount time;
	private RequestQueue mQueue;
	private MyApplication mMyApplication;
	/**
	 * Created on the first reset request; the send-code request shows no progress dialog.
	 */
	private TipsUtils showProgressDialog;
	private TextView  dialog_title, dialog_content,
			tv_base_title_right, tv_get_auth_code;

	/**
	 * Built on the first resultDialog call and reused afterwards; dialog_title and dialog_content
	 * are only set from that point on.
	 */
	private Dialog dialog;
	private EditText et_auth_code;
	/**
	 * Holds the password inputs; made visible together with btn_submit after a code-0 reply.
	 */
	private View ll_password_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		mMyApplication = (MyApplication) getApplication();
		initView();
		initData();
		initEvent();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 90000 ms in 1000 ms ticks; onTick shows whole seconds, e.g. 89500 ms left displays 89.
		time = new TimeCount(90000, 1000);
		mMyApplication.addActivity(this);
		mQueue = Volley.newRequestQueue(getApplicationContext());
		
		
	}

	/**
	 * 点击事件
	 */
	@SuppressLint("HandlerLeak")
	private void initEvent() {
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		iv_base_title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		tv_get_auth_code.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String phone = et_phone.getText().toString().trim();
				String contact = et_phone_or_email.getText().toString().trim();
				boolean isEmailNotIsPhone = true;
				// Only the length is checked; 11 characters of any kind pass.
				if (phone.length() != 11) {
					TipsUtils.toast(getApplicationContext(), R.string.findpsw_phone);
					return;
				}
				// A contact passes this check if it is 11 characters long or contains "@"; "a@b"
				// gets through here but fails isEmail below because it has no dot after the @.
				if (contact.length() != 11 && !contact.contains("@")) {
					TipsUtils.toast(getApplicationContext(),
							R.string.findpsw_f_p_1);
					return;
				}
				if (contact.length() != 11) {
					if (!isEmail(contact)) {
						TipsUtils.toast(getApplicationContext(),
								R.string.findpsw_f_p_1);
						return;
					}
				}
				if (contact.length()==11&&!isEmail(contact)) {
					isEmailNotIsPhone = false;
				}else if (isEmail(contact)) {
					isEmailNotIsPhone = true;
				}else if (!isEmail(contact)) {
					isEmailNotIsPhone = false;
				}
				// The countdown starts before the reply arrives, so the link is disabled at once;
				// only 114/115 re-enable it early.
				time.start();
				requestSendresetCode(phone, contact, isEmailNotIsPhone);
			}
		});
	}

	private boolean isEmail(String number) {
		if (number == null) {
			return false;
		}
		return number.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	}

	/**
	 * Repeats the phone and contact checks from the code request. It then needs passwords of 6 to
	 * 12 characters that are equal and a 4-character code. The request sends the account phone and
	 * the email/phone flag, not the contact text.
	 */
	private void submit() {
		String password = et_password.getText().toString().trim();
		String repeat = et_repeat.getText().toString().trim();
		String newphone = et_phone.getText().toString().trim();
		String contact = et_phone_or_email.getText().toString().trim();
		String auth_code = et_auth_code.getText().toString().trim();
		boolean isEmailNotIsPhone = true;
		if (newphone.length() != 11) {
			TipsUtils.toast(getApplicationContext(), R.string.findpsw_phone);
			return;
		}
		if (contact.length() != 11 && !contact.contains("@")) {
			TipsUtils.toast(getApplicationContext(), R.string.findpsw_f_p_1);
			return;
		}
		if (contact.length() != 11) {
			if (!isEmail(contact)) {
				TipsUtils
						.toast(getApplicationContext(), R.string.findpsw_f_p_1);
				return;
			}
		}
		if (contact.length()==11&&!isEmail(contact)) {
			isEmailNotIsPhone = false;
		}else if (isEmail(contact)) {
			isEmailNotIsPhone = true;
		}else if (!isEmail(contact)) {
			isEmailNotIsPhone = false;
		}
		
		// Lengths are measured after trimming, e.g. "12345" (5) is rejected and "123456789012"
		// (12) is accepted.
		if (!isPassword(password)||!isPassword(repeat)){
			TipsUtils.toast(getApplicationContext(), R.string.findpsw_psw_error);
			return;
		}
		if (!password.equals(repeat)) {
			TipsUtils
					.toast(getApplicationContext(), R.string.findpsw_psw_deff);
			return;
		}
		// Only the length is checked, so any 4 characters are sent as the code.
		if (auth_code.length()!=4) {
			TipsUtils
			.toast(getApplicationContext(), R.string.findpsw_not_input_authcode);
			return;
			
		}
		requestResetPassword(newphone, password, auth_code, isEmailNotIsPhone);

	}

	/**
	 * The bounds are inclusive, 6 to 12, and no check is made on which characters are used.
	 */
	private boolean isPassword(String psw) {
		if (psw.length()<6||psw.length()>12) {
			return false;
		}
		return true;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		iv_base_title_left = (ImageView) findViewById(R.id.iv_base_title_left);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_phone_or_email = (EditText) findViewById(R.id.et_phone_or_email);
		et_auth_code = (EditText) findViewById(R.id.et_auth_code);
		tv_get_auth_code = (TextView) findViewById(R.id.tv_get_auth_code);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repeat = (EditText) findViewById(R.id.et_repeat);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ll_password_layout = findViewById(R.id.ll_password_layout);
		
	}

	// 自定义弹出框
	public void resultDialog(final String title, String message) {

		if (dialog == null) {

			dialog = new Dialog(FindPassword.this, R.style.dialog_theme);

			View view = LayoutInflater.from(FindPassword.this).inflate(
					R.layout.view_email_dialog, null);
			dialog_title = (TextView) view.findViewById(R.id.dialog_title);
			dialog_content = (TextView) view.findViewById(R.id.dialog_content);
			view.findViewById(R.id.btn_dialog_ok).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							// Only a dialog whose title is the reset-success string closes the
							// screen; the code-sent dialog just dismisses.
							if (getString(R.string.findpsw_psw_reset_ok).equalsIgnoreCase(dialog_title.getText().toString())) {
								finish();
			
							}
						}
					});
			dialog.setContentView(view);

		}
		dialog_title.setText(title);
		dialog_content.setText(message);
		dialog.show();

	}

	/**
	 * 弹出个提示方法
	 * 
	 * @param content
	 */
	public void toast(String content) {
		TipsUtils.toast(FindPassword.this, content);
	}

	/**
	 * Inner class so its callbacks can update tv_get_auth_code directly.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Also called by hand after cancel() on codes 114/115, so the link comes back at once
		 * instead of waiting out the timer.
		 */
		public void onFinish() {
			tv_get_auth_code.setText(R.string.findpsw_send_agan);
			tv_get_auth_code.setEnabled(true);
		}

		public void onTick(long millisUntilFinished) {
			tv_get_auth_code.setEnabled(false);
			// Integer division drops the fraction, so 1999 ms left shows 1.
			tv_get_auth_code.setText(getString(R.string.findpsw_s_try_agen, millisUntilFinished / 1000));
		}
	}

	/***
	 * 请求发送重置密码验证码
	 */
	public void requestSendresetCode(final String phone,final String contact, final boolean isEmailNotIsPhone) {
		// Posts mobile in every case, plus either email or phone_num for the contact, chosen by
		// the flag.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:9527?service=user.sendresetcode",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DebugLog.e("response="+response);
						
						try {

							JSONObject jo = new JSONObject(response);
							JSONObject jbdata = jo.getJSONObject("data");
							// 错误码
							int code = jbdata.getInt("code");
							
							String message = jbdata.getString("msg");
							// Code 0 shows the sent dialog and reveals the password section. Codes
							// 114/115 toast and reset the countdown. Any other code shows nothing,
							// and the countdown keeps running.
							if (code == 0) {
								resultDialog(
										getString(R.string.findpsw_send_done),
										isEmailNotIsPhone ? getString(R.string.findpsw_send_email)
												: getString(R.string.findpsw_send_auth_code));
								btn_submit.setVisibility(View.VISIBLE);
								ll_password_layout.setVisibility(View.VISIBLE);
							} else if (code == 114) {
								TipsUtils
								.toast(getApplicationContext(), R.string.findpsw_send_code_error);
								time.cancel();
								time. onFinish();
				
							}else if (code == 115) {
								TipsUtils
								.toast(getApplicationContext(), R.string.findpsw_send_email_error);
								time.cancel();
								time. onFinish();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The countdown is not reset here, so the link stays disabled until the
						// timer ends.
						TipsUtils.toast(getApplicationContext(),
								error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", phone);
				if (isEmailNotIsPhone) {
					map.put("email", contact);
					DebugLog.i("是邮箱找回");
				}else {
					map.put("phone_num", contact);
					DebugLog.i("是亲情号码找回");
				}
				return map;
			}
		};
		mQueue.add(stringRequest);

	}

	/***
	 * 重置密码请求
	 * 
	 */
	public void requestResetPassword(final String phone, final String password,
			final String authcode, final boolean isEmailNotIsPhone) {
		// The progress dialog is shown before the request is queued; both callbacks dismiss it
		// before doing anything else.
		if (showProgressDialog == null) {
			showProgressDialog = new TipsUtils();
		}
		showProgressDialog.showProgressDialog(FindPassword.this,
				getString(R.string.findpsw_reset_psw));
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:9527?service=user.resetpassword",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DebugLog.e("response="+response);
						
						// Dismissed before parsing, so a body that can't be parsed still closes
						// the dialog.
						if (showProgressDialog != null) {
							showProgressDialog.dismissProgressDialog();
						}
						try {
							JSONObject jo = new JSONObject(response);
							JSONObject jbdata = jo.getJSONObject("data");
							// 错误码
							int code = jbdata.getInt("code");
							
							String message = jbdata.getString("msg");
							if (code == 0) {
								// This title is what resultDialog compares against to finish the
								// screen once OK is pressed.
								resultDialog(
										getString(R.string.findpsw_psw_reset_ok),
										getString(R.string.findpsw_reset_psw_ok));
								
								btn_submit.setVisibility(View.VISIBLE);
								ll_password_layout.setVisibility(View.VISIBLE);
							
							} else {
								TipsUtils.toast(getApplicationContext(), ErrorCode.getErrorCode(getApplicationContext(), code));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						TipsUtils.toast(getApplicationContext(),
								R.string.findpsw_reset_error_please_check);
						if (showProgressDialog != null) {
							showProgressDialog.dismissProgressDialog();
						}
					}

				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();

				map.put("mobile", phone);
				map.put("verifycode", authcode);
				map.put("password", password);
				// "3" marks the email path and "2" the phone path, matching the flag set by the
				// checks in submit.
				map.put("type", isEmailNotIsPhone ? "3" : "2");
				return map;
			}

		};
		mQueue.add(stringRequest);

	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops further ticks from updating tv_get_auth_code after the screen
		// is gone; the queue stops dispatching as well.
		time.cancel();
		mQueue.stop();
		super.onDestroy();
	}
}
