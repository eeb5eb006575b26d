// Stand-in for the Xiaomi account sign-in SDK (not served): a sign-in under way.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public interface XiaomiOAuthFuture<V> {
    /** Waits for the sign-in to end and gives its result. */
    V getResult() throws OperationCanceledException, IOException, XMAuthericationException;
}
