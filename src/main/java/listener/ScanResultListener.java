package listener;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;

/** Receives a batch of results from a background scan. */
public interface ScanResultListener {
    void onScanResults(ArrayList<ScanResult> scanResult);
}
