/*
 * Keeps an Android foreground service alive behind an ongoing notification that shows either plain
 * text or a glucose reading, and offers companion helpers that a Flutter method-channel handler
 * calls. saveNotificationArguments writes the Flutter-side values to private shared preferences.
 * readNotificationData later reads them back, updates the shared notify id and channel fields, and
 * returns a text or CGM data object. createNotificationBuilder turns that object into a
 * notification, picking a custom RemoteViews layout for CGM data from the platform level,
 * viewSupport and whether a reading is present. The service posts it once through startForeground,
 * showNotification reposts it under the same id to refresh it, and the remaining helpers answer
 * device-setting queries or open settings screens, replying "502" on failure.
 */
package com.ralriro.platform_native_feature.service

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.ralriro.platform_native_feature.R
import com.ralriro.platform_native_feature.Utils

import app.platform.VendorSettingsJumper

import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import notification.CgmNotificationData
import notification.NotificationData
import notification.TextNotificationData

class CGMForegroundService : Service() {

    companion object {
        const val TAG = "CGMForegroundService"
        const val PREFS_NAME = "alarmService"
        const val KEY_RUNTIME_TYPE = "alarmServiceRuntimeType"
        const val KEY_NOTIFY_ID = "alarmServiceNotifyId"
        const val KEY_CHANNEL_ID = "alarmServiceChannelId"
        const val KEY_CHANNEL_NAME = "alarmServiceChannelName"
        const val KEY_TIME = "alarmServiceTime"
        const val KEY_TITLE = "alarmServiceTitle"
        const val KEY_CONTENT = "alarmServiceContent"
        const val KEY_APP_NAME = "alarmServiceAppName"
        const val KEY_GLUCOSE = "alarmServiceGlucose"
        const val KEY_GLUCOSE_UNIT = "alarmServiceGlucoseUnit"
        const val KEY_GLUCOSE_TREND = "alarmServiceGlucoseTrend"
        const val KEY_VIEW_SUPPORT = "alarmServiceViewSupport"
        /**
         * Mutable state shared by every companion helper and the service instance: the
         * notification id and channel used by the builder, channel creation, startForeground,
         * notify and cancel. readNotificationData overwrites them, so it must run before a builder
         * or channel is made, or the post goes to the previous id or channel.
         */
        private var NOTIFY_ID = 8583
        private var channelId = "ralriro_channel"
        private var channelName = "notice"

        /**
         * A null context makes the !! throw, which the catch only logs, as it does any start
         * failure. On Android 13+ nothing starts without the notification permission. On O+ the
         * service must then reach startForeground, which onStartCommand does on its first call.
         */
        fun startAlarmService(context: Context?) {
            try {
                if (hasNotificationPermission(context!!)) {
                    val intent = Intent(context, CGMForegroundService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }

                } else {
                    Log.e(TAG, "missing permission: POST_NOTIFICATION")
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.toString())
            }
        }

        /**
         * Refreshes the visible notification from whatever was last saved. Because it posts under
         * NOTIFY_ID, it replaces the service's foreground notification whenever the stored notify
         * id hasn't changed since the service started.
         */
        fun showNotification(context: Context?) {
            if (context == null) {
                return
            }
            if (!hasNotificationPermission(context)) {
                Log.e(TAG, "missing permission: POST_NOTIFICATION")
                return
            }

            // readNotificationData runs first, inside the argument, so the channel and id fields
            // are already updated when the builder and channel below read them.
            val builder = createNotificationBuilder(context, readNotificationData(context))
            val notificationManager = getNotificationManagerWithChannel(context)
            notificationManager.notify(NOTIFY_ID, builder.build())
        }

        /**
         * Text data gets only a title and text; a base NotificationData, from an unknown
         * runtimeType, gets just the shared silent, ongoing settings and no content. CGM data gets
         * custom RemoteViews for the collapsed, expanded and heads-up forms.
         */
        private fun createNotificationBuilder(
            context: Context,
            notificationData: NotificationData
        ): NotificationCompat.Builder {
            val builder = NotificationCompat.Builder(context, channelId)
            builder.setSmallIcon(getLauncherIconId(context))
            // The request code is the current NOTIFY_ID. The intent may be null when
            // createContentIntent failed, and then tapping does nothing.
            builder.setContentIntent(createContentIntent(context, NOTIFY_ID))
            builder.setSound(null)
            builder.setVibrate(null)
            builder.setLights(0x00, 0x00, 0x00)
            builder.setDefaults(8)
            // With only-alert-once, the repeated reposts from showNotification update the content
            // without alerting again while the notification is still shown.
            builder.setOnlyAlertOnce(true)
            // Ongoing keeps the user from swiping the notification away while the service runs.
            builder.setOngoing(true)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            if (notificationData is TextNotificationData) {
                builder.setContentTitle(notificationData.title)
                builder.setContentText(notificationData.content)
                return builder
            }
            if (notificationData !is CgmNotificationData) {
                return builder
            }
            // True only on Android 12+ with viewSupport other than VISIBILITY_PUBLIC (1). For
            // example, viewSupport 0 on API 31 gives a separate small heads-up view, while the
            // same data on API 30 reuses remoteViews for heads-up.
            val smallView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                notificationData.viewSupport != NotificationCompat.VISIBILITY_PUBLIC
            // createRemoteViews applies the same version and viewSupport test to choose between
            // full and small layouts, so the content view and the heads-up view stay consistent.
            val remoteViews = createRemoteViews(context, notificationData)
            builder.setCustomContentView(remoteViews)
            builder.setCustomBigContentView(remoteViews)
            builder.setContent(remoteViews)
            val headsUpView = if (smallView) {
                createSmallRemoteViews(context, notificationData)
            } else {
                remoteViews
            }
            // createSmallRemoteViews returns null on failure; then no heads-up view is set and the
            // system falls back to its default.
            headsUpView?.let { builder.setCustomHeadsUpContentView(it) }
            return builder
        }

        /**
         * Stopping only requests the stop; the notification is cancelled in onDestroy.
         */
        fun stopAlarmService(context: Context?) {
            if (context != null) {
                val intent = Intent(context, CGMForegroundService::class.java)
                context.stopService(intent)
            }
        }

        /**
         * Calls into VendorSettingsJumper and reports true once the call returns. This does not
         * say whether the user changed anything. Any exception becomes error code "502" with the
         * exception message, the same pattern the following helpers use.
         */
        fun openBatterySettings(context: Context, result: MethodChannel.Result) {
            try {
                VendorSettingsJumper.INSTANCE.openVendorSettings(context)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        fun openVivoPermissionSettings(context: Context, result: MethodChannel.Result) {
            try {
                VendorSettingsJumper.INSTANCE.openVivoPermissionSettings(context)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Launches the system overlay-permission screen only when the permission is missing. It
         * replies true in both cases, so the reply does not show whether the permission was
         * granted; replyCanDrawOverlays reports the actual state.
         */
        fun requestOverlayPermission(context: Context?, activity: Activity, result: MethodChannel.Result) {
            try {
                if (!Settings.canDrawOverlays(context)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context!!.packageName}"))
                    activity.startActivity(intent)
                }
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Replies with the current overlay permission as a Boolean, read fresh on each call.
         */
        fun replyCanDrawOverlays(context: Context?, result: MethodChannel.Result) {
            try {
                result.success(Settings.canDrawOverlays(context))
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        fun openHuaweiSystemManager(activity: Activity?, result: MethodChannel.Result) {
            try {
                Utils.openHuaweiSystemManager(activity)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Replies with the live power-save flag from PowerManager, so each call reflects the
         * current battery-saver state.
         */
        fun replyPowerSaveMode(context: Context, result: MethodChannel.Result) {
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(powerManager.isPowerSaveMode)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        fun openAutoStartSettings(context: Context?, result: MethodChannel.Result) {
            try {
                Utils.openAutoStartSettings(context)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Unlike the other helpers, a failure here replies with an empty string instead of an
         * error, so the caller never gets an error code from this method.
         */
        fun replyHarmonyVersion(result: MethodChannel.Result) {
            try {
                result.success(Utils.getHarmonyVersion())
            } catch (e: Exception) {
                result.success("")
            }
        }

        /**
         * The Dart side must read these exact map keys. The values come straight from Utils,
         * unconverted.
         */
        fun replyStorageSpace(result: MethodChannel.Result) {
            try {
                result.success(mapOf(Pair("totoal", Utils.getTotal()), Pair("remainder", Utils.getRemainder())))
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Scans every running service and matches by class name, so it returns true when this
         * service exists in any state. A null context fails the non-null cast, which lands in the
         * catch and returns false.
         */
        fun isServiceRunning(context: Context?): Boolean {
            try {
                val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)
                for (service in runningServices) {
                    if (service.service.className == CGMForegroundService::class.java.name) {
                        return true
                    }
                }
                return false
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                return false
            }
        }

        /**
         * Every argument is read before the null-context check. A missing notifyId defaults to
         * 8583 and a missing viewSupport to 0. A missing string is written as null, which
         * SharedPreferences treats as removing the key, so readNotificationData falls back to its
         * own defaults, for instance "system" for runtimeType.
         */
        fun saveNotificationArguments(context: Context?, call: MethodCall) {
            val typeStr = call.argument<String>("runtimeType")
            val notifyId = call.argument<Int>("notifyId") ?: 8583
            val chanId = call.argument<String>("channelId")
            val chanName = call.argument<String>("channelName")
            val appName = call.argument<String>("appName")
            val time = call.argument<String>("formattedTimestamp")
            val title = call.argument<String>("title")
            val content = call.argument<String>("content")
            val glucose = call.argument<String>("glucose")
            val glucoseUnit = call.argument<String>("glucoseUnit")
            val glucoseTrend = call.argument<String>("trend")
            val viewSupport = call.argument<Int>("viewSupport") ?: 0
            if (context == null) {
                return
            }
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // showNotification or service start right after this call already reads the new
            // values.
            sp.edit()
                .putString(KEY_RUNTIME_TYPE, typeStr)
                .putInt(KEY_NOTIFY_ID, notifyId)
                .putString(KEY_CHANNEL_ID, chanId)
                .putString(KEY_CHANNEL_NAME, chanName)
                .putString(KEY_APP_NAME, appName)
                .putString(KEY_TIME, time)
                .putString(KEY_TITLE, title)
                .putString(KEY_CONTENT, content)
                .putString(KEY_GLUCOSE, glucose)
                .putString(KEY_GLUCOSE_UNIT, glucoseUnit)
                .putString(KEY_GLUCOSE_TREND, glucoseTrend)
                .putInt(KEY_VIEW_SUPPORT, viewSupport)
                .apply()
        }

        /**
         * Builds a tap intent that opens this package's launcher activity. FLAG_IMMUTABLE is
         * needed on Android 12+. A null context throws at the !! and is logged, returning null.
         */
        private fun createContentIntent(context: Context?, notifyId: Int): PendingIntent? {
            return try {
                PendingIntent.getActivity(
                    context,
                    notifyId,
                    context!!.packageManager?.getLaunchIntentForPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } catch (exception: Exception) {
                Log.e(TAG, exception.toString())
                null
            }
        }

        /**
         * On O+ it creates the channel on every call with the current channelId and channelName,
         * high importance and public lock-screen visibility. Creating an id that already exists
         * updates that channel instead of failing. Below O there are no channels, and only the
         * manager is returned.
         */
        private fun getNotificationManagerWithChannel(context: Context): NotificationManager {
            val notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val channel = NotificationChannel(channelId, channelName, importance)
                    channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    notificationManager.createNotificationChannel(channel)
                } catch (exception: Exception) {
                    Log.e(TAG, exception.toString())
                }
            }
            return notificationManager
        }

        /**
         * runtimeType "system" gives TextNotificationData and "cgm" gives CgmNotificationData. Any
         * other value gives a bare NotificationData, and in that case NOTIFY_ID and the channel
         * fields keep their previous values. For example, after saving with only notifyId 42, the
         * type defaults to "system", NOTIFY_ID becomes 42 and the channel stays as it was.
         */
        private fun readNotificationData(context: Context): NotificationData {
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val notificationData: NotificationData
            val typeStr = sp.getString(KEY_RUNTIME_TYPE, "system") ?: "system"
            if (typeStr == "system") {
                val notifyId = sp.getInt(KEY_NOTIFY_ID, 8583)
                val chanId = sp.getString(KEY_CHANNEL_ID, "") ?: ""
                val chanName = sp.getString(KEY_CHANNEL_NAME, "") ?: ""
                val title = sp.getString(KEY_TITLE, "") ?: ""
                val content = sp.getString(KEY_CONTENT, "") ?: ""
                // NOTIFY_ID is always overwritten (8583 when nothing is stored). An empty channel
                // id or name keeps the previous value instead, starting from "ralriro_channel"
                // and "notice".
                NOTIFY_ID = notifyId
                if (chanId.isNotEmpty()) {
                    channelId = chanId
                }
                if (chanName.isNotEmpty()) {
                    channelName = chanName
                }
                notificationData = TextNotificationData(notifyId, chanId, chanName, title, content)
            } else if (typeStr == "cgm") {
                val notifyId = sp.getInt(KEY_NOTIFY_ID, 8583)
                val chanId = sp.getString(KEY_CHANNEL_ID, "") ?: ""
                val chanName = sp.getString(KEY_CHANNEL_NAME, "") ?: ""
                val appName = sp.getString(KEY_APP_NAME, "") ?: ""
                // time, glucose, unit and trend stay nullable here; the RemoteViews builders check
                // time and glucose with isNullOrEmpty and pass the others through.
                val time = sp.getString(KEY_TIME, "")
                val content = sp.getString(KEY_CONTENT, "") ?: ""
                val glucose = sp.getString(KEY_GLUCOSE, "")
                val glucoseUnit = sp.getString(KEY_GLUCOSE_UNIT, "")
                val glucoseTrend = sp.getString(KEY_GLUCOSE_TREND, "")
                val viewSupport = sp.getInt(KEY_VIEW_SUPPORT, 0)
                NOTIFY_ID = notifyId
                if (chanId.isNotEmpty()) {
                    channelId = chanId
                }
                if (chanName.isNotEmpty()) {
                    channelName = chanName
                }
                notificationData = CgmNotificationData(notifyId, chanId, chanName, appName, time, content, glucose, glucoseUnit, glucoseTrend, viewSupport)
            } else {
                notificationData = NotificationData()
            }
            // The runtime type string is kept on the object even for the bare fallback, so its
            // value is still available later.
            notificationData.runtimeType = typeStr
            return notificationData
        }

        /**
         * Before Android 13 (TIRAMISU), posting notifications needs no runtime grant, so it counts
         * as allowed.
         */
        private fun hasNotificationPermission(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val result = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                return result == PackageManager.PERMISSION_GRANTED
            }
            return true
        }

        /**
         * Resolves the mipmap "ic_launcher" by name from this package. It gives 0 when the
         * resource or context is missing.
         */
        private fun getLauncherIconId(context: Context?): Int {
            return context?.resources?.getIdentifier("ic_launcher", "mipmap", context.packageName) ?: 0
        }

        private fun getDrawableId(context: Context, name: String): Int {
            return context.resources?.getIdentifier(name, "drawable", context.packageName) ?: 0
        }
        
        /**
         * A reading counts as present only when both time and glucose are non-empty. On Android
         * 12+ with viewSupport 1 (VISIBILITY_PUBLIC), or on any older version, it uses the full
         * value or content layout. On Android 12+ with any other viewSupport, it uses the small
         * layouts. For example, API 33 with viewSupport 0, a time set and glucose empty selects
         * cgm_foreground_small_content.
         */
        private fun createRemoteViews(context: Context, notificationData: CgmNotificationData): RemoteViews {
            val isAndroid12OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            val hasGlucose = !notificationData.time.isNullOrEmpty() && !notificationData.glucose.isNullOrEmpty()
            val remoteViewResId = if (isAndroid12OrLater) {
                if (notificationData.viewSupport == NotificationCompat.VISIBILITY_PUBLIC) {
                    if (hasGlucose) R.layout.cgm_foreground_value else R.layout.cgm_foreground_content
                } else {
                    if (hasGlucose) R.layout.cgm_foreground_small_value else R.layout.cgm_foreground_small_content
                }
            } else if (hasGlucose) {
                R.layout.cgm_foreground_value
            } else {
                R.layout.cgm_foreground_content
            }
            Log.d(TAG, "remoteViewResId: $remoteViewResId")

            val remoteViews = RemoteViews(context.packageName, remoteViewResId)

            // Small layouts get only the reading or the content text. Full layouts also get the
            // launcher icon and app name, and the ids set here must exist in whichever layout was
            // chosen.
            if (isAndroid12OrLater && notificationData.viewSupport != NotificationCompat.VISIBILITY_PUBLIC) {
                if (hasGlucose) {
                    remoteViews.setTextViewText(R.id.time, notificationData.time)
                    remoteViews.setTextViewText(R.id.glucose, notificationData.glucose)
                    remoteViews.setTextViewText(R.id.glucoseUnit, notificationData.glucoseUnit)
                    updateTrendViews(remoteViews, notificationData.glucoseTrend, notificationData.appName)
                } else {
                    remoteViews.setTextViewText(R.id.content, notificationData.content)
                }
            } else {
                val iconId = getLauncherIconId(context)
                remoteViews.setImageViewResource(R.id.icon, iconId)
                remoteViews.setTextViewText(R.id.appName, notificationData.appName)
                if (hasGlucose) {
                    remoteViews.setTextViewText(R.id.time, notificationData.time)
                    remoteViews.setTextViewText(R.id.glucose, notificationData.glucose)
                    remoteViews.setTextViewText(R.id.glucoseUnit, notificationData.glucoseUnit)
                    updateTrendViews(remoteViews, notificationData.glucoseTrend, notificationData.appName)
                } else {
                    remoteViews.setTextViewText(R.id.content, notificationData.content)
                }
            }
            return remoteViews
        }

        /**
         * Used only for the small heads-up case. With a reading it uses a dedicated heads-up
         * layout; without one it reuses the small content layout. Any exception is logged and
         * gives null, which the builder treats as having no heads-up view.
         */
        private fun createSmallRemoteViews(context: Context?, notificationData: CgmNotificationData): RemoteViews? {
            try {
                val hasGlucose = !notificationData.time.isNullOrEmpty() && !notificationData.glucose.isNullOrEmpty()
                val remoteViewResId = if (hasGlucose) {
                    R.layout.cgm_foreground_small_value_headsup
                } else {
                    R.layout.cgm_foreground_small_content
                }
                val remoteViews = RemoteViews(context?.packageName, remoteViewResId)
                if (hasGlucose) {
                    remoteViews.setTextViewText(R.id.time, notificationData.time)
                    remoteViews.setTextViewText(R.id.glucose, notificationData.glucose)
                    remoteViews.setTextViewText(R.id.glucoseUnit, notificationData.glucoseUnit)
                    updateTrendViews(remoteViews, notificationData.glucoseTrend, notificationData.appName)
                } else {
                    remoteViews.setTextViewText(R.id.content, notificationData.content)
                }
                return remoteViews
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                return null
            }
        }


        /**
         * Each known trend key makes exactly one of the seven trend images visible and hides the
         * other six, and "none" hides all seven. Any other value, null included, hides only five
         * and leaves trend_up_large and trend_down_large as the layout defines them. Exceptions
         * are logged and the views keep the actions already added.
         */
        private fun updateTrendViews(remoteViews: RemoteViews, glucoseTrend: String?, appName: String?) {
            Log.d(TAG, "trend: $glucoseTrend")
            try {
                when (glucoseTrend) {
                    "up" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE)
                    }

                    "upLarge" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.VISIBLE)
                        // When the app name contains either of these two fixed markers, an
                        // alternate large-rise image is used; otherwise the default image is used.
                        // The same test picks the large-fall image below.
                        if (appName != null && (appName.contains("示例") || appName.contains("Acme"))) {
                            remoteViews.setImageViewResource(R.id.trend_up_large, R.drawable.up_large_brisarel)
                        } else {
                            remoteViews.setImageViewResource(R.id.trend_up_large, R.drawable.up_large)
                        }
                    }

                    "upLittle" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE)
                    }

                    "normal" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE)
                    }

                    "downLittle" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE)
                    }

                    "down" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE)
                    }

                    "downLarge" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.VISIBLE)
                        if (appName != null && (appName.contains("示例") || appName.contains("Acme"))) {
                            remoteViews.setImageViewResource(R.id.trend_down_large, R.drawable.down_large_brisarel)
                        } else {
                            remoteViews.setImageViewResource(R.id.trend_down_large, R.drawable.down_large)
                        }
                    }

                    "none" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE)
                    }

                    else -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE)
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE)
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.toString())
            }
        }
    }

    var mediaPlayer: MediaPlayer? = null
    /**
     * Guards onStartCommand so that each service instance calls startForeground only once. A
     * recreated instance starts false again and so rereads the preferences.
     */
    private var isStarted = false
    
    /**
     * The service is started only, never bound, so binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
    }

    private fun startAlarmSound() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.cactus_sound_off)
            }
            mediaPlayer?.isLooping = true
            mediaPlayer?.start()
            mediaPlayer?.setOnCompletionListener {
                mediaPlayer?.start()
            }
        } catch (exception: Exception) {
            Log.e(TAG, exception.toString())
        }
    }

    /**
     * Takes the notification manager first, so the channel exists before the foreground
     * notification is posted. On Android 11+ (R) it declares the connected-device foreground type.
     * Failures are only logged, which leaves the service running without a foreground
     * notification.
     */
    private fun startForegroundNotification(notificationData: NotificationData) {
        try {
            val notificationManager = getNotificationManagerWithChannel(applicationContext)
            val builder = createNotificationBuilder(applicationContext, notificationData)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFY_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(NOTIFY_ID, builder.build())
            }
        } catch (exception: Exception) {
            Log.e(TAG, exception.toString())
        }
    }

    private fun stopAlarmSound() {
        try {
            mediaPlayer?.let {
                it.stop()
                it.release()
                mediaPlayer = null
            }
        } catch (exception: Exception) {
            Log.e(TAG, exception.toString())
        }
    }

    /**
     * Cancels by the current NOTIFY_ID, so the notification removed is the one posted under the id
     * most recently read from preferences.
     */
    override fun onDestroy() {
        super.onDestroy()
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFY_ID)
        stopAlarmService(this)
    }

    /**
     * The intent is never read, so the null intent that START_STICKY delivers when the system
     * recreates a killed service is handled. The notification is rebuilt from preferences instead.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isStarted) {
            isStarted = true
            startForegroundNotification(readNotificationData(this))
        }
        return START_STICKY
    }
}
