// Stand-in for the Youzan shop SDK: asked when the user long-presses an image in a shop page.
package com.youzan.androidsdkx5.plugin;

import com.tencent.smtt.sdk.WebView;

public interface SaveImageListener {
    boolean onSaveImage(WebView.HitTestResult hitTestResult);
}
