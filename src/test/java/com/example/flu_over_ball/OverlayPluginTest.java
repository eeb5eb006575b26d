/*
 * Robolectric tests for the overlay plugin on "sample-dev/overlay_channel". Each call goes through
 * the DartExecutor and then idles the main looper, so replies and posted view work are done before
 * asserting. The showOverlay helper grants the overlay permission, calls showOverlay and then runs
 * the OverlayService the plugin started. Overlay windows are read from the shadow WindowManager,
 * keeping only TYPE_APPLICATION_OVERLAY views, and the newest one is treated as the ball. setUp
 * resets BallManager's static instance and showing flag and OverlayConfig.packageName, and
 * tearDown revokes the permission, because that state outlives a test.
 */
package com.example.flu_over_ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.glucose.MainActivity;
import com.example.glucose.TurnedActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OverlayPluginTest {
    private static final String CHANNEL = "sample-dev/overlay_channel";
    private Application app;
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private ServiceController<OverlayService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // BallManager and OverlayConfig keep their state in statics: start from a fresh ball.
        Field instance = BallManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BallManager.Companion.setShowing(false);
        OverlayConfig.packageName = "";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // ShadowSettings is static, so a granted overlay permission would leak into the next test.
        ShadowSettings.setCanDrawOverlays(false);
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        DartExecutor.Reply reply = dart.invokeMethod(CHANNEL, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Reads alternating keys and values. Keys must be Strings, and an odd count throws at i + 1.
     */
    private static Map<String, Object> arguments(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The overlay windows on screen (the activity's own window left out). */
    private List<View> windows() {
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        // Drops the activity's own window, so only overlay windows are counted.
        views.removeIf(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    /**
     * The last overlay added is the one on screen. After docking that is the edge view, not the
     * round ball.
     */
    private View ball() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /** Shows the ball as the system would: the service the plugin starts is run. */
    private void showOverlay(String gravity) {
        ShadowSettings.setCanDrawOverlays(true);
        // A successful show answers with a null value. The arguments carry the notification's
        // title, content and id 31, plus the package and class used to open the app on tap.
        assertNull(call("showOverlay", arguments("enableDrag", true, "overlayTitle", "Glucose",
                "positionGravity", gravity, "nTitle", "Glucose", "nContent", "6.2 mmol/L", "notifyId", 31,
                "packageName", app.getPackageName(), "className", MainActivity.class.getName())).value);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is built from it and given a
        // start command with flags 0 and startId 1.
        service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void platformVersionAndPermissionCheck() {
        assertTrue(((String) call("getPlatformVersion", null).value).startsWith("Android "));
        assertEquals(false, call("checkPermission", null).value);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("checkPermission", null).value);
    }

    @Test
    public void requestPermissionIsAnsweredFromTheSettingsScreenResult() {
        // The call does not answer at once: kind stays null until a result arrives for request
        // code 1248. The result code 0 is not what decides the answer; the permission is read
        // again from Settings.
        DartExecutor.Reply reply = call("requestPermission", null);
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(1248, asked.requestCode);
        assertNull(reply.kind);

        ShadowSettings.setCanDrawOverlays(true);
        activity.receiveResult(asked.intent, 0, null);
        assertEquals(true, reply.value);
        // Once the permission is held, a new request answers true straight away.
        assertEquals(true, call("requestPermission", null).value);

        // The screen turns while the settings screen is open: the new activity's result answers.
        ShadowSettings.setCanDrawOverlays(false);
        // TurnedActivity.turn hands the plugin a new activity binding. A result delivered on that
        // binding must still answer the request made afterwards.
        ActivityPluginBinding turned = TurnedActivity.turn((OverlayPlugin) controller.get().getFlutterEngine().getPlugins().get(OverlayPlugin.class));
        reply = call("requestPermission", null);
        ShadowSettings.setCanDrawOverlays(true);
        turned.onActivityResult(1248, 0, null);
        assertEquals(true, reply.value);
    }

    @Test
    public void showOverlayNeedsThePermissionThenShowsTheBallAndNotification() {
        // Without the permission, the answer is error code PERMISSION and no service is started.
        // With it but only enableDrag given, the answer is an error. updateForeground answers
        // false while nothing is shown.
        assertEquals("PERMISSION", call("showOverlay", arguments("enableDrag", true)).code);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("error", call("showOverlay", arguments("enableDrag", true)).kind);
        assertEquals(false, call("updateForeground", arguments("nContent", "6.3 mmol/L")).value);

        showOverlay("auto");
        assertEquals(1, windows().size());
        assertEquals(true, call("isOverlayActive", null).value);
        Notification shown = notification(31);
        assertEquals("Glucose", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("6.2 mmol/L", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content of notification 31 is replaced in place, keeping the same id.
        assertEquals(true, call("updateForeground", arguments("nContent", "6.4 mmol/L")).value);
        assertEquals("6.4 mmol/L", notification(31).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void refreshViewShowsTheReadingInItsLevelColour() {
        showOverlay("auto");
        // A connected high reading sets the GradientDrawable fill to primaryHigh with white text,
        // and shows the unit, arrow and right column.
        assertEquals(true, call("refreshView", arguments("disPlayGlucose", "11.4", "unit", "mmol/L", "timeStr", "10:05",
                "arrow", "topRight", "connectStatus", "connected", "valueStatus", "high")).value);
        View ball = ball();
        assertEquals("11.4", ((TextView) ball.findViewById(R.id.tv_glucose)).getText().toString());
        assertEquals("10:05", ((TextView) ball.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(View.VISIBLE, ball.findViewById(R.id.tv_unit).getVisibility());
        assertEquals(View.VISIBLE, ball.findViewById(R.id.iv_arrow).getVisibility());
        assertEquals(View.VISIBLE, ball.findViewById(R.id.ll_right).getVisibility());
        assertEquals(ContextCompat.getColor(app, R.color.primaryHigh),
                ((GradientDrawable) ball.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.WHITE, ((TextView) ball.findViewById(R.id.tv_glucose)).getCurrentTextColor());

        // disconnectSmall keeps the value but dims its text to alpha 127. An empty arrow hides the
        // arrow icon.
        call("refreshView", arguments("disPlayGlucose", "6.0", "arrow", "", "connectStatus", "disconnectSmall", "valueStatus", "normal"));
        assertEquals(127, Color.alpha(((TextView) ball.findViewById(R.id.tv_glucose)).getCurrentTextColor()));
        assertEquals(View.GONE, ball.findViewById(R.id.iv_arrow).getVisibility());

        // Only connectStatus is passed. warmUp hides the value and the right column and swaps the
        // background to the plain primary drawable.
        call("refreshView", arguments("connectStatus", "warmUp"));
        assertEquals(View.GONE, ball.findViewById(R.id.ll_right).getVisibility());
        assertEquals(View.GONE, ball.findViewById(R.id.tv_glucose).getVisibility());
        assertEquals(app.getDrawable(R.drawable.overlayer_primary_bg).getConstantState(), ball.getBackground().getConstantState());
    }

    @Test
    public void closeOverlayRemovesTheBallAndStopsTheService() {
        showOverlay("auto");
        // The first close answers true, removes the window and stops the service. A second close
        // with nothing shown answers false.
        assertEquals(true, call("closeOverlay", null).value);
        assertEquals(0, windows().size());
        assertEquals(false, call("isOverlayActive", null).value);
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, call("closeOverlay", null).value);
    }

    @Test
    public void aBallTheSystemRefusesIsNotShowingAndStillCloses() {
        BallManager manager = BallManager.Companion.getInstance();
        manager.attach(app);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The proxy throws BadTokenException on addView and forwards every other method to the
        // real WindowManager. This lets show fail the way a refused overlay window does.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied for window type");
                    }
                    return method.invoke(windows, args);
                });
        manager.show(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        });
        assertFalse(BallManager.Companion.isShowing());
        // Even after a refused show, destroy still stops OverlayService.
        manager.destroy(app);
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event with the same down and event time. It is recycled once
        // dispatched, since obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private void dragToTheRightBorder(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // x 5000 lies well past the right border of any test screen, so release happens against
        // that border.
        touch(view, MotionEvent.ACTION_MOVE, 5000, 100);
        touch(view, MotionEvent.ACTION_UP, 5000, 100);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) ball().getLayoutParams();
    }

    @Test
    public void draggingMovesTheBallWithinTheScreen() {
        showOverlay("none");
        View ball = ball();
        // With gravity "none", a move of (40, 30) shifts x by 40. y ends at 30, so the ball
        // started at y 0 in window coordinates centred on the screen.
        int startX = params().x;
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 140, 130);
        assertEquals(startX + 40, params().x);
        assertEquals(30, params().y);
        // Dragging to y 5000 clamps y to (screenH - height) / 2, the bottom limit in centred
        // coordinates.
        touch(ball, MotionEvent.ACTION_MOVE, 140, 5000);
        int screenH = app.getResources().getDisplayMetrics().heightPixels;
        assertEquals((screenH - ball.getHeight()) / 2, params().y);
        touch(ball, MotionEvent.ACTION_UP, 140, 5000);
        // A release away from any border leaves the same ball view in place, with no edge swap.
        assertEquals(ball, ball());

        // A slow drag: no single move passes the threshold, together they do.
        int x = params().x;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 13, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 16, 10);
        assertEquals(x + 6, params().x);
    }

    @Test
    public void releasingSnapsToTheConfiguredSide() {
        showOverlay("left");
        int screenW = app.getResources().getDisplayMetrics().widthPixels;
        for (String side : new String[] {"left", "right"}) {
            // Calling showOverlay again on a ball already shown changes its side. After a short
            // drag and release, waiting 300 ms lets the snap finish, leaving x at minus or plus
            // (screenW - width) / 2.
            call("showOverlay", arguments("enableDrag", true, "overlayTitle", "Glucose", "positionGravity", side));
            View ball = ball();
            touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
            touch(ball, MotionEvent.ACTION_MOVE, 140, 100);
            touch(ball, MotionEvent.ACTION_UP, 140, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            int border = (screenW - ball.getWidth()) / 2;
            assertEquals(side.equals("left") ? -border : border, params().x);
        }
    }

    @Test
    public void releasingAgainstABorderDocksTheEdgeAndATapRestoresTheBall() {
        showOverlay("auto");
        View ball = ball();
        // Releasing at the right border swaps the ball for an edge view showing its left tab, with
        // x at or past the right limit.
        dragToTheRightBorder(ball);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View edge = ball();
        assertEquals(View.VISIBLE, edge.findViewById(R.id.iv_edge_left).getVisibility());
        assertEquals(View.GONE, edge.findViewById(R.id.iv_edge_right).getVisibility());
        int screenW = app.getResources().getDisplayMetrics().widthPixels;
        assertTrue(params().x >= (screenW - edge.getWidth()) / 2);

        // A tap on the edge brings back the round ball as the one overlay and starts no activity.
        tap(edge);
        assertEquals(1, windows().size());
        assertTrue(ball().findViewById(R.id.tv_glucose) != null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aTapOnTheBallOpensTheAppWhenItIsNotInFront() {
        showOverlay("auto");
        // After pause and resume the app is in front, so a tap on the ball starts nothing.
        controller.pause().resume();
        tap(ball());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Another screen of the app resumes before this one stops: the app stays in front.
        controller.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        controller.stop();
        tap(ball());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once no screen of the app is resumed, a tap starts MainActivity, using the class name
        // given to showOverlay.
        other.pause();
        tap(ball());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void turningTheScreenKeepsTheBallAtItsSide() {
        showOverlay("none");
        View ball = ball();
        dragToTheRightBorder(ball);

        // "+land" changes the display metrics, and onConfigurationChanged is called by hand. x
        // must then equal the right limit worked out from the new width.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = app.getResources().getConfiguration();
        service.get().onConfigurationChanged(landscape);
        int screenW = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals((screenW - ball.getWidth()) / 2, params().x);
    }
}
