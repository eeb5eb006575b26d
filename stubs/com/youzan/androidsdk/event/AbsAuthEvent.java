// Stand-in for the Youzan shop SDK: a shop page's "auth" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsAuthEvent extends Event {

    @Override
    public String subscribe() {
        return "auth";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        call(context, message.optBoolean("needLogin", true));
    }

    /** The page needs the shop user; needLogin when no session is synced. */
    public abstract void call(Context context, boolean needLogin);
}
