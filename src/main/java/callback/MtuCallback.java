package callback;

import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class MtuCallback {
    public abstract void onSetMtuFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
