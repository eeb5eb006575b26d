/*
 * Hosts a shop page in a YouzanBrowser under a toolbar that shows the page title and offers share,
 * back and close. createInstance packs the URL into the arguments. onViewCreated wires the views,
 * then the SDK event subscriptions, then loads that URL with caching off. Auth events go through
 * YouzanManager.login to handleAuthToken, which syncs the token and then either reloads the page
 * or opens AuthLoginActivity. That activity's result returns to onActivityResult under
 * REQUEST_CODE_LOGIN, while other request codes carry file-chooser results into
 * browser.receiveFile. The browser field is lateinit and is set in initViews, so everything that
 * touches it depends on initViews running first.
 */
package com.example.flu_youzan_service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.youzan.androidsdk.YouzanSDK
import com.youzan.androidsdk.YouzanToken
import com.youzan.androidsdk.event.AbsAccountCancelFailEvent
import com.youzan.androidsdk.event.AbsAccountCancelSuccessEvent
import com.youzan.androidsdk.event.AbsAuthEvent
import com.youzan.androidsdk.event.AbsCheckAuthMobileEvent
import com.youzan.androidsdk.event.AbsChooserEvent
import com.youzan.androidsdk.event.AbsCustomEvent
import com.youzan.androidsdk.event.AbsStateEvent
import com.youzan.androidsdkx5.YouzanBrowser
import com.youzan.androidsdkx5.compat.CompatWebChromeClient
import com.youzan.androidsdkx5.compat.WebChromeClientConfig
import com.youzan.spiderman.cache.SpiderMan
import com.youzan.spiderman.html.HtmlHeader
import com.youzan.spiderman.html.HtmlStatistic
import app.youzan.YouzanManager
import org.json.JSONException
import org.json.JSONObject

class YouzanFragment : WebViewFragment() {
    /**
     * Set in initViews from the base class's browser view; any use before that throws.
     */
    private lateinit var browser: YouzanBrowser
    /**
     * Assigned in initViews; both onReceivedTitle and the state event write page titles into it.
     */
    private var titleView: TextView? = null
    private val tag = "YouzanFragment_TAG"

    override fun getLayoutId(): Int {
        return R.layout.fragment_youzan
    }

    override fun getBrowserId(): Int {
        return R.id.view
    }

    private fun initViews(view: View) {
        // The cast fails if the view behind getBrowserId is not a YouzanBrowser.
        browser = getBrowser() as YouzanBrowser
        // Video parameters are applied only when the browser exposes an X5 extension; otherwise
        // this step is skipped.
        if (browser.x5WebViewExtension != null) {
            val data = Bundle()
            // X5 视频全屏参数
            data.putBoolean("standardFullScreen", true)
            data.putBoolean("supportLiteWnd", true)
            data.putInt("DefaultVideoScreen", 2)
            browser.x5WebViewExtension.invokeMiscMethod("setVideoParams", data)
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        titleView = view.findViewById(R.id.tv_title)
        val btnClose = view.findViewById<AppCompatImageView>(R.id.btn_close)
        val btnBack = view.findViewById<AppCompatImageView>(R.id.btn_back)

        toolbar.inflateMenu(R.menu.menu_youzan_share)
        titleView!!.setText(R.string.app_name)

        // Only action_share is consumed; returning false leaves other menu items to default
        // handling.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_share) {
                YouzanManager.INSTANCE.sendShareNotice()
                return@setOnMenuItemClickListener true
            } else {
                return@setOnMenuItemClickListener false
            }
        }

        // Closes the hosting activity and then tells YouzanManager to exit the shop, whatever page
        // is showing.
        btnClose.setOnClickListener {
            activity?.finish()
            YouzanManager.INSTANCE.exitShop()
        }
        // As the system back: when the browser can't go back, the screen closes.
        btnBack.setOnClickListener { if (!onBackPressed()) activity?.finish() }
        browser.setSaveImageListener(SaveImageCallback())
        browser.setWebChromeClient(object:
            CompatWebChromeClient(WebChromeClientConfig(true, VideoCallbackImpl())) {

            // Mirrors each received page title into titleView; a null title clears the text.
            override fun onReceivedTitle(webView: WebView?, s: String?) {
                super.onReceivedTitle(webView, s)
                Log.d(tag, "onReceivedTitle $s")
                titleView?.text = s
            }

        })

        browser.setWebViewClient(object: WebViewClient() {
            // Wraps SpiderMan's intercepted HTML in a text/html response carrying its encoding,
            // stream and converted headers, and returns null when SpiderMan has nothing for the
            // URL.
            private fun interceptHtml(context: Context, url: String): WebResourceResponse? {
                val htmlStatistic = HtmlStatistic(url)
                val response = SpiderMan.getInstance().interceptHtml(context, url, htmlStatistic)
                if (response != null) {
                    val webResourceResponse = WebResourceResponse("text/html",
                        response.encoding, response.contentStream
                    )
                    webResourceResponse.responseHeaders = HtmlHeader.transferHeaderMapList(response.header)
                    return webResourceResponse
                }
                return null
            }

            // Defers every request to the default handling.
            override fun shouldInterceptRequest(webView: WebView, webResourceRequest: WebResourceRequest): WebResourceResponse? {
                return super.shouldInterceptRequest(webView, webResourceRequest)
            }

            // These navigation and error callbacks only log and keep the default behaviour.
            override fun shouldOverrideUrlLoading(webView: WebView?, webResourceRequest: WebResourceRequest?): Boolean {
                Log.d(tag, "shouldOverrideUrlLoading: $webResourceRequest")
                return super.shouldOverrideUrlLoading(webView, webResourceRequest)
            }

            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                Log.d(tag, "onPageStarted $url ")
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                Log.d(tag, "onPageFinished $url ")
            }

            override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(webView, request, error)
                Log.e(tag, "[WebViewClient]onReceivedError: $error")
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run before initEvents, since it assigns the lateinit browser that each
        // subscription uses.
        initViews(view)
        initEvents()
        // Caching is turned off before the first load, so the initial page is not served from
        // cache.
        getBrowser().settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Requires the arguments built by createInstance; a fragment created without a bundle
        // throws here, and a null url loads nothing.
        val url = arguments!!.getString("url")
        url?.let {
            // The load is posted to the UI thread; with no attached activity nothing loads.
            activity?.runOnUiThread { getBrowser().loadUrl(it) }
        }
    }

    fun initEvents() {
        browser.subscribe(object: AbsCheckAuthMobileEvent() {
            override fun call(context: Context?, value: String?) {
                super.call(context, value)
                Log.d(tag, "AbsCheckAuthMobileEvent")
            }
        })

        browser.subscribe(object: AbsAuthEvent() {
            override fun call(context: Context, needLogin: Boolean) {
                Log.d(tag, "认证needLogin: $needLogin")
                // The login callback hands the token to handleAuthToken, which syncs it and
                // chooses between reloading and the login screen.
                YouzanManager.INSTANCE.login(activity, browser) { youzanToken -> handleAuthToken(context, youzanToken) }
            }
        })

        // 注销成功
        browser.subscribe(object: AbsAccountCancelSuccessEvent(browser) {
            override fun call(context: Context?) {
                // Cancellation success reports true to YouzanManager and closes the activity; the
                // failure handler below reports false and leaves the page open.
                YouzanManager.INSTANCE.sendLoginNotice(true)
                Log.d(tag, "AbsAccountCancelSuccessEvent：注销成功")
                activity?.finish()
            }
        })

        // 注销失败
        browser.subscribe(object: AbsAccountCancelFailEvent(browser) {
            override fun call(context: Context?) {
                YouzanManager.INSTANCE.sendLoginNotice(false)
                Log.d(tag, "AbsAccountCancelFailEvent：注销失败")
            }
        })

        browser.subscribe(object: AbsChooserEvent() {
            override fun call(context: Context, intent: Intent, i: Int) {
                // Starts the SDK's chooser intent with the request code the SDK supplies; the
                // result comes back through the non-login branch of onActivityResult.
                startActivityForResult(intent, i)
            }
        })

        browser.subscribe(object :AbsStateEvent(){
            override fun call(context: Context) {
                // Refreshes the toolbar title from the browser on each state event; relies on
                // initViews having set titleView.
                titleView!!.text = browser.title
            }
        })

        browser.subscribe(ShareEventHandler())

        browser.subscribe(AddUpEventHandler())

        // 自定义事件：openHome
        browser.subscribe(object: AbsCustomEvent() {
            override fun callAction(context: Context, action: String, data: String) {
                // Other actions are ignored. For example, data {"params":{"test":"abc"}} shows the
                // toast "test:abc", and data without params shows "test:null".
                if (action == "openHome") {
                    try {
                        val jsonObect = JSONObject(data)
                        val jsonParams = jsonObect.optJSONObject("params")
                        val urls = jsonParams?.optString("test")
                        Toast.makeText(activity, "test:$urls", Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        // Malformed JSON is rethrown unchecked instead of being passed over.
                        throw RuntimeException(e)
                    }
                }
            }
        })

        browser.subscribe(PaymentFinishedHandler())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_CODE_LOGIN marks the login screen started by reloadOrLogin; any other code is
        // treated as a chooser result.
        if (REQUEST_CODE_LOGIN == requestCode) {
            // 登录返回
            if (resultCode == Activity.RESULT_OK) {
                Log.d(tag, "授权成功")
                browser.reload()
            } else {
                Log.d(tag, "未授权")
                // When the user does not authorize, the page steps back, or the activity closes if
                // the shop's load URL is showing.
                onBackPressed()
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
               // Only successful chooser results are handed back to the browser; the others are
               // just logged.
               val receiveFile = browser.receiveFile(requestCode, data)
                Log.d(tag, "receiveFile:$receiveFile")
            } else {
                Log.d(tag, "onActivityResult: Other")
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // On the shop's load URL the shop is exited and the activity finished, yet pageGoBack
        // still runs and its result is returned. The back button uses that result to decide
        // whether to finish.
        if (browser.url == YouzanManager.INSTANCE.getYouzanModel().getLoadUrl()) {
            YouzanManager.INSTANCE.exitShop()
            activity?.finish()
        }

        return browser.pageGoBack()
    }

    private fun handleAuthToken(context: Context, youzanToken: YouzanToken) {
        // Syncs the token into the SDK, then posts the auth check to the UI thread, because that
        // check may reload the browser or start an activity.
        YouzanSDK.sync(context, youzanToken)
        activity?.runOnUiThread { reloadOrLogin() }
    }

    private fun reloadOrLogin() {
        // If YouzanManager's model reports auth, the page reloads; otherwise AuthLoginActivity
        // starts and its result arrives under REQUEST_CODE_LOGIN.
        if (YouzanManager.INSTANCE.getYouzanModel().isAuth()) {
            browser.reload()
        } else {
            val landingIntent = Intent(activity, AuthLoginActivity::class.java)
            startActivityForResult(landingIntent, REQUEST_CODE_LOGIN)
        }
    }

    companion object {
        /**
         * Tags login results so onActivityResult can tell them apart from chooser results.
         */
        const val REQUEST_CODE_LOGIN = 0x1000
        /**
         * Stores the URL under the "url" key that onViewCreated reads back.
         */
        fun createInstance(url: String): Fragment{
            val fragment: Fragment = YouzanFragment()
            val bundle = Bundle()
            bundle.putString("url" ,url)
            fragment.arguments = bundle
            return fragment
        }
    }

}
