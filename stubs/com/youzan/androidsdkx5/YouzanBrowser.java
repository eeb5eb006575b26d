// Stand-in for the Youzan shop SDK (not served): the shop browser, a real X5 web view (Android's
// own where no X5 core is installed). It loads pages and goes back as a web view does, keeps the
// events the app subscribes, and delivers the events a shop page raises through its JS bridge
// (YouzanJSBridge.postMessage('{"type": "auth", ...}')) to the subscribed handler of that type.
package com.youzan.androidsdkx5;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;
import com.youzan.androidsdk.event.Event;
import com.youzan.androidsdkx5.plugin.SaveImageListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class YouzanBrowser extends WebView {
    public static final String JS_BRIDGE = "YouzanJSBridge";
    private static final String TAG = "YouzanBrowser";
    private final Map<String, Event> events = new HashMap<>();
    private int chooserRequestCode = -1;

    public YouzanBrowser(Context context) {
        this(context, null);
    }

    public YouzanBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), JS_BRIDGE);
    }

    /** Keeps the handler of one event type; a later one of the same type replaces it. */
    public void subscribe(Event event) {
        events.put(event.subscribe(), event);
    }

    /** A long press on the page asks the listener whether it saves the image under the finger. */
    public void setSaveImageListener(SaveImageListener listener) {
        setOnLongClickListener(listener == null ? null : view -> listener.onSaveImage(getHitTestResult()));
    }

    /** Hands the file chosen for the page's chooser event back to the page; false for another request. */
    public boolean receiveFile(int requestCode, Intent data) {
        if (requestCode != chooserRequestCode || data == null || data.getData() == null) {
            return false;
        }
        chooserRequestCode = -1;
        evaluateJavascript("window.yzReceiveFile && window.yzReceiveFile("
                + JSONObject.quote(data.getData().toString()) + ")", null);
        return true;
    }

    /** Goes back a page when there is one. */
    public boolean pageGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /** Tells the page that no shop session could be synced. */
    public void syncNot() {
        evaluateJavascript("window.yzSyncNot && window.yzSyncNot()", null);
    }

    private void deliver(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Event event = events.get(json.getString("type"));
            if (event == null) {
                return;
            }
            if ("chooser".equals(event.subscribe())) {
                chooserRequestCode = json.optInt("requestCode", 0x2000);
                json.put("requestCode", chooserRequestCode);
            }
            event.dispatch(getContext(), json);
        } catch (JSONException e) {
            Log.e(TAG, "bad event from the page: " + message);
        }
    }

    public final class Bridge {
        @JavascriptInterface
        public void postMessage(String message) {
            new Handler(Looper.getMainLooper()).post(() -> deliver(message));
        }
    }
}
