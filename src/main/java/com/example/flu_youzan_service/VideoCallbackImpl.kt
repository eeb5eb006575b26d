/*
 * Implements the video callback and ignores whether the page has video.
 */
package com.example.flu_youzan_service

import com.youzan.androidsdkx5.compat.VideoCallback

class VideoCallbackImpl : VideoCallback {
    override fun onVideoCallback(hasVideo: Boolean) {

    }

}
