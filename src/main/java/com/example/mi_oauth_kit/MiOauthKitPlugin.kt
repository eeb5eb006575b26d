/*
 * Connects a Flutter method channel named "mi_oauth_kit" to Xiaomi OAuth authorization-code
 * requests. Dart must call miOauthInit first to store the app id and redirect URL; a later
 * miOauthStart builds the request against the currently attached activity. It then waits for the
 * outcome on a background coroutine and pushes the code, or an empty string on failure, back to
 * Dart as onMiOauthAuthResult. The activity lifecycle callbacks keep the activity reference
 * current, and the channel set in onAttachedToEngine carries both incoming calls and outgoing
 * callbacks.
 */
package com.example.mi_oauth_kit

import android.app.Activity
import android.accounts.OperationCanceledException
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.annotation.RequiresApi

import com.xiaomi.account.openauth.XMAuthericationException
import com.xiaomi.account.openauth.XiaomiOAuthorize

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** MiOauthKitPlugin */
class MiOauthKitPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private var activity: Activity? = null
    private lateinit var channel: MethodChannel
    /**
     * Holds a decimal number as text, because miOauthStart converts it with toLong; a non-numeric
     * value makes that conversion throw out of onMethodCall.
     */
    private var appId: String? = null
    private var redirectUrl: String? = null
    val tag = "MiOauthKitPlugin"

    /**
     * Runs on the main thread, where Flutter takes channel calls, whichever thread calls it.
     * Failures to reach Dart are only logged, never rethrown.
     */
    private fun sendCallback(method: String, value: Any) {
        // A fresh scope is made on each call and never cancelled, so a callback still runs after
        // the engine detaches, and invokeMethod errors end up in the catch below.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                channel.invokeMethod(method, value)
            } catch (e: Exception) {
                Log.d(tag, "sendCallback: error= $e")
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "mi_oauth_kit")
        this.channel.setMethodCallHandler(this)
    }

    @RequiresApi(Build.VERSION_CODES.ECLAIR)
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d(tag, "onMethodCall: call.method==${call.method}---- call.arguments=${call.arguments}")
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "miOauthStart") {
            // Both values come from miOauthInit; if it has not run, Dart gets an empty string
            // instead of a code. The call itself is answered once the request is under way; the
            // code follows as onMiOauthAuthResult.
            if (TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(redirectUrl)) {
                result.success(null)
                sendCallback("onMiOauthAuthResult", "")
                return
            }
            // The app id and redirect URL set in miOauthInit are read here; the scope values are
            // passed through as they stand.
            val future = XiaomiOAuthorize().setAppId(appId!!.toLong())
                .setRedirectUrl(redirectUrl)
                .setScope(intArrayOf(1, 3))
                .setCustomizedAuthorizeActivityClass(CustomizedAuthorizedActivity::class.java)
                .startGetOAuthCode(activity)
            // Reading future.result blocks until the user finishes or the request fails, so it
            // must stay off the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val bundle = future.result
                    // A null bundle sends nothing, so Dart receives no onMiOauthAuthResult for
                    // that request.
                    if (bundle != null) {
                        val code = bundle.code
                        Log.d(tag, "onMethodCall: code=${code}")
                        // Deliver the result to Flutter on the main thread
                        CoroutineScope(Dispatchers.Main).launch { sendCallback("onMiOauthAuthResult", code) }
                    }
                } catch (e: IOException) {
                    Log.d(tag, "IOException: e=$e")
                    sendCallback("onMiOauthAuthResult", "")
                } catch (e: OperationCanceledException) {
                    Log.d(tag, "OperationCanceledException: e=$e")
                    sendCallback("onMiOauthAuthResult", "")
                } catch (e: XMAuthericationException) {
                    Log.d(tag, "XMAuthericationException: e=$e")
                    sendCallback("onMiOauthAuthResult", "")
                }
            }
            // Answered right away, before the coroutine finishes, so Dart gets this reply before
            // the code arrives.
            result.success(null)
        } else if (call.method == "miOauthInit") {
            // Both keys must be present with string values; otherwise a cast throws and the stored
            // values stay as they were.
            val map: Map<String, Any> = call.arguments as Map<String, Any>
            this.appId = map["appId"] as String
            this.redirectUrl = map["redirectUrl"] as String
            Log.d(tag, "onMethodCall: appId=$appId,redirectUri=$redirectUrl")
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel itself stays assigned, so sendCallback can still target it after detachment.
        channel.setMethodCallHandler(null)
    }

    /**
     * Passed into the auth request chain; null while no activity is attached.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Cleared during a configuration change until onReattachedToActivityForConfigChanges supplies
     * the new activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
