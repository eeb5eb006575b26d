package com.example.flu_health_kit

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import io.flutter.plugin.common.MethodCall

/**
 * Foreground service that keeps the app's process, and with it the step counter, alive while the
 * app is in the background. Its notification is built from what handleMethodCall saved.
 */
class HealthService : Service() {

    companion object {
        const val TAG = "HealthService"
        const val PREFS_NAME = "healthService"
        const val KEY_NOTIFY_ID = "healthServiceNotifyId"
        const val KEY_CHANNEL_ID = "healthServiceChannelId"
        const val KEY_CHANNEL_NAME = "healthServiceChannelName"
        const val KEY_TITLE = "healthServiceTitle"
        const val KEY_CONTENT = "healthServiceContent"
        const val DEFAULT_NOTIFY_ID = 8584

        /** Saves the notification the service shows; arguments left out keep their defaults. */
        fun handleMethodCall(context: Context?, call: MethodCall) {
            if (context == null) {
                return
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_NOTIFY_ID, call.argument<Int>("notifyId") ?: DEFAULT_NOTIFY_ID)
                .putString(KEY_CHANNEL_ID, call.argument<String>("channelId"))
                .putString(KEY_CHANNEL_NAME, call.argument<String>("channelName"))
                .putString(KEY_TITLE, call.argument<String>("title"))
                .putString(KEY_CONTENT, call.argument<String>("content"))
                .apply()
        }

        fun startService(context: Context?) {
            // A null context throws, and the plugin reports it as an error.
            val intent = Intent(context!!, HealthService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopService(context: Context?) {
            context!!.stopService(Intent(context, HealthService::class.java))
        }
    }

    private var notifyId = DEFAULT_NOTIFY_ID

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        notifyId = sp.getInt(KEY_NOTIFY_ID, DEFAULT_NOTIFY_ID)
        val channelId = sp.getString(KEY_CHANNEL_ID, null) ?: "health_channel"
        val channelName = sp.getString(KEY_CHANNEL_NAME, null) ?: "health"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(resources.getIdentifier("ic_launcher", "mipmap", packageName))
            .setContentTitle(sp.getString(KEY_TITLE, ""))
            .setContentText(sp.getString(KEY_CONTENT, ""))
            .setContentIntent(
                PendingIntent.getActivity(
                    this, notifyId, packageManager.getLaunchIntentForPackage(packageName),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setOnlyAlertOnce(true)
            .setOngoing(true)
        startForeground(notifyId, builder.build())
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notifyId)
    }
}
