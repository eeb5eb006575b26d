// Stand-in for the Youzan shop SDK: a shop page's "custom" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsCustomEvent extends Event {

    @Override
    public String subscribe() {
        return "custom";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        callAction(context, message.getString("action"), message.optString("data"));
    }

    /** A custom action of the shop with its JSON data. */
    public abstract void callAction(Context context, String action, String data);
}
