package app.glucose

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall

/** Shares a glucose reading with other apps on the device. */
class GlucoseBroadcaster {
    companion object {
        const val ACTION_PARTNER = "com.example.glucose.action.GLUCOSE"
        const val ACTION_BG_ESTIMATE = "com.eveningoutpost.dexdrip.BgEstimate"
        const val EXTRA_BG_ESTIMATE = "com.eveningoutpost.dexdrip.Extras.BgEstimate"
        const val EXTRA_TIME = "com.eveningoutpost.dexdrip.Extras.Time"
        const val EXTRA_SLOPE_NAME = "com.eveningoutpost.dexdrip.Extras.BgSlopeName"
        val AAPS_AND_XDRIP = listOf("info.nightscout.androidaps", "com.eveningoutpost.dexdrip")
    }

    /** Sends the call's arguments, as extras, to the partner app named by packageName. */
    fun broadcastToPartner(context: Context?, call: MethodCall) {
        val arguments = call.arguments as? Map<*, *> ?: return
        val intent = Intent(ACTION_PARTNER)
        (arguments["packageName"] as? String)?.let { intent.setPackage(it) }
        for ((key, value) in arguments) {
            when (value) {
                is String -> intent.putExtra(key as String, value)
                is Int -> intent.putExtra(key as String, value)
                is Long -> intent.putExtra(key as String, value)
                is Double -> intent.putExtra(key as String, value)
                is Boolean -> intent.putExtra(key as String, value)
            }
        }
        context?.sendBroadcast(intent)
    }

    /**
     * Sends the reading (glucose in mg/dL, timestamp in ms, trend name) in the BgEstimate form
     * that AAPS and xDrip+ read, to each of them.
     */
    fun broadcastToAapsAndXdrip(context: Context?, call: MethodCall) {
        val glucose = call.argument<Any>("glucose")?.toString()?.toDoubleOrNull() ?: return
        val timestamp = call.argument<Number>("timestamp")?.toLong() ?: System.currentTimeMillis()
        for (target in AAPS_AND_XDRIP) {
            val intent = Intent(ACTION_BG_ESTIMATE)
                .setPackage(target)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .putExtra(EXTRA_BG_ESTIMATE, glucose)
                .putExtra(EXTRA_TIME, timestamp)
                .putExtra(EXTRA_SLOPE_NAME, call.argument<String>("trend") ?: "NONE")
            context?.sendBroadcast(intent)
        }
    }
}
