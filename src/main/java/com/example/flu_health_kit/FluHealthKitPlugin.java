/*
 * Connects Flutter to native health features. On engine attach it registers the "flu_health_kit"
 * method channel, whose calls are routed to HealthService and the StepCounter singleton. It also
 * registers the "flu_health_kit_steps" event channel, whose stream is served by StepCounter. The
 * Activity from the activity-aware callbacks is passed to StepCounter's sensor and permission
 * calls, while the application Context goes to HealthService. onAttachedToEngine has to run before
 * onDetachedFromEngine, which throws if either channel field is still null.
 */
package com.example.flu_health_kit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import pedometer.StepCounter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class FluHealthKitPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
   /**
    * Application context set in onAttachedToEngine. It is null before that, and handlers pass it
    * on unchanged.
    */
   @Nullable
   public Context context;
   /**
    * Both channels are created in onAttachedToEngine. onDetachedFromEngine throws
    * UninitializedPropertyAccessException if either one is still null.
    */
   public MethodChannel channel;
   public EventChannel eventChannel;


    /**
     * Set on attach and reattach and cleared by both detach callbacks. A call made between a
     * config-change detach and the reattach therefore hands null to StepCounter.
     */
    @Nullable
    public Activity activity;

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        // Fails fast when binding is null instead of storing a null activity later.
        Intrinsics.checkNotNullParameter(binding, "binding");
        activity = binding.getActivity();
    }

    @Override
    public void onAttachedToEngine(@NotNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flu_health_kit");
        // This plugin instance handles every call on the channel.
        channel.setMethodCallHandler(this);
        // 脚步计数
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "flu_health_kit_steps");
        // Step stream subscriptions on the Dart side are served by the StepCounter singleton.
        eventChannel.setStreamHandler(StepCounter.INSTANCE);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
        }
        // Removing both handlers stops this instance from receiving further calls or stream
        // subscriptions.
        channel.setMethodCallHandler(null);
        if (eventChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("eventChannel");
        }
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // A null method name skips the switch and is answered with notImplemented.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getPlatformVersion":
                    result.success("Android " + Build.VERSION.RELEASE);
                    return;
                case "startHealthService":
                    try {
                        // The call's arguments reach HealthService before the service starts. If
                        // handleMethodCall throws, startService is not reached, and the error is
                        // returned with code "error" and the exception message.
                        HealthService.Companion.handleMethodCall(context, call);
                        HealthService.Companion.startService(context);
                        result.success(null);
                    } catch (Exception ex) {
                        result.error("error", ex.getMessage(), null);
                    }
                    return;
                case "stopHealthService":
                    try {
                        HealthService.Companion.stopService(context);
                        result.success(null);
                    } catch (Exception ex) {
                        result.error("error", ex.getMessage(), null);
                    }
                    return;
                case "getSensorSteps":
                    // Not wrapped in try, so any exception from getSteps leaves this method
                    // uncaught.
                    result.success(StepCounter.INSTANCE.getSteps());
                    return;
                case "initStepSensor":
                    try {
                        // Replies with whatever startStepSensor returns; activity may be null
                        // while detached.
                        result.success(StepCounter.INSTANCE.startStepSensor(activity));
                    } catch (Exception ex) {
                        result.error("error", ex.getMessage(), null);
                    }
                    return;
                case "removeStepSensor":
                    StepCounter.INSTANCE.stopStepSensor();
                    result.success(null);
                    return;
                case "requestSensorPermission":
                    try {
                        // Replies null as soon as the request call returns, not with the user's
                        // decision; checkSensorPermission reads the outcome.
                        StepCounter.INSTANCE.requestActivityRecognitionPermission(activity);
                        result.success(null);
                    } catch (Exception ex) {
                        result.error("error", ex.getMessage(), null);
                    }
                    return;
                case "checkSensorPermission":
                    try {
                        // Replies with the current permission state, or an "error" reply if the
                        // check throws.
                        result.success(StepCounter.INSTANCE.hasActivityRecognitionPermission(activity));
                    } catch (Exception ex) {
                        result.error("error", ex.getMessage(), null);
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
        activity = binding.getActivity();
    }
}
