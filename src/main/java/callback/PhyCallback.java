package callback;

import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

public abstract class PhyCallback {
    /** The link's PHY changed; rxPhy is the receiving one. */
    public abstract void onPhyChanged(int rxPhy);

    public abstract void onSetPhyFailure(BleException exception);
}
