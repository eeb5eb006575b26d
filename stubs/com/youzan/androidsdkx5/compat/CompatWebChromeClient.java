// Stand-in for the Youzan shop SDK: the X5 chrome client the shop browser takes; a page that
// shows a custom (video) view is reported to the config's video callback.
package com.youzan.androidsdkx5.compat;

import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebChromeClient;

public class CompatWebChromeClient extends WebChromeClient {
    private final WebChromeClientConfig config;

    public CompatWebChromeClient(WebChromeClientConfig config) {
        this.config = config;
    }

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        if (config.videoCallback != null) {
            config.videoCallback.onVideoCallback(true);
        }
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (config.videoCallback != null) {
            config.videoCallback.onVideoCallback(false);
        }
    }
}
