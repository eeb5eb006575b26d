// Stand-in for the Garmin Connect IQ SDK: the SDK was used before it was initialised or after it
// was shut down.
package com.garmin.android.connectiq.exception;

public class InvalidStateException extends Exception {
    public InvalidStateException(String message) {
        super(message);
    }
}
