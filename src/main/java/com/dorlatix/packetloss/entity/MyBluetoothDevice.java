/*
 * Pairs an Android BluetoothDevice with two status strings, SOS and bind, for the code that shows
 * or tracks devices. It does no parsing; each setter simply replaces the stored value.
 */
package com.dorlatix.packetloss.entity;

import android.bluetooth.BluetoothDevice;

public class MyBluetoothDevice {
    private BluetoothDevice device;//蓝牙设备
    private String sosStatus;//SOS状态
    public MyBluetoothDevice() {
    }
    public BluetoothDevice getDevice() {
        return device;
    }
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getSosStatus() {
        return sosStatus;
    }
    public void setSosStatus(String sosStatus) {
        this.sosStatus = sosStatus;
    }
    public String getBindStatus() {
        return bindStatus;
    }
    public void setBindStatus(String bindStatus) {
        this.bindStatus = bindStatus;
    }
    /**
     * Declared after its accessors, but field order has no effect on behaviour.
     */
    private String bindStatus;//绑定状态

    /**
     * Stores the given device and strings as passed, even null.
     */
    public MyBluetoothDevice(BluetoothDevice device, String sosStatus, String bindStatus) {
        this.device = device;
        this.sosStatus = sosStatus;
        this.bindStatus = bindStatus;
    }
}
