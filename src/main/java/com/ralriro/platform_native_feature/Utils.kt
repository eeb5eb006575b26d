package com.ralriro.platform_native_feature

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings

/** Vendor system screens and device facts behind the platform channel's Huawei and storage calls. */
object Utils {
    private val autoStartScreens = mapOf(
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "honor" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    )

    /** Opens Huawei's phone manager at its app-launch screen, else the app's own settings. */
    fun openHuaweiSystemManager(activity: Activity?) {
        open(activity!!, autoStartScreens.getValue("huawei"))
    }

    /** Opens the vendor's auto-start screen for this phone, else the app's own settings. */
    fun openAutoStartSettings(context: Context?) {
        val manufacturer = Build.MANUFACTURER.lowercase()
        open(context!!, autoStartScreens.entries.firstOrNull { manufacturer.contains(it.key) }?.value)
    }

    private fun open(context: Context, screen: ComponentName?) {
        val intent = Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (screen == null || intent.resolveActivityInfo(context.packageManager, 0) == null) {
            intent.setComponent(null)
                .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${context.packageName}"))
        }
        context.startActivity(intent)
    }

    /** The HarmonyOS version, "" on other systems. */
    fun getHarmonyVersion(): String {
        val systemProperties = Class.forName("android.os.SystemProperties")
        return systemProperties.getMethod("get", String::class.java, String::class.java)
            .invoke(null, "hw_sc.build.platform.version", "") as String
    }

    /** Bytes of the phone's storage. */
    fun getTotal(): Long = StatFs(Environment.getDataDirectory().path).totalBytes

    /** Bytes still free on the phone's storage. */
    fun getRemainder(): Long = StatFs(Environment.getDataDirectory().path).availableBytes
}
