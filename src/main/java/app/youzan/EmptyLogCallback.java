/*
 * Accepts SDK log events and drops them; its only work is the Kotlin null checks, which throw if
 * either argument is null.
 */
package app.youzan;

import com.youzan.androidsdk.LogCallback;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyLogCallback implements LogCallback {

    @Override
    public void onLog(String eventType, String message) {
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
