// Stand-in for the Youzan shop SDK: a shop page's "paymentFinished" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import com.youzan.androidsdk.model.trade.TradePayFinishedModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsPaymentFinishedEvent extends Event {

    @Override
    public String subscribe() {
        return "paymentFinished";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        call(context, new TradePayFinishedModel(message.getJSONObject("data")));
    }

    /** A payment ended. */
    public abstract void call(Context context, TradePayFinishedModel model);
}
