/*
 * Receives the SDK add-up event with its settled goods list and ignores both.
 */
package com.example.flu_youzan_service

import android.content.Context
import com.youzan.androidsdk.event.AbsAddUpEvent
import com.youzan.androidsdk.model.goods.GoodsOfSettleModel

class AddUpEventHandler : AbsAddUpEvent() {
    override fun call(context: Context?, list: List<GoodsOfSettleModel>?) {
    }

}
