// Stand-in for the Garmin Connect IQ SDK: a paired watch.
package com.garmin.android.connectiq;

/**
 * Unlike the SDK's IQDevice, this stub has no getFriendlyName or getStatus.
 */
public class IQDevice {
    private final long deviceIdentifier;
    private final String friendlyName;

    public IQDevice(long deviceIdentifier, String friendlyName) {
        this.deviceIdentifier = deviceIdentifier;
        this.friendlyName = friendlyName;
    }

    public long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public String toString() {
        return friendlyName + " (" + deviceIdentifier + ")";
    }
}
