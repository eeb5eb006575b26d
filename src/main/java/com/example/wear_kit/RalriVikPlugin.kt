/*
 * A Flutter plugin on the "wear_kit" channel that routes Dart method calls to the shared
 * GarminManager. Attaching to the engine hands the application context to the manager; initSDK
 * then passes in the channel and starts the SDK, checkWatchIsExist refreshes the connected-device
 * cache, and refreshCgmGlucoseInfo pushes a map to the watch in the background. A Dart caller
 * therefore has to call initSDK, wait for the ready log and run checkWatchIsExist before any send
 * can reach a device. Detaching releases the SDK and stops call handling.
 */
package com.example.wear_kit

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RalriVikPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    var tag = "RalriVikPlugin"
    /**
     * Set in onAttachedToEngine; sendLog, initSDK and onDetachedFromEngine all rely on attachment
     * having happened first.
     */
    private lateinit var channel: MethodChannel
    private var application: Application? = null
    private val handler = Handler(Looper.getMainLooper())

    private fun sendLog(msg: String) {
        CoroutineScope(Dispatchers.Main).launch {
            channel.invokeMethod("NotifyRalriVikLog", msg)
        }
    }
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        try {
            channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wear_kit")
            channel.setMethodCallHandler(this)
            // The application context must be an Application; if this cast throws, the empty catch
            // leaves application null, and initSDK and checkWatchIsExist then answer false.
            application = flutterPluginBinding.applicationContext as Application
            GarminManager.getInstance().setContext(application!!)
        } catch (e: Exception) {
        }
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        val arguments = call.arguments
        Log.d(
            tag,
            "onMethodCall11:method:\" + " + call.method + " + \",arguments:\" + " + arguments
        )
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "initSDK") {
            // true once the SDK is starting (its readiness follows as a log), false without an
            // application.
            if (application != null) {
                try {
                    GarminManager.getInstance().setMethodChannel(channel)
                    GarminManager.getInstance().initSdk()
                    result.success(true)
                } catch (e: Exception) {
                    sendLog("onMethodCall:initSDK:\" + ${e.message}")
                    result.error("initSDK", e.message, null)
                }
            } else {
                result.success(false)
            }
        } else if (call.method == "checkWatchIsExist") {
            if (application != null) {
                // checkConnected is a suspend function, so it runs in a main-thread coroutine and
                // result.success is posted from the main thread once it returns.
                CoroutineScope(Dispatchers.Main).launch {
                    result.success(GarminManager.getInstance().checkConnected())
                }
            } else {
                result.success(false)
            }
        } else if (call.method == "refreshCgmGlucoseInfo") {
            // Unchecked cast: Dart must send a map with string keys, from which
            // GarminManager.sendMessage reads JM_WatchId and JM_OpenStatus.
            val mapArg = arguments as Map<String, Any>
            Log.d(tag, "mapArg:mapArg:  $mapArg")
            // The send runs on the IO dispatcher while result.success(null) answers at once, so
            // Dart learns nothing about delivery here; outcomes arrive only as log messages.
            CoroutineScope(Dispatchers.IO).launch {
                GarminManager.getInstance().sendMessage(mapArg)
            }
            result.success(null)
        } else if (call.method == "sendMessage") {
            val mapArg = arguments as Map<String, Any>
            Log.d(tag, "mapArg:mapArg:  $mapArg")
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        handler.removeCallbacksAndMessages(null)
        // The manager keeps its channel reference after release, so logs from late SDK callbacks
        // such as onSdkShutDown can still be sent on it.
        GarminManager.getInstance().releaseSdk()
        channel.setMethodCallHandler(null)
        application = null
    }

    /**
     * Activity lifecycle callbacks do nothing; the plugin uses only the application context.
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {

    }
}
