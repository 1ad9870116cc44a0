/*
 * Shows and edits the device's alarm settings. Each choice is saved in shared preferences and also
 * sent to the connected device as a byte array inside a BROADCAST_TRY_WRITE broadcast. onCreate
 * finds the views, loads the saved values into them, then attaches listeners and registers a
 * receiver. The receiver moves the live RSSI bar, reloads every setting when a sync finishes, and
 * turns device replies into success or retry toasts. Dialog callbacks update the label, send the
 * command and save the value, so the preference keys read in initData must match the keys written
 * in those callbacks.
 */
package com.dorlatix.packetloss.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.control.ButtonClickInterface;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.ui.dialog.TipsDialog;
import com.dorlatix.packetloss.ui.dialog.TipsProgressDialog;
import com.dorlatix.packetloss.ui.dialog.WheelViewDialog;
import com.dorlatix.packetloss.ui.dialog.WheelViewTimeRangeDialog;
import com.dorlatix.packetloss.ui.view.ShSwitchView;
import com.dorlatix.packetloss.utils.DateUtils;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.TipsUtils;
import com.dorlatix.packetloss.utils.UserUtils;

/**
 * @des 设置界面
 */
public class SettingActivity extends BaseActivity implements ShSwitchView.OnSwitchStateChangeListener, View.OnClickListener {
    private TextView tv_at_company_time;
    private TextView tv_at_home_time;
    private ShSwitchView ss_fangdao;
    private ShSwitchView ss_alert_ring1;
    private ShSwitchView ss_alert_ring2;
    private ShSwitchView ss_zipper;
    private TextView mTv_fangdao_level;
    private TextView tv_alert_ring1;
    private TextView tv_alert_ring2;
    private TextView tv_zipper;
    private RadioGroup rg_fan;
    /**
     * The SeekBar holds the alert threshold minus 30, and setMax(70) in initEvent caps it, so
     * progress 0–70 stands for thresholds 30–100.
     */
    private SeekBar sbRssi;
    private int zipper = 0;

    @Override
    protected void onApplication(MyApplication application) {
        application.addActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        this.getMyApplication().addActivity(this);
        setTitle(R.string.setting_title);
        getLeftView(true, R.drawable.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initData runs before initEvent so that restoring the radio selection with check() does
        // not reach mCheckedChangeListener and send a mode write every time the screen opens;
        // registReceiver comes after initUI because the receiver reads sbRssi and ss_zipper.
        initUI();
        initData();
        initEvent();
        registReceiver();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver that onCreate registered, before the base class tears the activity
        // down, so no broadcast reaches views that are being destroyed.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Listens for three actions: a raw device reply as a hex string, the end of a sync, and a live
     * RSSI reading.
     */
    private void registReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT");
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_DONE");
        filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_RSSI");
        // From API 33 the platform takes an export flag here; RECEIVER_NOT_EXPORTED keeps delivery
        // to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        // -1 means no threshold has been set, so the bar keeps its position; a stored threshold of
        // 65 puts the bar at progress 35.
        int alertRssi = getMyApplication().alertRssi;
        if (alertRssi != -1) {
            sbRssi.setProgress(alertRssi - 30);
        }
        super.onResume();
    }

    /**
     * Dispatches on the action string, and only the three actions in registReceiver's filter get
     * here.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_RSSI":
                    // A missing extra gives 0, which becomes -30; ProgressBar clamps that up to 0,
                    // so an absent reading shows an empty secondary bar.
                    int intExtra = intent.getIntExtra("int", 0);
                    if (sbRssi != null) {
                        sbRssi.setSecondaryProgress(intExtra - 30);
                    }
                    break;

                // A finished sync may have changed the stored preferences, so every view is read
                // from them again.
                case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_DONE":
                    initData();
                    break;

                case "com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT":
                    String hex = intent.getStringExtra("hex");
                    DebugLog.i("--------------BindActivity得到通知返回的: " + hex);
                    // The three checks below are separate ifs rather than else-branches, and each
                    // shows its own toast when its prefix matches.
                    if (hex != null && hex.length() > 2) {
                        // For a reply that starts with this prefix, a trailing "FA" means the
                        // device rejected the write and the user is told to retry; any other
                        // ending counts as done.
                        if (hex.startsWith("8001020403")) {
                            if (hex.endsWith("FA")) {
                                TipsUtils.toast(getApplicationContext(), R.string.setting_error_try);
                            } else {
                                TipsUtils.toast(SettingActivity.this, R.string.setting_done);
                            }
                        }

                        // The head and tail returned by UserUtils are compared here instead of the
                        // raw string; only this check ignores case on the "FA" tail.
                        String[] strings = UserUtils.getHexHeadAndEnd(hex);
                        if ("8001020701".equals(strings[0])) {
                            if (strings[1].equalsIgnoreCase("FA")) {
                                TipsUtils.toast(getApplicationContext(), R.string.setting_error_try);
                                // On rejection the switch is turned off and the stored value is
                                // reset to 0, so the next initData also shows the zipper alert as
                                // off.
                                ss_zipper.setOn(false, true);
                                PreferencesUtils.putInt(getApplicationContext(), "ss_zipper", 0);
                            } else {
                                TipsUtils.toast(getApplicationContext(), R.string.setting_done);
                            }
                        }

                        // startsWith on an 8-character prefix guarantees at least 8 characters, so
                        // the substring bounds stay valid. For example, "8001020601AB" gives
                        // substring(8, 10) = "01".
                        if (hex.startsWith("80010206")) {
                            String substring = hex.substring(hex.length() - 4, hex.length() - 2);
                            boolean isError = false;
                            if (hex.endsWith("FA")) {
                                TipsUtils.toast(getApplicationContext(), R.string.setting_error_try);
                                isError = true;
                            }

                            // The codes "01" and "02" get the same success toast, and only when no
                            // "FA" error was shown; any other code shows nothing beyond that
                            // error.
                            if ("01".equals(substring)) {
                                if (!isError) {
                                    TipsUtils.toast(getApplicationContext(), R.string.setting_done);
                                }
                            } else if ("02".equals(substring)) {
                                if (!isError) {
                                    TipsUtils.toast(getApplicationContext(), R.string.setting_done);
                                }
                            }

                        }

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fills every control from preferences, with the defaults listed here. It runs at creation and
     * again after each sync broadcast.
     */
    private void initData() {
        int fangdaolevel = PreferencesUtils.getInt(getApplicationContext(), "mTv_fangdao_level", 25);

        // Only the stored value 25 shows a level and turns the switch on, and onSwitchStateChange
        // only ever writes 25 or 0.
        if (fangdaolevel == 25) {
            mTv_fangdao_level.setText(R.string.setting_fandao_c);
            ss_fangdao.setOn(true);
        } else if (fangdaolevel == 25) {
            mTv_fangdao_level.setText(R.string.setting_fandao_b);
            ss_fangdao.setOn(true);
        } else if (fangdaolevel == 25) {
            mTv_fangdao_level.setText(R.string.setting_fandao_a);
            ss_fangdao.setOn(true);

        } else {
            mTv_fangdao_level.setText(R.string.setting_fandao_close);
            ss_fangdao.setOn(false);
        }


        // This local variable hides the field of the same name. A stored 0 means off; any other
        // value is the chosen minutes, so 3 reads as the alert label followed by "3", the minute
        // suffix and ")".
        int zipper = PreferencesUtils.getInt(getApplicationContext(), "ss_zipper", 0);
        if (zipper == 0) {
            ss_zipper.setOn(false);
            tv_zipper.setText(R.string.settinglalain);
        } else {
            ss_zipper.setOn(true);
            tv_zipper.setText(getString(R.string.setting_lalain_alert) + zipper + getString(R.string.setting_min) + ")");
        }


        // Both ring choices are stored 1-based, matching number + 1 in the wheel callbacks, so the
        // default 1 is the first ring.
        int alert_ring1 = PreferencesUtils.getInt(getApplicationContext(), "ss_alert_ring1", 1);
        int alert_ring2 = PreferencesUtils.getInt(getApplicationContext(), "ss_alert_ring2", 1);
        tv_alert_ring1.setText(getString(R.string.setting_ruo_ring) + alert_ring1 + ")");
        tv_alert_ring2.setText(getString(R.string.setting_fantou_ring) + alert_ring2 + ")");


        // These defaults (9:00–21:00 and 21:00–6:00) are repeated in onClick, so a change to one
        // place must also be made in the other.
        int fromHousr_1 = PreferencesUtils.getInt(getApplicationContext(), "fromHousr_1", 9);
        int fromMin_1 = PreferencesUtils.getInt(getApplicationContext(), "fromMin_1", 0);
        int toHousr_1 = PreferencesUtils.getInt(getApplicationContext(), "toHousr_1", 21);
        int toMin_1 = PreferencesUtils.getInt(getApplicationContext(), "toMin_1", 0);

        int fromHousr_2 = PreferencesUtils.getInt(getApplicationContext(), "fromHousr_2", 21);
        int fromMin_2 = PreferencesUtils.getInt(getApplicationContext(), "fromMin_2", 0);
        int toHousr_2 = PreferencesUtils.getInt(getApplicationContext(), "toHousr_2", 6);
        int toMin_2 = PreferencesUtils.getInt(getApplicationContext(), "toMin_2", 0);
        setCompanyTimeText(fromHousr_1, fromMin_1, toHousr_1, toMin_1);
        setHomeTimeText(fromHousr_2, fromMin_2, toHousr_2, toMin_2);

        // If nothing has been stored yet, the open option is selected.
        boolean auto_check = PreferencesUtils.getBoolean(getApplicationContext(), "rb_open", true);
        rg_fan.check(auto_check ? R.id.rb_open : R.id.rb_close);
    }

    /**
     * The same activity listens to all four switches and three labels, and onSwitchStateChange and
     * onClick tell them apart by view id.
     */
    private void initEvent() {
        ss_fangdao.setOnSwitchStateChangeListener(this);
        ss_alert_ring1.setOnSwitchStateChangeListener(this);
        ss_alert_ring2.setOnSwitchStateChangeListener(this);
        ss_zipper.setOnSwitchStateChangeListener(this);

        tv_alert_ring1.setOnClickListener(this);
        tv_alert_ring2.setOnClickListener(this);
        tv_zipper.setOnClickListener(this);

        rg_fan.setOnCheckedChangeListener(mCheckedChangeListener);
        sbRssi.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        sbRssi.setMax(70);
    }

    private void initUI() {
        tv_at_company_time = (TextView) findViewById(R.id.tv_at_company_time);
        tv_at_home_time = (TextView) findViewById(R.id.tv_at_home_time);
        ss_fangdao = (ShSwitchView) findViewById(R.id.ss_fangdao);
        ss_alert_ring1 = (ShSwitchView) findViewById(R.id.ss_alert_ring1);
        ss_alert_ring2 = (ShSwitchView) findViewById(R.id.ss_alert_ring2);
        ss_zipper = (ShSwitchView) findViewById(R.id.ss_zipper);

        mTv_fangdao_level = (TextView) findViewById(R.id.tv_fangdao_level);
        tv_alert_ring1 = (TextView) findViewById(R.id.tv_alert_ring1);
        tv_alert_ring2 = (TextView) findViewById(R.id.tv_alert_ring2);
        tv_zipper = (TextView) findViewById(R.id.tv_zipper);
        rg_fan = (RadioGroup) findViewById(R.id.rg_fan);
        sbRssi = (SeekBar) findViewById(R.id.sbRssi);
    }

    /**
     * Each branch opens a dialog whose confirm callback updates the label, sends the device
     * command where there is one, and saves the value; cancel leaves everything unchanged except
     * where noted.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_at_company_time:
                // The saved range is read again so the dialog opens on the current values rather
                // than on the defaults.
                int fromHousr_1 = PreferencesUtils.getInt(getApplicationContext(), "fromHousr_1", 9);
                int fromMin_1 = PreferencesUtils.getInt(getApplicationContext(), "fromMin_1", 0);
                int toHousr_1 = PreferencesUtils.getInt(getApplicationContext(), "toHousr_1", 21);
                int toMin_1 = PreferencesUtils.getInt(getApplicationContext(), "toMin_1", 0);
                WheelViewTimeRangeDialog wheelViewTimeRangeDialog = new WheelViewTimeRangeDialog(this, getString(R.string.setting_shangbang), fromHousr_1, fromMin_1, toHousr_1, toMin_1, new WheelViewTimeRangeDialog.OnWheelTimeRangeDialogClickListener() {

                    @Override
                    public void onDone(int fromHousr, int fromMin, int toHousr, int toMin) {
                        // The label is updated first, then the four parts are saved under the keys
                        // that initData reads.
                        setCompanyTimeText(fromHousr, fromMin, toHousr, toMin);
                        PreferencesUtils.putInt(getApplicationContext(), "fromHousr_1", fromHousr);
                        PreferencesUtils.putInt(getApplicationContext(), "fromMin_1", fromMin);
                        PreferencesUtils.putInt(getApplicationContext(), "toHousr_1", toHousr);
                        PreferencesUtils.putInt(getApplicationContext(), "toMin_1", toMin);
                    }

                    @Override
                    public void cancel() {
                    }

                });
                wheelViewTimeRangeDialog.show();
                break;

            case R.id.rl_at_home_time:
                int fromHousr_2 = PreferencesUtils.getInt(getApplicationContext(), "fromHousr_2", 21);
                int fromMin_2 = PreferencesUtils.getInt(getApplicationContext(), "fromMin_2", 0);
                int toHousr_2 = PreferencesUtils.getInt(getApplicationContext(), "toHousr_2", 6);
                int toMin_2 = PreferencesUtils.getInt(getApplicationContext(), "toMin_2", 0);
                // Same flow as the company range, using the "_2" keys and their default of 21:00
                // to 6:00.
                new WheelViewTimeRangeDialog(this, getString(R.string.onhome), fromHousr_2, fromMin_2, toHousr_2, toMin_2, new WheelViewTimeRangeDialog.OnWheelTimeRangeDialogClickListener() {

                    @Override
                    public void onDone(int fromHousr, int fromMin, int toHousr, int toMin) {
                        setHomeTimeText(fromHousr, fromMin, toHousr, toMin);
                        PreferencesUtils.putInt(getApplicationContext(), "fromHousr_2", fromHousr);
                        PreferencesUtils.putInt(getApplicationContext(), "fromMin_2", fromMin);
                        PreferencesUtils.putInt(getApplicationContext(), "toHousr_2", toHousr);
                        PreferencesUtils.putInt(getApplicationContext(), "toMin_2", toMin);
                    }

                    @Override
                    public void cancel() {
                    }

                }).show();
                break;

            case R.id.rl_alarm_time:
                // The three values are saved as the dialog returns them but sent to the device
                // plus one, so a saved 0 goes out as 1.
                int[] progressFor3 = new int[3];
                progressFor3[0] = PreferencesUtils.getInt(getApplicationContext(), "progressFor3_1", 0);
                progressFor3[1] = PreferencesUtils.getInt(getApplicationContext(), "progressFor3_2", 0);
                progressFor3[2] = PreferencesUtils.getInt(getApplicationContext(), "progressFor3_3", 0);
                TipsProgressDialog mProgressDialog = new TipsProgressDialog(SettingActivity.this, progressFor3, getString(R.string.cancle), getString(R.string.ok));
                mProgressDialog.show(new TipsProgressDialog.OnProgressSelectDoneListener() {
                    @Override
                    public void rightButtonClick(int[] values) {
                        byte[] data = UserUtils.madeAlarmContinueTime(values[0] + 1, values[1] + 1, values[2] + 1);
                        Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
                        intent.putExtra("ByteArray", data);
                        sendBroadcast(intent);
                        PreferencesUtils.putInt(getApplicationContext(), "progressFor3_1", values[0]);
                        PreferencesUtils.putInt(getApplicationContext(), "progressFor3_2", values[1]);
                        PreferencesUtils.putInt(getApplicationContext(), "progressFor3_3", values[2]);
                    }

                    public void leftButtonClick() {
                    }
                });
                break;

            case R.id.tv_alert_ring1:
                // The wheel always opens on index 0, whatever was saved. The chosen index is
                // 0-based and is sent and saved plus one, so the third ring is sent and saved as
                // 3.
                new WheelViewDialog(SettingActivity.this, getString(R.string.setting_ruoxinhao), new String[]{getString(R.string.setting_ring_1), getString(R.string.setting_ring_2), getString(R.string.setting_ring_3)}, 0, new WheelViewDialog.OnWheelSelectedDialogListener() {
                    @Override
                    public void onDone(String[] values, int number) {
                        tv_alert_ring1.setText(getString(R.string.setting_rouxinhao) + values[number] + ")");
                        byte[] data = UserUtils.madeAlarmWeakSignal(number + 1);
                        Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
                        intent.putExtra("ByteArray", data);
                        sendBroadcast(intent);
                        PreferencesUtils.putInt(getApplicationContext(), "ss_alert_ring1", number + 1);
                    }

                    @Override
                    public void cancel() {
                    }
                }).show();
                break;

            case R.id.tv_alert_ring2:
                // Same flow as the weak-signal ring, but it builds the anti-theft command and
                // saves under "ss_alert_ring2".
                new WheelViewDialog(SettingActivity.this, getString(R.string.setting_fantou_s), new String[]{getString(R.string.setting_ring_1), getString(R.string.setting_ring_2), getString(R.string.setting_ring_3)}, 0, new WheelViewDialog.OnWheelSelectedDialogListener() {
                    @Override
                    public void onDone(String[] values, int number) {
                        tv_alert_ring2.setText(getString(R.string.setting_fantou) + values[number] + ")");
                        byte[] data = UserUtils.madeAlarmAntiStealing(number + 1);
                        Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
                        intent.putExtra("ByteArray", data);
                        sendBroadcast(intent);
                        PreferencesUtils.putInt(getApplicationContext(), "ss_alert_ring2", number + 1);
                    }

                    @Override
                    public void cancel() {
                    }
                }).show();
                break;

            case R.id.tv_zipper:
                // Builds ten entries from "1" to "10" followed by the minute suffix; picking the
                // fifth (index 4) sends madeZipperTime(5) and saves 5.
                String[] strings = new String[10];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = String.valueOf(i + 1) + getString(R.string.setting_min);
                }
                new WheelViewDialog(SettingActivity.this, getString(R.string.setting_lalian_title), strings, 0, new WheelViewDialog.OnWheelSelectedDialogListener() {
                    @Override
                    public void onDone(String[] values, int number) {
                        tv_zipper.setText(getString(R.string.setting_lalain_alert) + values[number] + ")");
                        byte[] data = UserUtils.madeZipperTime(number + 1);
                        Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
                        intent.putExtra("ByteArray", data);
                        sendBroadcast(intent);
                        PreferencesUtils.putInt(getApplicationContext(), "ss_zipper", number + 1);
                    }

                    @Override
                    public void cancel() {
                    }
                }).show();
                break;

            case R.id.rl_change_user://  切换账号的时候
                new TipsDialog(this, getString(R.string.setting_exit), getString(R.string.setting_no), getString(R.string.setting_yes))
                        .show(new ButtonClickInterface() {

                            public void rightButtonClick() {
                                // Tells the connection side to disconnect with the relink and
                                // alarm flags set, opens the login screen, replaces the current
                                // device with an empty Device, and then closes this screen.
                                sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED").putExtra("unRelink", true).putExtra("unAlarm", true));
                                getMyApplication().startNewActivity(new Intent(SettingActivity.this, LoginActivity.class));
                                getMyApplication().setDevice(new Device());
                                getMyApplication().removeActivity();
                                finish();
                            }

                            public void leftButtonClick() {
                            }
                        });
                break;

            default:
                break;
        }
    }

    @Override
    public void onSwitchStateChange(View owner, boolean switchState) {
        switch (owner.getId()) {
            case R.id.ss_fangdao:
                if (switchState) {
                    // 25 is the only level that initData treats as on, and turning the switch off
                    // saves 0.
                    PreferencesUtils.putInt(getApplicationContext(), "mTv_fangdao_level", 25);
                    mTv_fangdao_level.setText(R.string.setting_fandao_c);
                } else {
                    mTv_fangdao_level.setText(R.string.setting_fandao_close);
                    PreferencesUtils.putInt(getApplicationContext(), "mTv_fangdao_level", 0);
                }
                break;

            case R.id.ss_zipper:
                // Turning the zipper alert on first asks for a duration; nothing is sent or saved
                // until the dialog confirms.
                if (switchState) {
                    String[] strings = new String[10];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = String.valueOf(i + 1) + getString(R.string.setting_min);
                    }
                    WheelViewDialog wheelViewDialog = new WheelViewDialog(SettingActivity.this, getString(R.string.setting_lalian_title), strings, 0, new WheelViewDialog.OnWheelSelectedDialogListener() {
                        @Override
                        public void onDone(String[] values, int number) {
                            tv_zipper.setText(getString(R.string.setting_lalain_alert) + values[number] + ")");
                            byte[] data = UserUtils.madeZipperTime(number + 1);
                            Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
                            intent.putExtra("ByteArray", data);
                            sendBroadcast(intent);
                            PreferencesUtils.putInt(getApplicationContext(), "ss_zipper", number + 1);
                        }

                        @Override
                        public void cancel() {
                            tv_zipper.setText(R.string.settinglalain);
                            // Cancelling undoes the switch and then does the same as the off
                            // branch below: it sends madeZipperTime(255) and saves 0, so device,
                            // label and preference all say off.
                            ss_zipper.setOn(false, true);
                            byte[] data = UserUtils.madeZipperTime(255);
                            Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
                            intent.putExtra("ByteArray", data);
                            sendBroadcast(intent);
                            PreferencesUtils.putInt(getApplicationContext(), "ss_zipper", 0);
                        }
                    });
                    wheelViewDialog.show();
                } else {
                    tv_zipper.setText(R.string.settinglalain);
                    // Off is sent to the device as 255, while the preference stores 0, which
                    // initData reads as off.
                    byte[] data = UserUtils.madeZipperTime(255);
                    sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE").putExtra("ByteArray", data));
                    PreferencesUtils.putInt(getApplicationContext(), "ss_zipper", 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds "from:min", then the setting_to text, then "to:min"; each number goes through
     * formatTime.
     */
    private void setHomeTimeText(int fromHousr_2, int fromMin_2, int toHousr_2, int toMin_2) {
        tv_at_home_time.setText(formatTime(fromHousr_2) + ":" + formatTime(fromMin_2) + getString(R.string.setting_to) + formatTime(toHousr_2) + ":" + formatTime(toMin_2));
    }

    /**
     * Every time label takes its hour and minute text from DateUtils' formatToTen.
     */
    private String formatTime(int value) {
        return DateUtils.getInstance().formatToTen(value);
    }

    private void setCompanyTimeText(int fromHousr_1, int fromMin_1, int toHousr_1, int toMin_1) {
        tv_at_company_time.setText(formatTime(fromHousr_1) + ":" + formatTime(fromMin_1) + getString(R.string.setting_to) + formatTime(toHousr_1) + ":" + formatTime(toMin_1));
    }

    /**
     * The threshold is sent only when the finger is lifted, not on each step, so dragging sends
     * one broadcast; progress 35 goes out as 65.
     */
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress() + 30;
            sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.ACTION_ALERT_RSSI_CHANGE").putExtra("int", progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Saves the selected mode, sends it to the device as "01" for open or "00" for close, and
     * records when the change happened.
     */
    RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // "00" is also sent when checkedId matches neither button.
            String patternStr = "00";
            switch (checkedId) {
                case R.id.rb_open:
                    PreferencesUtils.putBoolean(getApplicationContext(), "rb_open", true);
                    patternStr = "01";
                    break;
                case R.id.rb_close:
                    PreferencesUtils.putBoolean(getApplicationContext(), "rb_open", false);
                    patternStr = "00";
                    break;
            }
            DebugLog.i("模式=" + patternStr + "[1 户外，0 室内 ]");
            Intent intent = new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");
            intent.putExtra("ByteArray", UserUtils.madeUserModeFromLocation(patternStr));
            sendBroadcast(intent);
            // The time of the last mode change is saved as a millisecond count in string form, not
            // as a number.
            PreferencesUtils.putString(getApplicationContext(), "rb_open_time", String.valueOf(System.currentTimeMillis()));

        }
    };
}
