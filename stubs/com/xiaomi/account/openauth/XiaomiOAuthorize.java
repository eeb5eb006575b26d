// Stand-in for the Xiaomi account sign-in SDK (not served): the request builder. It signs no one
// in: a complete request started from an activity is answered with a code made from the request;
// an incomplete one fails as the plugin expects.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class XiaomiOAuthorize {
    private long appId;
    private String redirectUrl;
    private int[] scopes = new int[0];
    private Class<? extends Activity> authorizeActivity;

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scopes) {
        this.scopes = scopes;
        return this;
    }

    /** The activity that shows the sign-in. */
    public XiaomiOAuthorize setCustomizedAuthorizeActivityClass(Class<? extends Activity> authorizeActivity) {
        this.authorizeActivity = authorizeActivity;
        return this;
    }

    /** Starts the sign-in from the activity; the future gives its authorisation code. */
    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetOAuthCode(Activity activity) {
        if (activity != null && authorizeActivity != null) {
            activity.startActivity(new Intent(activity, authorizeActivity));
        }
        return new CodeFuture(activity, appId, redirectUrl, scopes);
    }

    /** The pending sign-in. */
    private static final class CodeFuture implements XiaomiOAuthFuture<XiaomiOAuthResults> {
        private final Activity activity;
        private final long appId;
        private final String redirectUrl;
        private final int[] scopes;

        CodeFuture(Activity activity, long appId, String redirectUrl, int[] scopes) {
            this.activity = activity;
            this.appId = appId;
            this.redirectUrl = redirectUrl;
            this.scopes = scopes;
        }

        @Override
        public XiaomiOAuthResults getResult() throws XMAuthericationException, OperationCanceledException {
            if (appId <= 0 || redirectUrl == null || redirectUrl.isEmpty()) {
                throw new XMAuthericationException("invalid app id or redirect url");
            }
            if (activity == null) {
                throw new OperationCanceledException("no activity to sign in from");
            }
            String request = appId + " " + redirectUrl + " " + Arrays.toString(scopes);
            return new XiaomiOAuthResults(UUID.nameUUIDFromBytes(request.getBytes(StandardCharsets.UTF_8)).toString());
        }
    }
}
