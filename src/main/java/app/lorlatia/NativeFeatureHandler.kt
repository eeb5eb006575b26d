/*
 * Carries out Android features for Flutter method-channel calls against the held activity: waking
 * the screen, installing an APK, checking and opening battery-optimization settings, detecting
 * NFC, going to the home screen, and holding a partial wake lock. Methods that take a channel
 * result answer through it, mostly with a Boolean; the others reply nothing. One wake lock is
 * created lazily in getWakeLock and shared by acquireWakeLock and releaseWakeLock.
 */
package app.lorlatia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

internal class NativeFeatureHandler(var activity: Activity) {
    private val logTag = "Platform_native_features: feature"
    private var wakeLock: PowerManager.WakeLock? = null


    fun turnScreenOn(delay: Long){
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A fresh lock is made on each call, separate from the shared one. It times out after
        // delay milliseconds on its own, and the posted release checks isHeld because releasing a
        // lock that has already timed out would throw.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "Screen:bright"
        )
        wakeLock.acquire(delay)
        Handler(Looper.getMainLooper()).postDelayed({ if (wakeLock.isHeld) wakeLock.release() }, delay)
    }

    fun installApk(applicationId: String?, filePath: String?, result: MethodChannel.Result) {
        if (applicationId == null || applicationId.isEmpty()) {
            Log.e(logTag, "the applicationId is null or empty")
            result.success(false)
            return
        }

        if (filePath == null || filePath.isEmpty()) {
            Log.e(logTag, "the filePath is null or empty")
            result.success(false)
            return
        }

        Log.d(logTag, "applicationId: $applicationId, filePath: $filePath")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the install-unknown-apps permission, this opens the settings screen for the
            // package and returns false at once; the caller must call again after the user grants
            // it.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                val selfPackageUri = Uri.parse("package:$applicationId")
                val allowInstallIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    selfPackageUri
                )
                activity.startActivityForResult(allowInstallIntent, 777)
                result.success(false)
                return
            }
        }

        try {
            val file = File(filePath)
            if (file.exists()) {
                // Opening in append mode writes nothing and keeps the contents; the sync only
                // forces data already written out to storage before the installer reads the file.
                val output = FileOutputStream(file, true)
                output.fd.sync()
                output.close()

                // The reply is sent from this callback, 300 ms later on the main thread. So true
                // means the installer was started, not that the app was installed.
                Handler(Looper.getMainLooper()).postDelayed({
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "$applicationId.provider",
                        file
                    )
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    activity.startActivityForResult(intent, 778)
                    result.success(true)
                }, 300)
            } else {
                Log.e(logTag, "file is not found: $filePath")
                result.success(false)
            }
        } catch (e: Exception) {
            Log.e(logTag, e.toString())
            result.success(false)
        }
    }

    fun checkBatteryOptimization(result: MethodChannel.Result) {
        val powerManager = activity.getSystemService(Activity.POWER_SERVICE) as PowerManager
        val isIgnoringBatteryOptimization = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        result.success(isIgnoringBatteryOptimization)
    }

    fun requestIgnoreBatteryOptimizations() {
        val batteryStatusIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        batteryStatusIntent.setData(Uri.parse("package:${activity.packageName}"))
        batteryStatusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(batteryStatusIntent)
    }

    fun hasNfcFeature(result: MethodChannel.Result) {
        val actualNfcStatus = activity.packageManager.hasSystemFeature(
            PackageManager.FEATURE_NFC
        )
        result.success(actualNfcStatus)
    }


    fun goToHomeScreen(result: MethodChannel.Result) {
        // Starting the home launcher as a new task sends this app to the background.
        val intent = Intent( )
        intent.setAction(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        result.success(true)
    }

    fun openBatteryOptimizationSettings() {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    fun getWakeLock(): PowerManager.WakeLock {
        if (wakeLock == null) {
            val powerManager: PowerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock =  powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Nimbusware:Tag"
            )
        }
        return wakeLock!!
    }

    /**
     * The lock is reference-counted by default, so each acquire needs its own release: two
     * acquires followed by one releaseWakeLock leave it held. A null timeout holds it until it is
     * released.
     */
    fun acquireWakeLock(result: MethodChannel.Result, timeOut: Long?=null) {
        if(timeOut == null) {
            getWakeLock().acquire()
        }else {
            getWakeLock().acquire(timeOut)
        }
        Log.i(logTag, "wakeLockAcquire")
        result.success(true)
    }

    fun releaseWakeLock(result: MethodChannel.Result) {
        // Releasing only while the lock is held keeps a release with no prior acquire from
        // throwing.
        if(getWakeLock().isHeld) {
            getWakeLock().release()
            Log.i(logTag, "wakeLockRelease")
        }
        result.success(true)
    }
}
