/*
 * Registers a receiver for screen-on, screen-off and user-present broadcasts and forwards them to
 * a Flutter event sink. It also reports whether the screen is off. A receiver made in
 * startListening stays in use until unregister drops it.
 */
package app.lorlatia

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.ralriro.platform_native_feature.screen.ScreenBroadcastReceiver
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

internal class ScreenReceiverManager(private val context: Context?, private var receiver: ScreenBroadcastReceiver? = null) {


    fun unregister() {
        receiver?.let { currentReceiver ->
            context?.unregisterReceiver(currentReceiver)
        }
        // The next startListening makes a receiver for its own sink.
        receiver = null
    }

    fun getScreenOffState(result: MethodChannel.Result) {
          context?.let {
              val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
              // Replies 0 while the device is interactive and 1 otherwise; with a null context no
              // reply is sent.
              result.success(if(powerManager.isInteractive)0 else 1)
          }
    }

    fun startListening(events: EventChannel.EventSink?) {
        // An existing receiver is reused, so the events passed here are ignored until unregister
        // clears it.
        if (receiver == null) {
            receiver = ScreenBroadcastReceiver(events)
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        context?.registerReceiver(receiver, filter)
    }


}
