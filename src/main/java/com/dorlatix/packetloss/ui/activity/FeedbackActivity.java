/*
 * Feedback form that checks the user typed both a message and a contact, then posts them as form
 * fields through a Volley queue owned by this screen. A progress dialog covers the request. The
 * reply's data.code is turned into a toast: a success string for 0, or the ErrorCode text for any
 * other code. The queue is created in onCreate and stopped in onDestroy, so requests only work
 * between those two calls.
 */
package com.dorlatix.packetloss.ui.activity;

import android.os.Bundle;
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
import com.dorlatix.packetloss.utils.TipsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 反馈页面
 */

public class FeedbackActivity extends BaseActivity {
	/**
	 * Created in onCreate and stopped in onDestroy; requestFeedback reads it, so it must not run
	 * before onCreate.
	 */
	private RequestQueue mQueue;
	/**
	 * Created on the first submission and reused for later ones; both callbacks null-check it
	 * before dismissing.
	 */
	private TipsUtils showProgressDialog;
	private EditText et_feed_contact, et_feed_content;
	private TextView  tv_update;

	/**
	 * Registers this screen in the application's activity list through addActivity.
	 */
	@Override
	protected void onApplication(MyApplication application) {
		application.addActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		setTitle(R.string.feedback_feedback);
		getLeftView(true, R.drawable.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// One queue per instance of this screen, released in onDestroy.
		mQueue = Volley.newRequestQueue(getApplicationContext());
		et_feed_content = (EditText) findViewById(R.id.et_feed_content);
		et_feed_contact = (EditText) findViewById(R.id.et_feed_contact);
		tv_update = (TextView) findViewById(R.id.tv_update);
		tv_update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both values are trimmed, so input of only spaces counts as empty and is rejected
				// before any request.
				String content = et_feed_content.getText().toString().trim();
				String contact = et_feed_contact.getText().toString().trim();
				// Content is checked first, so when both fields are empty only the content prompt
				// appears.
				if (content.length()==0) {
					TipsUtils.toast(getApplicationContext(),
							R.string.feedback_input);
					return;
				}
				if (contact.length()==0) {
					TipsUtils.toast(getApplicationContext(),
							R.string.feedback_link_type);
					return;
				}
				requestFeedback(contact, content);
			}
		});
	}

	/**
	 * Shows the progress dialog, then queues the POST; the outcome arrives later on one of the two
	 * listeners below.
	 */
	public void requestFeedback(final String contact,final String content) {
		if (showProgressDialog == null) {
			showProgressDialog = new TipsUtils();
		}
		showProgressDialog.showProgressDialog(FeedbackActivity.this,
				getString(R.string.feedback_commint));
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:9527?service=user.feedback", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DebugLog.i("requestSetinfo=" + response);
						try {
							JSONObject jo = new JSONObject(response);
							// The expected reply looks like {"data":{"code":0}}; a missing key or
							// non-JSON body throws into the catch below, and no toast is shown.
							JSONObject jbdata = jo.getJSONObject("data");
							// 错误码
							int code = jbdata.getInt("code");
							if (code == 0) {
								TipsUtils.toast(getApplicationContext(),
										R.string.feedback_feedback_ok);
								

							} else {
								TipsUtils
										.toast(getApplicationContext(), ErrorCode.getErrorCode(getApplicationContext(), code));
							
							}
						} catch (Exception e) {
						}
						// Runs after the try/catch, so the dialog closes whether or not the body
						// could be parsed.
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
						TipsUtils.toast(getApplicationContext(),
								R.string.feedback_error_from_network);

					}

				}) {

			// Volley calls this when building the request body; contact and content are the final
			// values captured at submission.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();

				map.put("contact", contact);
				map.put("content", content);
				return map;
			}

		};
		mQueue.add(stringRequest);
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatch threads when the screen is destroyed.
		mQueue.stop();
		super.onDestroy();
	}
}
