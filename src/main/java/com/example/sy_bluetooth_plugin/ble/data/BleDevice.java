/*
 * Wraps a BluetoothDevice with the scan data captured for it (raw scan record, signal strength and
 * timestamp) and makes the bundle Parcelable so it can travel between components. Device-dependent
 * accessors check for a null device and return a fallback instead of failing. writeToParcel and
 * the Parcel constructor must handle fields in the same order: device, scan record, rssi,
 * timestamp.
 */
package com.example.sy_bluetooth_plugin.ble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    public BluetoothDevice device;
    public byte[] scanRecord;
    public int rssi;
    public long timestamp;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * 发起系统匹配蓝牙请求
     *
     * @return true匹配请求成功，false匹配请求失败
     */
    public boolean bond(){
        if (device != null){
            // A true result only means the pairing request started, not that pairing completed.
            return device.createBond();
        }
        return false;
    }

    /**
     * 获取匹配状态
     * @return 返回匹配状态
     */
    public int getBondState() {
        if (device != null){
            return device.getBondState();
        }
        // -1 signals that there is no device and is distinct from the BOND_* constants that
        // BluetoothDevice reports.
        return -1;
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        if (device != null) return device.getAddress();
        return null;
    }

    @SuppressLint("MissingPermission")
    public String getNameAndAddress() {
        // Name and address are joined with no separator, so a null name becomes the text "null". A
        // missing device gives an empty string rather than null.
        if (device != null) return device.getName() + device.getAddress();
        return "";
    }

    public String getName() {
        if (device != null) return device.getName();
        return null;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord);
        dest.writeInt(rssi);
        dest.writeLong(timestamp);
    }

    public BleDevice(Parcel in) {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // createByteArray restores a null array written by writeByteArray as null, so a missing
        // scan record survives the round trip.
        this.scanRecord = in.createByteArray();
        this.rssi = in.readInt();
        this.timestamp = in.readLong();
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
