// Stand-in for the Youzan shop SDK: receives the SDK's log lines.
package com.youzan.androidsdk;

public interface LogCallback {
    void onLog(String eventType, String message);
}
