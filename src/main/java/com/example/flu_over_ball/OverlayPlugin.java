/*
 * Controls a floating ball overlay from Flutter over the "sample-dev/overlay_channel" method
 * channel. It checks and requests the system overlay permission and copies Dart arguments into the
 * shared OverlayConfig singleton. It starts OverlayService to show the ball, reposts the service
 * notification and pushes new readings to BallManager. A permission request keeps its Result in
 * pendingResult and answers it from onActivityResult, matched by requestCode. The application
 * Context is used for permission checks, starting the service and posting the notification. The
 * attached Activity supplies the package name, launches the settings screen and provides the
 * Application used to close the ball.
 */
package com.example.flu_over_ball;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class OverlayPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * Tag for every error logged by this plugin.
     */
    @NotNull
    public final String tag = "FluOverBallPlugin";
    /**
     * Application context from onAttachedToEngine, used for the permission checks, for starting
     * OverlayService and for posting the notification.
     */
    @Nullable
    public Context context;
    /**
     * Set on attach and reattach; the detach callbacks here leave it unchanged.
     */
    @Nullable
    public Activity activity;
    /**
     * Result of the latest requestPermission call, answered in onActivityResult when the settings
     * screen returns.
     */
    @Nullable
    public MethodChannel.Result pendingResult;
    @Nullable
    public MethodChannel channel;
    /**
     * Request code for the overlay settings screen; onActivityResult handles only results carrying
     * it.
     */
    public final int requestCode = 1248;


    public final boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this.context);
    }

    public final boolean hasNotificationPermission(Context context) {
        // Below API 33 notifications need no runtime permission, so the check returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED : true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // resultCode is ignored and the permission is read again through canDrawOverlays. So the
        // reply shows the real state, for example true if the user granted access and then backed
        // out. Returning true marks the result as consumed; other codes return false so other
        // listeners can handle them.
        if (requestCode == this.requestCode) {
            try {
                MethodChannel.Result pendingResult = this.pendingResult;
                if (pendingResult != null) {
                    pendingResult.success(canDrawOverlays());
                }
            } catch (Exception ex) {
                Log.e(tag, "Error onActivityResult: " +ex.getMessage());
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activity = binding.getActivity();
        // Registers for activity results so the settings screen's result reaches onActivityResult.
        // Reattach gets a new binding and registers again.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onAttachedToEngine(@NotNull FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        this.context = flutterPluginBinding.getApplicationContext();
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "sample-dev/overlay_channel");
        // This instance handles every call arriving on the channel.
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // Only the handler is removed; context, activity and pendingResult keep their values.
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getPlatformVersion":
                    try {
                        result.success("Android " + Build.VERSION.RELEASE);
                        return;
                    } catch (Exception ex) {
                        Log.e(tag, "Error getting platform version: " + ex.getMessage());
                    }
                    return;
                case "checkPermission":
                    try {
                        // Replies with the current overlay permission as a boolean.
                        result.success(canDrawOverlays());
                        return;
                    } catch (Exception ex) {
                        Log.e(tag, "Error checking overlay permission: " + ex.getMessage());
                    }
                    return;
                case "requestPermission":
                    // Stored before the check so that onActivityResult can answer this call later.
                    // Branches that reply at once use result directly.
                    this.pendingResult = result;
                    if (!Settings.canDrawOverlays(this.context)) {
                        try {
                            // Opens the system overlay-permission screen for this app, identified
                            // by a "package:" URI.
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                            intent.setData(Uri.parse("package:" + (this.activity != null ? this.activity.getPackageName() : null)));
                            if (this.activity != null) {
                                // Returns without replying; the answer is sent from
                                // onActivityResult once the screen closes.
                                this.activity.startActivityForResult(intent, this.requestCode);
                                return;
                            }
                            // With no activity nothing opens, so the permission stays missing.
                            result.success(false);
                            return;
                        } catch (Exception ex) {
                            Log.e(tag, "Error requesting overlay permission: " + ex.getMessage());
                            result.success(false);
                            return;
                        }
                    } else {
                        // Permission is already granted, so the reply is true and no screen opens.
                        result.success(true);
                        return;
                    }
                case "isOverlayActive":
                    try {
                        // Replies with BallManager's showing flag.
                        result.success(BallManager.Companion.isShowing());
                        return;
                    } catch (Exception ex) {
                        Log.e(tag, "Error checking overlay status: " + ex.getMessage());
                    }
                    return;
                case "closeOverlay":
                    // The application object comes from the attached activity. With no activity,
                    // destroy is skipped but the reply is still true. A ball that is not showing,
                    // or a failure while closing it, replies false.
                    if (BallManager.Companion.isShowing()) {
                        try {
                            if (this.activity != null) {
                                BallManager manager = BallManager.Companion.getInstance();
                                Application application = this.activity.getApplication();
                                // Throws when getApplication returned null; the catch below logs
                                // it and the reply is false.
                                Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
                                manager.destroy(application);
                            }

                            result.success(true);
                            return;
                        } catch (Exception ex) {
                            Log.e(tag, "Error closing overlay: " + ex.getMessage());
                        }
                    }
                    result.success(false);
                    return;
                case "showOverlay":
                    // Nothing is configured or started without overlay permission.
                    if (!canDrawOverlays()) {
                        result.error("PERMISSION", "overlay permission is not enabled", null);
                        return;
                    }

                    try {
                        // enableDrag, overlayTitle and positionGravity have no default. A null
                        // enableDrag fails when unboxed, and the exception is caught, logged and
                        // answered as an error below. The other arguments fall back to the
                        // literals that follow.
                        String flag = call.argument("flag");
                        String overlayTitle = call.argument("overlayTitle");
                        String overlayContent = call.argument("overlayContent");
                        Object enableDragArg = call.argument("enableDrag");
                        Intrinsics.checkNotNull(enableDragArg);
                        boolean enableDrag = (Boolean)enableDragArg;
                        String positionGravity = call.argument("positionGravity");
                        String channelId = call.argument("channelId");
                        String channelName = call.argument("channelName");
                        Integer notifyId = call.argument("notifyId");
                        String nTitle = call.argument("nTitle");
                        String nContent = call.argument("nContent");
                        String packageName = call.argument("packageName");
                        String className = call.argument("className");
                        OverlayConfig config = OverlayConfig.INSTANCE;
                        config.setEnabled(enableDrag);
                        config.applyFlagName(flag == null ? "flagNotFocusable" : flag);
                        Intrinsics.checkNotNull(overlayTitle);
                        config.setTitle(overlayTitle);
                        OverlayConfig.INSTANCE.setMessage(overlayContent != null ? overlayContent : "");
                        Intrinsics.checkNotNull(positionGravity);
                        OverlayConfig.INSTANCE.setPositionGravity(positionGravity);
                        String resolvedChannelId = channelId;
                        if (channelId == null) {
                            resolvedChannelId = "ralriro_overlay_channel";
                        }

                        OverlayConfig.INSTANCE.setChannelId(resolvedChannelId);
                        String resolvedChannelName = channelName;
                        if (channelName == null) {
                            resolvedChannelName = "悬浮球";
                        }

                        OverlayConfig.INSTANCE.setChannelName(resolvedChannelName);
                        OverlayConfig.INSTANCE.setNotificationId(notifyId != null ? notifyId : 8584);
                        String resolvedTitle = nTitle;
                        if (nTitle == null) {
                            resolvedTitle = "示例应用";
                        }

                        OverlayConfig.INSTANCE.setNotificationTitle(resolvedTitle);
                        String resolvedContent = nContent;
                        if (nContent == null) {
                            resolvedContent = "持续葡萄糖监测";
                        }

                        OverlayConfig.INSTANCE.setNotificationContent(resolvedContent);
                        String resolvedPackageName = packageName;
                        if (packageName == null) {
                            resolvedPackageName = "com.example.glucose";
                        }

                        OverlayConfig.INSTANCE.setPackageName(resolvedPackageName);
                        String resolvedClassName = className;
                        if (className == null) {
                            resolvedClassName = "com.example.glucose.MainActivity";
                        }

                        OverlayConfig.INSTANCE.setClassName(resolvedClassName);
                        // The service starts only when no ball is showing. When one is, the new
                        // OverlayConfig values are still stored and the call still succeeds.
                        if (!BallManager.Companion.isShowing()) {
                            Context ctx = this.context;
                            // A null context (engine not attached) skips the start but still
                            // replies success.
                            if (ctx != null) {
                                Intent intent = new Intent(ctx, OverlayService.class);
                                boolean canNotify = this.hasNotificationPermission(ctx);
                                if (!canNotify) {
                                    io.flutter.Log.e(tag, "missing permission: POST_NOTIFICATION");
                                }

                                // On API 26 and above with notification permission,
                                // startForegroundService is used, and Android then expects the
                                // service to call startForeground shortly. Without the permission,
                                // or below API 26, startService is used; for example, API 34
                                // without POST_NOTIFICATIONS takes startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canNotify) {
                                    ctx.startForegroundService(intent);
                                } else {
                                    ctx.startService(intent);
                                }
                            }
                        }

                        // Dart receives null here rather than a boolean.
                        result.success(null);
                        return;
                    } catch (Exception ex) {
                        Log.e(tag, "Error showing overlay: " + ex.getMessage());
                        result.error("error", ex.getMessage(), null);
                    }
                    return;
                case "updateForeground":
                    // Same permission guard as showOverlay.
                    if (!canDrawOverlays()) {
                        result.error("PERMISSION", "overlay permission is not enabled", null);
                        return;
                    }

                    // Replies false without touching the notification while the ball is not showing.
                    if (!BallManager.Companion.isShowing()) {
                        result.success(false);
                        return;
                    }

                    try {
                        String nContent = call.argument("nContent");
                        OverlayConfig config = OverlayConfig.INSTANCE;
                        String resolvedContent = nContent;
                        if (nContent == null) {
                            resolvedContent = "持续葡萄糖监测";
                        }

                        // Only the content changes; the other notification fields keep the values
                        // last written by showOverlay.
                        config.setNotificationContent(resolvedContent);
                        Context ctx = this.context;
                        if (ctx != null) {
                            // Rebuilds the notification and posts it under
                            // config.getNotificationId(), the id set by showOverlay (notifyId or
                            // 8584). A notification already posted with that id is therefore
                            // updated in place.
                            NotificationCompat.Builder builder = OverlayService.Companion.createNotification(ctx);
                            OverlayService.Companion.getNotificationManager(ctx).notify(config.getNotificationId(), builder.build());
                        }

                        // Replies true even when context is null and nothing was posted.
                        result.success(true);
                        return;
                    } catch (Exception ex) {
                        Log.e(tag, "Error update foreground: " + ex.getMessage());
                    }
                    return;
                case "refreshView":
                    try {
                        // Reads the key "disPlayGlucose" with that exact spelling. Missing
                        // arguments fall back to an empty string, "mmol/L" for unit and "none" for
                        // both status keys.
                        String value = call.argument("disPlayGlucose");
                        if (value == null) {
                            value = "";
                        }
                        OverlayConfig.INSTANCE.setValue(value);
                        // The same local holds each string argument in turn.
                        value = call.argument("unit");
                        if (value == null) {
                            value = "mmol/L";
                        }
                        OverlayConfig.INSTANCE.setGlucoseUnit(value);
                        value = call.argument("timeStr");
                        if (value == null) {
                            value = "";
                        }
                        OverlayConfig.INSTANCE.setTimeText(value);
                        value = call.argument("arrow");
                        if (value == null) {
                            value = "";
                        }
                        OverlayConfig.INSTANCE.setArrowDirection(value);
                        value = call.argument("connectStatus");
                        if (value == null) {
                            value = "none";
                        }
                        OverlayConfig.INSTANCE.setStatus(value);
                        value = call.argument("valueStatus");
                        if (value == null) {
                            value = "none";
                        }
                        OverlayConfig.INSTANCE.setLevel(value);

                        // Unlike updateForeground, no showing or permission check happens first.
                        // updateContent receives the activity's application context, or null when
                        // no activity is attached.
                        BallManager manager = BallManager.Companion.getInstance();
                        Activity currentActivity = this.activity;
                        manager.updateContent(currentActivity != null ? currentActivity.getApplicationContext() : null);

                        result.success(true);
                        return;
                    } catch (Exception ex) {
                        Log.e(tag, "Error refreshing overlay: " + ex.getMessage());
                    }
                    return;
                default:
                    break;
            }
        }

        // Reached for a null method name and for any name not matched above.
        result.notImplemented();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activity = binding.getActivity();
        // The new binding needs the activity result listener registered again.
        binding.addActivityResultListener(this);
    }
}
