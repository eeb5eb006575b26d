package jsbridge

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a message the page posts through the JS bridge:
 * {"methodName": "setPageWillPopHook", "params": {"need": "1"}}.
 */
object JsMessageParser {
    class JsMessage(private val methodName: String?, private val params: JsParams?) {
        fun methodName(): String? = methodName

        fun params(): JsParams? = params
    }

    class JsParams(private val json: JSONObject) {
        /** The value under key as text, null when the page left it out. */
        fun getString(key: String): String? = if (json.has(key) && !json.isNull(key)) json.get(key).toString() else null
    }

    /** A message that is not a JSON object reads as one without a method. */
    fun parse(message: String?): JsMessage {
        return try {
            val json = JSONObject(message ?: "")
            val methodName = if (json.isNull("methodName")) null else json.optString("methodName")
            JsMessage(methodName, json.optJSONObject("params")?.let { JsParams(it) })
        } catch (e: JSONException) {
            JsMessage(null, null)
        }
    }
}
