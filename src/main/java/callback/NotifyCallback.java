package callback;

import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class NotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
