/*
 * Robolectric tests for the flu_health_kit plugin as attached to MainActivity's Flutter engine.
 * Method calls go through invokeMethod on the "flu_health_kit" channel and come back as a Reply,
 * whose kind and value are checked. Step totals flow over the "flu_health_kit_steps" stream:
 * listen and cancel drive it, and takeSent collects what was emitted. StepCounter is a shared
 * singleton registered with the shadow SensorManager, so every test's state is undone in tearDown.
 * Other tests cover the activity recognition permission, the foreground HealthService with its
 * notification, and unknown method names.
 */
package com.example.flu_health_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.example.glucose.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pedometer.StepCounter;

@RunWith(RobolectricTestRunner.class)
public class FluHealthKitPluginTest {
    private static final String CHANNEL = "flu_health_kit";
    private Application app;
    private SensorManager sensorManager;
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The plugin reaches the activity through this engine, so each test gets a fresh attached
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // StepCounter is an object shared by every test in this class loader.
        StepCounter.INSTANCE.stopStepSensor();
        // Stopping the sensor and dropping the sink keeps a listener or stream from one test out
        // of the next.
        StepCounter.INSTANCE.setEventSink(null);
    }

    /**
     * The shadow SensorManager has no step counter until one is added, and initStepSensor answers
     * false without it.
     */
    private Sensor addStepCounter() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        return dart.invokeMethod(CHANNEL, method, arguments);
    }

    @Test
    public void stepSensorStreamsChangedTotalsAndStops() {
        // Dart may listen and cancel before the sensor ever started.
        ReflectionHelpers.setStaticField(StepCounter.class, "sensorManager", null);
        // Clearing both statics forces the state where nothing has started. Cancelling must still
        // answer "success" from there.
        StepCounter.INSTANCE.setStepSensor(null);
        dart.listen("flu_health_kit_steps", null);
        assertEquals("success", dart.cancel("flu_health_kit_steps", null).kind);

        Sensor sensor = addStepCounter();
        dart.listen("flu_health_kit_steps", null);
        // Once a sensor exists, initStepSensor answers true and registers StepCounter as the
        // listener for that very sensor.
        assertEquals(true, call("initStepSensor", null).value);
        assertTrue(shadowOf(sensorManager).hasListener(StepCounter.INSTANCE, sensor));

        // Totals of 1500, 1500 and 1502.7 give only two sent events, 1500 and 1502. A repeated
        // total is not sent again, and the float is cut to its integer part.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1500f}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1500f}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1502.7f}).build());
        List<DartExecutor.Message> events = dart.takeSent();
        assertEquals(2, events.size());
        assertEquals(1500, events.get(0).value);
        assertEquals(1502, events.get(1).value);
        // getSensorSteps returns the last total seen, the same 1502 that was streamed.
        assertEquals(1502, call("getSensorSteps", null).value);

        // Cancelling stops the sensor; starting again after a new listen registers it again.
        dart.cancel("flu_health_kit_steps", null);
        assertFalse(shadowOf(sensorManager).hasListener(StepCounter.INSTANCE));
        dart.listen("flu_health_kit_steps", null);
        assertEquals(true, call("initStepSensor", null).value);
        assertTrue(shadowOf(sensorManager).hasListener(StepCounter.INSTANCE, sensor));

        // removeStepSensor unregisters the listener just as cancel does, and answers "success".
        assertEquals("success", call("removeStepSensor", null).kind);
        assertFalse(shadowOf(sensorManager).hasListener(StepCounter.INSTANCE));
    }

    @Test
    public void initStepSensorIsFalseWithoutASensorOrAnActivity() {
        // No sensor was added in this test, so the answer is false.
        assertEquals(false, call("initStepSensor", null).value);

        addStepCounter();
        // The old activity is torn down and a new one set up. The engine's plugins are then
        // detached from it, so even with a sensor present, initStepSensor answers false without an
        // attached activity.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        controller.get().getFlutterEngine().getPlugins().detachFromActivity();
        assertEquals(false, call("initStepSensor", null).value);
    }

    @Test
    public void sensorPermissionIsCheckedAndRequested() {
        // Not granted yet gives false, and a request asks for ACTIVITY_RECOGNITION. Once granted
        // the check gives true, and after the plugins are detached it gives false again.
        assertEquals(false, call("checkSensorPermission", null).value);

        assertEquals("success", call("requestSensorPermission", null).kind);
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, asked[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals(true, call("checkSensorPermission", null).value);

        controller.get().getFlutterEngine().getPlugins().detachFromActivity();
        assertEquals(false, call("checkSensorPermission", null).value);
    }

    @Test
    public void healthServiceStartsWithTheSavedNotificationAndStops() {
        // title, content and notifyId travel in the started service's intent. The service built
        // from that intent must post its foreground notification with id 77 and these texts.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("title", "Steps");
        arguments.put("content", "Counting");
        arguments.put("notifyId", 77);
        assertEquals("success", call("startHealthService", arguments).kind);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is created and started by
        // hand from it.
        HealthService service = Robolectric.buildService(HealthService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(77, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Steps", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Counting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertEquals("success", call("stopHealthService", null).kind);
        assertEquals(HealthService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The test calls onDestroy itself, then expects notification 77 to be gone from the
        // NotificationManager.
        service.onDestroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(77));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // A name the plugin does not handle answers with the notImplemented kind.
        assertEquals("notImplemented", call("getSteps", null).kind);
    }
}
