// Stand-in for the Youzan shop SDK: a shop page's "checkAuthMobile" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsCheckAuthMobileEvent extends Event {

    @Override
    public String subscribe() {
        return "checkAuthMobile";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        call(context, message.optString("data"));
    }

    /** The page asks for the user's mobile number to be confirmed. */
    public void call(Context context, String value) {
    }
}
