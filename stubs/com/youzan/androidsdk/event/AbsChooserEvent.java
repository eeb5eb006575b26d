// Stand-in for the Youzan shop SDK: a shop page's "chooser" event.
package com.youzan.androidsdk.event;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsChooserEvent extends Event {

    @Override
    public String subscribe() {
        return "chooser";
    }

    @Override
    public void dispatch(Context context, JSONObject message) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(message.optString("accept", "*/*"));
        call(context, intent, message.getInt("requestCode"));
    }

    /** The page wants a file: start the intent for a result with the request code. */
    public abstract void call(Context context, Intent intent, int requestCode);
}
