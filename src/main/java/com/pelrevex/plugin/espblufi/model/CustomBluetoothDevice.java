package com.pelrevex.plugin.espblufi.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One device found by a scan, as JS sees it: name, mac and rssi. The mac is the key that connect
 * takes. The BluetoothDevice itself stays out of the JSON.
 */
public class CustomBluetoothDevice {

    private final BluetoothDevice device;
    private final String name;
    private final String mac;
    private final int rssi;

    public CustomBluetoothDevice(ScanResult result) {
        device = result.getDevice();
        // Null when the device has advertised no name. From Android 12 this call needs the
        // BLUETOOTH_CONNECT permission.
        name = device.getName();
        mac = device.getAddress();
        // The signal strength in dBm at the time of this one scan result.
        rssi = result.getRssi();
    }

    @JSONField(serialize = false)
    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }
}
