package com.brisarel.watch_bluethooth_plugin.ble.exception;

/**
 * Why a Bluetooth operation failed: a code (a GATT status where the stack gave one, else one of
 * the codes below) and a description for the log.
 */
public class BleException extends Exception {
    public static final int NOT_CONNECTED = -1;
    public static final int TIMEOUT = -2;
    public static final int NOT_FOUND = -3;
    public static final int NOT_STARTED = -4;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description=" + description + "}";
    }
}
