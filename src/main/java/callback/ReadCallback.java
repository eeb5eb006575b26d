package callback;

import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class ReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
