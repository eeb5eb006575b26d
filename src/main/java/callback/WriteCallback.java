package callback;

import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class WriteCallback {
    /** All of value was written, in packets of at most the maximum packet size; offsets is its length. */
    public abstract void onWriteSuccess(int status, int offsets, byte[] value);

    public abstract void onWriteFailure(BleException exception);
}
