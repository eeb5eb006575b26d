package app.platform

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.DisplayMetrics

class DeviceInfoHelper {
    /** Whether the system says this device is a watch. */
    fun isWatch(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_WATCH) == true
    }

    /** The device's Android id, "" when there is none. */
    fun getUniqueDeviceId(context: Context?): String {
        return context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""
    }

    /** The whole screen in pixels, "1080x2400", read from the activity's display when one is attached. */
    fun getDeviceScreenSize(context: Context?, activity: Activity?): String {
        val metrics = DisplayMetrics()
        if (activity != null) {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        } else {
            metrics.setTo(context?.resources?.displayMetrics ?: return "")
        }
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }
}
