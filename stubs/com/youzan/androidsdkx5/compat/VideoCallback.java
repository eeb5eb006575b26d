// Stand-in for the Youzan shop SDK: told whether a shop page plays video.
package com.youzan.androidsdkx5.compat;

public interface VideoCallback {
    void onVideoCallback(boolean hasVideo);
}
