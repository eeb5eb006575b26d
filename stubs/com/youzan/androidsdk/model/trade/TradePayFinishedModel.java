// Stand-in for the Youzan shop SDK: a payment that ended, as the shop page reports it.
package com.youzan.androidsdk.model.trade;

import org.json.JSONObject;

public class TradePayFinishedModel {
    private final JSONObject data;

    public TradePayFinishedModel(JSONObject data) {
        this.data = data;
    }
}
