package com.example.flu_youzan_service

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import app.youzan.YouzanManager
import com.youzan.androidsdk.event.AbsAuthEvent

/**
 * Shows the app's sign-in page (the model's authUrl) for the shop. When the page reports that no
 * login is needed any more, the user counts as signed in and AuthLoginActivity returns RESULT_OK;
 * otherwise it returns RESULT_CANCELED.
 */
class AuthFragment : WebViewFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_auth
    }

    override fun getBrowserId(): Int {
        return R.id.auth_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getBrowser().subscribe(object : AbsAuthEvent() {
            override fun call(context: Context, needLogin: Boolean) {
                if (!needLogin) {
                    YouzanManager.INSTANCE.getYouzanModel().setAuth(true)
                }
                activity?.setResult(if (needLogin) Activity.RESULT_CANCELED else Activity.RESULT_OK)
                activity?.finish()
            }
        })
        getBrowser().loadUrl(YouzanManager.INSTANCE.getYouzanModel().getAuthUrl())
    }

    override fun onBackPressed(): Boolean {
        return getBrowser().pageGoBack()
    }
}
