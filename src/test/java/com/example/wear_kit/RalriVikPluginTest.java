/*
 * Tests the wear_kit channel in a MainActivity engine against the ConnectIQ library's list of
 * received messages. initSDK reports onSdkReady, checkWatchIsExist is false before it and true
 * after it, and refreshCgmGlucoseInfo forwards the glucose value to the watch app. Sending is
 * checked to fail when the open status is false, the watch id is empty or the watch has not been
 * found. Logs reach Dart as sent messages, and the tests drain these with takeSent so later counts
 * start clean.
 */
package com.example.wear_kit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import app.ralrivik.RalriVikUtils;

import com.example.glucose.Dart;
import com.example.glucose.MainActivity;
import com.garmin.android.connectiq.ConnectIQ;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RalriVikPluginTest {
    private static final String CHANNEL = "wear_kit";
    /**
     * Application id the reading is addressed to; the delivered ConnectIQ message must carry the
     * same id.
     */
    private static final String WATCH_APP = "a3421feed289106a538cb9547ab12095";
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        // GarminManager is a process-wide singleton: each test starts from a fresh one.
        Field instance = GarminManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    /**
     * Asserts the call succeeds, then waits for up to logs messages sent to Dart. The list can
     * come back shorter after the timeout, and the tests use that to assert nothing was logged.
     */
    private List<DartExecutor.Message> call(String method, Object arguments, int logs) throws InterruptedException {
        assertEquals("success", dart.invokeMethod(CHANNEL, method, arguments).kind);
        return Dart.awaitSent(dart, logs);
    }

    private boolean watchIsExist() throws InterruptedException {
        return (Boolean) Dart.awaitReply(dart.invokeMethod(CHANNEL, "checkWatchIsExist", null)).value;
    }

    private static Map<String, Object> reading(String watchId, boolean open) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("JM_WatchId", watchId);
        arguments.put("JM_OpenStatus", open);
        arguments.put("glucose", "6.2");
        return arguments;
    }

    /**
     * Received messages are compared as before and after counts, so messages already held by the
     * instance do not matter.
     */
    private static int received() {
        return ConnectIQ.getInstance(RuntimeEnvironment.getApplication(), ConnectIQ.IQConnectType.WIRELESS)
                .getReceivedMessages().size();
    }

    @Test
    public void initFindsTheWatchAndTheReadingReachesIt() throws InterruptedException {
        assertEquals("Android " + Build.VERSION.RELEASE, dart.invokeMethod(CHANNEL, "getPlatformVersion", null).value);
        assertEquals(false, watchIsExist());

        assertEquals("onSdkReady: devices", call("initSDK", null, 1).get(0).value);
        assertEquals(true, watchIsExist());
        // Drops messages queued by the checks so the next wait counts only the refresh logs.
        dart.takeSent();

        int before = received();
        // A successful refresh logs two messages, and the second is the send status.
        List<DartExecutor.Message> logs = call("refreshCgmGlucoseInfo", reading(WATCH_APP, true), 2);
        assertEquals("sendMessageToWatch: SUCCESS", logs.get(1).value);
        List<ConnectIQ.Message> messages = ConnectIQ.getInstance(RuntimeEnvironment.getApplication(),
                ConnectIQ.IQConnectType.WIRELESS).getReceivedMessages();
        assertEquals(before + 1, messages.size());
        ConnectIQ.Message message = messages.get(messages.size() - 1);
        assertEquals(WATCH_APP, message.applicationId);
        assertEquals("6.2", ((Map<?, ?>) message.payload).get("glucose"));
    }

    @Test
    public void aReadingIsNotSentWhenClosedWithoutIdOrBeforeTheWatchIsFound() throws InterruptedException {
        call("initSDK", null, 1);
        int before = received();
        // Right after initSDK, before checkWatchIsExist has been asked, the refresh logs nothing
        // and sends nothing. The one-message wait returns empty after its timeout.
        assertEquals(0, call("refreshCgmGlucoseInfo", reading(WATCH_APP, true), 1).size());

        // The existence check runs here, so the next two refreshes get past the watch-found
        // condition and log their own reason for not sending.
        watchIsExist();
        dart.takeSent();
        assertEquals("JM_OpenStatus is false", call("refreshCgmGlucoseInfo", reading(WATCH_APP, false), 1).get(0).value);
        assertEquals("watchId is null", call("refreshCgmGlucoseInfo", reading("", true), 1).get(0).value);
        assertEquals(before, received());
    }

    @Test
    public void repeatedNumbersEachGetASpanAndALocaleLeavesTheContextAlone() {
        Context app = RuntimeEnvironment.getApplication();
        // In "13 and 3 and 3" the numbers start at offsets 0, 7 and 13. Each occurrence of the
        // repeated 3 must get its own bold span, not just the first one.
        SpannableStringBuilder text = RalriVikUtils.INSTANCE.applyNumberSpans(app, "13 and 3 and 3", 20);
        List<Integer> starts = new ArrayList<>();
        for (StyleSpan bold : text.getSpans(0, text.length(), StyleSpan.class)) {
            starts.add(text.getSpanStart(bold));
        }
        // Starts are sorted so the comparison does not depend on the order getSpans returns spans
        // in.
        Collections.sort(starts);
        assertEquals(Arrays.asList(0, 7, 13), starts);

        Locale before = app.getResources().getConfiguration().getLocales().get(0);
        // withLocale must return a French context while the application's own configuration keeps
        // its first locale.
        Context french = RalriVikUtils.INSTANCE.withLocale(app, "fr");
        assertEquals("fr", french.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(before, app.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void sendMessageIsOnlyLogged() throws InterruptedException {
        call("initSDK", null, 1);
        watchIsExist();
        dart.takeSent();
        int before = received();
        DartExecutor.Reply reply = dart.invokeMethod(CHANNEL, "sendMessage", reading(WATCH_APP, true));
        assertEquals("success", reply.kind);
        assertEquals(0, Dart.awaitSent(dart, 1).size());
        assertEquals(before, received());
    }
}
