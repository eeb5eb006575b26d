/*
 * Exercises the watch Bluetooth plugin through its method channel on the Flutter engine of a
 * set-up MainActivity, with SimulatedWatch playing the device. Each call invokes a method and runs
 * the main looper so replies and posted callbacks complete. The test then checks both the reply
 * and the messages the plugin sent to Dart. tearDown disconnects and cancels scanning on
 * BleManager so state from one test does not leak into the next.
 */
package watch.ble.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.example.glucose.MainActivity;
import com.example.glucose.start.SimulatedWatch;

import io.flutter.embedding.engine.dart.DartExecutor;

import manager.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import utils.HexUtil;

/** The watch Bluetooth channel against the simulated watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchBluetoothPluginTest {
    private static final String CHANNEL = "watch_bluethooth_plugin";
    private static final String SERVICE = SimulatedWatch.SERVICE.toString();
    private static final String CHARACTERISTIC = SimulatedWatch.CHARACTERISTIC.toString();
    private Application app;
    private SimulatedWatch watch;
    private DartExecutor dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        watch = new SimulatedWatch(app);
        // setup() takes the activity through create, start and resume, so its engine and the
        // plugin on this channel are ready before any call.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // BleManager is one per process: leave no link or scan to the next test.
        BleManager.getInstance().disconnectAll();
        BleManager.getInstance().cancelScan();
        // Runs the callbacks those two calls posted before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keys and values alternate; an odd count throws on the missing value, and a repeated key
     * keeps its last value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> characteristic(Object... more) {
        Map<String, Object> map = args("id", SimulatedWatch.MAC, "serviceId", SERVICE, "characteristicId", CHARACTERISTIC);
        // Added after the defaults, so any key given here overrides id, serviceId or
        // characteristicId.
        map.putAll(args(more));
        return map;
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        DartExecutor.Reply reply = dart.invokeMethod(CHANNEL, method, arguments);
        // Without this idle, replies and callbacks the plugin posts to the main looper would not
        // have run by the time the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** What the plugin sent back, by method name. */
    private List<DartExecutor.Message> sent(String method) {
        // takeSent drains every captured message, including those of other methods, so a second
        // call only sees messages sent since the first.
        return dart.takeSent().stream().filter(message -> message.method.equals(method)).collect(Collectors.toList());
    }

    private void connect() {
        assertEquals("success", call("startConnect", args("id", SimulatedWatch.MAC)).kind);
        // Drops the connect messages so each test starts checking from an empty list.
        dart.takeSent();
    }

    @Test
    public void foregroundAndBackgroundScansDiscoverTheWatch() {
        assertTrue(((String) call("getPlatformVersion", null).value).startsWith("Android "));
        // Runs the same checks once with a foreground scan, then once with a background scan.
        for (boolean foreground : new boolean[] {true, false}) {
            assertEquals("success", call("startScan", args("services", Collections.singletonList(SERVICE), "isForeground", foreground)).kind);
            watch.advertise();
            List<DartExecutor.Message> found = sent("ScanDiscover");
            assertEquals(1, found.size());
            Map<?, ?> device = (Map<?, ?>) found.get(0).value;
            assertEquals(SimulatedWatch.MAC, device.get("id"));
            assertEquals(SimulatedWatch.NAME, device.get("name"));
            // -61 is the signal strength the simulated watch advertises with.
            assertEquals(-61, device.get("rssi"));
            assertArrayEquals(SimulatedWatch.MANUFACTURER_DATA, (byte[]) device.get("manufacturerData"));
            assertEquals("success", call("stopScan", null).kind);
            // After stopScan, a second advertisement must produce no discovery.
            watch.advertise();
            assertTrue(sent("ScanDiscover").isEmpty());
        }
    }

    @Test
    public void aScanThatCannotStartAndAdapterStates() {
        // 4 and, after the adapter is switched off, 6 are the state codes the plugin reports here.
        assertEquals(4, call("checkBluetoothState", null).value);
        watch.setAdapter(false);
        // The adapter change arrives as a posted broadcast, so the looper must run before the
        // state message is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((Map<?, ?>) sent("OnBluetoothStateChanged").get(0).value).get("adapter_state"));
        assertEquals(6, call("checkBluetoothState", null).value);
        // With the adapter off the scan cannot start, which is reported once as ScanError.
        call("startScan", args("services", null));
        assertEquals(1, sent("ScanError").size());
    }

    @Test
    public void connectCachesTheServicesAndDisconnectReportsIt() {
        call("startConnect", args("id", SimulatedWatch.MAC));
        assertEquals("SUCCESS", sent("ConnectSuccess").get(0).value);
        assertEquals("success", call("discoveredService", args("id", SimulatedWatch.MAC)).kind);
        List<?> services = (List<?>) sent("OnDiscoveredService").get(0).value;
        assertEquals(args("id", SimulatedWatch.MAC, "serviceId", SERVICE, "characteristicId", CHARACTERISTIC), services.get(0));
        call("discoveredService", args("id", "C0:FF:EE:00:00:02"));
        // Discovery for an address other than the connected watch is reported as a mismatch.
        assertEquals("Information mismatch", sent("OnDiscoveredServiceError").get(0).value);

        assertEquals("success", call("disconnect", args("id", SimulatedWatch.MAC)).kind);
        Map<?, ?> update = (Map<?, ?>) sent("ConnectStatesUpdate").get(0).value;
        assertEquals("disconnected", update.get("type"));
        // true because the disconnect was asked for, not lost.
        assertEquals(true, update.get("isActiveDisconnected"));

        connect();
        assertEquals("success", call("disconnectAll", null).kind);
        assertEquals("disconnected", ((Map<?, ?>) sent("ConnectStatesUpdate").get(0).value).get("type"));
    }

    @Test
    public void anUnansweredConnectTimesOut() {
        call("startConnect", args("id", "C0:FF:EE:00:00:02"));
        // No error yet: the connect to an unknown address is still waiting.
        assertTrue(sent("ConnectError").isEmpty());
        // 15 seconds of looper time is enough for the plugin's connect timeout to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("connect timeout", sent("ConnectError").get(0).value);
    }

    @Test
    public void readAndWriteTheCharacteristic() {
        connect();
        assertArrayEquals(new byte[] {0x42}, (byte[]) call("readCharacteristic", characteristic()).value);
        // Values travel as hex text; watch.written() returns the bytes of the latest write.
        assertEquals(true, call("writeCharacteristic", characteristic("value", "a1b2c3")).value);
        assertArrayEquals(new byte[] {(byte) 0xa1, (byte) 0xb2, (byte) 0xc3}, watch.written());
        assertEquals(true, call("writeCharacteristicWithoutResponse", characteristic("value", "0d0e")).value);
        assertArrayEquals(new byte[] {0x0d, 0x0e}, watch.written());
        // Text of odd length, or with characters that are not hex, makes either write return
        // false.
        assertEquals(false, call("writeCharacteristic", characteristic("value", "a1b")).value);
        assertEquals(false, call("writeCharacteristicWithoutResponse", characteristic("value", "zz")).value);
    }

    @Test
    public void mtuSetsThePacketSizeThatLongWritesAreSplitBy() {
        connect();
        assertEquals(23, call("requestMtu", args("id", SimulatedWatch.MAC, "mtu", 23)).value);
        // An MTU of 23 leaves 23 - 3 = 20 bytes per packet.
        assertEquals(20, BleManager.getInstance().getMaxPacketSize());
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertEquals(true, call("writeCharacteristic", characteristic("value", HexUtil.bytesToHexString(data))).value);
        // 45 bytes go out as chunks of 20, 20 and 5, so the watch's latest write holds bytes 40 to
        // 44.
        assertArrayEquals(Arrays.copyOfRange(data, 40, 45), watch.written());
    }

    @Test
    public void notificationsReachDartUntilStopped() {
        connect();
        assertEquals(true, call("startListenCharacteristic", characteristic()).value);
        watch.notifyValue(new byte[] {1, 2});
        // The notification is delivered through the main looper, so it reaches Dart only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> info = (Map<?, ?>) sent("NotifyCharacteristicInfo").get(0).value;
        assertArrayEquals(new byte[] {1, 2}, (byte[]) info.get("info"));
        assertEquals(CHARACTERISTIC, info.get("characteristicId"));
        assertEquals(true, call("stopListenCharacteristic", characteristic()).value);
        watch.notifyValue(new byte[] {3});
        shadowOf(Looper.getMainLooper()).idle();
        // After stopListenCharacteristic, a new notification produces nothing.
        assertTrue(sent("NotifyCharacteristicInfo").isEmpty());
    }

    @Test
    public void rssiAndPhy() {
        call("readRssi", args("id", SimulatedWatch.MAC));
        // Before any connection, readRssi fails with this text instead of a value.
        assertEquals("device not connected", sent("ReadRssiError").get(0).value);
        connect();
        assertEquals("success", call("readRssi", args("id", SimulatedWatch.MAC)).kind);
        // -58 is the signal strength the simulated watch reports once connected.
        assertEquals(-58, sent("ReadRssiSuccess").get(0).value);
        assertEquals(1, call("readPhyInfo", args("id", SimulatedWatch.MAC)).value);
        assertEquals(true, call("setPhyInfo", args("id", SimulatedWatch.MAC, "phy", 2)).value);
    }

    @Test
    public void missingParametersAreLogged() {
        for (String method : new String[] {"startScan", "startConnect", "disconnect", "readRssi"}) {
            // These four still reply success and only log the missing argument.
            assertEquals("success", call(method, args()).kind);
        }
        assertNull(call("readCharacteristic", args("id", SimulatedWatch.MAC)).value);
        assertNull(call("readPhyInfo", args()).value);
        assertNull(call("requestMtu", args("id", SimulatedWatch.MAC)).value);
        for (String method : new String[] {"writeCharacteristic", "writeCharacteristicWithoutResponse",
            "startListenCharacteristic", "stopListenCharacteristic"}) {
            assertEquals(false, call(method, args("id", SimulatedWatch.MAC)).value);
        }
        assertEquals(false, call("setPhyInfo", args("id", SimulatedWatch.MAC)).value);
        List<DartExecutor.Message> logs = sent("NotifyBleExceptionLog");
        // 4 from the first loop, 1 each from readCharacteristic, readPhyInfo, requestMtu and
        // setPhyInfo, and 4 from the second loop: 12 in all.
        assertEquals(12, logs.size());
        // Logs come in call order: startScan lacks services first, then startConnect lacks id.
        assertEquals("missing parameter services", logs.get(0).value);
        assertEquals("missing parameter id", logs.get(1).value);
    }

    @Test
    public void hexTextConvertsBothWays() {
        // Spaces are skipped and uppercase digits are accepted; the reverse conversion writes
        // lowercase.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, HexUtil.hexStringToBytes("0aFF 10"));
        assertEquals("0aff10", HexUtil.bytesToHexString(new byte[] {0x0a, (byte) 0xff, 0x10}));
        assertEquals(0, HexUtil.hexStringToBytes("").length);
    }
}
