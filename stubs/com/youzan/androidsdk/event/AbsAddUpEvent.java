// Stand-in for the Youzan shop SDK: a shop page's "addUp" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import com.youzan.androidsdk.model.goods.GoodsOfSettleModel;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsAddUpEvent extends Event {

    @Override
    public String subscribe() {
        return "addUp";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        JSONArray goods = message.optJSONArray("data");
        List<GoodsOfSettleModel> list = new ArrayList<>();
        for (int i = 0; goods != null && i < goods.length(); i++) {
            list.add(new GoodsOfSettleModel(goods.getJSONObject(i)));
        }
        call(context, list);
    }

    /** The user settles the goods in the cart. */
    public abstract void call(Context context, List<GoodsOfSettleModel> list);
}
