package jsbridge

import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * The page's side of the native web screen: the web view the bridge serves and who is told when
 * the page asks to be closed.
 */
object JsBridgeManager {
    private const val TAG = "JsBridgeManager"
    private var webView: WeakReference<WebView>? = null
    private var pageCloseListener: PageCloseListener? = null

    fun attachWebView(webView: WebView) {
        this.webView = WeakReference(webView)
    }

    fun setPageCloseListener(listener: PageCloseListener?) {
        pageCloseListener = listener
    }

    /** A message from the page: closePage tells the page-close listener. */
    fun onMessage(message: String) {
        val methodName = JsMessageParser.parse(message).methodName()
        Log.d(TAG, "onMessage: $methodName")
        if (methodName == "closePage") {
            pageCloseListener?.onClose()
        }
    }

    fun clear() {
        webView = null
        pageCloseListener = null
    }
}
