package app.youzan;

import com.youzan.androidsdk.LogCallback;

import yo.g0;

public final class EmptyLogCallback implements LogCallback {

    @Override
    public void onLog(String eventType, String message) {
        g0.p(eventType, "eventType");
        g0.p(message, "message");
    }
}
