package com.brisarel.watch_bluethooth_plugin.ble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * A device as a scan saw it: the device, its signal strength, its advertisement (raw and parsed)
 * and when it was seen.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecordBytes;
    private final ScanRecord scanRecord;
    private final long timestamp;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecordBytes, ScanRecord scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecordBytes = scanRecordBytes;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }
}
