/*
 * Runs the plugin's Bluetooth LE work from one shared instance. A scan stops any earlier one,
 * filters by the request's service UUIDs and runs either to the foregroundScan callback or to a
 * broadcast PendingIntent; its timeout or cancelScan ends it and hands the callback's found
 * devices to onScanFinished. connect makes a Link per MAC that is both the GATT callback and the
 * record of pending answers; it counts as connected only once services are discovered. Each
 * operation looks up a connected Link and its characteristic, parks its callback in the Link, then
 * starts the GATT call, and the matching Link callback completes it on the main handler. init must
 * run first, since the Bluetooth manager and connectGatt both need its context.
 */
package manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.brisarel.watch_bluethooth_plugin.ble.data.BleDevice;
import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;
import com.example.sy_bluetooth_plugin.ble.scan.BleScanReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import callback.ConnectCallback;
import callback.MtuCallback;
import callback.NotifyCallback;
import callback.PhyCallback;
import callback.PhyReadCallback;
import callback.ReadCallback;
import callback.RssiCallback;
import callback.ScanCallback;
import callback.WriteCallback;
import io.flutter.plugin.common.MethodChannel;
import listener.ScanResultListener;
import scan.ScanFlags;
import scan.ScanRequest;
import utils.BleLogger;

/**
 * The watch plugin's Bluetooth LE library: scans (in the foreground to a callback, or in the
 * background through a PendingIntent that BleScanReceiver receives), GATT links by MAC, and the
 * operations on a link. Every callback is delivered on the main thread.
 */
@SuppressLint("MissingPermission")
public final class BleManager {
    /**
     * The standard Client Characteristic Configuration descriptor; writing it on the peer turns a
     * characteristic's notifications or indications on or off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    /**
     * Every Link callback arrives off the main thread and posts its work here before touching link
     * state, so those updates run one at a time; the scan and connect timeouts are scheduled on
     * this handler too.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MAC. An entry is added in connect before connectGatt, so early GATT callbacks find
     * it, and is removed by disconnect, the timeout, a disconnect from the stack or failed
     * discovery.
     */
    private final Map<String, Link> links = new HashMap<>();
    /**
     * Cleared at the start of each scan and handed out through getScannedMacs; no code in this
     * class adds to it.
     */
    private final Set<String> scannedMacs = new HashSet<>();
    private Application context;
    private MethodChannel methodChannel;
    /**
     * Covers both the link and service discovery, because the timeout is removed only when
     * services are discovered or the link closes.
     */
    private long connectTimeout = 10_000L;
    /**
     * 20 matches the default 23-byte MTU less 3. write reads it once, when it splits the data, so
     * a later change does not alter a write already in progress.
     */
    private int maxPacketSize = 20;
    private ScanRequest scanRequest = new ScanRequest.Builder().build();
    private ScanResultListener scanResultListener;
    /**
     * Non-null exactly while a scan is running: set just before startScan and cleared on a failed
     * start, on onScanFailed and in cancelScan. cancelScan uses it as the running flag.
     */
    private ScanCallback scanCallback;
    /**
     * Set only for a started background scan; cancelScan uses it to choose which stopScan overload
     * to call.
     */
    private PendingIntent backgroundScan;
    /**
     * One instance for every foreground scan, so stopScan is given the same object that startScan
     * registered.
     */
    private final android.bluetooth.le.ScanCallback foregroundScan = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Copied to a local so the null check and the call use one reference even if
            // cancelScan clears the field in between.
            ScanCallback callback = scanCallback;
            if (callback != null) {
                // No de-duplication here: each result becomes a new BleDevice. The raw record
                // bytes are null when the result has no scan record.
                callback.onLeScan(new BleDevice(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes(),
                        result.getScanRecord(), result.getTimestampNanos()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // After a failure the field is cleared, so a pending scanTimeout or a later cancelScan
            // returns early. The callback then gets onScanStarted(false) and never onScanFinished.
            BleLogger.error("scan failed: " + errorCode);
            ScanCallback callback = scanCallback;
            scanCallback = null;
            if (callback != null) {
                callback.onScanStarted(false);
            }
        }
    };
    /**
     * Kept as one field so removeCallbacks can take back exactly the posted timeout.
     */
    private final Runnable scanTimeout = this::cancelScan;

    private BleManager() {}

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
    }

    /** The channel that library failures are logged to, as NotifyBleExceptionLog. */
    public void setMethodChannel(MethodChannel channel) {
        methodChannel = channel;
    }

    public void setConnectTimeout(long timeoutMillis) {
        connectTimeout = timeoutMillis;
    }

    /** The largest piece a write sends at once (the MTU less 3 bytes of header). */
    public void setMaxPacketSize(int size) {
        maxPacketSize = size;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setScanRequest(ScanRequest request) {
        scanRequest = request;
    }

    public void setScanResultListener(ScanResultListener listener) {
        scanResultListener = listener;
    }

    public ScanResultListener getScanResultListener() {
        return scanResultListener;
    }

    /** The MACs the background listener has reported in this scan. */
    public Set<String> getScannedMacs() {
        return scannedMacs;
    }

    public ScanCallback getScanCallback() {
        return scanCallback;
    }

    /**
     * Looked up on every call; context must already be set by init.
     */
    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return getBluetoothManager().getAdapter();
    }

    /** Starts a scan by the current request; a scan already running is stopped first. */
    public void scan(ScanCallback callback) {
        // An earlier scan is stopped first, so its callback gets onScanFinished before this scan's
        // state replaces it; the MAC set is cleared only after that.
        cancelScan();
        scannedMacs.clear();
        BluetoothAdapter adapter = getBluetoothAdapter();
        // No scanner when there is no adapter or it is off. The callback then gets
        // onScanStarted(false) at once and no state is set.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        // One filter per service UUID. Android passes a result that matches any filter, and an
        // empty list filters nothing.
        List<ScanFilter> filters = new ArrayList<>();
        if (scanRequest.getServices() != null) {
            for (UUID service : scanRequest.getServices()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build());
            }
        }
        // Set before startScan so results that arrive at once find a callback.
        scanCallback = callback;
        boolean started;
        try {
            if (ScanFlags.isForeground) {
                // startScan with a callback returns nothing, so a start counts as a success unless
                // it throws.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanner.startScan(filters, settings, foregroundScan);
                started = true;
            } else {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across scans.
                // It must be mutable because the system adds the scan results to the intent it
                // fires.
                backgroundScan = PendingIntent.getBroadcast(context, 0, new Intent(context, BleScanReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // The PendingIntent overload returns 0 on success and an error code otherwise.
                started = scanner.startScan(filters, settings, backgroundScan) == 0;
            }
        } catch (RuntimeException e) {
            // Runtime failures such as a missing permission are logged, which also forwards them
            // to the Flutter channel.
            log("scan: " + e);
            started = false;
        }
        // A failed start undoes its state, so a later cancelScan finds no scan and reports
        // nothing.
        if (!started) {
            scanCallback = null;
            backgroundScan = null;
        } else if (scanRequest.getTimeout() > 0) {
            main.postDelayed(scanTimeout, scanRequest.getTimeout());
        }
        // Reported directly on the caller's thread, not posted, after the scan state is set.
        callback.onScanStarted(started);
    }

    /** Stops the scan that is running, which then reports the devices it found. */
    public void cancelScan() {
        // Without a running scan nothing happens, so repeated cancels report onScanFinished only
        // once.
        ScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        // Removed so a manual cancel is not followed by the timeout firing later.
        main.removeCallbacks(scanTimeout);
        scanCallback = null;
        BluetoothAdapter adapter = getBluetoothAdapter();
        // If Bluetooth is off the system scan is not stopped here, but the scan state is still
        // cleared and the callback is still finished.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            if (backgroundScan != null) {
                scanner.stopScan(backgroundScan);
            } else {
                scanner.stopScan(foregroundScan);
            }
        }
        backgroundScan = null;
        // The found devices come from the list the callback keeps itself.
        callback.onScanFinished(callback.getFoundDevices());
    }

    /** Connects to the device with this MAC; without a link in the connect timeout, it fails. */
    public void connect(String mac, ConnectCallback callback) {
        // getRemoteDevice throws IllegalArgumentException on a malformed MAC. This device record
        // has RSSI 0 and no scan record.
        BleDevice device = new BleDevice(getBluetoothAdapter().getRemoteDevice(mac), 0, null, null, 0L);
        // Reported synchronously, before any GATT call is made.
        callback.onStartConnect();
        Link link = new Link(device, callback);
        links.put(mac, link);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // TRANSPORT_LE makes a dual-mode peer connect over LE; autoConnect false asks for a
            // direct connection.
            link.gatt = device.getDevice().connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
        } else {
            link.gatt = device.getDevice().connectGatt(context, false, link);
        }
        // Started after connectGatt. If neither discovery nor close removes it first, timedOut
        // fails the connect.
        main.postDelayed(link.timeout, connectTimeout);
    }

    /** Ends the link to the device; it is reported disconnected at the app's request. */
    public void disconnect(BleDevice device) {
        // Removed from the map before closing, so the link is no longer found by operations. Its
        // closed flag makes later stack events for it no-ops.
        Link link = links.remove(device.getMac());
        if (link != null) {
            // With status GATT_SUCCESS and active true, a connected link reports
            // onDisConnected(true, ...); a link still connecting reports onConnectFail instead.
            link.close(true, BluetoothGatt.GATT_SUCCESS);
        }
    }

    public void disconnectAll() {
        // Iterates over a copy because each pass removes an entry from the map.
        for (Link link : new ArrayList<>(links.values())) {
            links.remove(link.device.getMac());
            link.close(true, BluetoothGatt.GATT_SUCCESS);
        }
    }

    public void read(BleDevice device, String serviceId, String characteristicId, ReadCallback callback) {
        // No link, or a link still connecting, gives null; characteristic then returns null and
        // missing tells the two causes apart.
        Link link = connected(device);
        BluetoothGattCharacteristic characteristic = characteristic(link, serviceId, characteristicId);
        if (characteristic == null) {
            post(() -> callback.onReadFailure(missing(link, characteristicId)));
        } else {
            // Registered before the read starts so the reply finds it. Keyed by characteristic
            // UUID, so a second read of the same characteristic replaces the first callback.
            link.reads.put(characteristic.getUuid(), callback);
            // false means the stack did not start the read, so the callback is removed again and
            // failed on the main thread.
            if (!link.gatt.readCharacteristic(characteristic)) {
                link.reads.remove(characteristic.getUuid());
                post(() -> callback.onReadFailure(new BleException(BluetoothGatt.GATT_FAILURE, "read not started")));
            }
        }
    }

    /** Writes data with a response for each packet, in packets of at most the maximum packet size. */
    public void write(BleDevice device, String serviceId, String characteristicId, byte[] data, WriteCallback callback) {
        write(device, serviceId, characteristicId, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);
    }

    public void writeWithoutResponse(BleDevice device, String serviceId, String characteristicId, byte[] data,
                                     WriteCallback callback) {
        write(device, serviceId, characteristicId, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback);
    }

    private void write(BleDevice device, String serviceId, String characteristicId, byte[] data, int writeType,
                       WriteCallback callback) {
        Link link = connected(device);
        BluetoothGattCharacteristic characteristic = characteristic(link, serviceId, characteristicId);
        if (characteristic == null) {
            post(() -> callback.onWriteFailure(missing(link, characteristicId)));
            return;
        }
        // With 45 bytes and a packet size of 20, split gives packets of 20, 20 and 5 bytes, sent
        // in that order.
        Write write = new Write(characteristic, writeType, data, split(data, maxPacketSize), callback);
        // Keyed by characteristic UUID, so a new write to the same characteristic replaces any
        // write still in progress there.
        link.writes.put(characteristic.getUuid(), write);
        // Only the first packet goes now; onCharacteristicWrite sends each next one after the
        // previous one succeeds.
        link.sendNext(write);
    }

    /** data in pieces of at most size bytes, in order; empty data is one empty piece. */
    public static List<byte[]> split(byte[] data, int size) {
        List<byte[]> packets = new ArrayList<>();
        // size must be positive, since start advances by size. With 5 bytes and size 2 the pieces
        // are [0,2), [2,4) and [4,5).
        for (int start = 0; start < data.length; start += size) {
            packets.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + size)));
        }
        // Empty data still gives one packet, so the write makes one GATT call and reports success
        // with length 0.
        if (packets.isEmpty()) {
            packets.add(data);
        }
        return packets;
    }

    /** Subscribes to the characteristic's notifications (or indications), writing its client configuration. */
    public void notify(BleDevice device, String serviceId, String characteristicId, NotifyCallback callback) {
        Link link = connected(device);
        BluetoothGattCharacteristic characteristic = characteristic(link, serviceId, characteristicId);
        if (characteristic == null) {
            post(() -> callback.onNotifyFailure(missing(link, characteristicId)));
            return;
        }
        // Local enabling comes first; without it the stack would not pass changes to
        // onCharacteristicChanged.
        if (!link.gatt.setCharacteristicNotification(characteristic, true)) {
            post(() -> callback.onNotifyFailure(new BleException(BluetoothGatt.GATT_FAILURE, "notification refused")));
            return;
        }
        // Registered before the descriptor write, so a notification that arrives before its
        // confirmation is still delivered.
        link.notifies.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        // Without a configuration descriptor there is nothing to write on the peer, so success is
        // reported at once.
        if (config == null) {
            post(callback::onNotifySuccess);
        } else {
            // Indication is chosen whenever the characteristic supports it, even if it also
            // supports notification.
            boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            // One slot per link: onDescriptorWrite completes whichever callback is held here.
            link.pendingNotify = callback;
            if (!writeDescriptor(link.gatt, config, indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                link.pendingNotify = null;
                link.notifies.remove(characteristic.getUuid());
                post(() -> callback.onNotifyFailure(new BleException(BluetoothGatt.GATT_FAILURE, "configuration not written")));
            }
        }
    }

    public boolean stopNotify(BleDevice device, String serviceId, String characteristicId) {
        Link link = connected(device);
        BluetoothGattCharacteristic characteristic = characteristic(link, serviceId, characteristicId);
        if (characteristic == null) {
            return false;
        }
        // Removed first, so no further changes reach the callback, whatever the peer keeps
        // sending.
        link.notifies.remove(characteristic.getUuid());
        boolean stopped = link.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        // The peer's descriptor is reset only after local disabling succeeded; that write's result
        // is not reported.
        if (stopped && config != null) {
            writeDescriptor(link.gatt, config, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return stopped;
    }

    public void readRssi(BleDevice device, RssiCallback callback) {
        Link link = connected(device);
        if (link == null) {
            post(() -> callback.onRssiFailure(notConnected()));
            return;
        }
        // One slot per link: a second readRssi before the answer replaces the waiting callback.
        link.rssi = callback;
        if (!link.gatt.readRemoteRssi()) {
            link.rssi = null;
            post(() -> callback.onRssiFailure(new BleException(BluetoothGatt.GATT_FAILURE, "rssi not read")));
        }
    }

    public void setMtu(BleDevice device, int mtu, MtuCallback callback) {
        Link link = connected(device);
        if (link == null) {
            post(() -> callback.onSetMtuFailure(notConnected()));
            return;
        }
        link.mtu = callback;
        // The granted MTU arrives in onMtuChanged; maxPacketSize is not changed here and must be
        // set separately.
        if (!link.gatt.requestMtu(mtu)) {
            link.mtu = null;
            post(() -> callback.onSetMtuFailure(new BleException(BluetoothGatt.GATT_FAILURE, "mtu not requested")));
        }
    }

    public void readPhy(BleDevice device, PhyReadCallback callback) {
        Link link = connected(device);
        if (link == null) {
            post(() -> callback.onReadPhyFailure(notConnected()));
            return;
        }
        link.phyRead = callback;
        // The answer comes only through onPhyRead; this call reports no start failure.
        link.gatt.readPhy();
    }

    public void setPhy(BleDevice device, int phy, PhyCallback callback) {
        Link link = connected(device);
        if (link == null) {
            post(() -> callback.onSetPhyFailure(notConnected()));
            return;
        }
        link.phy = callback;
        // The same PHY is requested for sending and receiving.
        link.gatt.setPreferredPhy(phy, phy, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
    }

    /** Asks for a connection priority (BluetoothGatt.CONNECTION_PRIORITY_*); false without a link. */
    public boolean requestConnectionPriority(BleDevice device, int priority) {
        Link link = connected(device);
        return link != null && link.gatt.requestConnectionPriority(priority);
    }

    private Link connected(BleDevice device) {
        Link link = links.get(device.getMac());
        // A link that exists but has not finished service discovery counts as not connected.
        return link != null && link.connected ? link : null;
    }

    private static BluetoothGattCharacteristic characteristic(Link link, String serviceId, String characteristicId) {
        if (link == null) {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException on a malformed service or characteristic
        // id.
        BluetoothGattService service = link.gatt.getService(UUID.fromString(serviceId));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicId));
    }

    private static BleException notConnected() {
        return new BleException(BleException.NOT_CONNECTED, "device not connected");
    }

    private static BleException missing(Link link, String characteristicId) {
        // NOT_CONNECTED when there is no connected link, NOT_FOUND when the link lacks the service
        // or the characteristic.
        return link == null ? notConnected()
                : new BleException(BleException.NOT_FOUND, "characteristic not found: " + characteristicId);
    }

    private static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        // From API 33 the value goes in the call, which returns a status code; older versions take
        // the value from the descriptor itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }

    /**
     * Logged locally and posted to the main thread, where Flutter method channel calls must be
     * made.
     */
    private void log(String message) {
        BleLogger.error(message);
        MethodChannel channel = methodChannel;
        if (channel != null) {
            post(() -> channel.invokeMethod("NotifyBleExceptionLog", message));
        }
    }

    /** A write in progress: its packets go one at a time, each after the previous one was written. */
    private static final class Write {
        final BluetoothGattCharacteristic characteristic;
        final int writeType;
        /**
         * The whole data is kept so onWriteSuccess can report its length and bytes.
         */
        final byte[] data;
        final List<byte[]> packets;
        final WriteCallback callback;
        /**
         * Index of the packet now being written; it advances only after that packet is confirmed.
         */
        int next;

        Write(BluetoothGattCharacteristic characteristic, int writeType, byte[] data, List<byte[]> packets,
              WriteCallback callback) {
            this.characteristic = characteristic;
            this.writeType = writeType;
            this.data = data;
            this.packets = packets;
            this.callback = callback;
        }
    }

    /** One GATT link and the operations waiting for its answers. */
    private final class Link extends BluetoothGattCallback {
        final BleDevice device;
        final ConnectCallback callback;
        final Map<UUID, ReadCallback> reads = new HashMap<>();
        final Map<UUID, Write> writes = new HashMap<>();
        final Map<UUID, NotifyCallback> notifies = new HashMap<>();
        /**
         * One Runnable per link, so removeCallbacks cancels only this link's timeout.
         */
        final Runnable timeout = this::timedOut;
        BluetoothGatt gatt;
        /**
         * True only after successful service discovery; operations and close use it to tell a link
         * from a connect in progress.
         */
        boolean connected;
        /**
         * Set once by close or timedOut; after that, connection and discovery events for this link
         * are ignored.
         */
        boolean closed;
        NotifyCallback pendingNotify;
        RssiCallback rssi;
        MtuCallback mtu;
        PhyReadCallback phyRead;
        PhyCallback phy;

        Link(BleDevice device, ConnectCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        /**
         * Runs on the main thread connectTimeout after connect and acts only while the link is not
         * connected. Its callback is called directly, not posted.
         */
        private void timedOut() {
            if (!connected && links.remove(device.getMac()) == this) {
                closed = true;
                gatt.disconnect();
                gatt.close();
                callback.onConnectFail(device, new BleException(BleException.TIMEOUT, "connect timeout"));
            }
        }

        /**
         * active is true for app requests and false for stack events. The timeout is removed
         * before the closed check, so a second close still cancels it.
         */
        void close(boolean active, int status) {
            main.removeCallbacks(timeout);
            if (closed) {
                return;
            }
            closed = true;
            gatt.disconnect();
            gatt.close();
            // A link that finished discovery reports a disconnect; one still connecting reports a
            // failed connect carrying the stack status.
            if (connected) {
                connected = false;
                post(() -> callback.onDisConnected(active, device, gatt, status));
            } else {
                post(() -> callback.onConnectFail(device, new BleException(status, "connect failed, status " + status)));
            }
        }

        void sendNext(Write write) {
            // Sends the packet at write.next; the same Write object is passed back in for every
            // packet.
            byte[] packet = write.packets.get(write.next);
            boolean sent;
            // From API 33 the packet and write type go in the call; older versions set them on the
            // shared characteristic object first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sent = gatt.writeCharacteristic(write.characteristic, packet, write.writeType) == BluetoothStatusCodes.SUCCESS;
            } else {
                write.characteristic.setWriteType(write.writeType);
                write.characteristic.setValue(packet);
                sent = gatt.writeCharacteristic(write.characteristic);
            }
            // A packet that does not start ends the whole write, with no retry; later packets are
            // not sent.
            if (!sent) {
                writes.remove(write.characteristic.getUuid());
                post(() -> write.callback.onWriteFailure(new BleException(BluetoothGatt.GATT_FAILURE, "write not started")));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> {
                if (closed) {
                    return;
                }
                // A link is not yet connected here; it becomes connected only after discovery. A
                // connected state with a failure status takes neither branch and is left to the
                // timeout or a later disconnect.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    links.remove(device.getMac());
                    close(false, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> {
                // A discovery event after the link is connected is ignored, so onConnectSuccess
                // fires once.
                if (closed || connected) {
                    return;
                }
                // The timeout is removed for both outcomes; a failed discovery closes the link
                // with that status.
                main.removeCallbacks(timeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    callback.onConnectSuccess(device, gatt, status);
                } else {
                    links.remove(device.getMac());
                    close(false, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                         int status) {
            post(() -> {
                // Removed, so each request is answered once and a late duplicate answer is
                // dropped.
                ReadCallback read = reads.remove(characteristic.getUuid());
                if (read == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    read.onReadSuccess(value);
                } else {
                    read.onReadFailure(new BleException(status, "read failed, status " + status));
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is read from the characteristic before the work is posted, so it is
            // captured on the callback's thread.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            post(() -> {
                Write write = writes.get(characteristic.getUuid());
                if (write == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writes.remove(characteristic.getUuid());
                    write.callback.onWriteFailure(new BleException(status, "write failed, status " + status));
                } else if (++write.next < write.packets.size()) {
                    sendNext(write);
                } else {
                    writes.remove(characteristic.getUuid());
                    write.callback.onWriteSuccess(status, write.data.length, write.data);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            post(() -> {
                // get, not remove: the subscription lasts until stopNotify or a failed
                // configuration removes it.
                NotifyCallback notify = notifies.get(characteristic.getUuid());
                if (notify != null) {
                    notify.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Takes the value now, before posting, like the older read callback does.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> {
                // The slot is cleared before the outcome is checked, so each pending subscription
                // is completed at most once.
                NotifyCallback notify = pendingNotify;
                pendingNotify = null;
                if (notify == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else {
                    // A failed configuration also drops the subscription that notify registered in
                    // advance.
                    notifies.remove(descriptor.getCharacteristic().getUuid());
                    notify.onNotifyFailure(new BleException(status, "configuration failed, status " + status));
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int value, int status) {
            post(() -> {
                // Taken and cleared at once, so each readRssi gets one answer and later answers
                // find no callback.
                RssiCallback callback = rssi;
                rssi = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onRssiSuccess(value);
                } else {
                    callback.onRssiFailure(new BleException(status, "rssi failed, status " + status));
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int value, int status) {
            post(() -> {
                MtuCallback callback = mtu;
                mtu = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onMtuChanged(value);
                } else {
                    callback.onSetMtuFailure(new BleException(status, "mtu failed, status " + status));
                }
            });
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            post(() -> {
                PhyReadCallback callback = phyRead;
                phyRead = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only the receive PHY is reported; txPhy is not used.
                    callback.onReadPhySuccess(rxPhy);
                } else {
                    callback.onReadPhyFailure(new BleException(status, "phy read failed, status " + status));
                }
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            post(() -> {
                PhyCallback callback = phy;
                phy = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // As with reading, only the receive PHY reaches the callback.
                    callback.onPhyChanged(rxPhy);
                } else {
                    callback.onSetPhyFailure(new BleException(status, "phy update failed, status " + status));
                }
            });
        }
    }
}
