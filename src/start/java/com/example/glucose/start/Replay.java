/*
 * Drives the app from a script without a device. main runs one Robolectric test, Session, which
 * starts MainActivity and then reads the script named in the replay.calls property line by line.
 * Each line becomes either a call into the engine's DartExecutor or a simulated outside event: a
 * permission, a broadcast, the BLE watch, the Bluetooth state, a sensor reading or a screen
 * result. After each line, settle runs the main looper and any services or screens the app
 * started. Then everything new is printed: late and current replies, messages sent to Dart, and
 * new notifications. Only the out stream carries this transcript.
 */
package com.example.glucose.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.example.glucose.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: launches MainActivity under Robolectric and replays a file of Dart-side calls, one a
 * line, printing each reply and each call or event the plugins send back to Dart.
 *
 * <pre>
 * CHANNEL METHOD [JSON]        a method call from Dart
 * listen CHANNEL [JSON]        Dart listens on an event channel (cancel CHANNEL stops)
 * grant PERMISSION             the user grants a permission
 * result RESULT_CODE           the screen last started for a result answers
 * broadcast ACTION [JSON]      a broadcast with the JSON object's entries as extras
 * watch advertise              the simulated BLE watch advertises once
 * watch notify HEX             the watch notifies a new value of its characteristic
 * bluetooth on|off             the phone's Bluetooth turns on or off
 * sensor step_counter VALUE    the step-counter sensor reports a total
 * </pre>
 */
public class Replay {
    public static void main(String[] args) {
        // The path travels as a system property because JUnitCore creates Session itself and
        // passes it no arguments.
        System.setProperty("replay.calls", args[0]);
        Result result = new JUnitCore().run(Session.class);
        // Failures print their stack traces, and the exit status is 0 only when the session
        // passed.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the replay prints; anything else written to standard output goes to standard error. */
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /**
     * The whole replay is one test, so the script runs in a single Robolectric application and
     * activity; the fields below hold state that carries over from one line to the next.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private DartExecutor dart;
        private Sensor stepCounter;
        /**
         * Running services keyed by class name, so a second start of the same class reuses its
         * controller and a stop can find it to destroy.
         */
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * Every "title | text" pair already printed; settle prints a notification only the first
         * time its pair appears, so an unchanged notification posted again stays silent.
         */
        private final Set<String> notifications = new HashSet<>();
        /**
         * Replies that had no answer when their line ended, keyed "CHANNEL METHOD" in the order
         * issued; a second unanswered call with the same key replaces the first.
         */
        private final Map<String, DartExecutor.Reply> pending = new LinkedHashMap<>();

        @Test
        public void replay() throws Exception {
            // From here on, anything the app prints goes to standard error, which leaves the out
            // stream for the transcript alone.
            System.setOut(System.err);
            Context context = RuntimeEnvironment.getApplication();
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // The step counter is registered before the activity starts, so the app finds it when
            // it looks the sensor up.
            stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
            shadowOf(sensorManager).addSensor(stepCounter);

            // Built before the activity, so Bluetooth already reads as on when the app first
            // checks.
            SimulatedWatch watch = new SimulatedWatch(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Every call, listen and cancel goes through this executor of the activity's engine;
            // takeSent later drains what was sent back.
            dart = activity.getFlutterEngine().getDartExecutor();
            out.println("started " + activity.getComponentName().flattenToShortString());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("replay.calls")), StandardCharsets.UTF_8)) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without being echoed.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                // The split makes at most three parts, so JSON containing spaces stays whole: cgm
                // start {"unit": 1} splits into cgm, start and {"unit": 1}.
                String[] parts = line.split("\\s+", 3);
                // Stays null for lines that are not Dart calls, which then print no reply and wait
                // for none.
                DartExecutor.Reply reply = null;
                switch (parts[0]) {
                    case "listen":
                        reply = dart.listen(parts[1], parts.length > 2 ? parse(parts[2]) : null);
                        break;
                    case "cancel":
                        reply = dart.cancel(parts[1], parts.length > 2 ? parse(parts[2]) : null);
                        break;
                    case "grant":
                        // The overlay permission is granted on a settings screen, not at run time.
                        if (parts[1].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                            ShadowSettings.setCanDrawOverlays(true);
                        }
                        // The permission is granted to the whole application, so every later check
                        // sees it.
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(parts[1]);
                        break;
                    case "broadcast":
                        Intent broadcast = new Intent(parts[1]);
                        if (parts.length > 2) {
                            // The JSON must be an object. Each entry becomes an extra of the
                            // matching Java type; anything else, such as a nested map, a list or
                            // null, is put as its string form.
                            for (Map.Entry<?, ?> extra : ((Map<?, ?>) parse(parts[2])).entrySet()) {
                                Object value = extra.getValue();
                                String key = (String) extra.getKey();
                                if (value instanceof Integer) {
                                    broadcast.putExtra(key, (Integer) value);
                                } else if (value instanceof Long) {
                                    broadcast.putExtra(key, (Long) value);
                                } else if (value instanceof Double) {
                                    broadcast.putExtra(key, (Double) value);
                                } else if (value instanceof Boolean) {
                                    broadcast.putExtra(key, (Boolean) value);
                                } else {
                                    broadcast.putExtra(key, String.valueOf(value));
                                }
                            }
                        }
                        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
                        break;
                    case "watch":
                        // "watch advertise" advertises; any other second word is taken as notify,
                        // with the hex text as the third word.
                        if (parts[1].equals("advertise")) {
                            watch.advertise();
                        } else {
                            watch.notifyValue(utils.HexUtil.hexStringToBytes(parts[2]));
                        }
                        break;
                    case "bluetooth":
                        // "bluetooth on" turns the adapter on; any other word turns it off.
                        watch.setAdapter(parts[1].equals("on"));
                        break;
                    case "result":
                        // Takes the next screen the activity started for a result and answers it
                        // with the given code and no data.
                        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                        out.println("  result for " + asked.intent);
                        shadowOf(activity).receiveResult(asked.intent, Integer.parseInt(parts[1]), null);
                        break;
                    case "sensor":
                        // The second word is not read; the third is the sensor's total, sent as
                        // the event's single value.
                        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder
                                .newBuilder(stepCounter, new float[] {Float.parseFloat(parts[2])}).build());
                        break;
                    default:
                        // Any other first word is a channel name, the second is the method, and
                        // the optional third holds its JSON arguments.
                        reply = dart.invokeMethod(parts[0], parts[1], parts.length > 2 ? parse(parts[2]) : null);
                }
                settle(reply);
                // Replies left pending by earlier lines are printed once they have arrived, before
                // this line's own reply, and are then forgotten.
                for (Iterator<Map.Entry<String, DartExecutor.Reply>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, DartExecutor.Reply> late = it.next();
                    if (late.getValue().kind != null) {
                        out.println("  reply to " + late.getKey() + ": " + show(late.getValue()));
                        it.remove();
                    }
                }
                if (reply != null) {
                    out.println("  reply " + show(reply));
                    // A reply still without an answer after settle is kept, so a later line can
                    // print it when it arrives.
                    if (reply.kind == null) {
                        pending.put(parts[0] + " " + parts[1], reply);
                    }
                }
                // Messages the plugins sent to Dart during this line: method calls show the method
                // and its arguments, and event-channel messages show their kind and any value.
                for (DartExecutor.Message message : dart.takeSent()) {
                    out.println("  sent  " + message.channel + " " + (message.method != null
                            ? "call " + message.method + " " + json(message.value)
                            : message.kind + (message.value == null ? "" : " " + json(message.value))));
                }
            }
        }

        /**
         * Lets the main looper run, waiting up to half a second for a reply from another thread, and
         * runs the services the app started or stopped, as the system would.
         */
        private void settle(DartExecutor.Reply reply) throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            // Up to 50 rounds of 10 ms, so a reply answered on another thread gets about half a
            // second; a null reply, or one already answered, skips the wait.
            for (int i = 0; i < 50 && reply != null && reply.kind == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Application app = RuntimeEnvironment.getApplication();
            // Each started service is created once and then given the intent through startCommand,
            // with the count of running services as its start id.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                    out.println("  service started " + name);
                }
                service.withIntent(intent).startCommand(0, services.size());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                // Stop requests for services this replay never created are ignored.
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                    out.println("  service stopped " + intent.getComponent().getClassName());
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                ComponentName screen = intent.getComponent();
                // Only the app's own screens other than MainActivity are built and set up; system
                // screens such as settings, or a new MainActivity, are only printed.
                if (screen != null && screen.getPackageName().equals(app.getPackageName())
                        && !screen.getClassName().equals(MainActivity.class.getName())) {
                    Robolectric.buildActivity(Class.forName(screen.getClassName()).asSubclass(Activity.class), intent).setup();
                    out.println("  screen opened " + screen.getClassName());
                } else {
                    out.println("  activity started " + intent);
                }
            }
            // Idled again because the services and screens just run may have posted work, such as
            // notifications.
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every posted notification is checked each time; the set decides which ones are new.
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                String shown = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (notifications.add(shown)) {
                    out.println("  notification " + shown);
                }
            }
        }

        /**
         * A successful reply shows its value as JSON; errors and other kinds use the reply's own
         * text.
         */
        private static String show(DartExecutor.Reply reply) {
            return "success".equals(reply.kind) ? "success " + json(reply.value) : reply.toString();
        }

        /**
         * JSONObject.wrap turns maps and lists into JSON text, and String.valueOf keeps a null
         * result printable.
         */
        private static String json(Object value) {
            return String.valueOf(JSONObject.wrap(value));
        }
    }

    /** JSON as Flutter's codec hands it to Java: maps, lists, Integer or Long, Double, String, Boolean. */
    static Object parse(String text) throws JSONException {
        return toJava(new JSONTokener(text).nextValue());
    }

    /**
     * The conversion is recursive, so objects nested in arrays and arrays nested in objects all
     * become maps and lists.
     */
    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; numbers, strings and booleans pass through as the tokener
        // produced them.
        return value == JSONObject.NULL ? null : value;
    }
}
