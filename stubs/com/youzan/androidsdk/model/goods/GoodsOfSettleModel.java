// Stand-in for the Youzan shop SDK: one product the user settles in the cart.
package com.youzan.androidsdk.model.goods;

import org.json.JSONObject;

public class GoodsOfSettleModel {
    private final JSONObject data;

    public GoodsOfSettleModel(JSONObject data) {
        this.data = data;
    }
}
