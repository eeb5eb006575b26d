/*
 * Receives broadcasts carrying a batch of BLE scan results and forwards the list to the scan
 * callback registered on the BleManager singleton. Any exception is logged and swallowed, so a
 * malformed broadcast does not propagate out of onReceive.
 */
package com.example.sy_bluetooth_plugin.ble.scan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import manager.BleManager;

import callback.ScanCallback;

import utils.Logger;

import java.util.ArrayList;

public class BleScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            if (scanResults != null) {
                ScanCallback scanCallback = BleManager.getInstance().getScanCallback();
                // Results are dropped when no callback is registered.
                if (scanCallback != null) {
                    scanCallback.onScanResults(scanResults);
                }
            }
        } catch (Exception e) {
            Logger.e("BleScanReceiver exception===" + e);
        }

    }
}
