/*
 * Password change screen that checks three fields locally, posts the change with the session
 * cookie, and on success logs in again with the new password. Control runs submit →
 * requestChangePassWord → (code 0) requestUserLogin → finish. The login response stores a fresh
 * cookie in the application and saves the credentials to preferences. One TipsUtils progress
 * dialog, created on first use, is shown and dismissed by both requests.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Activity{

    /**
     * Provides the activity registry, the session cookie and the user id setter.
     */
    private MyApplication mMyApplication;
    private EditText et_original ,et_password,et_repeat;
    private Button btn_submit;
    private ImageView iv_base_title_left;
    /**
     * One queue serves both requests and is stopped in onDestroy.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psw);
        mMyApplication = (MyApplication) getApplication();
        initView();
        // Views are looked up in initView before initEvent attaches listeners to them.
        initData();
        initEvent();
    }

    private void initData() {
        mMyApplication.addActivity(this);
        mQueue = Volley.newRequestQueue(getApplicationContext());
    }

    @SuppressLint("HandlerLeak")
    private void initEvent() {

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        iv_base_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void submit() {
        // Values are trimmed, so leading and trailing spaces do not count toward the length rule.
        String original = et_original.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        String repeat = et_repeat.getText().toString().trim();

        //验证信息
        if (!(isPassword(original) && isPassword(password))) {
            // Only the current and new passwords are length-checked; repeat is covered by the
            // equality test below. Example: "abc12" (5 characters) is rejected, "abc123" passes.
            TipsUtils.toast(getApplicationContext(), R.string.change_password_6_12);
            return;
        }

        // On a mismatch only a toast is shown and no request is sent.
        if (!password.equals(repeat)) {
            TipsUtils.toast(getApplicationContext(), R.string.change_password_two_error);
        } else {
            requestChangePassWord(original, password, repeat);
        }
    }

    private boolean isPassword(String password) {
        // Accepts lengths 6 to 12 inclusive.
        if (password.length() < 6 || password.length() > 12) {
            return false;
        }
        return true;
    }

    private void initView() {
        iv_base_title_left        = (ImageView) findViewById(R.id.iv_base_title_left);
        et_original       = (EditText)  findViewById(R.id.et_original);
        et_password         = (EditText)  findViewById(R.id.et_password);
        et_repeat      = (EditText)  findViewById(R.id.et_repeat);
        btn_submit        = (Button)    findViewById(R.id.btn_submit);

    }

    public void toast(String content) {
        TipsUtils.toast(this, content);
    }

    /**
     * Created lazily on the first request and reused by both requests.
     */
    private TipsUtils showProgressDialog;

    public void requestChangePassWord(final String original,final String password,final String repeat) {
        if (showProgressDialog==null) {
            showProgressDialog = new TipsUtils();
        }
        // Shown before the request is queued; both the success and error listeners dismiss it.
        showProgressDialog.showProgressDialog(this, getString(R.string.change_password_changing));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://203.0.113.10:9527?service=user.changepassword", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.i("requestSetinfo="+response);
                if (showProgressDialog!=null){
                    showProgressDialog.dismissProgressDialog();
                }
                try {
                    JSONObject jbdata = new JSONObject(response).getJSONObject("data");
                    int code = jbdata.getInt("code");
                    // Code 0 means success and triggers a re-login; code 112 shows a specific
                    // error toast; any other code shows nothing.
                    if (code ==0){
                        TipsUtils.toast(getApplicationContext(), R.string.change_password_change_ok);
                        // Logs in with the saved "user_id" preference as the mobile value and the
                        // new password.
                        requestUserLogin(PreferencesUtils.getString(getApplicationContext(),"user_id"),password);
                    }else if (code == 112){
                        TipsUtils.toast(getApplicationContext(), R.string.change_password_chenge_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.e(error.getMessage());
                if (showProgressDialog!=null){
                    showProgressDialog.dismissProgressDialog();
                }
                TipsUtils.toast(getApplicationContext(), R.string.change_password_change_not_error_network);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("original",original);
                map.put("password",password);
                map.put("repeat",repeat);
                return map;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The cookie sent here is the one stored by the login request's
                // parseNetworkResponse.
                headers.put("Cookie", mMyApplication.getRawCookies());
                return headers;
            }
            @Override
            protected Response<String> parseNetworkResponse (NetworkResponse response){
                Response<String> result;
                try {
                    // The body is decoded as UTF-8 whatever the response charset; an
                    // UnsupportedEncodingException turns into a ParseError, which goes to the
                    // error listener.
                    String dataString = new String(response.data, "UTF-8");
                    result = Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    result = Response.error(new ParseError(e));
                }
                return result;
            }
        };
        mQueue.add(stringRequest);
    }


    public void requestUserLogin(final String mobile,final String password) {
        if (showProgressDialog==null){
            showProgressDialog = new TipsUtils();
        }
        showProgressDialog.showProgressDialog(this, getString(R.string.change_password_login));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://203.0.113.10:9527?service=user.login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.i(response);
                if (showProgressDialog!=null){
                    showProgressDialog.dismissProgressDialog();
                }
                try {
                    JSONObject jbdata = new JSONObject(response).getJSONObject("data");
                    int code = jbdata.getInt("code");
                    JSONObject jbinfo = jbdata.getJSONObject("info");
                    // optInt yields 0 when user_id is absent.
                    int id = jbinfo.optInt("user_id");
                    String msg = jbdata.optString("msg");
                    if (code==0){
                        mMyApplication.setId(id);
                        TipsUtils.toast(getApplicationContext(),R.string.change_password_login_ok);
                        // Saves the mobile value back under "user_id" and the new password under
                        // "user_psw", then closes the screen.
                        PreferencesUtils.putString(getApplicationContext(),"user_id",mobile);
                        PreferencesUtils.putString(getApplicationContext(),"user_psw",password);
                        finish();
                    }else {
                        // Codes other than 0 are turned into a message by ErrorCode.
                        TipsUtils.toast(getApplicationContext(), ErrorCode.getErrorCode(getApplicationContext(), code));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.e(error.getMessage());
                if (showProgressDialog!=null){
                    showProgressDialog.dismissProgressDialog();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("mobile",mobile);
                map.put("password",password);
                return map;
            }
            @Override
            protected Response<String> parseNetworkResponse (NetworkResponse response){
                Response<String> result;
                try {
                    // parseNetworkResponse runs on a Volley worker thread before onResponse, so
                    // the new cookie is stored before the login result is handled.
                    String rawCookies = response.headers.get("Set-Cookie");
                    String dataString = new String(response.data, "UTF-8");
                    //设置cookie
                    mMyApplication.setRawCookies(rawCookies);
                    result = Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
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
        // Stopping the queue on destroy ends request dispatch for this screen.
        mQueue.stop();
        super.onDestroy();
    }
}
