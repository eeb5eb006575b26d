/*
 * Stands in for a BLE watch during a replay or test. The constructor turns the shadow adapter on
 * and names the remote device. It also hooks the device's GATT connection, so each connect records
 * the new gatt and gives it the service, an RSSI and notification support. advertise feeds one
 * scan result to the app's active scans. notifyValue and written work through the recorded gatt,
 * and setAdapter flips Bluetooth on or off.
 */
package com.example.glucose.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.UUID;

/**
 * For runs and tests only: a watch that advertises over Bluetooth LE and serves one GATT service
 * with a characteristic that can be read, written and notified, on top of Robolectric's Bluetooth
 * shadows. It accepts every connection at once and discovers its service.
 */
public final class SimulatedWatch {
    public static final String MAC = "C0:FF:EE:00:00:01";
    public static final String NAME = "Glucose Watch";
    /**
     * Both UUIDs are 16-bit values, 0xfff0 and 0xfff1, in the Bluetooth base UUID; advertisement
     * writes 0xfff0 by hand, so changing SERVICE means changing those bytes too.
     */
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Written into the manufacturer data low byte first: 0x2b, then 0x0a.
     */
    public static final int COMPANY = 0x0a2b;
    public static final byte[] MANUFACTURER_DATA = {0x01, 0x02, 0x7f};

    private final Application app;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic;
    /**
     * Null until the app connects; written() and notifyValue rely on a connection having been
     * made.
     */
    private BluetoothGatt gatt;

    public SimulatedWatch(Application app) {
        this.app = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both the enabled flag and the state are set, since callers may check either one.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(new byte[] {0x42});
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // Runs on each connection attempt; the latest connection replaces the stored gatt.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).setRssi(-58);
            shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            // The looper is idled before notifyConnection, so queued work runs before the app
            // hears that it is connected.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(newGatt).notifyConnection(MAC);
        });
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    /** The last bytes written to the characteristic. */
    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The watch advertises once: to a foreground scan's callback, and to a background scan's receiver. */
    public void advertise() {
        // parseFromBytes is hidden from apps, hence the reflective call; it turns the raw
        // advertising bytes into the record a real scan would deliver.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement()));
        ScanResult result = new ScanResult(device, record, -61, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            // A scan with no filters takes every result; a scan with filters takes it only if at
            // least one filter matches.
            if (!scan.scanFilters().isEmpty() && scan.scanFilters().stream().noneMatch(filter -> filter.matches(result))) {
                continue;
            }
            // Scans started with a PendingIntent get a one-result batch in the extra the platform
            // uses for such scans; all others get the callback directly.
            if (scan.pendingIntent() != null) {
                ArrayList<ScanResult> batch = new ArrayList<>();
                batch.add(result);
                try {
                    scan.pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, batch));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        // Idled so that receivers, and anything posted from the callbacks, run before advertise
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Flags, the service, the complete name and the manufacturer data, as advertising data. */
    private static byte[] advertisement() {
        byte[] name = NAME.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Each structure is a length byte, which counts the type byte and the data, followed by
        // the type and the data. With the 13-byte name and 3 bytes of manufacturer data, this
        // totals 3 + 4 + 15 + 4 + 3 = 29 bytes.
        byte[] bytes = new byte[3 + 4 + 2 + name.length + 4 + MANUFACTURER_DATA.length];
        int i = 0;
        bytes[i++] = 2;
        bytes[i++] = 0x01;
        bytes[i++] = 0x06;
        bytes[i++] = 3;
        bytes[i++] = 0x03;
        bytes[i++] = (byte) 0xf0;
        bytes[i++] = (byte) 0xff;
        // The name structure's length is the name plus its type byte: 14 for the default name.
        bytes[i++] = (byte) (name.length + 1);
        bytes[i++] = 0x09;
        System.arraycopy(name, 0, bytes, i, name.length);
        i += name.length;
        // The type byte and two company bytes, plus the data: 3 + 3 = 6.
        bytes[i++] = (byte) (MANUFACTURER_DATA.length + 3);
        bytes[i++] = (byte) 0xff;
        bytes[i++] = (byte) (COMPANY & 0xff);
        bytes[i++] = (byte) (COMPANY >> 8);
        System.arraycopy(MANUFACTURER_DATA, 0, bytes, i, MANUFACTURER_DATA.length);
        return bytes;
    }

    /** The watch notifies a new value of its characteristic. */
    public void notifyValue(byte[] value) {
        characteristic.setValue(value);
        // The value is set first, so reads made inside the callback see the new bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The phone's Bluetooth turns on or off, and the system says so. */
    public void setAdapter(boolean on) {
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(state);
        // The broadcast carries the new state in EXTRA_STATE, as receivers of ACTION_STATE_CHANGED
        // expect.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
