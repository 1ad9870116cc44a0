/*
 * Shows and edits the signed-in user's profile: nickname, two relative phone numbers, email,
 * avatar and the connected device's name. On start the fields are filled from preferences and the
 * local device database, then overwritten by a user.getinfo POST. All fields stay greyed out and
 * ignore taps until the stored password is re-entered through the edit button. Each accepted
 * dialog edit sets isChange, and saving goes through user.setinfo, whose success writes the values
 * to preferences and the device database and closes the screen. A new photo is uploaded at once
 * via user.avatar, and all three requests share one Volley queue, progress dialog and session
 * cookie.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.control.ButtonClickInterface;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.ui.dialog.DialogTakePhoto;
import com.dorlatix.packetloss.ui.dialog.TipsDialog;
import com.dorlatix.packetloss.ui.dialog.TipsInputDialog;
import com.dorlatix.packetloss.ui.dialog.TipsInputDialog.OnInputContentListener;
import com.dorlatix.packetloss.ui.view.CircleImageView;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessageActivity extends Activity implements OnClickListener{
	/**
	 * Created lazily by whichever request runs first and then reused, so every request shows and
	 * dismisses the same progress dialog.
	 */
	private TipsUtils showProgressDialog;
	private TextView tv_baobao,tv_user_id,tv_user_name,tv_phone_1,tv_phone_2,tv_email;
	/**
	 * Set by every dialog edit that passes its check; onBackPressed reads it to decide whether to
	 * offer saving before leaving.
	 */
	private boolean isChange;
	private MyApplication myApplication;
	private String loginPhone;
	private CircleImageView ci_head;
	private DeviceDBUtils dbUtils;
	private String path;
	private ScrollView sv_1;
	/**
	 * While true, onClick returns at once, so no field can be edited; initEvent sets it true and
	 * only a matching password sets it false.
	 */
	boolean isNotEdit;
	/**
	 * Built in initData and stopped in onDestroy; every request method adds to it, so they must
	 * not run before initData.
	 */
	private RequestQueue mQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_msg);
		this.myApplication = (MyApplication) this.getApplication();
		myApplication.addActivity(this);
		
		// Order matters: initEvent recolors sv_1 and initData writes into the text views, so both
		// need the views that initUI looks up first.
		initUI();
		initEvent();
		initData();
	}
	private void initData() {
		if(dbUtils == null)dbUtils = new DeviceDBUtils(this);
		
		loginPhone = PreferencesUtils.getString(getApplicationContext(), "user_id");
		mQueue = Volley.newRequestQueue(getApplicationContext());
		// Sent before the local values below are written, but its answer arrives asynchronously
		// and so usually overwrites the nickname shown from preferences.
		requestGetinfo(myApplication.getId());
		
		// 名字
		tv_user_name.setText(PreferencesUtils.getString(getApplicationContext(), "user_name","001"));
		// 帐号
		tv_user_id.setText(PreferencesUtils.getString(getApplicationContext(), "user_id"));
		
		// Cache folder under external storage; onActivityResult only builds a log string from it.
		path = Environment.getExternalStorageDirectory() + "/Android/data/com.dorlatix.packetloss/cache/";
		
		
		Device dv = myApplication.getDevice();
		if(dv!=null){
			String deviceAddress = dv.getDeviceAddress();
			Device queryHas = dbUtils.queryHas(deviceAddress);
			boolean haveThisDeviceForNumber = haveThisDeviceForNumber(deviceAddress);
			// The stored device name is shown only when the device is both listed for the
			// logged-in number and found by its address; otherwise the default text stays.
			if(haveThisDeviceForNumber && queryHas !=null){
				String deviceName = queryHas.getDeviceName();
				dv.setDeviceName(deviceName);
				tv_baobao.setText(deviceName);
			}
		}
	}
	/**
	 * Linear scan of the devices recorded for loginPhone; addresses compare case-insensitively, so
	 * "aa:bb" matches "AA:BB". An empty list gives false.
	 */
	private boolean haveThisDeviceForNumber(String deviceAddress) {
		List<Device> queryForNumber = dbUtils.queryForNumber(loginPhone);
		int size = queryForNumber.size();
		boolean has = false;
		for(int i = 0 ; i < size ; i ++){
			Device device = queryForNumber.get(i);
			String deviceAddress2 = device.getDeviceAddress();
			if(deviceAddress.equalsIgnoreCase(deviceAddress2)){
				has = true;
				break;
			}
		}
		return has;
	}
	private void initUI() {
		sv_1 = (ScrollView) this.findViewById(R.id.sv_1);
		tv_user_id = (TextView) this.findViewById(R.id.tv_user_id);
		tv_user_name = (TextView) this.findViewById(R.id.tv_user_name);
		tv_phone_1 = (TextView) this.findViewById(R.id.tv_phone_1);
		tv_phone_2 = (TextView) this.findViewById(R.id.tv_phone_2);
		tv_email = (TextView) this.findViewById(R.id.tv_email);
		
		tv_baobao = (TextView) this.findViewById(R.id.tv_baobao);
		ci_head = (CircleImageView) this.findViewById(R.id.ci_head);
		
		// Routes taps on these views to this activity's onClick, which dispatches on the view id.
		setOnClickListener(ci_head,tv_user_id,tv_user_name,tv_phone_1,tv_phone_2,tv_email,tv_baobao);
	}
	private void setOnClickListener(View ... v){
		for(View s:v){
			s.setOnClickListener(this);
		}
	}
	/**
	 * Request code shared by startActivityForResult and onActivityResult to pick out the photo
	 * result.
	 */
	private final int CAMERA_WITH_DATA=5;
	@Override
	public void onClick(View v){
		if(isNotEdit){
			return;
		}
		switch (v.getId()) {
		
			case R.id.ci_head:
				// Opens the photo picker with the login number; the picked bitmap comes back
				// through onActivityResult.
				Intent intent = new Intent(this,DialogTakePhoto.class);
				intent.putExtra("loginPhone", loginPhone);
				startActivityForResult(intent, CAMERA_WITH_DATA);
				break;
			
			case R.id.tv_user_name:
				// The dialog is prefilled with the current nickname; any text is accepted,
				// including empty.
				new TipsInputDialog(this, this.getString(R.string.um_new_nickname),
						tv_user_name.getText().toString(),
						getString(R.string.um_new_nickname), InputType.TYPE_TEXT_FLAG_MULTI_LINE).show(
						new OnInputContentListener() {
							@Override
							public void onDone(String inputText) {
								tv_user_name.setText(inputText);
								isChange = true;
							}

							@Override
							public void onCancel() {

							}
						});
				break;
			case R.id.tv_phone_1:
				new TipsInputDialog(this, this.getString(R.string.um_input_p_1),
						tv_phone_1.getText().toString(),
						getString(R.string.um_11), InputType.TYPE_CLASS_NUMBER).show(
						new OnInputContentListener() {
							@Override
							public void onDone(String inputText) {
								String trim = inputText.trim();
								int length = trim.length();
								// Length is measured on the trimmed text: 11 digits, such as
								// "13800000000", is accepted, and 0 clears the field; "12345" only
								// shows an error toast and leaves the field and isChange
								// untouched.
								if(length!=11 && length!=0){
									TipsUtils.toast(getApplicationContext(),R.string.um_p_e);
								}else{
									tv_phone_1.setText(inputText);
									isChange = true;
								}
							}

							@Override
							public void onCancel() {

							}
						});
				break;
			case R.id.tv_phone_2:
				new TipsInputDialog(this, this.getString(R.string.um_input_p_2),
						tv_phone_2.getText().toString(),
						getString(R.string.um_11), InputType.TYPE_CLASS_NUMBER).show(
						new OnInputContentListener() {
							@Override
							public void onDone(String inputText) {
								String trim = inputText.trim();
								int length = trim.length();
								if(length!=11 && length!=0){
									TipsUtils.toast(getApplicationContext(),R.string.um_p_e);
								}else{
									tv_phone_2.setText(inputText);
									isChange = true;
								}
							}

							@Override
							public void onCancel() {

							}
						});
				break;
			case R.id.tv_email:
				
				new TipsInputDialog(this, this.getString(R.string.um_input_email),
						tv_email.getText().toString(),
						getString(R.string.um_email), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).show(
						new OnInputContentListener() {
							@Override
							public void onDone(String inputText) {
								String trim = inputText.trim();
								if(!isEmail(trim)&& trim.length()!=0){
									TipsUtils.toast(getApplicationContext(),R.string.um_email_error);
								}else{
									tv_email.setText(inputText);
									isChange = true;
								}
							}

							@Override
							public void onCancel() {

							}
						});
				break;
			
			case R.id.tv_baobao:
				Device device = myApplication.getDevice();
				if(device!=null){
					// Renaming is offered only when a device is present and bound to some user
					// number; saveData later checks that the bound number is the logged-in one.
					String deviceBindUserNum = device.getDeviceBindUserNum();
					if(deviceBindUserNum!=null){
							new TipsInputDialog(this, this.getString(R.string.um_new_baoname),
									tv_baobao.getText().toString(),
									getString(R.string.um_baoname), InputType.TYPE_TEXT_FLAG_MULTI_LINE).show(
									new OnInputContentListener() {
										@Override
										public void onDone(String inputText) {
											tv_baobao.setText(inputText.trim());
											isChange = true;
										}

										@Override
										public void onCancel() {

										}
									});
					}else{
						TipsUtils.toast(getApplicationContext(),R.string.main_link_ble);
					}
				}else{
					TipsUtils.toast(getApplicationContext(),R.string.main_link_ble);
				}
				
				break;
			case R.id.ll_change_psw:
				startActivity(new Intent(this,ChangePassword.class));
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker usually returns no Intent, so this also ends the cancel case before
		// any extra is read.
		if(data == null)return ;
		switch (requestCode) {
		case CAMERA_WITH_DATA:
			// The picker is expected to put the photo in the "data" extra as a Bitmap.
			Bitmap photo = (Bitmap) data.getParcelableExtra("data");
			if (photo != null) {
				ci_head.setImageBitmap(photo);
				String image_url = path + "saveuserimage-"	+ loginPhone + ".jpg";
				DebugLog.i("image_url=" + image_url);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the bytes.
				photo.compress(Bitmap.CompressFormat.PNG, 100, baos);

				// Base64.DEFAULT inserts line breaks into the output; the server receives this
				// text as the avatar form field.
				String encodeToString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
				requestAvatar(encodeToString);
			}
			break;

		}
	}

	@Override
	 public void onBackPressed() {
		// With unsaved edits a dialog asks first: the left button sends the changes through
		// requestSetinfo, which closes the screen only if the server accepts them; the right
		// button closes without saving.
		if(isChange){
			new TipsDialog(this,this.getString(R.string.um_change),
					this.getString(R.string.um_yes)
					,this.getString(R.string.um_no)).show(
					new ButtonClickInterface() {
						@Override
						public void rightButtonClick() {
							finish();
						}
						
						@Override
						public void leftButtonClick() {
							requestSetinfo();
						}
					});
		}else{
			super.onBackPressed();
		}
		
	}

	
	private void initEvent() {
		findViewById(R.id.iv_base_title_left).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		// Save and edit share the title bar slot; edit shows first and save replaces it once the
		// password has been confirmed.
		final View save = findViewById(R.id.tv_base_title_right);
		final View edit = findViewById(R.id.tv_base_title_right_edit);
		save.setVisibility(View.GONE);
		edit.setVisibility(View.VISIBLE);
		
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSetinfo();
			}
		});
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TipsInputDialog(UserMessageActivity.this, UserMessageActivity.this.getString(R.string.um_input_psw),
						"",
						getString(R.string.um_psw), InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
								).show(
						new OnInputContentListener() {
							@Override
							public void onDone(String inputText) {
								// The typed text must equal the password stored in preferences
								// exactly, with no trimming.
								String user_psw = PreferencesUtils.getString(getApplicationContext(), "user_psw");
								if(inputText.equals(user_psw)){
									edit.setVisibility(View.GONE);
									save.setVisibility(View.VISIBLE);
									isNotEdit = false;
									// Black text signals that fields can now be edited, undoing
									// the light grey set at the end of initEvent.
									changeEnable(sv_1,Color.BLACK,true);
								}else{
									TipsUtils.toast(getApplicationContext(), R.string.um_psw_err);
								}
							}
							@Override
							public void onCancel() {

							}
						});
			}
		});
		// Starts in read-only mode: grey text, and taps ignored through isNotEdit.
		changeEnable(sv_1,Color.LTGRAY,false);
		isNotEdit = true;
	}
	/**
	 * Walks the view tree depth-first and sets the given text color on every TextView it finds,
	 * recursing into nested groups.
	 */
	public void changeEnable(ViewGroup root,int mColor,boolean mChange){
		int count = root.getChildCount();
		for(int i = 0; i < count ; i ++){
			View childAt = root.getChildAt(i);
			if (childAt instanceof TextView) {
				TextView textView = (TextView) childAt;
				textView.setTextColor(mColor);
			} else if (childAt instanceof Button) {
				Button button = (Button) childAt;
				button.setTextColor(mColor);
			} else if (childAt instanceof ViewGroup) {
				changeEnable((ViewGroup) childAt,mColor,mChange);
			}
   		}
	}
	
	public void requestGetinfo(final int id) {
		if(showProgressDialog == null)showProgressDialog = new TipsUtils();
		showProgressDialog.showProgressDialog(this, getString(R.string.um_loading));
		
		// Form-encoded POST carrying the user id; the Cookie header and UTF-8 body decoding come
		// from the overrides below.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:9527?service=user.getinfo",new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugLog.i("requestGetinfo=" + response);
				String username = null;
				String email = null;
				String[] phone_num = null;
				String avatar = null;
				try {
					// Expected shape: {"data":{"code":n,"info":{...}}}; a missing data, code or
					// info key throws and is caught below, so the nickname and the error toast are
					// skipped.
					JSONObject jsonObject = new JSONObject(response);
					JSONObject jbdata = jsonObject.getJSONObject("data");
					int code = jbdata.getInt("code");
					JSONObject jbinfo = jbdata.getJSONObject("info");
					if(jbinfo.has("username")){
						username = jbinfo.getString("username");
					}
					if(jbinfo.has("email")){
						email = jbinfo.getString("email");
					}
					if(jbinfo.has("relative")){
						JSONArray relative = jbinfo.getJSONArray("relative");
						int length = relative.length();
						// One entry per element of "relative"; an empty array gives a zero-length
						// array, and no phone field is then changed.
						phone_num = new String[length];
						for(int i = 0 ; i < length ; i ++){
							JSONObject obj = relative.getJSONObject(i);
							phone_num[i] = obj.getString("phone_num");
						}
					}
					if(jbinfo.has("device") && jbinfo.has("deviceid")){
						JSONObject jbdevice = jbinfo.getJSONObject("device");
						jbdevice.getString("deviceid");
					}
					if(jbinfo.has("avatar")){
						avatar = jbinfo.getString("avatar");
					}
					// An empty or blank username from the server is replaced with the localized
					// "no name" text.
					if(username.trim().length() == 0){
						username = UserMessageActivity.this.getString(R.string.noname);
					}
					// 姓名
					tv_user_name.setText(username);
					
					// A non-zero code is shown as a toast, but the info fields parsed above have
					// already been applied.
					if (code != 0) {
						TipsUtils.toast(getApplicationContext(),
								ErrorCode.getErrorCode(getApplicationContext(), code));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try block so the dialog closes even when parsing failed; whatever
				// fields were collected before the failure are still shown.
				if(showProgressDialog!=null)showProgressDialog.dismissProgressDialog();
				if(phone_num!=null){
					// One number fills only the first field; two or more fill both, and any beyond
					// the second are dropped.
					if(phone_num.length == 1){
						tv_phone_1.setText(phone_num[0]);
					}
					if(phone_num.length > 1){
						tv_phone_1.setText(phone_num[0]);
						tv_phone_2.setText(phone_num[1]);
					}
				}
				
				tv_email.setText(email);
				if(avatar!=null){
					// The avatar arrives as Base64 image bytes, decoded the same way
					// onActivityResult encodes them.
					byte[] decode = Base64.decode(avatar, Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
					ci_head.setImageBitmap(bitmap);
				}
			}
		},new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.e(error.getMessage());
				if(showProgressDialog!=null)showProgressDialog.dismissProgressDialog();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();

				map.put("userid", id+"");
				DebugLog.i("id=" + id);
				return map;
			}
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Sends the session cookie the application keeps, so the server can identify the
				// logged-in user.
				headers.put("Cookie", myApplication.getRawCookies());
				return headers;
			}

			// Volley's default decodes the body using the charset named in the response headers;
			// this forces UTF-8 instead, keeping the cache headers.
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String str = null;
				Response<String> result = null;
				try {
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
	
	/**
	 * 判断字符串是否是email
	 * 
	 * @param emailStr
	 * @return
	 * true 是email false 不是email
	 */
	private boolean isEmail(String emailStr) {
		if(null == emailStr) {
			return false;
		}
		return emailStr.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	}
	/**
	 * Runs only after the server has accepted the changes; it always ends by closing the activity.
	 */
	private void saveData() {
		String baobao = tv_baobao.getText().toString();
		Device device = myApplication.getDevice();
		if(device!=null){
			String deviceBindUserNum = device.getDeviceBindUserNum();
			if(deviceBindUserNum != null){
				// The device name is changed only when the device is bound to the logged-in
				// number, compared case-insensitively; the in-memory device is replaced only when
				// the database update reports success.
				if(deviceBindUserNum.equalsIgnoreCase(loginPhone)){
					device.setDeviceName(baobao);
					boolean  update = dbUtils.update(device);
					if(update){
						myApplication.setDevice(device);
					}
				}else{
					TipsUtils.toast(getApplicationContext(),R.string.notchange);
				}
			}
		}
		// Preferences are written whether or not the device could be renamed, so the locally
		// stored values still follow the screen.
		PreferencesUtils.putString(getApplicationContext(), "baobao", baobao);
		
		PreferencesUtils.putString(getApplicationContext(), "phone_1",	tv_phone_1.getText().toString());
		PreferencesUtils.putString(getApplicationContext(), "phone_2",	tv_phone_2.getText().toString());
		PreferencesUtils.putString(getApplicationContext(), "email",		tv_email.getText().toString());
		PreferencesUtils.putString(getApplicationContext(), "user_name",	tv_user_name.getText().toString());
		
		PreferencesUtils.putString(getApplicationContext(), "user_name",	tv_user_name.getText().toString());
		this.finish();
	}
	public void requestSetinfo() {
		if(showProgressDialog == null)showProgressDialog = new TipsUtils();
		showProgressDialog.showProgressDialog(this, getString(R.string.um_saving));
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:9527?service=user.setinfo",new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugLog.i("requestSetinfo=" + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					JSONObject jbdata = jsonObject.getJSONObject("data");
					int code = jbdata.getInt("code");
					
					// Only code 0 counts as success and leads to saveData; any other code shows
					// its message and keeps the screen open.
					if (code == 0) {
						TipsUtils.toast(getApplicationContext(), R.string.um_change_ok);
						saveData();
					} else {
						TipsUtils.toast(getApplicationContext(),
								ErrorCode.getErrorCode(getApplicationContext(), code));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Dismissed after both success and failure; on success saveData has already called
				// finish.
				if(showProgressDialog!=null)showProgressDialog.dismissProgressDialog();
			}
		},new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.e(error.getMessage());
				if(showProgressDialog!=null)showProgressDialog.dismissProgressDialog();
				TipsUtils.toast(getApplicationContext(),R.string.um_network);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("username",tv_user_name.getText().toString());
				String email = tv_email.getText().toString();
				if(email!=null || email.length()>=0) map.put("email",email);
				
				String p1 = tv_phone_1.getText().toString();
				String p2 = tv_phone_2.getText().toString();
				// phone numbers are quoted so they cannot break the JSON
				if(p1.length() > 0 && p2.length() > 0 )  map.put("relative","[{\"phone_num\":"+ JSONObject.quote(p1) + "},{\"phone_num\":" + JSONObject.quote(p2) + "}]");
				else if(p1.length() > 0)  map.put("relative","[{\"phone_num\":"+ JSONObject.quote(p1) + "}]");
				else if(p2.length() > 0)  map.put("relative","[{\"phone_num\":"+ JSONObject.quote(p2) + "}]");

				return map;
			}
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", myApplication.getRawCookies());
				return headers;
			}

			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String str = null;
				Response<String> result = null;
				try {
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
	public void requestAvatar(final String imageToString) {
		if(showProgressDialog == null)showProgressDialog = new TipsUtils();
		// Started directly from onActivityResult, independent of edit mode or the save button.
		showProgressDialog.showProgressDialog(this, getString(R.string.um_save_head));
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:9527?service=user.avatar",new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugLog.i("requestSetinfo=" + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					JSONObject jbdata = jsonObject.getJSONObject("data");
					int code = jbdata.getInt("code");
					
					// The avatar already shown in ci_head stays whether or not the server accepts
					// it.
					if (code == 0) {
						TipsUtils.toast(getApplicationContext(), R.string.um_change_ok);
					} else {
						TipsUtils.toast(getApplicationContext(),
								ErrorCode.getErrorCode(getApplicationContext(), code));
					}
				} catch (Exception e) {
				}
				if(showProgressDialog!=null)showProgressDialog.dismissProgressDialog();
			}
		},new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.e(error.getMessage());
				if(showProgressDialog!=null)showProgressDialog.dismissProgressDialog();
				TipsUtils.toast(getApplicationContext(),R.string.um_network);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				
				// The Base64 text from onActivityResult is sent unchanged as a single form field.
				map.put("avatar",imageToString);
				return map;
			}
			
			
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", myApplication.getRawCookies());
				return headers;
			}

			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String str = null;
				Response<String> result = null;
				try {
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
		// Stopping the queue here keeps it from dispatching further requests for this activity
		// once it is gone.
		mQueue.stop();
		super.onDestroy();
	}
}
