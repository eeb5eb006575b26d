package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, in the form Flutter's tooling generates.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.example.flu_health_kit.FluHealthKitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flu_health_kit, com.example.flu_health_kit.FluHealthKitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.mi_oauth_kit.MiOauthKitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin mi_oauth_kit, com.example.mi_oauth_kit.MiOauthKitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.wear_kit.RalriVikPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin wear_kit, com.example.wear_kit.RalriVikPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.flu_over_ball.OverlayPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flu_over_ball, com.example.flu_over_ball.OverlayPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.platform.PlatformNativeFeaturePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin platform_native_feature, app.platform.PlatformNativeFeaturePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.youzan.FlutterYouzanPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flu_youzan_service, app.youzan.FlutterYouzanPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new watch.ble.plugin.WatchBluetoothPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin watch_bluethooth_plugin, watch.ble.plugin.WatchBluetoothPlugin", e);
    }
  }
}
