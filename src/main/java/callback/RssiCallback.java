package callback;

import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class RssiCallback {
    public abstract void onRssiSuccess(int rssi);

    public abstract void onRssiFailure(BleException exception);
}
