/*
 * Answers image-save requests from the browser by returning false for every hit-test result.
 */
package com.example.flu_youzan_service

import com.tencent.smtt.sdk.WebView
import com.youzan.androidsdkx5.plugin.SaveImageListener

class SaveImageCallback : SaveImageListener {
    override fun onSaveImage(hitTestResult: WebView.HitTestResult?): Boolean {
        return false
    }

}
