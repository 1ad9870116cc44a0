/*
 * Runs a background Android service that holds one Bluetooth LE GATT link, turns the device's
 * notifications into app broadcasts, and raises distance and device alarms. Other components drive
 * it through the broadcasts handled by mBroadcastReceiver, such as connect, disconnect, read,
 * write and kill. GattCallback feeds connection changes, notifications and RSSI readings into the
 * handler, which owns the dialogs, reminders, reconnect timers and hourly clock sync. After a
 * connection the service discovers services, enables notifications, binds or logs in, and then
 * works through a chain of settings reads whose last reply starts RSSI polling. The flags
 * mConnectionState, userClickUnlink, isStopScan and isAlarm are shared by the callbacks, the
 * receiver and the handler, and they decide whether reconnects and alarms happen.
 */
package com.dorlatix.packetloss.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.amap.api.location.AMapLocation;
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
import com.dorlatix.packetloss.Manifest;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.ui.activity.GaodeMapActivity;
import com.dorlatix.packetloss.ui.activity.MyApplication;
import com.dorlatix.packetloss.ui.dialog.TipsAlarmDialog;
import com.dorlatix.packetloss.utils.BluetoothManagerUtil;
import com.dorlatix.packetloss.utils.DataConvertUtils;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.ErrorCode;
import com.dorlatix.packetloss.utils.MovementDetector;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.RemiderUtils;
import com.dorlatix.packetloss.utils.TimeOutUtil;
import com.dorlatix.packetloss.utils.TipsUtils;
import com.dorlatix.packetloss.utils.UserUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseBluetoothLeService extends Service implements
        BluetoothManagerUtil.OnGattTimeOutListener {
    private MyApplication mMyApplication;
    /**
     * Message codes for handler. READ_RSSI drives a self-rescheduling poll, GET_RSSI carries an
     * averaged RSSI magnitude in arg1, STATUE_CHANGE follows every GATT connection callback, and
     * GATT_RE_LINK restarts scanning through bm.
     */
    private static final int HANDLER_READ_RSSI = 1;
    private static final int HANDLER_GET_RSSI = 2;
    private static final int HANDLER_STATUE_CHANGE = 3;
    private static final int HANDLER_GATT_RE_LINK = 4;
    /**
     * A value of 0 or -1 means no threshold yet. The next averaged reading then calibrates it
     * through getAlertRssiValue. close resets it to 0, so every new connection calibrates again.
     */
    private int alertRssi;// app计算出来的报警rssi值
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    public final static String EXTRA_INT = "int";
    public final static String EXTRA_FLOAT = "float";
    public final static String EXTRA_BYTEARRAY = "ByteArray";
    public final static String EXTRA_HEX = "hex";
    /**
     * Kept in mConnectionState and mirrored into MyApplication so other screens can read the link
     * state. connect sets CONNECTING before the GATT object exists, and only the callback moves it
     * to CONNECTED or DISCONNECTED.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    private static final int HANDLER_DEVICE_SEND_HEX_TO_PHONE = 5;
    private static final int HANDLER_SYNC_DEVICE_DATE = 6;// 每小时同步一次时间
    private static final int HANDLER_STARTREMIDE = 7;// 开始提醒
    private static final int HANDLER_STOPREMIDE = 8;// 停止提醒
    /**
     * Set from notifications that start with 80010407 and end in 01. While it is true, readStatus
     * sends no further query. It is cleared when the phone comes back in range or the alarm
     * threshold changes.
     */
    private boolean isDeviceMove;// 设备是否移动,发的指令可能是颤动
    @SuppressWarnings("deprecation")
    private Handler handler = new Handler() {
        // Created lazily the first time their alarm fires and reused afterwards, so the same
        // reminder object can be stopped when the link returns.
        private RemiderUtils remide_disconnected;
        private RemiderUtils remide_devicefindphone;

        private TipsAlarmDialog dialog_disconnected;
        private TipsAlarmDialog tipsSosAlarmDialog;
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_STARTREMIDE:
                    startRemide();
                    break;
                case HANDLER_STOPREMIDE:
                    DebugLog.e("HANDLER_STOPREMIDE");
                    // The pending start is removed first. Otherwise a start queued two seconds
                    // earlier could reopen the distance dialog right after it was dismissed.
                    handler.removeMessages(HANDLER_STARTREMIDE);
                    stopRemide();
                    // isAlarm is set back to true so the next out-of-range event can ring again,
                    // even if the user muted the previous one by tapping the dialog.
                    isAlarm = true;
                    isDeviceMove = false;
                    break;
                case HANDLER_STATUE_CHANGE:
                    // mConnectionState becomes DISCONNECTED only after a link that had been fully
                    // established drops. A failed first attempt leaves it at CONNECTING, so no
                    // dialog or relink is scheduled here in that case.
                    if (mConnectionState == STATE_DISCONNECTED) {
                        if (userClickUnlink) {
                            DebugLog.e("---手动断开");
                        } else {
                            DebugLog.e("---不是手动断开");
                            // Starts a rescan four seconds after an unexpected drop. A user
                            // disconnect skips this, because userClickUnlink is true.
                            handler.sendEmptyMessageDelayed(HANDLER_GATT_RE_LINK,
                                    4000);
                            if (dialog_disconnected == null) {
                                dialog_disconnected = new TipsAlarmDialog(BaseBluetoothLeService.this,
                                        getString(R.string.ble_server_unlink), getString(R.string.ok));
                                remide_disconnected = new RemiderUtils().init(
                                        BaseBluetoothLeService.this.getApplicationContext(), true, true);
                            }
                            // isDisconnectedShowing blocks repeated drops from restarting the
                            // reminder while the first dialog is still open. The dialog's button
                            // is the only thing in this branch that clears the flag.
                            if (!isDisconnectedShowing
                                    && !dialog_disconnected.isShowing()) {
                                isDisconnectedShowing = true;
                                remide_disconnected.startRemide();
                                dialog_disconnected.show(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isDisconnectedShowing = false;
                                        remide_disconnected.stopRemide();
                                    }
                                });
                            }
                        }

                    } else if (mConnectionState == STATE_CONNECTED) {
                        // remide_disconnected is non-null only after at least one unexpected drop,
                        // and dialog_disconnected was created in the same step, so dismissing it
                        // here cannot hit a null.
                        if (remide_disconnected != null) {
                            remide_disconnected.stopRemide();
                            dialog_disconnected.dismiss();
                            isDisconnectedShowing = false;
                        }
                    }
                    break;
                case HANDLER_SYNC_DEVICE_DATE:
                    DebugLog.i("同步时间");
                    // 执行同步时间
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar months are zero-based, hence the +1. DAY_OF_WEEK runs from 1 for
                    // Sunday to 7 for Saturday, so the week value sent ranges from 0 for Sunday to
                    // 6 for Saturday.
                    int moth = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    int second = calendar.get(Calendar.SECOND);
                    int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;// 这个返回索引
                    byte[] writeData = UserUtils.madeDate(year, moth, day, hour,
                            minute, second, week);
                    writeCharacteristic(writeData);
                    // 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
                    handler.sendEmptyMessageDelayed(HANDLER_SYNC_DEVICE_DATE,
                            1000 * 60 * 60);
                    break;
                case HANDLER_READ_RSSI:
                    // Each poll asks the stack for RSSI, and the answer arrives in
                    // GattCallback.onReadRemoteRssi. When mBluetoothGatt is null the pending poll
                    // is removed and the loop ends, and only the 3 s message sent after the
                    // 80010404 reply starts it again.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.readRemoteRssi();
                    } else {
                        if (handler.hasMessages(HANDLER_READ_RSSI)) {
                            handler.removeMessages(HANDLER_READ_RSSI);
                        }
                        break;
                    }
                    // Removing before sending keeps at most one pending poll, so polls stay 500 ms
                    // apart even if the message was queued twice.
                    handler.removeMessages(HANDLER_READ_RSSI);
                    handler.sendEmptyMessageDelayed(HANDLER_READ_RSSI, 500);
                    break;
                case HANDLER_GET_RSSI:
                    boolean isOut = PreferencesUtils.getBoolean(getApplicationContext(), "rb_open", true);
                    PreferencesUtils.getInt(getApplicationContext(), "mTv_fangdao_level", 25);
                    // arg1 is already a positive average from onReadRemoteRssi. A larger number
                    // means a weaker signal, so rssi >= alertRssi below means the device is
                    // farther away.
                    int rssi = Math.abs(msg.arg1);
                    DebugLog.e("rssi=" + rssi);
                    Intent intent = new Intent("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_RSSI");
                    intent.putExtra(EXTRA_INT, rssi);
                    sendBroadcast(intent);
                    if (alertRssi == 0 || alertRssi == -1) {// 没有计算过alertRssi
                        // Calibration example: a first average of 47 falls in the 45–49 band of
                        // getAlertRssiValue and gives a threshold of 72. Later averages of 72 or
                        // more count as out of range.
                        alertRssi = getAlertRssiValue(rssi);
                        DebugLog.i("报警值alertRssi=" + alertRssi);
                        mMyApplication.alertRssi = alertRssi;
                    } else {
                        if (rssi >= alertRssi) {// 超出距离
                            MyApplication mApplication = (MyApplication) getApplication();
                            // A return here leaves handleMessage at once. With no binding, or with
                            // the rb_open preference false, being out of range neither alarms nor
                            // queries the device.
                            if (mApplication.getBindState() == MyApplication.BINDSTATE_UNBIND || !isOut) {// 没有绑定
                                // 或者在家，直接退出
                                return;
                            }
                            DebugLog.e("手机超过距离");
                            logPrint.print("手机超过距离");
                            boolean isMotionDetected = MovementDetector.getInstance().isMotionDetected;
                            DebugLog.e("isMotionDetected=" + isMotionDetected);
                            // When MovementDetector reports the phone as still, the device is
                            // asked whether it is moving instead. A moving reply schedules
                            // HANDLER_STARTREMIDE 100 ms later from sendNotifyBroadCast.
                            if (!isMotionDetected) {// 手机是静的，问设备状态
                                DebugLog.e("手机是静止的");
                                readStatus();
                                return;
                            }
                            DebugLog.e("手机是动的");
                            // 延迟2秒再响
                            handler.sendEmptyMessageDelayed(
                                    HANDLER_STARTREMIDE, 2 * 1000);
                        } else {// 回到位置不报警
                            DebugLog.e("回到位置时不报警");
                            // Back in range clears every alarm state: the pending start, the
                            // distance dialog and reminder, isAlarm back to true and isDeviceMove
                            // back to false.
                            TimeOutUtil.removeTimeOut(handler);
                            handler.removeMessages(HANDLER_STARTREMIDE);// 取消待开始的提醒
                            stopRemide();
                            isAlarm = true;
                            isDeviceMove = false;
                        }
                    }
                    break;
                case HANDLER_GATT_RE_LINK:// 重连
                    DebugLog.e("-------------尝试重连");
                    // bm exists only after initialize has run through connect, so a relink message
                    // that arrives before any connect attempt does nothing.
                    if (bm != null) {
                        DebugLog.e("-------------开始重连");
                        bm.startScannerDevice();
                    }
                    break;
                case HANDLER_DEVICE_SEND_HEX_TO_PHONE:// 设备发来的数据
                    // msg.obj is the uppercase hex string that sendNotifyBroadCast built from each
                    // notification. The first chain matches whole values, and the block after it
                    // checks head and end parts.
                    String hex = (String) msg.obj;
                    if ("80010502".equals(hex)) {// 找手机
                        if (tipsDeviceFindPhoneDialog == null) {
                            tipsDeviceFindPhoneDialog = new TipsAlarmDialog(
                                    BaseBluetoothLeService.this,
                                    getString(R.string.ble_server_device_find_me),
                                    getString(R.string.ok));
                            remide_devicefindphone = new RemiderUtils().init(BaseBluetoothLeService.this.getApplicationContext(), true, true);
                        }
                        if (!tipsDeviceFindPhoneDialog.isShowing()) {
                            remide_devicefindphone.startRemide();
                            tipsDeviceFindPhoneDialog
                                    .show(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            remide_devicefindphone
                                                    .stopRemide();
                                        }
                                    });
                        }
                    } else if ("80010302".equals(hex)) {// 划包报警
                        showBLEAlarmDialog(
                                getString(R.string.ble_server_huabao_alert),
                                getString(R.string.ble_server_cancle_alert));
                        // The same bytes that raised the alarm are written back to the ZZ
                        // characteristic, skipping the AsynConnect queue.
                        byte[] releaseAlarm = DataConvertUtils.hexToBytes(hex);
                        writeCharacteristic(releaseAlarm, mBluetoothGatt,
                                UUID_SERVICE_BAG, UUID_CHARACTER_ZZ);
                    } else if ("80010304".equals(hex)) {// 抢包
                        // The type preference is stored before GaodeMapActivity starts. The
                        // activity runs as a new task because it is launched from a service
                        // context.
                        PreferencesUtils.putString(
                                BaseBluetoothLeService.this
                                        .getApplicationContext(), "type",
                                "qiangbao");
                        startActivity(new Intent(BaseBluetoothLeService.this,
                                GaodeMapActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        showBLEAlarmDialog(
                                getString(R.string.ble_server_qianbao_alert),
                                getString(R.string.ble_server_cancle_alert));
                        byte[] rb_release = DataConvertUtils.hexToBytes(hex);
                        writeCharacteristic(rb_release, mBluetoothGatt,
                                UUID_SERVICE_BAG, UUID_CHARACTER_ZZ);
                    } else if ("80010305".equals(hex)) {// sos报警
                        PreferencesUtils.putString(
                                BaseBluetoothLeService.this
                                        .getApplicationContext(), "type",
                                "sos");
                        startActivity(new Intent(BaseBluetoothLeService.this,
                                GaodeMapActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        // The SOS dialog is reused and has an empty click handler. It is closed by
                        // the later SOS branch when the end part is 00.
                        if (tipsSosAlarmDialog == null) {
                            tipsSosAlarmDialog = new TipsAlarmDialog(
                                    BaseBluetoothLeService.this,
                                    getString(R.string.ble_server_sos_alert),
                                    getString(R.string.ble_server_look_path));
                        }
                        if (!tipsSosAlarmDialog.isShowing()) {
                            tipsSosAlarmDialog
                                    .show(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    });
                        }
                        byte[] rb_release = DataConvertUtils.hexToBytes(hex);
                        writeCharacteristic(rb_release, mBluetoothGatt,
                                UUID_SERVICE_BAG, UUID_CHARACTER_ZZ);
                    }
                    // This check runs for every notification, including those already matched
                    // above. getHexHeadAndEnd splits hex into a part compared with ten-character
                    // heads at index 0 and a two-character part at index 1.
                    String[] hexHeadAndEnd = UserUtils.getHexHeadAndEnd(hex);
                    if ("8001030301".equals(hexHeadAndEnd[0])) {
                        String end = hexHeadAndEnd[1];
                        if ("01".equals(end)) {// 拉链打开
                            TipsUtils.toast(getApplicationContext(),
                                    R.string.ble_server_lalian_open, 5000);
                        } else if ("02".equals(end)) {
                            // 拉链异常打开,报警
                            hideBLEAlarmDialog();
                            showBLEAlarmDialog(
                                    getString(R.string.ble_server_lalian_yichang_open),
                                    getString(R.string.ble_server_cancle_alert));
                        } else if ("03".equals(end)) {
                            TipsUtils.toast(getApplicationContext(),
                                    R.string.ble_server_lalian_close, 5000);
                            hideBLEAlarmDialog();
                            byte[] writeCharacteristic = DataConvertUtils
                                    .hexToBytes(hex);
                            writeCharacteristic(writeCharacteristic,
                                    mBluetoothGatt, UUID_SERVICE_BAG,
                                    UUID_CHARACTER_ZZ);
                        }
                        // For every end value under this head, the received bytes are echoed to ZZ
                        // once more after the branch-specific handling.
                        byte[] echo = DataConvertUtils.hexToBytes(hex);
                        writeCharacteristic(echo, mBluetoothGatt,
                                UUID_SERVICE_BAG, UUID_CHARACTER_ZZ);
                    } else if ("8001030701".equals(hexHeadAndEnd[0])) {// sos
                        String end = hexHeadAndEnd[1];
                        if ("01".equals(end)) {

                        } else if ("00".equals(end)) {// 关闭SOS
                            if (tipsSosAlarmDialog != null) {
                                tipsSosAlarmDialog.dismiss();
                            }
                        }
                        byte[] writeCharacteristic = DataConvertUtils
                                .hexToBytes(hex);
                        writeCharacteristic(writeCharacteristic,
                                mBluetoothGatt, UUID_SERVICE_BAG,
                                UUID_CHARACTER_ZZ);
                        // hex is copied into a final local so the delayed runnable can use it. The
                        // point broadcast fires two seconds after the echo write.
                        final String nowHex = hex;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(
                                        "com.dorlatix.packetloss.intent.action.ACTION_ASYNC_SEND_PRINT_POINT");
                                intent.putExtra(EXTRA_HEX, nowHex);
                                sendBroadcast(intent);
                                DebugLog.w("打点=com.dorlatix.packetloss.intent.action.ACTION_ASYNC_SEND_PRINT_POINT");
                            }
                        }, 2000);

                    }
                    break;
                default:
                    break;
            }
        }

        // Skipped while the device is already known to be moving, so repeated out-of-range
        // readings send no stream of status queries.
        private void readStatus() {
            DebugLog.e("----------------------读设备动静");
            if (isDeviceMove) {
                return;
            }
            writeCharacteristic(new byte[]{(byte) 0x80, 1, 4, 7});
        }

        // Acts only while isAlarm is true. Tapping the dialog sets it to false and silences later
        // distance alarms until stopRemide or HANDLER_STOPREMIDE sets it back.
        private void startRemide() {// 开始报警
            if (isAlarm) {// 如果没有在响
                if (dialog_distance == null) {
                    dialog_distance = new TipsAlarmDialog(
                            BaseBluetoothLeService.this, getString(R.string.ble_server_out_line)
                            + getString(R.string.and_cancle),
                            getString(R.string.ble_server_cancle_alert));
                    remide_distance = new RemiderUtils().init(BaseBluetoothLeService.this.getApplicationContext(), false, true);
                }
                if (!dialog_distance.isShowing()) {
                    remide_distance.startRemide();
                    dialog_distance.show(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {// 用户点击了报警
                            remide_distance.stopRemide();
                            isAlarm = false;
                        }
                    });
                }
                // 通知设备提醒
                byte[] writeCharacteristic = UserUtils
                        .madeAlarmCMDFromDistance();
                writeCharacteristic(writeCharacteristic, mBluetoothGatt,
                        UUID_SERVICE_BAG, UUID_CHARACTER_ZZ);
            }
        }
    };
    private boolean isAlarm = true;
    /**
     * Read by the handler, readDeviceVersion and onScanning. It is written by connect and by
     * GattCallback.onConnectionStateChange.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * One callback instance serves every connection, so the RSSI window inside it carries readings
     * over from one connection to the next.
     */
    private GattCallback mGattCallback = new GattCallback();
    private RequestQueue mQueue;
    /**
     * Created once in initialize and used for scanning, scan restarts and the login/bind timeout
     * that calls onTimeOut.
     */
    private BluetoothManagerUtil bm;
    public static final UUID UUID_SERVICE_BAG = UUID
            .fromString("00001892-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTER_BIND = UUID
            .fromString("00002a93-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTER_ZZ = UUID
            .fromString("00002a92-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor. enableNotification
     * writes ENABLE_NOTIFICATION_VALUE to it.
     */
    public static final UUID UUID_DESCRIPTOR_DEF = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE_BETTERY = UUID
            .fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTER_BETTERY = UUID
            .fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE_DEVICEINFORMATION = UUID
            .fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTER_DEVICEINFORMATION = UUID
            .fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private TipsAlarmDialog dialog_distance, tipsSosAlarmDialog,
            tipsDeviceFindPhoneDialog, tipsBleAlarmDialog;
    RemiderUtils remide_distance;
    private RemiderUtils remide_blealarm;
    /**
     * Debounce flag for the connect broadcast. It is cleared one second after each accepted
     * request, so two requests within a second lead to a single connect call.
     */
    private boolean isConnecting;// 是否正在连接状态.防止重复
    /**
     * True after a user disconnect, a kill request, a failed notification setup or a GATT error
     * other than 8 or 62. While it is true, drops are not retried and the disconnected dialog
     * stays hidden. A successful connection clears it.
     */
    private boolean userClickUnlink;// 用户是否手动断开连接的
    /**
     * Dispatches on the action string. Every action handled here was added to the filter in
     * registReceiver, and actions without a case fall through to default.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.i("----------action=" + action);
            switch (action) {
                case "com.dorlatix.packetloss.bluetooth.le.ACTION_KILL_SERVICE":
                    DebugLog.i("@@自杀");
                    // Calls bm directly, so isStopScan stays false. onScannerStop may therefore
                    // still queue a relink, which the delayed runnable removes again before
                    // stopSelf.
                    if (bm != null) {
                        bm.stopScannerDevice();
                    }
                    handler.removeMessages(HANDLER_GATT_RE_LINK);
                    close(mBluetoothGatt);
                    // Set after close so the disconnect callback that follows is treated as
                    // manual, with no retry and no dialog.
                    userClickUnlink = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeMessages(HANDLER_GATT_RE_LINK);
                            stopSelf();
                        }
                    }, 1000);
                    break;
                case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_CONNECTED":// 连接
                    if (isConnecting == false) {// 尚未连接
                        isConnecting = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {// 防止连续点击连接按钮
                                isConnecting = false;
                            }
                        }, 1000);
                        // The address extra may be missing. connect then logs and returns false
                        // without touching the GATT.
                        String address = intent.getStringExtra("address");
                        BaseBluetoothLeService.this.connect(address);
                        DebugLog.i("------连接....");
                    }
                    break;
                case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED":// 断开连接
                    // unRelink defaults to false when absent, so a plain disconnect request still
                    // allows automatic reconnection and the disconnected dialog.
                    userClickUnlink = intent.getBooleanExtra("unRelink", false);
                    DebugLog.i("------断开连接....unRelink=" + userClickUnlink);
                    close(mBluetoothGatt);
                    if (userClickUnlink) {// 主动点击断开时
                        // After a manual disconnect, any running distance alarm is stopped and
                        // scanning is halted half a second later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {// 如果确认无效的时候把isALarm改为true
                                stopRemide();
                                stopScanner();
                            }
                        }, 500);
                    }
                    break;
                case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_READ":// 读
                    // The value arrives in onCharacteristicRead, which passes any non-empty
                    // successful read to getReadDeviceVersion.
                    readCharacteristic(mBluetoothGatt, UUID_SERVICE_BAG,
                            UUID_CHARACTER_BIND);
                    DebugLog.i("------读....");
                    break;
                case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE":// 写
                    byte[] byteArrayExtra = intent
                            .getByteArrayExtra(EXTRA_BYTEARRAY);
                    if (byteArrayExtra != null) {
                        // Goes through the AsynConnect queue and therefore to UUID_CHARACTER_BIND,
                        // 500 ms after any earlier queued write.
                        writeCharacteristic(byteArrayExtra);
                    } else {
                        DebugLog.i("--------byteArrayExtra-内容空");
                    }
                    break;
                case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE_ZZ":// 写
                    byte[] zz = intent.getByteArrayExtra(EXTRA_BYTEARRAY);
                    if (zz != null) {
                        // Written at once to the ZZ characteristic, with no queue or spacing.
                        writeCharacteristic(zz, mBluetoothGatt,
                                UUID_SERVICE_BAG, UUID_CHARACTER_ZZ);
                    } else {
                        DebugLog.i("--------zz-内容空");
                    }
                    break;
                case "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_REMOVE_RELINK":// 移除重新连接
                    handler.removeMessages(HANDLER_GATT_RE_LINK);
                    break;

                case "com.dorlatix.packetloss.bluetooth.le.ACTION_READDEVICEVERSION":
                    readDeviceVersion();
                    break;
                case "com.dorlatix.packetloss.intent.action.ACTION_ALERT_RSSI_CHANGE":
                    // -1 is both the missing-extra default and the uncalibrated marker, so it is
                    // ignored. A valid value replaces the threshold and resets alarm state through
                    // HANDLER_STOPREMIDE.
                    int alertrssi = intent.getIntExtra(EXTRA_INT, -1);
                    if (alertrssi != -1) {
                        alertRssi = alertrssi;
                        DebugLog.i("alertRssi重新赋值:" + alertRssi);
                        mMyApplication.alertRssi = alertRssi;
                        handler.sendEmptyMessage(HANDLER_STOPREMIDE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void registReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_CONNECTED");// 尝试连接
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED");// 尝试断开连接
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_READ");// 尝试读
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE");// 写指令
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE_ZZ");// 主动询问设备状态
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_REMOVE_RELINK");// 停止自动重连
        filter.addAction("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_START");
        filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_KILL_SERVICE");// 自杀
        filter.addAction("com.dorlatix.packetloss.bluetooth.le.ACTION_READDEVICEVERSION");// 读取设备版本号
        filter.addAction("com.dorlatix.packetloss.intent.action.ACTION_ALERT_RSSI_CHANGE");
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only this
        // app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding this app's signature permission reach the receiver.
            registerReceiver(mBroadcastReceiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.i("@@onStartCommand");
        // Returns the superclass default start mode. All real work is driven by broadcasts and
        // GATT callbacks, not by start intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes bytes to one characteristic and returns whether the stack accepted the write. It
     * returns false when there is no GATT. A missing service or characteristic makes it close and
     * reconnect to the same MAC, which is read before close.
     */
    protected boolean writeCharacteristic(final byte[] bytes,
                                          final BluetoothGatt mBluetoothGatt, final UUID mGattServiceUUID,
                                          final UUID mGattCharacteristic) {
        boolean status = false;
        // %02X on a byte prints two uppercase digits of its unsigned value, so 0x80 becomes 80.
        // The logged length is twice the byte count.
        final StringBuilder stringBuilder = new StringBuilder(bytes.length);
        for (byte byteChar : bytes)
            stringBuilder.append(String.format("%02X", byteChar));
        DebugLog.i("------下发："
                + stringBuilder.toString() + "      ---length="
                + stringBuilder.length());
        if (mBluetoothGatt == null) {
            DebugLog.i("----mBluetoothGatt 没找到!");
            return status;
        }
        final String mac = mBluetoothGatt.getDevice().getAddress();
        BluetoothGattService mGattService = mBluetoothGatt
                .getService(mGattServiceUUID);
        if (mGattService == null) {
            DebugLog.i("----mGattService 没找到!");
            close(mBluetoothGatt);
            connect(mac);
            return status;
        }
        BluetoothGattCharacteristic mCharacteristic = mGattService
                .getCharacteristic(mGattCharacteristic);
        if (mCharacteristic == null) {
            DebugLog.i("---- charateristic 没找到!");
            close(mBluetoothGatt);
            connect(mac);
            return status;
        }

        // The value is set on the characteristic object before the write call. A false status
        // means the stack did not queue the write, and no retry follows.
        boolean setValue = mCharacteristic.setValue(bytes);
        DebugLog.e("---------setValue:" + setValue);
        status = mBluetoothGatt.writeCharacteristic(mCharacteristic);
        DebugLog.e("---------写入状态:" + status);
        return status;
    }

    @Override
    public void onCreate() {
        MovementDetector.getInstance().init(getApplicationContext());
        MovementDetector.getInstance().start();
        DebugLog.i("----父onCreate=" + Thread.currentThread().getName());
        registReceiver();
        mMyApplication = (MyApplication) getApplication();
        mQueue = Volley.newRequestQueue(getApplicationContext());
        logPrint = new DebugLog();
        super.onCreate();
    }

    private void stopRemide() {
        // Sets isAlarm to true so the next STARTREMIDE can ring again. Both objects may be null if
        // no distance alarm ever fired.
        isAlarm = true;
        if (remide_distance != null) {
            remide_distance.stopRemide();
        }
        if (dialog_distance != null) {
            dialog_distance.dismiss();
        }
    }

    /**
     * Maps the first averaged magnitude to a threshold roughly 8–30 points higher. Example: 47
     * gives 72, 82 gives 91, and 110 gives 103. Since every branch up to 100 and above 100 is
     * covered, the default 60 is never returned for a non-negative input.
     */
    private int getAlertRssiValue(int rssi) {// 获取报警的rssi
        int rssiV = 60;// 用默认值先
        if (rssi < 35) {
            rssiV = 65;
        } else if (rssi < 40) {
            rssiV = 68;
        } else if (rssi < 45) {
            rssiV = 70;
        } else if (rssi < 50) {
            rssiV = 72;
        } else if (rssi < 55) {
            rssiV = 74;
        } else if (rssi < 60) {
            rssiV = 76;
        } else if (rssi < 65) {
            rssiV = 78;
        } else if (rssi < 70) {
            rssiV = 79;
        } else if (rssi < 75) {
            rssiV = 81;
        } else if (rssi < 80) {
            rssiV = 87;
        } else if (rssi < 85) {
            rssiV = 91;
        } else if (rssi < 90) {
            rssiV = 95;
        } else if (rssi < 95) {
            rssiV = 101;
        } else if (rssi <= 100) {
            rssiV = 102;
        } else if (rssi > 100) {
            rssiV = 103;
        }
        return rssiV;
    }

    private TipsAlarmDialog tipsAlarmDialog;
    private DebugLog logPrint;

    /**
     * Safe to call when no alarm has been shown. Both members stay assigned after dismissal and
     * are replaced on the next show.
     */
    private void hideBLEAlarmDialog() {
        if (tipsBleAlarmDialog != null) {
            tipsBleAlarmDialog.dismiss();
        }
        if (remide_blealarm != null) {
            remide_blealarm.stopRemide();
        }
    }

    private void showBLEAlarmDialog(String message, String buttonText) {
        DebugLog.w("应该显示 message=" + message);
        // Any previous device alarm is cleared first, and a fresh dialog and reminder are built
        // each time, so only the newest alarm message is visible.
        hideBLEAlarmDialog();
        tipsBleAlarmDialog = new TipsAlarmDialog(BaseBluetoothLeService.this,
                message, buttonText);
        remide_blealarm = new RemiderUtils()
                .init(getApplicationContext(), true, true);
        if (!tipsBleAlarmDialog.isShowing()) {
            remide_blealarm.startRemide();
            tipsBleAlarmDialog.show(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 用户点击了取消报警
                    remide_blealarm.stopRemide();
                    // Tapping the dialog stops the phone reminder and sends the release command
                    // straight to ZZ.
                    byte[] releaseAlarm = UserUtils.madeReleaseAlarm();
                    writeCharacteristic(releaseAlarm, mBluetoothGatt,
                            UUID_SERVICE_BAG, UUID_CHARACTER_ZZ);
                }
            });
        }
    }

    /**
     * 判断rssi是否呈上升趋势(距离变远)
     *
     * @param arr 适合大数
     */
    public static boolean isIncrease(int[] arr) {
        // Counts adjacent pairs that rise by at least deal and reports true when more than half
        // the array length rises. Example: ten values going 60, 62, …, 78 give 9 rises of 2, and 9
        // > 5 gives true. Steps of 1 never count. Here it only feeds a log line.
        int deal = 2;// 处理误差
        int addNum = 0;
        int n;
        for (int i = 0; i < arr.length; i++) {
            if (i + 1 >= arr.length) {
                break;
            }
            n = arr[i + 1];
            if (n > arr[i]) {
                if (n - arr[i] >= deal) {
                    addNum++;
                }
            }
        }
        return addNum > (arr.length / 2) ? true : false;
    }

    private boolean isDisconnectedShowing = false;

    public boolean readDeviceVersion() {
        boolean status = false;
        // The device information read is attempted only on an established link. The value comes
        // back through onCharacteristicRead and is broadcast as a float.
        if (mConnectionState != STATE_CONNECTED) {
            return status;
        }
        BluetoothGattService mGattService = mBluetoothGatt
                .getService(UUID_SERVICE_DEVICEINFORMATION);
        if (mGattService == null) {
            DebugLog.i("mGattService=null");
            return status;
        }
        BluetoothGattCharacteristic mCharacteristic = mGattService
                .getCharacteristic(UUID_CHARACTER_DEVICEINFORMATION);
        if (mCharacteristic == null) {
            DebugLog.i("mCharacteristic=null");
            return status;
        }
        status = mBluetoothGatt.readCharacteristic(mCharacteristic);
        return status;
    }

    /**
     * Queues the zipper-time read. Its reply, starting 80010406, continues the settings chain in
     * sendNotifyBroadCast.
     */
    private void startSyncDeviceSetting() {// 开始同步设备的设置
        DebugLog.i("----开始同步用户设置");
        DebugLog.i("----读取拉链时间");
        byte[] readZipperTime = UserUtils.readZipperTime();
        writeCharacteristic(readZipperTime);
    }

    /**
     * Cleared at each loginOrbind and set by setBindUserOK. onTimeOut keeps resending login or
     * bind every five seconds while it is false.
     */
    boolean isloginOrbind = false;

    /**
     * Handles user-mode replies. It is called for every notification and ignores any whose hex
     * does not start with the 8001020501 head.
     */
    private void getRequestUserModel(String response) {
        if (!response.startsWith("8001020501")) {
            return;
        }
        // The end is whatever follows the head. Example: 800102050101 gives 01, and a reply ending
        // in FA is treated as an error.
        String end = response.substring("8001020501".length(),
                response.length());
        DebugLog.i("end=" + end + "[1 表示请求将地点设置成户外，0 表示请求将地点设置为室内 ]");
        if (end.equalsIgnoreCase("FA")) {// 请求失败
            DebugLog.e("请求用户模式返回了错误!");
            return;
        }
        // The outdoor decision uses the last location stored in MyApplication. Without an address
        // string nothing is stored or written.
        String currentLocation = mMyApplication.getLocation().getAddress();
        if (currentLocation == null) {
            DebugLog.e("没有定位当前位置!!!");
            return;
        }
        boolean isOut = getIsOut(currentLocation);
        String rb_open_time = PreferencesUtils.getString(
                getApplicationContext(), "rb_open_time", null);
        if (rb_open_time == null || "null".equals(rb_open_time)) {
            PreferencesUtils.putBoolean(getApplicationContext(), "rb_open", isOut);
        } else {
            // The stored rb_open flag is only overwritten when no open time is saved or at least
            // 1000 * 60 * 18 = 1,080,000 ms (18 minutes) have passed since it.
            if (System.currentTimeMillis() - Long.parseLong(rb_open_time) >= 1000 * 60 * 18) {
                PreferencesUtils.putBoolean(getApplicationContext(), "rb_open", isOut);
            }
        }
        // The mode command is written only when the device's reported mode differs from the
        // location result. Example: device reports 00 while isOut is true, so 01 is queued.
        if ("01".equals(end) && isOut) {
            DebugLog.i("不用设置,已经是户外");
            return;
        } else if ("00".equals(end) && !isOut) {
            DebugLog.i("不用设置,已经是室内");
            return;
        }
        String mode = isOut ? "01" : "00";
        DebugLog.i("返回:模式=" + mode + "[1 户外，0 室内 ]");
        byte[] madeUserModeFromLocation = UserUtils
                .madeUserModeFromLocation(mode);
        writeCharacteristic(madeUserModeFromLocation);
    }

    // true 户外，false 室内
    private boolean getIsOut(String currentLocation) {
        // Starts from outdoors and returns false only when the current address equals the home or
        // work address, ignoring case. The second branch sets the value it already holds.
        String homeAddress = mMyApplication.getHomeAddress();
        String workAddress = mMyApplication.getWorkAddress();
        boolean isOut = true;
        if (currentLocation.equalsIgnoreCase(homeAddress)
                || currentLocation.equalsIgnoreCase(workAddress)) {// 在家或公司
            DebugLog.i("现在在家或公司");
            isOut = false;
        } else if (((homeAddress == null) && (workAddress == null))
                || ("".equals(homeAddress) && "".equals(workAddress))) {// 没有信息
            DebugLog.i("没数据就认为外出");
            isOut = true;
        }
        return isOut;
    }

    /**
     * Sends bind when the stored bindStatus is 00 and login when it is 01; any other value sends
     * neither. In every case it records the device in MyApplication and broadcasts that services
     * were discovered.
     */
    private void loginOrbind(BluetoothGatt gatt) {
        DebugLog.i("---------send ACTION_GATT_SERVICES_DISCOVERED");
        isloginOrbind = false;
        String bindStatus = PreferencesUtils.getString(
                getApplicationContext(), "bindStatus", "00");
        String phoneNum = PreferencesUtils.getString(getApplicationContext()
                .getApplicationContext(), "user_id");
        if (bindStatus.equals("00")) {
            DebugLog.i("----绑定--->");
            byte[] bindUser = UserUtils.bindUser(phoneNum);
            writeCharacteristic(bindUser);
        } else if (bindStatus.equals("01")) {// 绑定成功再登录
            byte[] loginUser = UserUtils.loginUser(phoneNum);
            writeCharacteristic(loginUser);
            DebugLog.i("----登录--->");
        }
        BluetoothDevice dev = gatt.getDevice();
        ((MyApplication) getApplication()).setDevice(new Device(dev
                .getAddress(), dev.getName(), phoneNum, true));
        sendBroadcast(new Intent("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
    }

    /**
     * True only between a CONNECTED callback and the next disconnect or close.
     * onConnectionStateChange uses it to tell a dropped link apart from a connect attempt that
     * never succeeded.
     */
    boolean isHasConnect = false;

    /**
     * Single-argument writes are queued on AsynConnect, whose worker always targets
     * UUID_CHARACTER_BIND. The worker and its thread are created on first use.
     */
    private void writeCharacteristic(byte[] data) {
        if (asynConnect == null) {
            asynConnect = new AsynConnect();
        }
        asynConnect.loadAsynConnect(data);
    }

    /**
     * A single background thread drains a FIFO of byte arrays and writes each to the bind
     * characteristic, sleeping 500 ms before each write. Three commands queued together therefore
     * go out at about 0.5 s, 1.0 s and 1.5 s.
     */
    private class AsynConnect {
        private boolean isRunning = false;
        /**
         * Synchronized because loadAsynConnect runs on the main or binder threads while the worker
         * thread removes from the front.
         */
        private List<Task> taskQueue = Collections.synchronizedList(new ArrayList<Task>());

        public AsynConnect() {
            isRunning = true;
            new Thread(runnable).start();
        }

        class Task {
            byte[] data;
        }

        /**
         * Adds the task, then notifies under the runnable's monitor to wake a waiting worker. The
         * worker checks isEmpty while holding that same monitor, so a task added just before it
         * waits still wakes it.
         */
        public void loadAsynConnect(byte[] data) {
            Task task = new Task();
            task.data = data;
            if (!taskQueue.contains(task)) {
                taskQueue.add(task);
                synchronized (runnable) {
                    runnable.notify();
                }
            }
        }

        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends only when onDestroy sets isRunning to false and notifies. Until
                // then the thread sleeps in wait whenever the queue is empty.
                while (isRunning) {
                    while (taskQueue.size() > 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Reads mBluetoothGatt at write time, not when the task was queued, so
                        // queued commands go to whatever GATT is current. With none, the write
                        // logs and is dropped.
                        Task remove = taskQueue.remove(0);
                        writeCharacteristic(remove.data, mBluetoothGatt,
                                UUID_SERVICE_BAG, UUID_CHARACTER_BIND);

                    }
                    // Inside the anonymous Runnable, this is the same object as runnable, so this
                    // lock matches the one used in loadAsynConnect and onDestroy.
                    synchronized (this) {
                        try {
                            if (taskQueue.isEmpty() && isRunning) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    private AsynConnect asynConnect;

    /**
     * Enables notifications locally, then writes the enable value to the given descriptor. The
     * result reflects only whether the descriptor write was queued, so a missing descriptor gives
     * false even when local notification was set.
     */
    protected boolean enableNotification(BluetoothGatt gatt,
                                         UUID mGattService, UUID mGattCharacteristic,
                                         UUID mGattDescriptor) {
        // gatt为空
        if (gatt == null) {
            DebugLog.i("---enableTXNotification: gatt为空");
            return false;
        }
        // service为空
        BluetoothGattService mUUIDService = gatt.getService(mGattService);
        if (mUUIDService == null) {
            DebugLog.i("---enableTXNotification: service not found");
            return false;
        }
        // characteristic为空
        BluetoothGattCharacteristic mCharacteristic = mUUIDService
                .getCharacteristic(mGattCharacteristic);
        if (mCharacteristic == null) {
            DebugLog.i("---enableTXNotification: charateristic not found");
            return false;
        }
        boolean status = gatt.setCharacteristicNotification(mCharacteristic,
                true);
        DebugLog.i("-------setCharacteristicNotification 通知状态status="
                + status);
        BluetoothGattDescriptor descriptor = mCharacteristic
                .getDescriptor(mGattDescriptor);
        boolean writeDescriptor = false;
        if (descriptor != null) {
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            writeDescriptor = gatt.writeDescriptor(descriptor);
            DebugLog.i("----------writeDescriptor=" + writeDescriptor);
        }
        return writeDescriptor;
    }

    /**
     * Returns null for a null or empty value, otherwise two uppercase hex digits per byte.
     * Example: bytes 0x80 0x01 become 8001.
     */
    protected String converToHex(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        return converToHex(value);
    }

    protected String converToHex(byte[] value) {
        if (value != null && value.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(value.length);
            for (byte byteChar : value)
                stringBuilder.append(String.format("%02X", byteChar));
            return stringBuilder.toString();
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Shutdown order: scanning and every pending handler message and runnable go first, then
        // the write worker is woken to exit, then the link is closed, and the receiver is
        // unregistered last.
        MovementDetector.getInstance().stop();
        stopScanner();
        handler.removeCallbacksAndMessages(null);
        if (asynConnect != null) {
            asynConnect.isRunning = false;
            synchronized (asynConnect.runnable) {
                asynConnect.runnable.notify();
            }
        }
        close(mBluetoothGatt);
        unregisterReceiver(mBroadcastReceiver);
        DebugLog.i("@@onDestroy");
        logPrint.printDone();
        super.onDestroy();
    }

    /**
     * The manager is cached, but the adapter is fetched again on every call, because close sets
     * mBluetoothAdapter to null. bm is created only once.
     */
    protected boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) this
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                DebugLog.e("----无法初始化BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            DebugLog.e("-----无法获得BluetoothAdapter。");
            return false;
        }
        if (bm == null) {
            bm = new BluetoothManagerUtil(getApplicationContext(),
                    bluetoothScannerListener);
        }
        return true;
    }

    /**
     * Set by stopScanner so the next onScannerStop does not restart scanning. onScannerStop clears
     * it, so it suppresses exactly one restart.
     */
    boolean isStopScan;// 是否已停止扫描

    private void stopScanner() {
        // The pending relink is removed first so a queued scan restart cannot undo this stop.
        handler.removeMessages(HANDLER_GATT_RE_LINK);
        if (bm != null) {
            bm.stopScannerDevice();
        }
        isStopScan = true;
    }

    private BluetoothManagerUtil.OnBluetoothScannerListener bluetoothScannerListener = new BluetoothManagerUtil.OnBluetoothScannerListener() {
        private String bindStatus;

        @Override
        public void onScannerStart() {
        }

        @Override
        public void onScannerStop() {
            DebugLog.e("---onScannerStop>isStopScan=" + isStopScan);
            // Unless stopScanner asked for the stop, scanning restarts one second after it ends,
            // which keeps scanning alive until stopScanner is called.
            if (!isStopScan) {
                handler.sendEmptyMessageDelayed(HANDLER_GATT_RE_LINK, 1000);
                DebugLog.i("----------再次重连onScannerStop(),handler.sendEmptyMessageDelayed(SCANNER, 1000);isStop=" + isStopScan);
            } else {
                isStopScan = false;
            }
        }

        @Override
        public void onScanning(BluetoothDevice device, int rssi, byte[] bytes) {
            final String deviceAddress = device.getAddress();
            DebugLog.i("----------扫啊!...>>" + deviceAddress);
            String converToHex = converToHex(bytes);
            // Takes hex characters 32 to 47, which are advertisement bytes 16 to 23. Inside that
            // slice, characters 12–13 give sosStatus and 14–15 give bindStatus, so these are bytes
            // 22 and 23 of the record.
            String hex = converToHex.substring(32, 48);
            String sosStatus = hex.substring(hex.length() - 4, hex.length() - 2);
            bindStatus = hex.substring(hex.length() - 2, hex.length());
            DebugLog.i("sosStatus=" + sosStatus);
            DebugLog.i("bindStatus=" + bindStatus);
            AMapLocation myLocation = mMyApplication.getLocation();
            if (myLocation != null) {
                // Each address is reported once per connection session. addressList gains it only
                // when the server answers with code 0, and close clears the list. sosStatus is
                // parsed as decimal, so 01 is sent as status 2.
                if (!addressList.contains(deviceAddress)) {
                    requestScannerDeviceMessage(deviceAddress,
                            Integer.parseInt(sosStatus) + 1, myLocation.getLongitude(), myLocation.getLatitude(), myLocation.getAddress());
                }
            }
            // An advertisement with bind status 00 deletes the device from the local database. Any
            // other status is checked against the current link.
            if (bindStatus.equals("00")) {// 未绑定用户
                boolean delete = new DeviceDBUtils(getApplicationContext())
                        .delete(deviceAddress);
                DebugLog.i("------删除数据库,未绑定:" + delete);
            } else {
                // mBluetoothGatt keeps its last object after close, so this matches the most
                // recently used device. A reconnect is requested only when the link is down and
                // was not closed by the user.
                if (deviceAddress.equals(mBluetoothGatt.getDevice().getAddress())) {
                    if ((mConnectionState == STATE_DISCONNECTED)) {
                        if (!userClickUnlink) {// 不是手动断开
                            PreferencesUtils.putString(getApplicationContext(), "bindStatus", bindStatus);
                            // The reconnect goes through the app's own connect broadcast, so the
                            // one-second debounce in mBroadcastReceiver also applies to
                            // scan-triggered reconnects.
                            BaseBluetoothLeService.this.sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_CONNECTED").putExtra("address", deviceAddress).putExtra("sosStatus", sosStatus).putExtra("bindStatus", bindStatus));
                            TipsUtils.toast(getApplicationContext(), R.string.ble_server_linking);
                        }
                    }
                }
            }
        }
    };

    protected boolean connect(String address) {
        // Called first so a manager and a fresh adapter exist, since close sets the adapter to
        // null.
        initialize();
        if (mBluetoothAdapter == null || address == null) {
            DebugLog.i("-----BluetoothAdapter没有初始化或未指明的地址."
                    + address);
            return false;
        }
        // Any previous GATT is closed directly, without close(). This sends no broadcast and
        // leaves connection flags untouched.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            DebugLog.i("-----设备没有找到。无法连接。");
            return false;
        }
        // connectGatt runs later on the handler thread, so mBluetoothGatt still holds the old
        // object when this method returns. Callers that read it at once see that old object.
        handler.post(new Runnable() {
            public void run() {
                DebugLog.i("-----试图创建一个新的连接"
                        + Thread.currentThread().getName());
                mBluetoothGatt = device.connectGatt(
                        BaseBluetoothLeService.this, false, mGattCallback);
            }
        });
        // The state becomes CONNECTING at once, before any callback. A failed attempt leaves it
        // there, and HANDLER_STATUE_CHANGE ignores that state.
        mConnectionState = STATE_CONNECTING;
        ((MyApplication) getApplication()).setConnectionState(STATE_CONNECTING);
        return true;
    }

    /**
     * Tears down a link and resets per-connection state: the alert threshold, the refreshed
     * service cache, the adapter reference and, on success, isHasConnect and the reported-address
     * list. It also broadcasts the disconnect and tells GaodeMapService that the link dropped.
     */
    protected void close(BluetoothGatt gatt) {
        logPrint.print("已断开");
        alertRssi = 0;
        DebugLog.i("------======-----close");
        rssi_1m = 0;
        try {
            // The return leaves the method, so isHasConnect and addressList are not reset when
            // there is no adapter or GATT. Only alertRssi and rssi_1m are cleared then.
            if (mBluetoothAdapter == null || gatt == null) {
                DebugLog.i("-----BluetoothAdapter not initialized");
                return;
            }
            refreshDeviceCache(gatt);
            gatt.disconnect();
            DebugLog.e("---" + "mBluetoothGatt.close()");
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
                // Setting the adapter to null forces the next connect to fetch it again through
                // initialize.
                mBluetoothAdapter = null;
            }
            ((MyApplication) getApplication())
                    .setConnectionState(STATE_DISCONNECTED);
            sendBroadcast(new Intent("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED"));
            startService(new Intent(this, GaodeMapService.class).putExtra(
                    "isBleDisConnect", true));
            gatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isHasConnect = false;
        addressList.clear();
        System.gc();
    }

    /**
     * Calls the hidden refresh method on BluetoothGatt by reflection so services are discovered
     * again on the next connection. Any lookup or call failure is caught and only logged.
     */
    protected void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            java.lang.reflect.Method refresh = gatt
                    .getClass().getMethod("refresh", new Class[0]);
            if (refresh != null) {
                boolean success = ((Boolean) refresh.invoke(
                        gatt, new Object[0])).booleanValue();
                DebugLog.i("回收蓝牙" + success);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void readCharacteristic(BluetoothGatt gatt,
                                      UUID mGattService, UUID mGattCharacteristic) {
        // Both the adapter and the field must exist. The read itself goes through mBluetoothGatt,
        // and the result arrives in onCharacteristicRead.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugLog.i("-----BluetoothAdapter not initialized");
            return;
        }

        // gatt为空
        if (gatt == null) {
            DebugLog.i("---enableTXNotification: gatt为空");
            return;
        }
        // service为空
        BluetoothGattService mUUIDService = gatt.getService(mGattService);
        if (mUUIDService == null) {
            DebugLog.i("---enableTXNotification: service not found");
        } else {
            // characteristic为空
            BluetoothGattCharacteristic mCharacteristic = mUUIDService
                    .getCharacteristic(mGattCharacteristic);
            if (mCharacteristic == null) {
                DebugLog.i("---enableTXNotification: charateristic not found");
            } else {
                boolean status = mBluetoothGatt
                        .readCharacteristic(mCharacteristic);
                DebugLog.i("-------readCharacteristic=" + status);
            }
        }
    }

    protected List<BluetoothGattService> getSupportedGattServices() {
        // Null when no connection was ever made. After close the old object remains and is still
        // queried.
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }

    private class GattCallback extends BluetoothGattCallback {
        /**
         * Sliding window of RSSI magnitudes, filled to 10 before any average is sent. It is never
         * cleared, so a new connection continues from the old readings.
         */
        List<Integer> list = new ArrayList<Integer>();
        boolean enableNotification2;
        boolean enableNotification;

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            DebugLog.i("###onCharacteristicWrite-status=" + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            DebugLog.i("###onDescriptorWrite-status=" + status);
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            DebugLog.i("###onReliableWriteCompleted-status=" + status);
            super.onReliableWriteCompleted(gatt, status);
        }

        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            DebugLog.i("###onDescriptorRead-status=" + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override// 连接状态改变
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            DebugLog.i("###onConnectionStateChange-status=" + status + "  >>  newState=" + newState);
            // On connect, scanning stops, manual-disconnect state is cleared and service discovery
            // starts. Its result arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logPrint.print("已连接");
                stopScanner();
                userClickUnlink = false;
                mConnectionState = STATE_CONNECTED;
                String device_name = gatt.getDevice().getName();
                sendBroadcast(new Intent("com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTED").putExtra(
                        "device_name", device_name));
                DebugLog.i("----已连接到 GATT server: = " + device_name + ","
                        + gatt.getDevice().getAddress() + ",Thread="
                        + Thread.currentThread().getName());
                mMyApplication.setConnectionState(STATE_CONNECTED);
                boolean discoverServices = mBluetoothGatt.discoverServices();
                DebugLog.i("----尝试开始搜寻服务."
                        + discoverServices);
                isHasConnect = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ((MyApplication) getApplication())
                        .setConnectionState(STATE_DISCONNECTED);
                // A drop after an established link only updates state and stops RSSI polling, and
                // HANDLER_STATUE_CHANGE then handles reconnects. A failure before connecting
                // retries directly after four seconds unless the user disconnected.
                if (isHasConnect) {
                    mConnectionState = STATE_DISCONNECTED;
                    DebugLog.i("----已从 GATT 服务断开.");
                    if (handler.hasMessages(HANDLER_READ_RSSI)) {
                        handler.removeMessages(HANDLER_READ_RSSI);
                    }
                } else {
                    if (!userClickUnlink) {
                        DebugLog.e("=====================直接NK-自动断开");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the field, not the callback's gatt, so the retry targets
                                // whichever device was last assigned to mBluetoothGatt.
                                close(mBluetoothGatt);
                                connect(mBluetoothGatt.getDevice().getAddress());
                            }
                        }, 4000);
                    } else {
                        DebugLog.e("=====================直接NK-手动断开");
                    }
                }
                isHasConnect = false;
                close(gatt);
            }
            // Status 8 and 62 leave reconnection enabled. Any other failure is treated like a
            // manual disconnect: no retry, no disconnected dialog, plus an error toast posted to
            // the main thread.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                close(mBluetoothGatt);
                if (status == 8 || status == 62) {// 8 掉线，62 连接未建立
                } else {
                    userClickUnlink = true;
                    DebugLog.e("认为手动断开 userClickUnlink==true");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TipsUtils.toast(getApplicationContext(),R.string.ble_server_link_error);
                        }
                    });
                }
            }
            // Sent after every callback, so the handler can raise or clear the disconnected alarm
            // from the updated mConnectionState.
            handler.sendEmptyMessage(HANDLER_STATUE_CHANGE);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            DebugLog.i("------>发现服务onServicesDiscovered--status = " + status);
            DebugLog.i("###onServicesDiscovered-status=" + status);
            // Setup is staggered with handler delays. Notification on the bind characteristic is
            // enabled 500 ms after discovery, and login or bind is sent 500 ms after that, with a
            // five-second timeout armed so onTimeOut can resend.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        enableNotification = enableNotification(gatt,
                                UUID_SERVICE_BAG, UUID_CHARACTER_BIND,
                                UUID_DESCRIPTOR_DEF);
                        // A failed enable closes the link and marks it manual, so nothing retries
                        // it.
                        if (!enableNotification) {// 开启通知失败

                            close(mBluetoothGatt);
                            userClickUnlink = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TipsUtils.toast(getApplicationContext(), R.string.ble_server_link_error);
                                }
                            });
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {// 第一次连接上
                                    if (enableNotification) {
                                        loginOrbind(gatt);
                                        if (bm != null) {
                                            bm.setBleTimeOut(5000L,
                                                    BaseBluetoothLeService.this);
                                        }
                                    }
                                }
                            }, 500);
                        }
                    }
                };
                handler.postDelayed(runnable, 500);
            } else {
                // Failed discovery marks the link manual, closes it and calls connect for the same
                // device directly.
                if (gatt == null) {
                    return;
                }
                userClickUnlink = true;
                close(gatt);
                connect(gatt.getDevice().getAddress());
            }
            DebugLog.i("----onServicesDiscovered 收到: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            DebugLog.i("###onCharacteristicRead-status=" + status);
            // Every successful non-empty read is treated as a version value, including the
            // bind-characteristic read sent by BROADCAST_TRY_READ.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                DebugLog.i("------>有读到数据 onCharacteristicRead--  长度:"
                        + value.length);
                if (value.length > 0) {
                    String converToHex = converToHex(value);
                    DebugLog.i("--------------数据内容" + converToHex);
                    getReadDeviceVersion(converToHex);
                }

            }
        }

        /**
         * Takes the last four bytes as hex, turns them back into bytes and parses them as text.
         * Example: a value ending 312E3230 becomes the text 1.20 and the float 1.2. Any parse
         * failure broadcasts 0.0.
         */
        private void getReadDeviceVersion(String converToHex) {
            float version = 0.0f;
            try {
                String hex = converToHex.substring(converToHex.length() - 8,
                        converToHex.length());
                BigInteger data1 = new BigInteger(hex, 16);
                version = Float.parseFloat(new String(data1.toByteArray()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.i("version=" + version);
            sendBroadcast(new Intent("com.dorlatix.packetloss.bluetooth.le.ACTION_GETDEVICEVERSION").putExtra(EXTRA_FLOAT, version));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            DebugLog.i("------>有数据改变 onCharacteristicChanged-- ");
            DebugLog.i("###onCharacteristicChanged");
            sendNotifyBroadCast(gatt, characteristic);
        }

        /**
         * Every non-empty notification is broadcast raw and as hex, handed to the handler for
         * alarm handling, and checked for a user-mode reply. Then the prefix chain below reacts to
         * setup and settings replies.
         */
        private void sendNotifyBroadCast(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            DebugLog.i("------>有notify数据  --  长度:" + value.length);
            try {
                if (value.length > 0) {
                    String converToHex = converToHex(value);
                    Intent intent = new Intent("com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT");
                    intent.putExtra(EXTRA_BYTEARRAY, value);
                    intent.putExtra(EXTRA_HEX, converToHex);
                    sendBroadcast(intent);
                    handler.sendMessage(handler.obtainMessage(
                            HANDLER_DEVICE_SEND_HEX_TO_PHONE, converToHex));
                    DebugLog.i("--------------数据内容" + converToHex);
                    getRequestUserModel(converToHex);
                    // The moving flag depends only on the last two hex characters. A moving reply
                    // starts the distance alarm after 100 ms, and a still reply cancels any
                    // pending start.
                    if (converToHex.startsWith("80010407")) {// 同步移动状态
                        isDeviceMove = converToHex.endsWith("01");
                        DebugLog.e("设备返回 " + (isDeviceMove ? "动" : "静"));
                        if (isDeviceMove) {
                            handler.sendEmptyMessageDelayed(HANDLER_STARTREMIDE,
                                    100);

                        } else {// 设备是静止时，
                            handler.removeMessages(HANDLER_STARTREMIDE);
                        }
                    } else if ("800101010100".equals(converToHex)) {// 设置服务器绑定成功
                        // Bind and login success both store the device and request the user mode,
                        // which continues setup through getRequestUserModel.
                        setBindUserOK(gatt);
                    } else if ("800101020100".equals(converToHex)) {// 设置用户登录成功
                        setBindUserOK(gatt);
                    } else if (converToHex.startsWith("80010401")) {// 同步设备主要设置
                        // Each settings branch below queues the next read command, so replies
                        // arriving in turn run zipper time, relax time, weak-signal settings and
                        // alarm duration before reaching the 80010404 branch.
                        startSyncDeviceSetting();
                    } else if (converToHex.startsWith("80010406")) {// 保存拉链时间
                        DebugLog.i("--------读取作息时间");
                        byte[] readRelaxTime = UserUtils.readRelaxTime();
                        writeCharacteristic(readRelaxTime);
                        // The last byte is read as hex and 255 is stored as 0. Example: 1E stores
                        // 30, and FF stores 0.
                        String hex = converToHex.substring(converToHex.length() - 2, converToHex.length());
                        BigInteger data1 = new BigInteger(hex, 16);
                        int object = Integer.parseInt(data1.toString());
                        if (object == 255) {
                            object = 0;
                        }
                        PreferencesUtils.putInt(getApplicationContext(), "ss_zipper", object);
                    } else if (converToHex.startsWith("80010403")) {// 弱信号报警,防撬报警
                        DebugLog.i("--------读取弱信号报警和防撬报警");
                        byte[] readWeakSignalAntiStealing = UserUtils
                                .readWeakSignalAntiStealing();
                        writeCharacteristic(readWeakSignalAntiStealing);
                    } else if (converToHex.startsWith("80010405")) {// 保存报警持续时间
                        DebugLog.i("--------读取报警持续时间");
                        byte[] readAlarmContinueTime = UserUtils
                                .readAlarmContinueTime();
                        writeCharacteristic(readAlarmContinueTime);
                        // Reads the third-from-last and last bytes as hex and skips the middle
                        // one. Example: a tail of 0A0003 stores 10 and 3.
                        String hex = converToHex.substring(converToHex
                                .length() - 6, converToHex.length() - 4);
                        String hex2 = converToHex.substring(converToHex
                                .length() - 2, converToHex.length());
                        BigInteger data1 = new BigInteger(hex, 16);
                        BigInteger data2 = new BigInteger(hex2, 16);
                        int alertRing1 = Integer.parseInt(data1.toString());
                        int alertRing2 = Integer.parseInt(data2.toString());
                        PreferencesUtils.putInt(getApplicationContext(), "ss_alert_ring1", alertRing1);
                        PreferencesUtils.putInt(getApplicationContext(), "ss_alert_ring2", alertRing2);
                    } else if (converToHex.startsWith("80010404")) {
                        try {
                            // These three tail pairs are parsed as decimal and stored minus one.
                            // Example: 030205 stores 2, 1 and 4. A pair with hex letters throws,
                            // the catch skips all three stores, and the sync steps below still
                            // run.
                            int progressFor3_1 = Integer.parseInt(converToHex
                                    .substring(converToHex.length() - 6,
                                            converToHex.length() - 4));
                            int progressFor3_2 = Integer.parseInt(converToHex
                                    .substring(converToHex.length() - 4,
                                            converToHex.length() - 2));
                            int progressFor3_3 = Integer.parseInt(converToHex
                                    .substring(converToHex.length() - 2,
                                            converToHex.length()));
                            PreferencesUtils.putInt(getApplicationContext(), "progressFor3_1", progressFor3_1 - 1);
                            PreferencesUtils.putInt(getApplicationContext(), "progressFor3_2", progressFor3_2 - 1);
                            PreferencesUtils.putInt(getApplicationContext(), "progressFor3_3", progressFor3_3 - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The final setup stage: the clock sync runs after 0.5 s, ZZ notification
                        // is enabled at 1.5 s, and at 3 s the battery notification, scanner stop,
                        // broadcasts and optional rescan run. The mode write follows at 5 s and
                        // RSSI polling at 6 s.
                        handler.sendEmptyMessageDelayed(HANDLER_SYNC_DEVICE_DATE, 500);
                        Runnable runnable = new Runnable() {
                            public void run() {
                                enableNotification2 = enableNotification(
                                        gatt, UUID_SERVICE_BAG,
                                        UUID_CHARACTER_ZZ, UUID_DESCRIPTOR_DEF);
                                DebugLog.i("---------enableNotification-UUID_CHARACTER_ZZ=" + enableNotification2);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean isOut = PreferencesUtils.getBoolean(getApplicationContext(), "rb_open", true);
                                                String mode = isOut ? "01" : "00";
                                                DebugLog.i("--------同步:模式=" + mode + "[1 户外，0 室内 ]");
                                                writeCharacteristic(UserUtils.madeUserModeFromLocation(mode));
                                            }
                                        }, 2000);

                                        TipsUtils.toast(getApplicationContext(), R.string.ble_server_device_sync_done);
                                        DebugLog.i("--------noitfy电量" + Thread.currentThread().getName());
                                        enableNotification(gatt, UUID_SERVICE_BETTERY, UUID_CHARACTER_BETTERY, UUID_DESCRIPTOR_DEF);
                                        stopScanner();
                                        boolean find_switch = PreferencesUtils.getBoolean(getApplicationContext(), "ll_people_find_switch", true);
                                        if (find_switch) {
                                            // With the find preference on (default true), scanning
                                            // restarts through HANDLER_GATT_RE_LINK four seconds
                                            // later even though the link is up.
                                            handler.sendEmptyMessageDelayed(HANDLER_GATT_RE_LINK, 4000);
                                        }
                                        sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_MAIN_SYNC_DONE"));
                                        sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_DONE"));
                                        handler.sendEmptyMessageDelayed(HANDLER_READ_RSSI, 3000);// 延迟3秒在读
                                        // If the first ZZ notification setup was not accepted, it
                                        // is tried once more ten seconds later.
                                        if (!enableNotification2) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    enableNotification2 = enableNotification(
                                                            gatt, UUID_SERVICE_BAG,
                                                            UUID_CHARACTER_ZZ, UUID_DESCRIPTOR_DEF);
                                                    DebugLog.i("---------enableNotification-UUID_CHARACTER_ZZ=" + enableNotification2);
                                                }
                                            }, 10000);
                                        }
                                    }
                                }, 1500);

                            }
                        };
                        handler.postDelayed(runnable, 1500);
                    }
                }
            } catch (Exception e) {
                DebugLog.e("-----同步异常");
                e.printStackTrace();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            logPrint.print("RSSI: " + rssi);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The first ten readings only fill the window. After that each reading replaces
                // the oldest and sends a trimmed mean. Example: sorted values 60, 61, 62, 62, 63,
                // 64, 64, 65, 66, 90 drop 60 and 90 and give 507 / 8 = 63.
                if (list.size() >= 10) {
                    list.remove(0);
                    int abs = Math.abs(rssi);
                    list.add(abs);
                    int[] arr = new int[10];
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = list.get(list.size() - 10 + i);
                    }
                    DebugLog.e(">>>" + (isIncrease(arr) ? "离开" : "靠近"));
                    // Sorting lets the loop skip the single lowest and highest values, which
                    // limits the effect of one-off spikes. Integer division truncates the mean.
                    Arrays.sort(arr);
                    int answer = 0;
                    for (int i = 1; i < arr.length - 1; i++) {
                        answer += arr[i];
                    }
                    answer = answer / (arr.length - 2);
                    handler.sendMessage(handler.obtainMessage(HANDLER_GET_RSSI, answer, answer));
                } else {
                    list.add(Math.abs(rssi));
                }
            }
        }

    }

    /**
     * Stores the connected MAC in preferences and in MyApplication and sets isloginOrbind, which
     * stops onTimeOut from resending. It then queues the user-mode read.
     */
    private void setBindUserOK(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        PreferencesUtils.putString(getApplicationContext()
                .getApplicationContext(), "device_mac", address);
        mMyApplication.setCurrentUserBleMacAddress(address);
        isloginOrbind = true;
        DebugLog.i("----读取用户模式");
        byte[] readUserMode = UserUtils.readUserMode();
        writeCharacteristic(readUserMode);
    }

    double n = 2.5;
    int rssi_1m = 0;

    /**
     * Posts the scanned device's id, SOS status and phone location as form fields with the app's
     * cookie. Only a response whose data.code is 0 adds the address to addressList, so a scan seen
     * again before the response arrives sends another request.
     */
    public void requestScannerDeviceMessage(final String deviceid, final int status, final double longitude, final double latitude, final String addr) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://203.0.113.10:9527?service=retrieve.scanning",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.i("----requestScannerDeviceMessage=" + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject data = json.getJSONObject("data");
                            int rsltcode = data.getInt("code");
                            if (rsltcode == 0) {
                                DebugLog.i("上传成功");
                                addressList.add(deviceid);
                            } else {
                                // A non-zero code is translated through ErrorCode and only logged.
                                // Malformed JSON is caught and printed.
                                DebugLog.i(ErrorCode.getErrorCode(getApplicationContext(), rsltcode));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.e(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("deviceid", deviceid);
                map.put("status", status + "");
                map.put("longitude", longitude + "");
                map.put("latitude", latitude + "");
                map.put("addr", addr);
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", mMyApplication.getRawCookies());
                return headers;
            }

            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                Response<String> superResponse = null;
                try {
                    // The body is decoded as UTF-8 whatever charset the response headers declare.
                    // Cache headers are still parsed for Volley.
                    String parsed = new String(response.data, "UTF-8");
                    superResponse = Response.success(parsed,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    superResponse = Response.error(new ParseError(e));
                }
                return superResponse;
            }

        };
        mQueue.add(stringRequest);
    }

    /**
     * Addresses already reported in this session. close clears it, so each new connection reports
     * nearby devices again.
     */
    List<String> addressList = new ArrayList<String>();

    @Override
    public void onTimeOut() {
        // Fired by bm five seconds after login or bind is sent. It resends and rearms itself until
        // setBindUserOK sets isloginOrbind or the link is marked manually disconnected.
        if (!isloginOrbind && !userClickUnlink) {
            DebugLog.e("---超时,继续发送");
            loginOrbind(mBluetoothGatt);
            if (bm != null) {
                bm.setBleTimeOut(5000L, this);
            }
        }
    }
}
