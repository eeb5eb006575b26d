// Stand-in for the Youzan shop SDK: a shop page's "share" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import com.youzan.androidsdk.model.goods.GoodsShareModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsShareEvent extends Event {

    @Override
    public String subscribe() {
        return "share";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        call(context, new GoodsShareModel(message.getJSONObject("data")));
    }

    /** The user shares a product. */
    public abstract void call(Context context, GoodsShareModel data);
}
