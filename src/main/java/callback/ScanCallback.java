package callback;

import android.bluetooth.le.ScanResult;

import com.brisarel.watch_bluethooth_plugin.ble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

import listener.ScanResultListener;
import manager.BleManager;

/**
 * A scan's progress. Foreground results arrive one by one in onLeScan, whose body collects each
 * new device (and reports it to onScanDevice) for onScanFinished; background results arrive in
 * batches in onScanResults, which hands them to the listener set with setScanResultListener.
 */
public abstract class ScanCallback {
    private final List<BleDevice> found = new ArrayList<>();

    public abstract void onScanStarted(boolean started);

    public void onLeScan(BleDevice device) {
        for (BleDevice seen : found) {
            if (seen.getMac().equals(device.getMac())) {
                return;
            }
        }
        found.add(device);
        onScanDevice(device);
    }

    /** A device seen for the first time in this scan. */
    public abstract void onScanDevice(BleDevice device);

    public abstract void onScanFinished(List<BleDevice> devices);

    public void onScanResults(ArrayList<ScanResult> results) {
        ScanResultListener listener = BleManager.getInstance().getScanResultListener();
        if (listener != null) {
            listener.onScanResults(results);
        }
    }

    /** The devices seen so far in this scan. */
    public final List<BleDevice> getFoundDevices() {
        return new ArrayList<>(found);
    }
}
