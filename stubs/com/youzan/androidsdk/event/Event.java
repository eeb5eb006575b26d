// Stand-in for the Youzan shop SDK: an event a shop page raises through the browser's JS bridge,
// named by its type; the browser hands it to the subscribed handler of that type.
package com.youzan.androidsdk.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {
    /** The type the page names this event by. */
    public abstract String subscribe();

    /** Hands the page's message to the handler in the handler's own terms. */
    public abstract void dispatch(Context context, JSONObject message) throws JSONException;
}
