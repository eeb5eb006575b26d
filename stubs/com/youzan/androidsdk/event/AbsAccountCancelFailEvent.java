// Stand-in for the Youzan shop SDK: a shop page's "accountCancelFail" event.
package com.youzan.androidsdk.event;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsAccountCancelFailEvent extends Event {
    protected final WebView browser;

    protected AbsAccountCancelFailEvent(WebView browser) {
        this.browser = browser;
    }

    @Override
    public String subscribe() {
        return "accountCancelFail";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        call(context);
    }

    /** Cancelling the shop account failed. */
    public abstract void call(Context context);
}
