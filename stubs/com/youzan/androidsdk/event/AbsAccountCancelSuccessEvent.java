// Stand-in for the Youzan shop SDK: a shop page's "accountCancelSuccess" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsAccountCancelSuccessEvent extends Event {
    protected final WebView browser;

    protected AbsAccountCancelSuccessEvent(WebView browser) {
        this.browser = browser;
    }

    @Override
    public String subscribe() {
        return "accountCancelSuccess";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        call(context);
    }

    /** Cancelling the shop account succeeded. */
    public abstract void call(Context context);
}
