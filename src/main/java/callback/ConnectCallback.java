package callback;

import android.bluetooth.BluetoothGatt;

import com.brisarel.watch_bluethooth_plugin.ble.data.BleDevice;
import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class ConnectCallback {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice device, BleException exception);

    /** Connected, with the device's services discovered. */
    public abstract void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);

    /** isActiveDisconnected: the app asked for it, rather than the link dropping. */
    public abstract void onDisConnected(boolean isActiveDisconnected, BleDevice device, BluetoothGatt gatt, int status);
}
