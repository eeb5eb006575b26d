/*
 * Calls each method of the platform_native_feature channel as Dart would, through the engine's
 * executor, and checks both the answer and the effect on the simulated device: started activities
 * and services, broadcasts, wake locks, notifications and content-resolver inserts. Each test
 * first sets device state through Robolectric shadows, then calls the channel. The call helper
 * idles the main looper after every call, because several handlers finish their work in posted
 * tasks. arguments is package-visible so the CGM notification test can build its maps the same
 * way.
 */
package app.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import app.glucose.GlucoseBroadcaster;

import com.example.glucose.MainActivity;
import com.example.glucose.TurnedActivity;
import com.ralriro.platform_native_feature.service.CGMForegroundService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The platform channel's jobs, called as Dart calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformNativeFeaturePluginTest {
    /**
     * Channel name shared by every call here and by the notification test's invokeMethod.
     */
    private static final String CHANNEL = "platform_native_feature:feature";
    private Application app;
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() attaches the plugin to MainActivity's engine. Tests that need no activity build
        // their own engine instead.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    /**
     * Pairs alternate key, value. A later duplicate key overwrites an earlier one, an odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static Map<String, Object> arguments(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The reply is read only after idling, since some handlers answer from posted work. An error
     * reply returns its code, not its value, so tests can compare it directly: a savePdf call with
     * missing arguments yields "INVALID".
     */
    private Object call(String method, Object arguments) {
        DartExecutor.Reply reply = dart.invokeMethod(CHANNEL, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return "error".equals(reply.kind) ? reply.code : reply.value;
    }

    private Object call(String method) {
        return call(method, null);
    }

    /**
     * Returns null when nothing was started; the app store test relies on that.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private PowerManager power() {
        return (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    }

    @Test
    public void deviceFacts() {
        // The remaining device facts start false and turn true once the package manager reports
        // the matching system feature.
        assertTrue(((String) call("getPlatformVersion")).startsWith("Android "));
        assertEquals(false, call("officialCheckIsWatch"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        assertEquals(true, call("officialCheckIsWatch"));
        assertEquals(false, call("isSupportNFC"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertEquals(true, call("isSupportNFC"));

        // The unique ID is whatever ANDROID_ID the secure settings hold, returned unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d3a2b4c6e8");
        assertEquals("5e1f00d3a2b4c6e8", call("getUniqueDeviceID"));
        // Matches the test runtime's default display size, given as width x height.
        assertEquals("320x470", call("getDeviceScreenSize"));
        assertNotNull(call("getCpuInfo"));
        assertEquals("", call("getHarmonyVersion"));

        // The answer is true if any supported ABI is 64-bit. A list holding only armeabi-v7a gives
        // false, and one that also holds arm64-v8a gives true.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        assertEquals(false, call("isSupporting64BitAbi"));
        ShadowBuild.setSupportedAbis(new String[] {"x86", "arm64-v8a"});
        assertEquals(true, call("isSupporting64BitAbi"));
    }

    @Test
    public void storageVpnAndPosition() {
        // The arguments are the block count, free blocks and available blocks, with ShadowStatFs's
        // 4096-byte blocks. Total is 1000 × 4096 = 4,096,000 bytes. The remainder uses the 300
        // available blocks, not the 400 free ones, giving 1,228,800. The map keys are spelled as
        // the handler writes them.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        Map<?, ?> space = (Map<?, ?>) call("getPhoneStorageSpace");
        assertEquals(1000L * 4096, space.get("totoal"));
        assertEquals(300L * 4096, space.get("remainder"));

        assertEquals(false, call("checkVPN"));
        // checkVPN turns true only when the active network's capabilities carry the VPN transport.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        assertEquals(true, call("checkVPN"));

        // The GPS last-known location is answered as "latitude,longitude". Without coarse location
        // permission the answer is an empty string, even though the provider is enabled.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(1000);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        assertEquals("", call("getPosition"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("31.23,121.47", call("getPosition"));
    }

    @Test
    public void powerAndWakeLocks() {
        assertEquals(false, call("ispowerSavingMode"));
        shadowOf(power()).setIsPowerSaveMode(true);
        assertEquals(true, call("ispowerSavingMode"));

        assertEquals(false, call("isInWhiteList"));
        shadowOf(power()).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, call("isInWhiteList"));

        // The timeout goes in milliseconds. getLatestWakeLock then returns the lock that was just
        // acquired, and wakeLockRelease must release that same lock.
        assertEquals(true, call("wakeLockAcquire", arguments("timeout", 60000)));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(true, call("wakeLockRelease"));
        assertFalse(lock.isHeld());

        // makeScreenBright takes a lock tagged "Screen:bright" and releases it from delayed
        // main-looper work. Advancing the clock by the full 3000 ms lets that release run.
        assertEquals(true, call("makeScreenBright", arguments("millisecond", 3000)));
        assertEquals("Screen:bright", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void settingsScreens() {
        // Each settings call answers true and starts one intent, which is checked in call order
        // from the application's queue of started activities.
        assertEquals(true, call("pushAppToDesktop"));
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(true, call("openWhiteList"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
        assertEquals(true, call("requestAddWhiteList"));
        Intent request = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        assertEquals(true, call("goToBatterySaverSettings"));
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, started().getAction());
        assertEquals(true, call("goToVivoPermissionSettings"));
        assertEquals("com.vivo.permissionmanager", started().getComponent().getPackageName());
        assertEquals(true, call("startToAutoStartSetting"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        assertEquals(true, call("hwSystemManager"));
        // hwSystemManager starts from the attached activity, not the application, so its intent is
        // found on the activity's shadow. The same holds for the overlay settings screen below.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        assertEquals(false, call("hasFloatingPermission"));
        assertEquals(true, call("jumpToFloatingSetting"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Overlay permission is read live from Settings. It is set back to false so the later
        // steps see the default.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("hasFloatingPermission"));
        ShadowSettings.setCanDrawOverlays(false);

        // After the screen turns, the screens open from the new activity.
        TurnedActivity turned = (TurnedActivity) TurnedActivity.turn((PlatformNativeFeaturePlugin)
                controller.get().getFlutterEngine().getPlugins().get(PlatformNativeFeaturePlugin.class)).getActivity();
        // Both calls must now reach the turned activity, which records starts in order: index 0 is
        // hwSystemManager and index 1 is requestAddWhiteList.
        call("hwSystemManager");
        call("requestAddWhiteList");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, turned.started.get(0).getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, turned.started.get(1).getAction());

        // With no activity ever attached, a screen that needs one is answered false.
        FlutterEngine noActivity = new FlutterEngine(app);
        // This engine never has an activity attached, and openWhiteList answers false at once
        // without idling.
        noActivity.getPlugins().add(new PlatformNativeFeaturePlugin());
        assertEquals(false, noActivity.getDartExecutor().invokeMethod(CHANNEL, "openWhiteList", null).value);
    }

    @Test
    public void appStoreDetailOpensTheUrlInTheStore() {
        // The store intent carries the URI as data and is limited to the given market package.
        assertEquals(true, call("launchAppStoreDetail", arguments("storeUri", "market://details?id=com.example.glucose", "marketPkg", "com.android.vending")));
        Intent store = started();
        assertEquals("market://details?id=com.example.glucose", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // Without storeUri the call answers false and starts nothing, so started() returns null.
        assertEquals(false, call("launchAppStoreDetail", arguments("marketPkg", "com.android.vending")));
        assertNull(started());
    }

    @Test
    public void screenStatusAndEvents() {
        // Status codes are 0 when the screen is interactive and 1 when it is not.
        assertEquals(0, call("currentScreenStatus"));
        shadowOf(power()).setIsInteractive(false);
        assertEquals(1, call("currentScreenStatus"));

        // A listener that cancelled is replaced by the next one, which gets each event once.
        dart.listen("platform_native_feature:screen", null);
        dart.cancel("platform_native_feature:screen", null);
        // Screen off, user present and screen on map to 1, 2 and 0. Exactly three events shows
        // that the listener that cancelled neither received them nor doubled them.
        dart.listen("platform_native_feature:screen", null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        List<DartExecutor.Message> events = dart.takeSent();
        assertEquals(3, events.size());
        assertEquals(1, events.get(0).value);
        assertEquals(2, events.get(1).value);
        assertEquals(0, events.get(2).value);
    }

    @Test
    public void glucoseBroadcasts() {
        // The partner broadcast is sent first, addressed to the given package and carrying glucose
        // as a string with the timestamp as a long.
        assertEquals(true, call("broadcastGlucoseToPartner", arguments("packageName", "com.example.partner.app", "glucose", "6.2", "trend", "up", "timestamp", 1718000000000L)));
        assertEquals(true, call("broadcastGlucoseToAAPSAndXDrip", arguments("glucose", 112, "timestamp", 1718000000000L, "trend", "Flat")));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent partner = sent.get(0);
        assertEquals(GlucoseBroadcaster.ACTION_PARTNER, partner.getAction());
        assertEquals("com.example.partner.app", partner.getPackage());
        assertEquals("6.2", partner.getStringExtra("glucose"));
        assertEquals(1718000000000L, partner.getLongExtra("timestamp", 0));
        // One partner broadcast plus one BG estimate per package in AAPS_AND_XDRIP, sent in that
        // list's order. The int glucose 112 arrives as the double 112.0.
        assertEquals(3, sent.size());
        for (int i = 1; i < 3; i++) {
            Intent reading = sent.get(i);
            assertEquals(GlucoseBroadcaster.ACTION_BG_ESTIMATE, reading.getAction());
            assertEquals(GlucoseBroadcaster.Companion.getAAPS_AND_XDRIP().get(i - 1), reading.getPackage());
            assertEquals(112.0, reading.getDoubleExtra(GlucoseBroadcaster.EXTRA_BG_ESTIMATE, 0), 0);
            assertEquals(1718000000000L, reading.getLongExtra(GlucoseBroadcaster.EXTRA_TIME, 0));
            assertEquals("Flat", reading.getStringExtra(GlucoseBroadcaster.EXTRA_SLOPE_NAME));
        }
    }

    @Test
    public void savePdfWritesUnderDownloads() throws Exception {
        // Without dirName and bytes the call answers the error code INVALID and writes nothing.
        assertEquals("INVALID", call("savePdf", arguments("fileName", "report.pdf")));

        byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
        // From API 29 the PDF is inserted through MediaStore Downloads with a relative path of the
        // Downloads directory plus "/Glucose" and MIME type application/pdf.
        call("savePdf", arguments("fileName", "report.pdf", "dirName", "Glucose", "bytes", pdf));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        android.content.ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("report.pdf", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DOWNLOADS + "/Glucose", saved.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("application/pdf", saved.getAsString(MediaStore.Downloads.MIME_TYPE));

        // Before API 29 the file goes straight into the public Downloads folder.
        PlatformNativeFeaturePlugin plugin = new PlatformNativeFeaturePlugin();
        // savePdfLegacy writes the bytes to the public Downloads folder under dirName/fileName,
        // and they must read back unchanged.
        assertTrue(plugin.savePdfLegacy(app, "report.pdf", "Glucose", pdf));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Glucose/report.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void installOpensTheInstallerThroughTheFileProvider() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        Map<String, Object> args = arguments("filePath", apk.getAbsolutePath(), "applicationId", app.getPackageName());
        ShadowActivity activity = shadowOf(controller.get());

        // Until the app may request installs, install answers false and opens the unknown-sources
        // settings screen for a result.
        assertEquals(false, call("install", args));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.getNextStartedActivityForResult().intent.getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        DartExecutor.Reply reply = dart.invokeMethod(CHANNEL, "install", args);
        // The true answer only arrives after 300 ms of main-looper time, so the reply is read
        // after idleFor rather than through call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(true, reply.value);
        ShadowActivity.IntentForResult installer = activity.getNextStartedActivityForResult();
        assertEquals(778, installer.requestCode);
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        // The APK is handed to the installer as a content URI from the app's file provider under
        // request code 778, never as a file path.
        assertEquals("content://com.example.glucose.provider/files/update.apk", installer.intent.getDataString());

        // A file that does not exist, or a missing applicationId, answers false.
        assertEquals(false, call("install", arguments("filePath", "/missing.apk", "applicationId", app.getPackageName())));
        assertEquals(false, call("install", arguments("filePath", apk.getAbsolutePath())));
    }

    @Test
    public void huaweiSyncOpensTheHealthAppWithASignedRequest() throws Exception {
        String secret = Base64.encodeToString("0123456789abcdef".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The request opens a URI with the huaweischeme scheme whose query holds appId,
        // redirectUrl, extraColor and signature, and the call answers "200". extraColor is the
        // decimal text of the int constant.
        assertEquals("200", call("toHuaweiSyncData", arguments("appId", "10086", "scheme", "glucose://sync", "schemeSecret", secret)));
        android.net.Uri opened = started().getData();
        assertEquals("huaweischeme", opened.getScheme());
        assertEquals("10086", opened.getQueryParameter("appId"));
        assertEquals("glucose://sync", opened.getQueryParameter("redirectUrl"));
        assertEquals(String.valueOf(0xFF3B78FF), opened.getQueryParameter("extraColor"));

        // The expected signature is HMAC-SHA256, keyed with the Base64-decoded secret, over appId
        // + "_" + the still-encoded secret, and then Base64-encoded without line wraps.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.encodeToString(mac.doFinal(("10086_" + secret).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(expected, opened.getQueryParameter("signature"));

        FlutterEngine noActivity = new FlutterEngine(app);
        noActivity.getPlugins().add(new PlatformNativeFeaturePlugin());
        // With no activity attached, the call answers an empty string.
        assertEquals("", noActivity.getDartExecutor().invokeMethod(CHANNEL, "toHuaweiSyncData", arguments("appId", "10086")).value);
    }

    @Test
    public void clearLocalStorageAnswersTrue() {
        assertEquals(true, call("clearLocalStorage"));
        // Any method name the handler does not know gets a notImplemented reply.
        assertEquals("notImplemented", dart.invokeMethod(CHANNEL, "unknown", null).kind);
    }

    @Test
    public void foregroundServiceStartsUpdatesAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // startForeground starts CGMForegroundService. The service is then built from that exact
        // intent so it posts its foreground notification from the same extras.
        assertEquals(true, call("startForeground", arguments("runtimeType", "system", "notifyId", 77, "channelId", "cgm", "title", "Glucose", "content", "Monitoring")));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CGMForegroundService.class.getName(), intent.getComponent().getClassName());
        CGMForegroundService service = Robolectric.buildService(CGMForegroundService.class, intent).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(77, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("cgm", shown.getChannelId());
        assertEquals("Monitoring", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CGMForegroundService.class);
        // isForegroundWorking checks the running-services list, so the service is registered there
        // by hand.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertEquals(true, call("isForegroundWorking"));

        // A system-type update replaces the text of notification 77 in place through the
        // notification manager.
        assertEquals(true, call("updateForeground", arguments("runtimeType", "system", "notifyId", 77, "title", "Glucose", "content", "Disconnected")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Disconnected", shadowOf(manager).getNotification(77).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // stopForeground stops the same service class that startForeground started.
        assertEquals(true, call("stopForeground"));
        assertEquals(CGMForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
