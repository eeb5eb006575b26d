package callback;

import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class PhyReadCallback {
    /** phyInfo is the receiving PHY. */
    public abstract void onReadPhySuccess(int phyInfo);

    public abstract void onReadPhyFailure(BleException exception);
}
