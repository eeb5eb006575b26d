/*
 * Handles the SDK payment-finished event; the call receives the trade result model but does
 * nothing with it.
 */
package com.example.flu_youzan_service

import android.content.Context
import com.youzan.androidsdk.event.AbsPaymentFinishedEvent
import com.youzan.androidsdk.model.trade.TradePayFinishedModel

class PaymentFinishedHandler: AbsPaymentFinishedEvent() {
    override fun call(context: Context, tradePayFinishedModel: TradePayFinishedModel) {
    }

}
