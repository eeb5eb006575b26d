// Stand-in for the Qiyu customer-service SDK (not served): a chat service, plain and with no
// server. initSdk starts it; like the SDK it must be called on the main thread.
package com.qiyukf.unicorn.api;

import android.os.Looper;

public final class Unicorn {
    private Unicorn() {}

    public static void initSdk() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("initSdk must be called on the main thread");
        }
    }
}
