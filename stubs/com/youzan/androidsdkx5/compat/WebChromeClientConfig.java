// Stand-in for the Youzan shop SDK: how the shop's chrome client treats video.
package com.youzan.androidsdkx5.compat;

public class WebChromeClientConfig {
    final boolean fullScreenVideo;
    final VideoCallback videoCallback;

    public WebChromeClientConfig(boolean fullScreenVideo, VideoCallback videoCallback) {
        this.fullScreenVideo = fullScreenVideo;
        this.videoCallback = videoCallback;
    }
}
