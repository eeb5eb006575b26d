/*
 * Wraps the Connect IQ SDK as one shared instance that a Flutter plugin drives: the context must
 * be set before initSdk, and the method channel before any log can reach Dart. initSdk starts
 * wireless initialisation, and the listener sets sdkReady when the SDK reports back, so
 * checkConnected and sendMessage do nothing until then. checkConnected caches the connected device
 * list that sendMessage later iterates, so no message goes out unless a connection check has run
 * after the SDK became ready. Status steps are forwarded as log strings over the channel on the
 * main thread.
 */
package com.example.wear_kit

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.exception.InvalidStateException
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/*
 * 更新Garmin 表单 单例类
 * */
class GarminManager {
    var tag = "GarminManager"
    private var connectIQ: ConnectIQ? = null
    /**
     * Filled only by checkConnected; sendMessage reads this cached list instead of asking the SDK
     * again.
     */
    private var devices: List<IQDevice>? = null
    /**
     * Must be set through setContext before initSdk or releaseSdk use it.
     */
    private lateinit var context: Context
    private var channel: MethodChannel? = null
    private var sdkReady = false  // 标记SDK是否已初始化成功

    companion object {
        @Volatile
        private var instance: GarminManager? = null

        fun getInstance(): GarminManager {
            // Double-checked locking: the unlocked read serves the usual case, and the second
            // check inside the lock stops two threads that both saw null from each creating an
            // instance; @Volatile makes the assigned instance visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: GarminManager().also { instance = it }
            }
        }
    }

    fun setContext(ctx: Context) {
        context = ctx
    }

    fun setMethodChannel(channel: MethodChannel) {
        this.channel = channel
    }

    // 检查设备是否连接（挂起函数，需协程调用）
    suspend fun checkConnected(): Boolean {
        try {
            // Until onSdkReady sets sdkReady, this returns false without touching the SDK.
            if (connectIQ == null || !sdkReady) return false
            // A null device list becomes an empty list, so devices is non-null after this line and
            // the method returns false when no watch is connected.
            devices = connectIQ?.getConnectedDevices() ?: emptyList()
            sendLog("hasConnectStatus: devices-${devices.toString()}")
            return devices?.isNotEmpty() == true
        } catch (e: Exception) {
            // Any exception reports not connected, and the cached devices keep whatever they held
            // before.
            return false
        }
    }

    // 初始化SDK
    fun initSdk() {
        try {
            // Creating and initialising the instance does not make the SDK usable; readiness is
            // reported only through sdkListener's onSdkReady, so sendMessage and checkConnected
            // keep returning early until that callback runs.
            connectIQ = ConnectIQ.getInstance(
                context,
                ConnectIQ.IQConnectType.WIRELESS
            )
            connectIQ?.initialize(context, false, sdkListener)
        } catch (e: Exception) {
            sendLog("GarminManager: init error:$e")
        }
    }

    /**
     * A shutdown or an initialise error clears sdkReady; only onSdkReady sets it.
     */
    private val sdkListener = object : ConnectIQ.ConnectIQListener {

        override fun onSdkShutDown() {
            Log.d(tag, "onSdkShutDown: onSdkShutDown")
            sendLog("onSdkShutDown")
            sdkReady = false
        }

        override fun onInitializeError(errStatus: ConnectIQ.IQSdkErrorStatus) {
            Log.d(tag, "onInitializeError: $errStatus")
            sendLog("onInitializeError: $errStatus")
            sdkReady = false
        }

        override fun onSdkReady() {
            sdkReady = true
            sendLog("onSdkReady: devices")
        }
    }

    // 释放SDK
    fun releaseSdk() {
        try {
            // If unregistering throws InvalidStateException, shutdown is skipped and the error is
            // only logged; sdkReady is cleared only when the SDK calls onSdkShutDown.
            connectIQ?.unregisterAllForEvents()
            connectIQ?.shutdown(context)
        } catch (e: InvalidStateException) {
            sendLog("GarminManager: releaseConnectIQSdk error:$e")
        }
    }

    // 发送消息
    fun sendMessage(mapArg: Map<String, Any>) {
        // Without a successful checkConnected after the SDK became ready, the cached device list
        // is null or empty, so nothing is sent.
        if (connectIQ == null || !sdkReady) return
        if (devices.isNullOrEmpty()) return

        // Both keys must be present with these types; the whole map is also the message payload,
        // so these flag entries travel to the watch along with the data.
        val watchId = mapArg["JM_WatchId"] as String
        val openStatus = mapArg["JM_OpenStatus"] as Boolean

        // 未开启状态：发日志并退出
        if (!openStatus) {
            sendLog("JM_OpenStatus is false")
            return
        }

        // 参数为空：发日志并退出
        if (TextUtils.isEmpty(watchId)) {
            sendLog("watchId is null")
            return
        }

        // watchId serves as the Connect IQ application id; the same app and full map are sent to
        // each cached device, and each send reports its own status later through the callback.
        val app = IQApp(watchId)
        devices?.forEach { device ->
            sendLog("sendMessageToWatch: $device")
            connectIQ?.sendMessage(
                device,
                app,
                mapArg
            ) { device, app, status ->
                // 消息发送状态回调
                Log.d(tag, "sendMessageToWatch: ${status.name}")
                sendLog("sendMessageToWatch: ${status.name}")
            }
        }
    }

    // 发送日志：可从任意线程调用，自动切主线程
    fun sendLog(msg: String) {
        // With no channel set yet, logs are dropped. Each call launches its own main-thread
        // coroutine because Flutter method channel calls must run on the platform thread.
        channel?.let { ch ->
            CoroutineScope(Dispatchers.Main).launch {
                ch.invokeMethod("NotifyRalriVikLog", msg)
            }
        }
    }
}
