package com.ralriro.platform_native_feature.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.EventChannel

/**
 * Hands the screen's state to the event sink: 0 screen on, 1 screen off (as currentScreenStatus
 * replies), 2 the user unlocked it.
 */
class ScreenBroadcastReceiver(private val events: EventChannel.EventSink?) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> events?.success(0)
            Intent.ACTION_SCREEN_OFF -> events?.success(1)
            Intent.ACTION_USER_PRESENT -> events?.success(2)
        }
    }
}
