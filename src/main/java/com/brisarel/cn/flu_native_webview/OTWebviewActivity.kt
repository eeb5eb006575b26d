/*
 * Hosts a full-screen WebView page whose URL, title, nav-hiding flag and JS bridge name come from
 * the launching Intent. onCreate binds the views, configures the WebView's progress, title, file
 * chooser and load-state callbacks, registers a JavaScript interface, attaches the WebView to
 * JsBridgeManager and then loads the page. isLoadFailed is reset when a page starts, set by the
 * error and title callbacks, and read when the page finishes to decide whether the error view and
 * nav bar show. Back presses, the nav back button and bridge messages all route through
 * handleBackPress or closePage, and closePage and onClose both call clearJsBridge before finish.
 */
package com.brisarel.cn.flu_native_webview

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import java.util.Locale

import jsbridge.JsBridgeManager
import jsbridge.JsMessageParser
import jsbridge.PageCloseListener

class OTWebviewActivity : AppCompatActivity(), PageCloseListener {

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var otNavView: View
    lateinit var navTitleText: TextView
    /**
     * Set true by onReceivedError, by a main-frame HTTP error, or by a page title containing
     * "error"; reset to false in onPageStarted and read in onPageFinished and updateNavVisibility.
     */
    var isLoadFailed = false
    lateinit var loadErrorView: View
    lateinit var errorBtn: AppCompatButton
    /**
     * Only a "setPageWillPopHook" bridge message changes this; while it is true, back presses call
     * the page's beforePageClose() instead of going back in history or finishing.
     */
    var isPageWillPopHook = false
    var logTag = "OTWebviewActivity"

    // WebView 相关
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                // Only the single data URI is passed on; a result with no data URI gives null, the
                // same value sent on cancel.
                val uris = data?.data?.let { arrayOf(it) }
                fileCallback?.onReceiveValue(uris)
            } else {
                fileCallback?.onReceiveValue(null)
            }
            // Cleared so a later result cannot answer a callback that was already answered.
            fileCallback = null
        }
    var pageTitle: String = ""
    var url: String = ""
    /**
     * Compared with "1" in shouldHideNav; any other value, including a missing extra, leaves the
     * nav bar shown.
     */
    var hideNav: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_otwebview)
        // Calls JsBridgeManager.clear() before this page's WebView is attached to it.
        clearJsBridge()
        // 获取传递过来的数据
        pageTitle = intent.getStringExtra("title") ?: ""
        url = intent.getStringExtra("url") ?: ""
        hideNav = intent.getStringExtra("hideNav") ?: ""
        // The page reaches the bridge through this global name, for example
        // brisarelApp.postMessage(...), unless the intent supplies another.
        val jsName = intent.getStringExtra("jsName") ?: "brisarelApp"

        bindViews()
        // setupWebView must run before addJsBridge and attachWebView because both use the lateinit
        // webView; loadPage comes last so the interface is registered before the page loads.
        setupWebView()
        addJsBridge(jsName)
        JsBridgeManager.attachWebView(webView)
        loadPage(url)

        // The callback is always enabled, so system back never finishes the activity directly and
        // always goes through handleBackPress.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(isPageWillPopHook)
            }
        })
        JsBridgeManager.setPageCloseListener(this)
    }

    fun shouldHideNav(): Boolean = hideNav == "1"

    /**
     * Called through the PageCloseListener registered in onCreate; it does the same as closePage.
     */
    override fun onClose() {
        clearJsBridge()
        finish()
    }

    private fun launchFileChooser(params: WebChromeClient.FileChooserParams?) {
        try {
            // Without params, or when no picker opens, the page gets no file, so it can ask again.
            if (params == null) {
                fileCallback?.onReceiveValue(null)
                fileCallback = null
                return
            }

            // 获取接受的文件类型
            val acceptTypes = params.acceptTypes
            if (acceptTypes.size != 1) {
                // 如果不是单一类型，使用默认的内容选择器
                params.createIntent().also {
                    fileChooserLauncher.launch(it)
                }
                return
            }

            // 根据文件类型创建相应的Intent
            val singleType = acceptTypes.getOrNull(0) ?: ""
            if (singleType.isEmpty()) {
                params.createIntent().also {
                    fileChooserLauncher.launch(it)
                }
                return
            }

            val intent = when {
                // A substring match, so the wildcard is found even when it is embedded in a longer
                // accept string.
                singleType.contains("image/*") -> {
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    ).apply {
                        type = "image/*"
                    }
                }

                singleType.contains("video/*") -> {
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    ).apply {
                        type = "video/*"
                    }
                }

                singleType.contains("audio/*") -> {
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    ).apply {
                        type = "audio/*"
                    }
                }

                else -> {
                    // 对于其他特定类型
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = singleType
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                }
            }

            fileChooserLauncher.launch(intent)
        } catch (_: Exception) {
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }

    fun loadPage(url: String) {
        webView.loadUrl(url)
    }

    fun notifyBeforePageClose() {
        // The result of beforePageClose() is only logged; the page itself must close through the
        // bridge if it wants to.
        webView.evaluateJavascript("javascript:beforePageClose()") { value ->
            Log.d(logTag, "onBackPressed: $value")
        }
    }

    private fun handleBackPress(isPageWillPopHook: Boolean) {
        // The hook takes priority over WebView history, and closing happens only when there is
        // nothing to go back to.
        if (isPageWillPopHook) {
            notifyBeforePageClose()
        } else if (webView.canGoBack()) {
            webView.goBack()

        } else {
            closePage()
        }
    }

    // 绑定视图与控件事件
    fun bindViews() {
        progressBar = findViewById(R.id.progress_bar)
        otNavView = findViewById(R.id.otNavView)
        navTitleText = findViewById(R.id.navTitle)
        // pageTitle is read before this call, so an intent title shows at once; an empty one is
        // later filled in by onReceivedTitle.
        navTitleText.text = pageTitle
        if (shouldHideNav()) {
            otNavView.visibility = View.GONE
        }

        loadErrorView = findViewById(R.id.load_error_view)
        errorBtn = findViewById(R.id.error_btn)

        findViewById<ImageView>(R.id.navBack).setOnClickListener {
            handleBackPress(isPageWillPopHook)
        }

        // Reloading fires onPageStarted again, which hides the error view and resets isLoadFailed.
        errorBtn.setOnClickListener {
            webView.reload()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    // 初始化webview设置
    fun setupWebView() {
        webView = findViewById(R.id.otwebview)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        // 设置 WebViewClient
        webView.webViewClient = WebViewClient()

        // 设置 User-Agent
        val originalUserAgent = webView.settings.userAgentString
        // Appends " brisarel" to the default user agent so pages can tell they run inside this
        // app.
        val customUserAgent = "$originalUserAgent brisarel"
        webView.settings.userAgentString = customUserAgent

        // 设置 WebChromeClient
        webView.webChromeClient = object : WebChromeClient() {
            // 进度回调
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar stays visible while progress is below 100 and hides at 100.
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            // 网页标题回调
            override fun onReceivedTitle(view: WebView?, title: String) {
                if (!TextUtils.isEmpty(title)) {
                    // For example, the title "404 Error" lowercases to "404 error", contains
                    // "error" and marks the load as failed; this callback only ever sets the flag,
                    // never clears it.
                    val error = title.lowercase(Locale.getDefault()).contains("error")
                    if (error) {
                        isLoadFailed = true
                    }
                }
                // The page title drives the nav title only when the intent gave none.
                if (pageTitle.isEmpty()) {
                    navTitleText.text = title
                }
            }

            // 文件选择回调
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                fileCallback = filePathCallback
                launchFileChooser(fileChooserParams)
                // Returning true tells the WebView the app will answer filePathCallback itself.
                return true
            }
        }

        // 设置自定义的 WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The WebView is hidden from page start until it finishes, so a failed page shows
                // the error view rather than partial content.
                webView.visibility = View.VISIBLE
                if (isLoadFailed) {
                    loadErrorView.visibility = View.VISIBLE
                } else {
                    loadErrorView.visibility = View.INVISIBLE
                }
                // Runs after the error view is updated, so a failed load can bring the nav bar
                // back.
                updateNavVisibility()
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                webView.visibility = View.INVISIBLE
                isLoadFailed = false
                loadErrorView.visibility = View.INVISIBLE
                super.onPageStarted(view, url, favicon)

            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String,
            ) {
                // Any error reported through this callback marks the load as failed.
                isLoadFailed = true
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only the page itself failing counts; an image or icon that fails does not.
                if (request?.isForMainFrame == true) {
                    isLoadFailed = true
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                // Certificate errors are always cancelled, so the load stops instead of
                // proceeding.
                handler?.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Every navigation is loaded in this same WebView, and returning true stops the
                // default handling.
                view.loadUrl(url)
                return true
            }
        }
    }

    private fun updateNavVisibility() {
        // On failure the nav bar is forced visible so its back button is reachable; on success it
        // is hidden again only when hideNav is "1".
        if (isLoadFailed) {
            otNavView.visibility = View.VISIBLE
        } else if (shouldHideNav()) {
            otNavView.visibility = View.GONE
        }
    }

    // 处理网页通过 JS 桥发送的消息
    private fun handleJsMessage(message: String) {
        // Every message goes to JsBridgeManager first, then only "closePage" and
        // "setPageWillPopHook" are also handled here.
        JsBridgeManager.onMessage(message)
        val msaMessage = JsMessageParser.parse(message)
        val methodName = msaMessage.methodName()
        
        when (methodName) {
            "closePage" -> closePage()
            "setPageWillPopHook" -> {
                val data = msaMessage.params()
                val need = data?.getString("need") ?: ""
                // need "1" turns the hook on; any other value, or a missing one, turns it off.
                isPageWillPopHook = need == "1"
            }
        }
    }

    inner class JsBridge(val javaScriptChannelName: String) {

        @JavascriptInterface
        fun postMessage(message: String) {
            Log.d(logTag, "message: $message")
            // JavascriptInterface methods run on a WebView background thread, so the message is
            // moved to the UI thread before touching views or finishing.
            runOnUiThread {
                handleJsMessage(message)
            }
        }
    }

    fun addJsBridge(jsName: String) {
        val bridge = JsBridge(jsName)
        webView.addJavascriptInterface(bridge, jsName)
    }

    fun clearJsBridge() {
        JsBridgeManager.clear()
    }

    fun closePage() {
        // The bridge is cleared before finish so JsBridgeManager drops this page's state first.
        clearJsBridge()
        finish()
    }
}
