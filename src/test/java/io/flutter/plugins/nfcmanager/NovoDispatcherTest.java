/*
 * Drives NovoDispatcher the way NFC reader mode would. Each test puts a NovoPen in the field
 * through ShadowNovoPen, builds a mock tag and calls onTagDiscovered on a separate thread. It then
 * runs the main looper so the dispatcher's channel calls land in the DartExecutor, where the tests
 * read them back. setUp resets the dispatcher's channel, mode, target id and last log time before
 * each test, so no test depends on what an earlier one left. The last two tests call the Kotlin
 * helpers for status words, lengths and record parsing directly.
 */
package io.flutter.plugins.nfcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The pen reader, handed tags as NFC reader mode hands them, with a pen stand-in in the field. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNovoPen.class)
public class NovoDispatcherTest {
    /**
     * The target pen's id; its hex text, 04A15C22196B80, is what setUp makes the target and what
     * idModeReportsThePensId expects back.
     */
    private static final byte[] PEN_ID = {0x04, (byte) 0xA1, 0x5C, 0x22, 0x19, 0x6B, (byte) 0x80};
    private static final long NOW = 1_718_000_000L;
    private final NovoDispatcher dispatcher = NovoDispatcher.Companion.getInstance();
    private DartExecutor dart;

    @Before
    public void setUp() {
        // A new engine per test, so takeSent only ever holds messages from the current test.
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        dart = engine.getDartExecutor();
        dispatcher.setChannel(new MethodChannel(dart, "nfc_manager"));
        // Log mode by default; only idModeReportsThePensId switches to id mode.
        dispatcher.setReadIdInfo(false);
        dispatcher.setTargetNovoId(HexDump.toHexString(PEN_ID));
        // Zero makes every dose on the pen newer than the last known log, so a plain tap sends the
        // whole log.
        dispatcher.setLastLogTime(0);
    }

    /** n doses an hour apart, newest first: 1.0 IU, 1.5 IU, 2.0 IU, ... */
    private static List<long[]> doses(int n) {
        List<long[]> doses = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Entry i is {NOW - 3600·i, 10 + 5·i}; for i = 2 that is NOW - 7200 and 20.
            doses.add(new long[] {NOW - 3600L * i, 10 + 5 * i});
        }
        return doses;
    }

    /** Taps the pen: NFC reader mode hands the tag over on its own thread, not the main one. */
    private NovoPen tap(NovoPen pen) throws InterruptedException {
        // Must be set before the tag is used, because ShadowNovoPen sends every IsoDep connect and
        // transceive to this static pen.
        ShadowNovoPen.pen = pen;
        // Tag's hidden createMockTag is reached by reflection to build a tag whose id is the pen's
        // id, with a single technology entry and an empty extras bundle.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, pen.id),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[] {3}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
        Thread reader = new Thread(() -> dispatcher.onTagDiscovered(tag));
        reader.start();
        // join waits for the whole read to finish; the idle then runs what the dispatcher posted
        // to the main looper, which is how its channel calls reach dart.
        reader.join();
        shadowOf(Looper.getMainLooper()).idle();
        return pen;
    }

    private DartExecutor.Message last() {
        // takeSent drains the captured messages; if none were sent, get(-1) throws and the test
        // fails.
        List<DartExecutor.Message> sent = dart.takeSent();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void idModeReportsThePensId() throws Exception {
        dispatcher.setReadIdInfo(true);
        tap(new NovoPen(PEN_ID, doses(1)));
        DartExecutor.Message message = last();
        assertEquals("Novo.ReadIdInfo", message.method);
        assertEquals("04A15C22196B80", message.value);
    }

    @Test
    public void anotherPenIsAnError() throws Exception {
        tap(new NovoPen(new byte[] {1, 2, 3, 4}, doses(1)));
        DartExecutor.Message message = last();
        assertEquals("Novo.ReadError", message.method);
        // Both ids appear in the error text as uppercase hex, the tapped pen's first.
        assertEquals("IsNotTargetNovo novoId-01020304 target-04A15C22196B80", message.value);
    }

    @Test
    public void theTargetPensNewDosesReachDart() throws Exception {
        // With the last log at NOW - 7200, the doses at NOW, NOW - 3600, NOW - 7200 and NOW -
        // 10800 leave only the first two strictly newer. Those two are sent newest first, and
        // their units pass through unchanged as text.
        dispatcher.setLastLogTime(NOW - 3600L * 2);
        tap(new NovoPen(PEN_ID, doses(4)));
        List<DartExecutor.Message> sent = dart.takeSent();
        // ReadStart comes before the logs, so the log message is the second one sent.
        assertEquals("Novo.ReadStart", sent.get(0).method);
        assertEquals("Novo.ReciveLogs", sent.get(1).method);
        JSONArray logs = new JSONArray((String) sent.get(1).value);
        assertEquals(2, logs.length());
        assertEquals(String.valueOf(NOW), logs.getJSONObject(0).getString("absoluteTime"));
        assertEquals("10", logs.getJSONObject(0).getString("units"));
        assertEquals(String.valueOf(NOW - 3600), logs.getJSONObject(1).getString("absoluteTime"));
        assertEquals("15", logs.getJSONObject(1).getString("units"));
    }

    @Test
    public void aFailingCommandOrALostPenIsAnError() throws Exception {
        NovoPen pen = new NovoPen(PEN_ID, doses(2));
        // NovoPen answers a command with this prefix with a non-OK status; each point of failure
        // below maps to its own error text.
        pen.failOn("00A4000C02E104");
        tap(pen);
        assertEquals("Novo read is not read", last().value);

        pen = new NovoPen(PEN_ID, doses(2));
        pen.failOn("00D6000005");
        tap(pen);
        assertEquals("Novo read error", last().value);

        // The second part of a long log layer fails: the read is an error, not a partial log.
        pen = new NovoPen(PEN_ID, doses(45));
        pen.failOn("00B00101");
        tap(pen);
        assertEquals("Novo read error", last().value);

        pen = new NovoPen(PEN_ID, doses(2));
        // ShadowNovoPen's connect then throws TagLostException, which the dispatcher reports as a
        // connect error.
        pen.takeAway();
        tap(pen);
        assertEquals("Novo connect error", last().value);
    }

    @Test
    public void longLogsAreReadInLayersOverTwoReads() throws Exception {
        // 45 doses at 20 per report arrive as reports of 20, 20 and 5; the oldest, index 44, is at
        // NOW - 3600·44.
        NovoPen pen = tap(new NovoPen(PEN_ID, doses(45)));
        JSONArray logs = new JSONArray((String) last().value);
        assertEquals(45, logs.length());
        assertEquals(String.valueOf(NOW - 3600L * 44), logs.getJSONObject(44).getString("absoluteTime"));
    }

    @Test
    public void readingStopsAtTheLastKnownLog() throws Exception {
        // With the last log at NOW - 10800, only doses 0 to 2 are newer, so 3 are sent.
        dispatcher.setLastLogTime(NOW - 3600L * 3);
        tap(new NovoPen(PEN_ID, doses(45)));
        assertEquals(3, new JSONArray((String) last().value).length());
        // The first report's 20 entries were read and kept; later reports were never asked for.
        assertEquals(20, dispatcher.getReadRecordsResult().size());
    }

    @Test
    public void statusWordsAndLengths() {
        // OK means the last two bytes are 90 00; the same bytes leading the response don't count,
        // and an empty response is not OK.
        assertTrue(NovoDispatcherKt.responseIsOkey(new byte[] {0x01, (byte) 0x90, 0x00}));
        assertFalse(NovoDispatcherKt.responseIsOkey(new byte[] {(byte) 0x90, 0x00, 0x01}));
        assertFalse(NovoDispatcherKt.responseIsOkey(new byte[0]));
        // Big-endian: 0x01·256 + 0x1E = 286.
        assertEquals(286, NovoDispatcherKt.transToInt(new byte[] {0x01, 0x1E}));
        // The two trailing status bytes are dropped, so 4 bytes leave 2.
        assertEquals(2, NovoDispatcherKt.dropEndCode(new byte[] {5, 6, (byte) 0x90, 0x00}).length);
    }

    @Test
    public void recordsParseFromASegmentDataReportOnly() {
        byte[] report = HexDump.hexStringToByteArray("E700002C002A" + "1234" + "0101" + "0024" + "0100" + "00000000" + "0D21" + "001A"
                + "0010" + "00000000" + "00000001" + "0000" + "000C" + "2024061014302500" + "FF000019");
        List<Map<String, Long>> records = NovoDispatcherKt.getPayloadRecords(report);
        assertEquals(1, records.size());
        assertEquals(Long.valueOf(1718029825L), records.get(0).get("absoluteTime"));
        assertEquals(Long.valueOf(25), records.get(0).get("units"));
        // This is the message NovoPen sends once no doses are left; it yields no records.
        assertEquals(Collections.emptyList(), NovoDispatcherKt.getPayloadRecords(HexDump.hexStringToByteArray("E40000020000")));
        // Reading is over once a record is at or before the last known time: an equal time gives
        // true, one second earlier gives false.
        assertTrue(NovoDispatcherKt.checkIsReadNewOver(records, 1718029825L));
        assertFalse(NovoDispatcherKt.checkIsReadNewOver(records, 1718029824L));
        // The NDEF record NovoPen builds with no APDU, a bare PHD header, has an empty layer
        // payload.
        assertEquals(0, NovoDispatcherKt.getLayerPayload(HexDump.hexStringToByteArray("D1030150484480")).length);
    }
}
