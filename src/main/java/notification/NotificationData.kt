package notification

/**
 * What the CGM foreground notification shows, as saved from the channel's arguments. runtimeType
 * names the kind: "system" for plain text, "cgm" for a glucose reading.
 */
open class NotificationData {
    var runtimeType: String = "system"
}

class TextNotificationData(
    val notifyId: Int,
    val channelId: String,
    val channelName: String,
    val title: String,
    val content: String,
) : NotificationData()

class CgmNotificationData(
    val notifyId: Int,
    val channelId: String,
    val channelName: String,
    val appName: String,
    val time: String?,
    val content: String,
    val glucose: String?,
    val glucoseUnit: String?,
    val glucoseTrend: String?,
    val viewSupport: Int,
) : NotificationData()
