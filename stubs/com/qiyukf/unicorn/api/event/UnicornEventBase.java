// Stand-in for the Qiyu customer-service SDK: an app's handler of one kind of SDK event.
package com.qiyukf.unicorn.api.event;

import android.content.Context;

public interface UnicornEventBase<T> {
    /** The event is about to happen; the handler answers through the callback. */
    void onEvent(T entry, Context context, EventCallback<T> callback);

    /** The user refused what the event needed; true when the handler dealt with it. */
    boolean onDenyEvent(Context context, T entry);
}
