// Stand-in for the Youzan shop SDK: a shop page's "state" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsStateEvent extends Event {

    @Override
    public String subscribe() {
        return "state";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        call(context);
    }

    /** The page's state (such as its title) changed. */
    public abstract void call(Context context);
}
