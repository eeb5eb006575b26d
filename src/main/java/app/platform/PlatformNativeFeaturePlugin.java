/*
 * Bridges a Flutter app to Android features through one method channel and one event channel, both
 * registered when the engine attaches. onMethodCall dispatches each call by name to helpers in
 * this file or to the handler, the screen monitor, the foreground service companion and other
 * helpers. The application context comes from the engine binding. The activity, the wake-lock
 * handler and the screen monitor come from activity attach, so engine attach must happen first.
 * Calls that need an activity-bound object reply false, null or an empty string while that object
 * is missing. The event channel streams screen events through the screen monitor, whose receiver
 * is unregistered on cancel and on full activity detach.
 */
package app.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.lorlatia.NativeFeatureHandler;
import app.lorlatia.ScreenReceiverManager;

import com.ralriro.platform_native_feature.service.CGMForegroundService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.glucose.GlucoseBroadcaster;

import app.location.LocationHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * PlatformNativeFeaturePlugin
 */
public final class PlatformNativeFeaturePlugin implements
        FlutterPlugin,
        MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler,
        ActivityAware {
    /**
     * Both channels are created in onAttachedToEngine and lose their handlers in
     * onDetachedFromEngine; the channel names used there must match the Dart side.
     */
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    /**
     * Replaced on every attach and reattach, and read by calls that must launch screens from an
     * activity.
     */
    public @Nullable Activity activity;
    /**
     * Set from the engine binding in onAttachedToEngine, so it is null until that runs.
     */
    public @Nullable Context context;
    /**
     * Created only when an activity attaches, so calls routed to it answer false while it is null.
     */
    public @Nullable NativeFeatureHandler whiteListManager;
    /**
     * Built on activity attach from the application context. While it is null, listening emits
     * nothing and currentScreenStatus replies null.
     */
    public @Nullable ScreenReceiverManager screenMonitor;
    public final @NotNull String tag = "PlatformNativeFeaturePlugin";

    /**
     * Turns any exception from the ABI check into error code 502 carrying the exception message.
     */
    public final void replyAbiSupport(MethodChannel.Result result) {
        try {
            result.success(is64BitAbi());
        } catch (Exception e) {
            result.error("502", e.getMessage(), null);
        }
    }

    // 对 "appId_secret" 做 HmacSHA256 签名，密钥为 Base64 解码后的 secret
    public final String signWithHmac(String hiAppId, String sk) {
        String signedText = hiAppId + "_" + sk;
        byte[] decodeByte = Base64.decode(sk, Base64.DEFAULT);

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(decodeByte, "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] signData = mac.doFinal(signedText.getBytes(Charset.forName("utf-8")));
            // NO_WRAP keeps the signature on one line. syncToHuawei still URL-encodes it, because
            // standard Base64 can contain plus, slash and equals signs.
            return Base64.encodeToString(signData, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // An unavailable algorithm or a key the Mac rejects gives an empty string, which then
            // goes into the link as an empty signature parameter.
            return "";
        }
    }

    /**
     * Scans every ABI the device supports, not just the primary one. For example, arm64-v8a
     * matches on v8a and x86_64 matches on 64, while a list holding only armeabi-v7a and x86
     * returns false.
     */
    public final boolean is64BitAbi() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.contains("v8a") || abi.contains("64")) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Android 10 (API 29, Q), the shared Downloads collection is written through MediaStore;
     * older releases write the file directly. In both paths, type names a subfolder under
     * Downloads.
     */
    public final boolean savePdf(Context context, String fileName, String type, byte[] bytes) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return savePdfToDownloads(context, fileName, type, bytes);
        } else {
            return savePdfLegacy(context, fileName, type, bytes);
        }
    }

    public final boolean savePdfLegacy(Context context, String fileName, String type, byte[] bytes) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File targetDir = new File(downloadsDir, type);
            if (!targetDir.exists()) {
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // stream below throws and the method returns false.
                targetDir.mkdirs();
            }
            File file = new File(targetDir, fileName);
            // FileOutputStream truncates an existing file of the same name, so saving again
            // replaces the earlier PDF. Try-with-resources closes the stream before the scan
            // starts.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
                fos.flush();
            }
            // Asks the media scanner to index the new file so other apps can see it; the scan runs
            // asynchronously and its result is not awaited.
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{file.getAbsolutePath()},
                    null,
                    null
            );
            return true;
        } catch (Exception e) {
            Log.e("savePdfLegacy", "失败: " + e.getMessage());
            return false;
        }
    }

    @RequiresApi(android.os.Build.VERSION_CODES.Q)
    public final boolean savePdfToDownloads(Context context, String fileName, String type, byte[] bytes) {
        ContentValues values;
        Uri uri = null;
        try {
            values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            // The entry goes under Download/<type>, so type ExampleApp gives Download/ExampleApp.
            // The MIME type is always PDF, whatever the bytes contain.
            values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + type);
            // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written; it
            // is cleared after the stream closes.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            // insert returns null when the provider refuses the entry; nothing was created, so
            // there is nothing to delete.
            if (uri == null) return false;
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    outputStream.write(bytes);
                    outputStream.flush();
                }
            }
            // values is reused holding only IS_PENDING, so the update changes no other column.
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            return true;
        } catch (Exception e) {
            Log.e("savePdfToDownloads", "失败: " + e.getMessage());
            // A hidden entry whose write failed is removed again.
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            return false;
        }
    }

    /**
     * Builds a deep link into a vendor health app and starts it from the activity. The link
     * carries the app id, the URL-encoded redirect scheme and the HMAC signature. Missing
     * arguments become empty strings. The reply is "200" when an activity takes the link and "400"
     * when none can handle the scheme.
     */
    public final void syncToHuawei(Activity activity, @NonNull MethodCall call, MethodChannel.Result result) {
        String appId = call.argument("appId") != null ?
                call.argument("appId") : "";
        String redirectUrl = call.argument("scheme") != null ?
                call.argument("scheme") : "";
        String sk = call.argument("schemeSecret") != null ?
                call.argument("schemeSecret") : "";
        long versionCode;
        try {
            // The installed version is only logged; a missing package logs version 0 and the link
            // is still attempted.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.huawei.health", PackageManager.GET_META_DATA);
            // getLongVersionCode exists from API 28 (P); older releases read the int field
            // instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        Log.i(VendorSettingsJumper.INSTANCE.getTag(), "find the app, version is : " + versionCode);
        int extraColor;

        try {
            // Parsing the literal gives a packed ARGB int. With alpha FF the top bit is set, so
            // the number placed in the link is negative.
            extraColor = Color.parseColor("#FF3B78FF");
        } catch (IllegalArgumentException e) {
            result.success("");
            extraColor = 0;
        }

        String encodedRedirectUrl = Uri.encode(redirectUrl);
        String encodedSignature = Uri.encode(signWithHmac(appId, sk));
        // appId is inserted without encoding, unlike the redirect URL and the signature, so it
        // must already be URL-safe.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("huaweischeme://healthapp/router/sync?extraColor=" + extraColor + "&appId=" + appId + "&redirectUrl=" + encodedRedirectUrl + "&signature=" + encodedSignature));
        // setFlags drops any other flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            activity.startActivity(intent);
            result.success("200");
        } catch (ActivityNotFoundException e) {
            result.success("400");
        }
    }

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        // Flutter calls this after onAttachedToEngine, so context already holds the application
        // context passed to the screen monitor. Every full attach builds a fresh handler and
        // monitor, replacing any earlier ones.
        Activity boundActivity = binding.getActivity();
        this.activity = boundActivity;
        if (boundActivity != null) {
            whiteListManager = new NativeFeatureHandler(boundActivity);
        }
        screenMonitor = new ScreenReceiverManager(context, null);
    }

    /**
     * Nothing is rebuilt on configuration changes. The handler from the first attach, with its wake
     * lock, moves to the new activity; the monitor keeps the application context.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
        if (whiteListManager != null) {
            whiteListManager.setActivity(this.activity);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull @NotNull FlutterPluginBinding flutterPluginBinding) {
        // The application context is kept rather than an activity, so calls that use it keep
        // working across activity changes.
        this.context = flutterPluginBinding.getApplicationContext();
        this.eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "platform_native_feature:screen");
        // This instance serves both channels.
        this.eventChannel.setStreamHandler(this);
        this.methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "platform_native_feature:feature");
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {
        // A full activity detach unregisters the screen receiver and stops the foreground service.
        // The config-change detach below keeps everything for the reattach instead.
        if (screenMonitor != null) {
            screenMonitor.unregister();
        }
        CGMForegroundService.Companion.stopAlarmService(this.context);
    }

    /**
     * Empty, so nothing is torn down between a config-change detach and the reattach that follows
     * it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(@NonNull @NotNull FlutterPluginBinding binding) {
        // 解除屏幕广播通知
        this.eventChannel.setStreamHandler(null);
        // Once both handlers are cleared, calls and listen requests on these channels no longer
        // reach this instance.
        this.methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onListen(@Nullable Object o, @Nullable EventChannel.EventSink eventSink) {
        // Without a monitor, meaning no activity has attached yet, the listen is accepted but no
        // events are ever sent.
        if (screenMonitor != null) {
            screenMonitor.startListening(eventSink);
        }
    }

    /**
     * Cancelling unregisters the receiver that holds the sink, so the next listen gets a new one.
     */
    @Override
    public void onCancel(@Nullable Object o) {
        if (screenMonitor != null) {
            screenMonitor.unregister();
        }
    }

    @Override
    public void onMethodCall(@NonNull @NotNull MethodCall call, @NonNull @NotNull MethodChannel.Result result) {
        // Delegating cases hand result to a helper, which sends the reply. The other cases reply
        // right after their call.
        String method = call.method;
        // A null method name gets notImplemented, the same as an unknown one.
        if (method != null) {
            switch (method) {
                case "pushAppToDesktop":
                    if (whiteListManager != null) {
                        whiteListManager.goToHomeScreen(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "openWhiteList":
                    if (whiteListManager != null) {
                        whiteListManager.openBatteryOptimizationSettings();
                        result.success(true);
                        break;
                    }
                    result.success(false);
                    break;
                case "officialCheckIsWatch":
                    result.success(new DeviceInfoHelper().isWatch(this.context));
                    break;
                case "ispowerSavingMode":
                    // With a null context this case breaks without replying.
                    // goToBatterySaverSettings, startToAutoStartSetting and
                    // goToVivoPermissionSettings behave the same way.
                    if (this.context != null) {
                        CGMForegroundService.Companion.replyPowerSaveMode(this.context, result);
                        break;
                    }
                    break;
                case "wakeLockRelease":
                    if (whiteListManager != null) {
                        whiteListManager.releaseWakeLock(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "getPhoneStorageSpace":
                    CGMForegroundService.Companion.replyStorageSpace(result);
                    break;
                case "hasFloatingPermission":
                    CGMForegroundService.Companion.replyCanDrawOverlays(this.context, result);
                    break;
                case "getPosition":
                    result.success(LocationHelper.INSTANCE.getPosition(this.context));
                    break;
                case "broadcastGlucoseToPartner":
                    // The broadcast helpers get the whole call and read their own arguments. true
                    // is sent once the helper returns without throwing.
                    new GlucoseBroadcaster().broadcastToPartner(this.context, call);
                    result.success(true);
                    break;
                case "isInWhiteList":
                    if (whiteListManager != null) {
                        whiteListManager.checkBatteryOptimization(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "launchAppStoreDetail":
                    // A missing storeUri or marketPkg becomes an empty string. openUrl then
                    // returns false for an empty URI and does not pin the link to a package when
                    // the package is empty.
                    String uriPath = call.argument("storeUri") != null ? call.argument("storeUri") : "";
                    String packageName = call.argument("marketPkg") != null ? call.argument("marketPkg") : "";
                    if (this.context != null) {
                        result.success(VendorSettingsJumper.INSTANCE.openUrl(this.context, uriPath, packageName));
                    } else {
                        result.success(false);
                    }
                    break;
                case "goToBatterySaverSettings":
                    if (this.context != null) {
                        CGMForegroundService.Companion.openBatterySettings(this.context, result);
                    }
                    break;
                case "clearLocalStorage":
                    SystemInfoHelper.INSTANCE.clearLocalStorage();
                    result.success(true);
                    break;
                case "broadcastGlucoseToAAPSAndXDrip":
                    new GlucoseBroadcaster().broadcastToAapsAndXdrip(this.context, call);
                    result.success(true);
                    break;
                case "startForeground":
                    // Notification arguments are saved first, then the service is started.
                    // updateForeground saves them the same way but only refreshes the
                    // notification.
                    CGMForegroundService.Companion.saveNotificationArguments(this.context, call);
                    CGMForegroundService.Companion.startAlarmService(this.context);
                    result.success(true);
                    break;
                case "getUniqueDeviceID":
                    result.success(new DeviceInfoHelper().getUniqueDeviceId(this.context));
                    break;
                case "stopForeground":
                    CGMForegroundService.Companion.stopAlarmService(this.context);
                    result.success(true);
                    break;
                case "currentScreenStatus":
                    if (screenMonitor != null) {
                        screenMonitor.getScreenOffState(result);
                        break;
                    }
                    // Replies null, not false, when no monitor exists yet.
                    result.success(null);
                    break;
                case "wakeLockAcquire":
                    // 保持服务一直运行
                    // Dart sends a timeout that fits 32 bits as an Integer.
                    Number timeoutArg = call.argument("timeout");
                    // The Integer or Long from Dart is widened to Long. An absent timeout stays
                    // null and is passed on as null.
                    Long timeout = timeoutArg != null ? timeoutArg.longValue() : null;
                    if (whiteListManager != null) {
                        whiteListManager.acquireWakeLock(result, timeout);
                        break;
                    }
                    result.success(false);
                    break;
                case "getHarmonyVersion":
                    CGMForegroundService.Companion.replyHarmonyVersion(result);
                    break;
                case "jumpToFloatingSetting":
                    if (this.activity != null) {
                        CGMForegroundService.Companion.requestOverlayPermission(this.context, this.activity, result);
                    } else {
                        result.success(false);
                    }
                    break;
                case "makeScreenBright":
                    // 亮屏
                    Integer millisecondArg = call.argument("millisecond");
                    // An absent millisecond argument defaults to 5000. The value is read as
                    // Integer, so it must fit in 32 bits.
                    int millisecond = millisecondArg != null ? millisecondArg.intValue() : 5000;
                    if (whiteListManager != null) {
                        whiteListManager.turnScreenOn(millisecond);
                        result.success(true);
                        break;
                    }
                    result.success(false);
                    break;
                case "updateForeground":
                    CGMForegroundService.Companion.saveNotificationArguments(this.context, call);
                    CGMForegroundService.Companion.showNotification(this.context);
                    result.success(true);
                    break;
                case "getDeviceScreenSize":
                    result.success(new DeviceInfoHelper().getDeviceScreenSize(this.context, this.activity));
                    break;
                case "isForegroundWorking":
                    result.success(CGMForegroundService.Companion.isServiceRunning(this.context));
                    break;
                case "getPlatformVersion":
                    result.success("Android " + Build.VERSION.RELEASE);
                    break;
                case "hwSystemManager":
                    if (this.activity != null) {
                        CGMForegroundService.Companion.openHuaweiSystemManager(this.activity, result);
                    } else {
                        result.success(false);
                    }
                    break;
                case "checkVPN":
                    if (this.context != null) {
                        result.success(SystemInfoHelper.INSTANCE.isVpnConnected(this.context));
                    } else {
                        result.success(false);
                    }
                    break;
                case "isSupportNFC":
                    if (whiteListManager != null) {
                        whiteListManager.hasNfcFeature(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "isSupporting64BitAbi":
                    replyAbiSupport(result);
                    break;
                case "savePdf":
                    // Missing fileName and dirName fall back to default.pdf and ExampleApp. On
                    // Android 10 and later, a call with only bytes therefore saves
                    // Download/ExampleApp/default.pdf.
                    String pdfName = call.argument("fileName");
                    if (pdfName == null) {
                        pdfName = "default.pdf";
                    }
                    byte[] bytes = call.argument("bytes");

                    String dirName = call.argument("dirName");
                    if (dirName == null) {
                        dirName = "ExampleApp";
                    }
                    if (bytes != null) {
                        // Throws a NullPointerException if the engine never set the context.
                        Intrinsics.checkNotNull(this.context);
                        result.success(savePdf(this.context, pdfName, dirName, bytes));
                    } else {
                        // Missing bytes are an error rather than a false reply, so Dart sees a
                        // PlatformException with code INVALID.
                        result.error("INVALID", "字节数组为空", null);
                    }
                    break;
                case "startToAutoStartSetting":
                    // 自启动
                    if (this.context != null) {
                        CGMForegroundService.Companion.openAutoStartSettings(this.context, result);
                    }
                    break;
                case "requestAddWhiteList":
                    if (whiteListManager != null) {
                        whiteListManager.requestIgnoreBatteryOptimizations();
                        result.success(true);
                        break;
                    }
                    result.success(false);
                    break;
                case "install":
                    // filePath and applicationId are passed on even when null, and the handler
                    // decides how to treat them.
                    String apkFile = call.argument("filePath");
                    String pkgName = call.argument("applicationId");

                    if (whiteListManager != null) {
                        whiteListManager.installApk(pkgName, apkFile, result);
                        break;
                    }
                    result.success(false);
                    break;
                case "toHuaweiSyncData":
                    // Without an activity the reply is an empty string, which is not one of the
                    // status codes syncToHuawei sends.
                    if (this.activity != null) {
                        syncToHuawei(this.activity, call, result);
                    } else {
                        result.success("");
                    }
                    break;
                case "getCpuInfo":
                    result.success(SystemInfoHelper.INSTANCE.getCpuInfo());
                    break;
                case "goToVivoPermissionSettings":
                    if (this.context != null) {
                        CGMForegroundService.Companion.openVivoPermissionSettings(this.context, result);
                    }
                    break;
                default:
                    // Dart surfaces notImplemented as a MissingPluginException.
                    result.notImplemented();
            }
        } else {
            result.notImplemented();
        }
    }
}
