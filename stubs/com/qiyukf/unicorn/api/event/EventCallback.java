// Stand-in for the Qiyu customer-service SDK: how an event handler answers the SDK.
package com.qiyukf.unicorn.api.event;

public interface EventCallback<T> {
    /** The SDK goes on with the event. */
    void onProcessEventSuccess(T entry);

    /** The SDK drops the event. */
    void onInterceptEvent();
}
