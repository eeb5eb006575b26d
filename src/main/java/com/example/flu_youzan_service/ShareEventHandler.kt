/*
 * Forwards each goods share event from the SDK, with its share model unchanged, to YouzanManager's
 * shareGoods.
 */
package com.example.flu_youzan_service

import android.content.Context
import app.youzan.YouzanManager
import com.youzan.androidsdk.event.AbsShareEvent
import com.youzan.androidsdk.model.goods.GoodsShareModel

class ShareEventHandler : AbsShareEvent() {
    override fun call(context: Context, data: GoodsShareModel) {
        YouzanManager.INSTANCE.shareGoods(data)
    }

}
