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

import java.io.Closeable;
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

import kotlin.text.StringsKt;

import kotlin.io.CloseableKt;

import kotlin.Unit;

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
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public @Nullable Activity activity;
    public @Nullable Context context;
    /**
     * Created only when an activity attaches, so calls routed to it answer false while it is null.
     */
    public @Nullable NativeFeatureHandler whiteListManager;
    public @Nullable ScreenReceiverManager screenMonitor;
    public final @NotNull String tag = "PlatformNativeFeaturePlugin";

    /**
     * Replies with the result of is64BitAbi. Any exception becomes error code "502".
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
        String recordHiAppId = hiAppId;
        String record_string = recordHiAppId + "_" + sk;
        // The secret string is appended to the signed text and, after Base64 decoding, also used
        // as the HMAC key.
        byte[] decodeByte = Base64.decode(sk, Base64.DEFAULT);

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(decodeByte, "HmacSHA256");
            mac.init(secretKeySpec);
            String string = record_string.toString();
            byte[] bytes = string.getBytes(Charset.forName("utf-8"));
            byte[] signData = mac.doFinal(bytes);
            // NO_WRAP keeps the signature on one line with no line breaks.
            String signedString = Base64.encodeToString(signData, Base64.NO_WRAP);
            return signedString;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // An unavailable algorithm or a rejected key yields an empty signature instead of an
            // exception.
            return "";
        }
    }

    public final boolean is64BitAbi() {
        // Returns true at the first ABI that matches either pattern, and false when none does.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (StringsKt.contains(abi, "v8a", false) ||
                    StringsKt.contains(abi, "64", false)) {
                return true;
            }
        }
        return false;
    }

    public final boolean savePdf(Context context, String fileName, String type, byte[] bytes) {
        // MediaStore.Downloads, RELATIVE_PATH and IS_PENDING need API 29 (Q). Older versions write
        // into the public Downloads folder directly.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            return savePdfToDownloads(context, fileName, type, bytes);
        } else {
            return savePdfLegacy(context, fileName, type, bytes);
        }
    }

    public final boolean savePdfLegacy(Context context, String fileName, String type, byte[] bytes) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // type names a subfolder. For example, type "ExampleApp" gives
            // Downloads/ExampleApp/<fileName>.
            File targetDir = new File(downloadsDir, type);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            File file = new File(targetDir, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            Closeable closeIt = fos;
            Throwable exception = null;
            try {
                fos.write(bytes);
                fos.flush();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable e) {
                // The failure is recorded before rethrowing so the finally step receives it along
                // with the stream.
                exception = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(closeIt, exception);
            }
            // Scanning makes the new file visible to other apps through the media store.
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
            // Same layout as the legacy path: Downloads/<type>/<fileName>.
            values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + type);
            // IS_PENDING 1 keeps the entry hidden from other apps until the write finishes.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            // insert returns null when the provider refuses the row. Nothing has been written at
            // that point.
            if (uri == null) return false;
            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                Closeable closeIt = outputStream;
                Throwable localBuffer = null;
                try {
                    outputStream.write(bytes);
                    outputStream.flush();
                    Unit unit = Unit.INSTANCE;
                } catch (Throwable e) {
                    localBuffer = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(closeIt, localBuffer);
                }
            }
            // The values are cleared so the update changes only IS_PENDING, which makes the file
            // visible.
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

    public final void syncToHuawei(Activity activity1, @NonNull MethodCall call, MethodChannel.Result result) {
        // Each argument falls back to "" when absent.
        String appId = ((CharSequence) call.argument("appId")) != null ?
                (String) call.argument("appId") : "";
        String redirectUrl = ((CharSequence) call.argument("scheme")) != null ?
                (String) call.argument("scheme") : "";
        String sk = ((CharSequence) call.argument("schemeSecret")) != null ?
                (String) call.argument("schemeSecret") : "";
        long versionCode;
        try {
            // The installed version is only logged. It is 0 when the package is not found.
            PackageInfo packageInfo = activity1.getPackageManager().getPackageInfo("com.huawei.health", PackageManager.GET_META_DATA);
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        Log.i(VendorSettingsJumper.INSTANCE.getTag(), "find the app, version is : " + versionCode);
        int extraColor;
        String mColor;
        String mColor2;
        String value;

        try {
            mColor2 = "FF3B78FF";
            mColor = (char) '#' + mColor2;
            // "#FF3B78FF" parses to the ARGB int 0xFF3B78FF, which as a signed int is -12879617.
            // That decimal value is what goes into the URL.
            extraColor = Color.parseColor(mColor);
        } catch (IllegalArgumentException e) {
            result.success("");
            extraColor = 0;
        }

        // The redirect URL and the Base64 signature are percent-encoded because characters such as
        // '/', '+', '=' or '&' would break the query string.
        mColor2 = Uri.encode(redirectUrl);
        value = signWithHmac(appId, sk);
        mColor = Uri.encode(value);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("huaweischeme://healthapp/router/sync?extraColor=" + extraColor + "&appId=" + appId + "&redirectUrl=" + mColor2 + "&signature=" + mColor));
        // 32768 is FLAG_ACTIVITY_CLEAR_TASK. setFlags drops any other flags.
        intent.setFlags(32768);
        try {
            activity1.startActivity(intent);
            // "200" means the intent started. "400" means no app handles the scheme.
            result.success("200");
        } catch (ActivityNotFoundException e) {
            result.success("400");
        }
    }

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        Activity boundActivity = binding.getActivity();
        this.activity = boundActivity;
        // The handler needs an Activity, so it exists only while one is attached.
        if (boundActivity != null) {
            whiteListManager = new NativeFeatureHandler(boundActivity);
        }
        // Uses the application context stored in onAttachedToEngine, which runs before activity
        // attachment.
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
        // The application context outlives activities, so it stays valid after an activity
        // detaches.
        this.context = flutterPluginBinding.getApplicationContext();
        // Channel names must match the ones used on the Dart side. Renaming only one side cuts the
        // link.
        this.eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "platform_native_feature:screen");
        this.eventChannel.setStreamHandler(this);
        this.methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "platform_native_feature:feature");
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {
        // Activity detach does two things: it unregisters the screen receiver and stops the
        // foreground alarm service.
        ScreenReceiverManager screenReceiverManager = this.screenMonitor;
        if (screenReceiverManager != null) {
            screenReceiverManager.unregister();
        }
        CGMForegroundService.Companion.stopAlarmService(this.context);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(@NonNull @NotNull FlutterPluginBinding binding) {
        // 解除屏幕广播通知
        this.eventChannel.setStreamHandler(null);
        this.methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onListen(@Nullable Object o, @Nullable EventChannel.EventSink eventSink) {
        // Screen events flow only once screenMonitor exists, that is, after an activity has
        // attached.
        ScreenReceiverManager screenReceiverManager = this.screenMonitor;
        if (screenReceiverManager != null) {
            screenReceiverManager.startListening(eventSink);
        }
    }

    /**
     * Cancelling unregisters the receiver that holds the sink, so the next listen gets a new one.
     */
    @Override
    public void onCancel(@Nullable Object o) {
        ScreenReceiverManager screenReceiverManager = this.screenMonitor;
        if (screenReceiverManager != null) {
            screenReceiverManager.unregister();
        }
    }

    @Override
    public void onMethodCall(@NonNull @NotNull MethodCall call, @NonNull @NotNull MethodChannel.Result result) {
        String str = call.method;
        // A null method name gets notImplemented, the same as an unknown one.
        if (str != null) {
            switch (str) {
                case "pushAppToDesktop":
                    NativeFeatureHandler wlManager = this.whiteListManager;
                    if (wlManager != null) {
                        wlManager.goToHomeScreen(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "openWhiteList":
                    NativeFeatureHandler wlManager1 = this.whiteListManager;
                    if (wlManager1 != null) {
                        wlManager1.openBatteryOptimizationSettings();
                        result.success(true);
                        break;
                    }
                    result.success(false);
                    break;
                case "officialCheckIsWatch":
                    DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper();
                    boolean res = deviceInfoHelper.isWatch(this.context);
                    result.success(res);
                    break;
                case "ispowerSavingMode":
                    Context currentContext4 = this.context;
                    if (currentContext4 != null) {
                        CGMForegroundService.Companion.replyPowerSaveMode(currentContext4, result);
                        break;
                    }
                    break;
                case "wakeLockRelease":
                    NativeFeatureHandler wlManager2 = this.whiteListManager;
                    if (wlManager2 != null) {
                        wlManager2.releaseWakeLock(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "getPhoneStorageSpace":
                    CGMForegroundService.Companion.replyWithTotalsRemainder(result);
                    break;
                case "hasFloatingPermission":
                    CGMForegroundService.Companion.replyCanDrawOverlays(this.context, result);
                    break;
                case "getPosition":
                    LocationHelper locHelper = LocationHelper.INSTANCE;
                    String position = locHelper.getPosition(this.context);
                    result.success(position);
                    break;
                case "broadcastGlucoseToPartner":
                    GlucoseBroadcaster glcBroadcaster = new GlucoseBroadcaster();
                    glcBroadcaster.broadcastToPartner(this.context, call);
                    result.success(true);
                    break;
                case "isInWhiteList":
                    NativeFeatureHandler wlManager3 = this.whiteListManager;
                    if (wlManager3 != null) {
                        wlManager3.checkBatteryOptimization(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "launchAppStoreDetail":
                    // A missing storeUri or marketPkg becomes "". openUrl then returns false for
                    // an empty uri and leaves the package unset for an empty marketPkg.
                    String uriPath = ((CharSequence) call.argument("storeUri")) != null ? (String) call.argument("storeUri") : "";
                    String packageName = ((CharSequence) call.argument("marketPkg")) != null ? (String) call.argument("marketPkg") : "";
                    Context currentContext5 = this.context;
                    if (currentContext5 != null) {
                        Intrinsics.checkNotNull(currentContext5);
                        result.success(VendorSettingsJumper.INSTANCE.openUrl(currentContext5, uriPath, packageName));
                    } else {
                        result.success(false);
                    }
                    break;
                case "goToBatterySaverSettings":
                    Context currentContext = this.context;
                    if (currentContext != null) {
                        CGMForegroundService.Companion.startKeepAlive(currentContext, result);
                    }
                    break;
                case "clearLocalStorage":
                    SystemInfoHelper.INSTANCE.clearLocalStorage();
                    result.success(true);
                    break;
                case "broadcastGlucoseToAAPSAndXDrip":
                    GlucoseBroadcaster gcBroadcaster = new GlucoseBroadcaster();
                    gcBroadcaster.broadcastToAapsAndXdrip(this.context, call);
                    result.success(true);
                    break;
                case "startForeground":
                    CGMForegroundService.Companion stPrivateCompanion2 = CGMForegroundService.Companion;
                    stPrivateCompanion2.saveNotificationArguments(this.context, call);
                    stPrivateCompanion2.startAlarmService(this.context);
                    result.success(true);
                    break;
                case "getUniqueDeviceID":
                    DeviceInfoHelper deviceInfoHelper2 = new DeviceInfoHelper();
                    String uniqueID = deviceInfoHelper2.getUniqueDeviceId(this.context);
                    result.success(uniqueID);
                    break;
                case "stopForeground":
                    CGMForegroundService.Companion.stopAlarmService(this.context);
                    result.success(true);
                    break;
                case "currentScreenStatus":
                    ScreenReceiverManager screenReceiverManager = this.screenMonitor;
                    if (screenReceiverManager != null) {
                        screenReceiverManager.getScreenOffState(result);
                        break;
                    }
                    result.success(null);
                    break;
                case "wakeLockAcquire":
                    // 保持服务一直运行
                    // Dart sends a timeout that fits 32 bits as an Integer.
                    Number timeoutArg = call.argument("timeout");
                    Long timeout = timeoutArg != null ? timeoutArg.longValue() : null;
                    NativeFeatureHandler wlManager4 = this.whiteListManager;
                    if (wlManager4 != null) {
                        wlManager4.acquireWakeLock(result, timeout);
                        break;
                    }
                    result.success(false);
                    break;
                case "getHarmonyVersion":
                    CGMForegroundService.Companion otherCompanion = CGMForegroundService.Companion;
                    otherCompanion.replyWithUtilsInfo(result);
                    break;
                case "jumpToFloatingSetting":
                    Activity currentActivity = this.activity;
                    if (currentActivity != null) {
                        CGMForegroundService.Companion.requestOverlayPermission(this.context, currentActivity, result);
                    } else {
                        result.success(false);
                    }
                    break;
                case "makeScreenBright":
                    // 亮屏
                    Integer millisecondArg = (Integer) call.argument("millisecond");
                    // Defaults to 5000 ms when the caller omits millisecond.
                    int millisecond = millisecondArg != null ? millisecondArg.intValue() : 5000;
                    NativeFeatureHandler wlManager5 = this.whiteListManager;
                    if (wlManager5 != null) {
                        wlManager5.turnScreenOn(millisecond);
                        result.success(true);
                        break;
                    }
                    result.success(false);
                    break;
                case "updateForeground":
                    CGMForegroundService.Companion updatePrivateCompanion2 = CGMForegroundService.Companion;
                    updatePrivateCompanion2.saveNotificationArguments(this.context, call);
                    updatePrivateCompanion2.showNotification(this.context);
                    result.success(true);
                    break;
                case "getDeviceScreenSize":
                    DeviceInfoHelper deviceInfoHelper3 = new DeviceInfoHelper();
                    String screenSize = deviceInfoHelper3.getDeviceScreenSize(this.context, this.activity);
                    result.success(screenSize);
                    break;
                case "isForegroundWorking":
                    boolean isWorking = CGMForegroundService.Companion.isServiceRunning(this.context);
                    result.success(isWorking);
                    break;
                case "getPlatformVersion":
                    result.success("Android " + Build.VERSION.RELEASE);
                    break;
                case "hwSystemManager":
                    Activity elseActivity = this.activity;
                    if (elseActivity != null) {
                        CGMForegroundService.Companion.requestUtilsPermission(elseActivity, result);
                    } else {
                        result.success(false);
                    }
                    break;
                case "checkVPN":
                    Context currentContext2 = this.context;
                    if (currentContext2 != null) {
                        SystemInfoHelper systemInfoHelper = SystemInfoHelper.INSTANCE;
                        Intrinsics.checkNotNull(currentContext2);
                        boolean isConnected = systemInfoHelper.isVpnConnected(currentContext2);
                        result.success(Boolean.valueOf(isConnected));
                    } else {
                        result.success(false);
                    }
                    break;
                case "isSupportNFC":
                    NativeFeatureHandler wlManager6 = this.whiteListManager;
                    if (wlManager6 != null) {
                        wlManager6.hasNfcFeature(result);
                        break;
                    }
                    result.success(false);
                    break;
                case "isSupporting64BitAbi":
                    replyAbiSupport(result);
                    break;
                case "savePdf":
                    String pdfNmae2 = ((String) call.argument("fileName"));
                    // The defaults are file "default.pdf" in the folder "ExampleApp" under
                    // Downloads.
                    if (pdfNmae2 == null) {
                        pdfNmae2 = "default.pdf";
                    }
                    byte[] bytes = call.argument("bytes");

                    String dirName = ((String) call.argument("dirName"));
                    if (dirName == null) {
                        dirName = "ExampleApp";
                    }
                    // Only the bytes are required. Without them the call fails with code
                    // "INVALID".
                    if (bytes != null) {
                        Context currentContext3 = this.context;
                        Intrinsics.checkNotNull(currentContext3);
                        boolean saveResult = savePdf(currentContext3, pdfNmae2, dirName, bytes);
                        result.success(saveResult);
                    } else {
                        result.error("INVALID", "字节数组为空", null);
                    }
                    break;
                case "startToAutoStartSetting":
                    // 自启动
                    Context currentContext1 = this.context;
                    if (currentContext1 != null) {
                        CGMForegroundService.Companion.replyWithUtilsStatus(currentContext1, result);
                    }
                    break;
                case "requestAddWhiteList":
                    NativeFeatureHandler wlManager7 = this.whiteListManager;
                    if (wlManager7 != null) {
                        wlManager7.requestIgnoreBatteryOptimizations();
                        result.success(true);
                        break;
                    }
                    result.success(false);
                    break;
                case "install":
                    String apkFile = ((String) call.argument("filePath"));

                    String pkgName = ((String) call.argument("applicationId"));

                    NativeFeatureHandler wlManager8 = this.whiteListManager;
                    if (wlManager8 != null) {
                        wlManager8.installApk(pkgName, apkFile, result);
                        break;
                    }
                    result.success(false);
                    break;
                case "toHuaweiSyncData":
                    Activity hwActivity = this.activity;
                    // Without an attached activity the reply is an empty string, not an error.
                    if (hwActivity != null) {
                        Intrinsics.checkNotNull(hwActivity);
                        syncToHuawei(hwActivity, call, result);
                    } else {
                        result.success("");
                    }
                    break;
                case "getCpuInfo":
                    SystemInfoHelper systemInfoHelper2 = SystemInfoHelper.INSTANCE;
                    String cpuInfo = systemInfoHelper2.getCpuInfo();
                    result.success(cpuInfo);
                    break;
                case "goToVivoPermissionSettings":
                    Context currentContext6 = this.context;
                    if (currentContext6 != null) {
                        CGMForegroundService.Companion.stopKeepAlive(currentContext6, result);
                    }
                    break;
                // Unknown method names reply notImplemented.
                default:
                    result.notImplemented();
            }
        } else {
            result.notImplemented();
        }
    }
}
