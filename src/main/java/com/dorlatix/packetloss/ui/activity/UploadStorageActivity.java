/*
 * Lets the user pick one picture, write a description and upload both as a multipart form to the
 * server's storage service. The picture comes back from DialogTakePhoto as a file path, which is
 * stored in photoPath and shown as a preview. The send button checks the text, the picture and the
 * connection, in that order, before send runs the upload on an AsyncTask. A reply code of zero
 * sets isSendOk and closes the screen through onBackPressed, so the caller gets RESULT_OK only
 * after a successful upload.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.entity.FormFile;
import com.dorlatix.packetloss.ui.dialog.DialogTakePhoto;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.NetWorkUtils;
import com.dorlatix.packetloss.utils.TipsUtils;
import com.dorlatix.packetloss.utils.UploadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发送储物框内图片
 */
public class UploadStorageActivity extends BaseActivity implements
        View.OnClickListener {

    private ImageView iv_add; // 添加图片
    private EditText et_send_content; // 描述发言
    private TextView tv_number; // 发言的文字数量
    private TextView tv_upload; // 发送内容

    /**
     * Set only when the reply code is 0; onBackPressed reads it to decide whether to report
     * RESULT_OK.
     */
    boolean isSendOk; // 发言成功

    /**
     * Created on the first send and reused by later sends, so one object shows and dismisses the
     * progress dialog for every upload.
     */
    private TipsUtils showProgressDialog;
    private String photoPath; // 图片路径
    /**
     * Request code sent with the picker Intent and matched again in onActivityResult.
     */
    private final int IMAGE = 45;
    /**
     * Read once in onCreate and sent as the Cookie header of every upload.
     */
    private String rawCookies; // 发送请求的cookie

    @Override
    protected void onApplication(MyApplication application) {
        application.addActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_storage);
        setTitle(R.string.sendoutimage);
        initTitle();// 初始化标题栏
        bindViews();// 初始化view
        // Must run after bindViews, because it attaches listeners to the views bound there and
        // would throw on a null view.
        initEvent();
        rawCookies = mMyApplication.getRawCookies();
    }

    @Override
    public void onBackPressed() {
        // The back key, the title-bar back button and a successful upload all end here; without a
        // successful send no result is set before finish.
        if (isSendOk) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        getLeftView(true, R.drawable.back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }

    private void initEvent() {
        tv_upload.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        et_send_content.addTextChangedListener(watcher);
    }

    private void bindViews() {
        et_send_content = (EditText) findViewById(R.id.et_send_content);
        iv_add = (ImageView) findViewById(R.id.iv_add);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_upload = (TextView) findViewById(R.id.tv_upload);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 添加图片
            case R.id.iv_add:
                startActivityForResult(new Intent(this, DialogTakePhoto.class).putExtra("loginPhone", "box-image"), IMAGE);
                break;
            // 发送
            case R.id.tv_upload:
                String description = et_send_content.getText().toString();
                // Only the first failing check shows a toast: for example, 120 characters of text
                // with no picture shows only the length message.
                if (description.length() > 100) {
                    TipsUtils.toast(getApplicationContext(), R.string._100_);
                } else {
                    if (photoPath == null || photoPath.length() == 0) {
                        TipsUtils.toast(getApplicationContext(),
                                R.string.img_select);
                    } else {
                        // Passing either check is enough to try the upload.
                        if (NetWorkUtils.isWifiEnabled(this)
                                || NetWorkUtils.isNetworkAvailable(this)) {
                            send(description, photoPath);
                        } else {
                            TipsUtils.toast(getApplicationContext(),
                                    R.string.open_network);
                        }
                    }
                }
                break;
        }
    }

    private void send(final String description, final String filepath) {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                if (showProgressDialog == null) {
                    showProgressDialog = new TipsUtils();
                }
                showProgressDialog.showProgressDialog(
                        UploadStorageActivity.this, getString(R.string.sends));
                super.onPreExecute()
                ;

            }

            ;

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread; the header and form are built fresh on each call from
                // the values captured when send was called.
                HashMap<String, String> header = new HashMap<>();
                Map<String, String> formParams = new HashMap<String, String>();
                header.put("Cookie", rawCookies);
                formParams.put("description", description);
                FormFile formFiles = new FormFile(filepath, "image", "image/jpeg");
                // A null result is treated in onPostExecute as a failed request and gets the
                // try-again toast.
                return UploadUtil.post(header, "https://203.0.113.10:9527?service=retrieve.uploadstorage", formParams, formFiles);
            }

            protected void onPostExecute(String result) {
                // The dialog is dismissed before the result is examined, so it closes on every
                // outcome, including a parse exception.
                if (showProgressDialog != null) {
                    showProgressDialog.dismissProgressDialog();
                }

                if (result != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // The reply must hold an object "data" with an int "code"; a missing field
                        // or a body that isn't JSON throws, and the exception is only printed,
                        // with no toast, and the screen stays open.
                        int code = object.getJSONObject("data").getInt("code");
                        if (code == 0) {
                            TipsUtils.toast(getApplicationContext(),
                                    R.string.send_ok);
                            isSendOk = true;
                            onBackPressed();
                        } else {
                            // A nonzero code is turned into a message by ErrorCode and the screen
                            // stays open, so the user can try again.
                            TipsUtils.toast(getApplicationContext(),
                                    ErrorCode.getErrorCode(
                                            getApplicationContext(), code));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    TipsUtils.toast(getApplicationContext(),
                            R.string.send_err_tryagan);
                }
                super.onPostExecute(result);
            }

            ;
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; any returned Intent with a "path" extra is accepted.
        if (data != null) {
            switch (requestCode) {
                case IMAGE:
                    photoPath = data.getStringExtra("path");
                    if (photoPath != null) {
                        File file = new File(photoPath);
                        if (!file.exists()) {
                            DebugLog.e("图片不存在");
                            return;
                        } else {
                            // Decodes the whole file into a bitmap for the preview image.
                            iv_add.setImageBitmap(BitmapFactory
                                    .decodeFile(photoPath));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Built when the activity object is created and attached in initEvent. It only shows the
     * count, and the 100-character limit is enforced in onClick. For example, 37 characters show
     * "37/100", while 120 characters show "120/100" and the send is refused.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            int length = s.length();
            tv_number.setText(length + "/100");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
